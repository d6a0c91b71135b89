/*
 * Shows venue map images in a ViewPager2 of zoomable PhotoViews with a strip of indicator
 * thumbnails, and lets an action-bar switch overlay stand markers on the maps. Each page loads its
 * image file through Picasso and caches the plain bitmap under the key "View" plus its index. When
 * stands are visible, the page shows a marked copy drawn by drawStandsOn, cached under the same
 * key. The pager, the thumbnail strip and the selected flag on each VenueMapsModel are kept in
 * step through the previous index, while a shared Matrix carries the user's zoom and pan across
 * image swaps and a tap on a map opens a dialog listing the stands under it.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.fragments.dialogs.SelectedStandsFragment;
import pl.bramevex.myconf.gallery.ImageIndicatorListener;
import pl.bramevex.myconf.gallery.RecyclerViewPagerImageIndicator;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.venue.model.SimpleStandModel;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class FloorplansGalleryBrowserFragment extends SherlockFragmentActionTab implements ImageIndicatorListener {

    /**
     * The list is shared by the pager adapter, the indicator adapter and the tap handler;
     * positions in it are the page indexes used for cache keys and view tags.
     */
    private ArrayList<VenueMapsModel> venueMaps = new ArrayList<VenueMapsModel>();
    private ViewPager2 imagePager;
    private MapsPagerAdapter pagingImages;
    private Bitmap standCircle;
    /**
     * Index of the map whose selected flag is set, or -1 before any is chosen.
     */
    private int previous = -1;
    /**
     * ViewPager2 keeps this many pages bound on each side of the current one, so neighbouring maps
     * start loading before they are swiped to.
     */
    private int offScreenPageLimit = 2;

    /**
     * Read from LocalSettings in onCreate; when false the stands switch is hidden.
     */
    private Boolean standAvailability = false;
    /**
     * Holds PhotoView's supplementary zoom and pan matrix so it can be reapplied after a page's
     * bitmap is replaced; onImageIndicatorClicked resets it to identity.
     */
    private Matrix matrix;
    private float[] matrixValues;
    private int position;
    private Switch mapSwitch;
    /**
     * Current state of the stands switch, persisted through LocalSettings and read by each page
     * when its bitmap arrives.
     */
    private Boolean standVisibility = false;
    private MenuItem itemSwitch;
    private RecyclerView mapsIndicatorRecycler;
    private BitmapDrawable bd;
    /**
     * Plain bitmaps as Picasso delivered them, keyed "View" plus page index; the switch handler
     * takes the unmarked image from here.
     */
    Map<String, Bitmap> cacheBitmapNoStands;
    /**
     * Marked copies keyed the same way, reused instead of redrawn once a map's markers exist.
     */
    Map<String, Bitmap> cacheBitmapWithStands;
    Bitmap mapWithStands;
    Bitmap mapWithoutStands;

    /**
     * Passes the data both to the constructor and to the arguments bundle; the bundle is what
     * onCreate reads when the fragment is rebuilt through the empty constructor.
     */
    public static FloorplansGalleryBrowserFragment newInstance(ArrayList<VenueMapsModel> venueMaps, int position) {
        FloorplansGalleryBrowserFragment f = new FloorplansGalleryBrowserFragment(venueMaps, position);

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelableArrayList("venueMaps", venueMaps);

        f.setArguments(args);
        return f;
    }

    public FloorplansGalleryBrowserFragment() {
    }

    /**
     * Sets the fields directly; onCreate still overwrites them from saved state or arguments when
     * those hold "venueMaps".
     */
    public FloorplansGalleryBrowserFragment(ArrayList<VenueMapsModel> venueMaps, int position) {
        super();
        this.venueMaps = venueMaps;
        this.position = position;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Needed so onCreateOptionsMenu is called and the stands switch is added to the action
        // bar.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.floorplans_browser_fragment_view, container,
                false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.maps_menu, menu);
        itemSwitch = menu.findItem(R.id.maps_menu_switch);
        itemSwitch.setActionView(R.layout.switch_layout);
        View view = itemSwitch.getActionView();
        // The switch lives inside the menu item's custom action view, so it is looked up there
        // rather than in the fragment layout.
        mapSwitch = (Switch) view.findViewById(R.id.switchForActionBar);

        if (!standAvailability) {
            mapSwitch.setVisibility(View.GONE);
        } else {
            mapSwitch.setVisibility(View.VISIBLE);
        }
        // Setting the checked state before the listener below is attached keeps this initial sync
        // from firing the handler and rewriting the stored setting.
        if (standVisibility) {
            mapSwitch.setChecked(true);
        } else {
            mapSwitch.setChecked(false);
        }
        // Swaps the current page's image between the marked and plain bitmap while keeping the
        // view: the page is found by the tag set in onBindViewHolder, its supplementary matrix is
        // copied into matrix first, and the matrix is reapplied at the end.
        mapSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    standVisibility = true;
                } else {
                    standVisibility = false;
                }
                LocalSettings.setStandsVisibility(compoundButton.getContext(), standVisibility);

                int currItem = imagePager.getCurrentItem();
                String currentKey = "View" + currItem;
                PhotoView photoView = (PhotoView) imagePager.findViewWithTag(currentKey);
                // Captured before the image is replaced so the same zoom and pan can be restored
                // afterwards.
                photoView.getSuppMatrix(matrix);


                VenueMapsModel model = venueMaps.get(currItem);
                // Maps without stands keep their image; only the matrix is reapplied.
                if (model.getMapStands() != null && model.getMapStands().size() > 0) {
                    // When turning stands on, this is the plain image still on screen, which
                    // drawStandsOn copies rather than marking in place.
                    bd = (BitmapDrawable) photoView.getDrawable();
                    if (isChecked) {
                        if (cacheBitmapWithStands.containsKey(currentKey)) {
                            mapWithStands = cacheBitmapWithStands.get(currentKey);
                        } else {
                            mapWithStands = drawStandsOn(model, bd);
                            cacheBitmapWithStands.put(currentKey, mapWithStands);
                        }
                        photoView.setImageBitmap(mapWithStands);
                        // Rebinding the pages makes each reload its file and pick its bitmap from
                        // the new standVisibility, so neighbouring pages follow the switch too.
                        pagingImages.notifyDataSetChanged();
                    } else {
                        // Expects the page's bitmap to have loaded already, since only
                        // onBitmapLoaded fills this cache.
                        mapWithoutStands = cacheBitmapNoStands.get(currentKey);
                        photoView.setImageBitmap(mapWithoutStands);
                        pagingImages.notifyDataSetChanged();
                    }
                }
                matrix.getValues(matrixValues);
                photoView.setDisplayMatrix(matrix);
            }
        });

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps the caches and matrix built below across a configuration
        // change instead of rebuilding them.
        this.setRetainInstance(true);
        super.onCreate(savedInstanceState);
        // Saved state wins over the launch arguments; position falls back to the value already in
        // the field when its key is absent.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null && args.containsKey("venueMaps")) {
            venueMaps = args.getParcelableArrayList("venueMaps");
            position = args.getInt("position", position);
        }
        try {
            // requireContext throws IllegalStateException when the fragment is not attached; the
            // catch only logs it, and the caches and matrix are created inside this same block.
            standVisibility = LocalSettings.getStandsVisibility(requireContext());

            standAvailability = LocalSettings.getStandsAvailability(getActivity().getApplicationContext());
            cacheBitmapNoStands = new HashMap<>();
            cacheBitmapWithStands = new HashMap<>();
            matrix = new Matrix();
            matrixValues = new float[9];
        } catch (IllegalStateException e) {
            Log.e("FloorplansGalleryBrowserFragment", "Fragment not bound to context");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imagePager = (ViewPager2) view.findViewById(R.id.maps_pager);

        pagingImages = new MapsPagerAdapter(view.getContext(), venueMaps);
        imagePager.setAdapter(pagingImages);
        imagePager.setOffscreenPageLimit(offScreenPageLimit);
        // Called after setAdapter, since the pager has no items to move to before that.
        imagePager.setCurrentItem(position);

        mapsIndicatorRecycler = (RecyclerView) view.findViewById(R.id.maps_indicator_recycler);
        mapsIndicatorRecycler.hasFixedSize();

        int orientation = getResources().getConfiguration().orientation;
        // A one-row grid, so thumbnails run horizontally in portrait and vertically in landscape.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            mapsIndicatorRecycler.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.HORIZONTAL, false));
        } else
            mapsIndicatorRecycler.setLayoutManager(new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false));
        // Gets the same list instance as the pager, so selected flags changed here are what the
        // thumbnails draw.
        RecyclerViewPagerImageIndicator recyclerViewPagerIndicatorAdapter =
                new RecyclerViewPagerImageIndicator(venueMaps, getContext(), this);
        mapsIndicatorRecycler.setAdapter(recyclerViewPagerIndicatorAdapter);

        // Marks the starting map before the page callback is registered and records it in
        // previous, so the first page change can clear it.
        venueMaps.get(position).setSelected(true);
        previous = position;
        recyclerViewPagerIndicatorAdapter.notifyDataSetChanged();
        mapsIndicatorRecycler.scrollToPosition(position);

        imagePager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // if previous is not -1, there was a previously selected page
                if (previous != -1) {
                    // Clears the old thumbnail's flag and sets the new one, then refreshes both
                    // adapters so the highlight moves and the pages rebind.
                    venueMaps.get(previous).setSelected(false);
                    previous = position;
                    venueMaps.get(position).setSelected(true);

                    mapsIndicatorRecycler.getAdapter().notifyDataSetChanged();
                    pagingImages.notifyDataSetChanged();
                    mapsIndicatorRecycler.scrollToPosition(position);

                    // Shows the name of the map just swiped to.
                    Snackbar sBar = Snackbar.make(getActivity().findViewById(R.id.maplayout),
                            venueMaps.get(position).getName(), Snackbar.LENGTH_SHORT);
                            sBar.setBackgroundTint(getResources().getColor(R.color.actionbar_primary))
                            .show();
                } else {
                    previous = position;
                    venueMaps.get(position).setSelected(true);

                    mapsIndicatorRecycler.getAdapter().notifyDataSetChanged();
                    pagingImages.notifyDataSetChanged();
                    mapsIndicatorRecycler.scrollToPosition(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Returning false leaves touch handling to the RecyclerView itself, so the strip still
        // scrolls.
        mapsIndicatorRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", position);
        outState.putParcelableArrayList("venueMaps", venueMaps);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pager adapter binding one PhotoView per map; it reads the fragment's caches, matrix and
     * standVisibility, and opens the stands dialog on taps.
     */
    private class MapsPagerAdapter extends RecyclerView.Adapter<MapsPagerAdapter.MapsViewHolder> {

        String currKey;
        private Context context;
        private ArrayList<VenueMapsModel> venueMaps;
        Drawable image;

        public class MapsViewHolder extends RecyclerView.ViewHolder {

            public PhotoView photoView;
            // Picasso holds its targets weakly: the holder keeps the page's target until it loads.
            Target target;

            public MapsViewHolder(@NonNull View itemView) {
                super(itemView);
                photoView = (PhotoView) itemView.findViewById(R.id.image);
            }
        }

        public MapsPagerAdapter(Context context, ArrayList<VenueMapsModel> venueMaps) {
            this.context = context;
            this.venueMaps = venueMaps;
        }

        @Override
        public int getItemCount() {
            return venueMaps.size();
        }

        @Override
        public MapsPagerAdapter.MapsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater =
                    (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The page is inflated without a parent, so it is given match-parent params to fill
            // the pager, which ViewPager2 requires of its pages.
            View itemView = inflater.inflate(R.layout.floorplans_browserpager_fragment_view, null);
            itemView.setLayoutParams(new RelativeLayout.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));

            MapsViewHolder holder = new MapsViewHolder(itemView);

            return holder;
        }


        @Override
        public void onBindViewHolder(MapsPagerAdapter.MapsViewHolder holder, int position) {


            // the tag lets the stands switch find the page's view
            currKey = "View" + position;
            // The switch handler's findViewWithTag depends on this exact "View"+position form,
            // which also matches the cache keys.
            holder.photoView.setTag(currKey);
            // Captured per bind because currKey is a shared field that the next bind overwrites
            // before this page's image arrives.
            final String pageKey = currKey;

            int currItem = imagePager.getCurrentItem();
            final VenueMapsModel venueMapsModel = venueMaps.get(position);
            // Gives each page a distinct transition name from its index, such as "3map" for index
            // 3.
            ViewCompat.setTransitionName(holder.photoView, String.valueOf(position) + "map");


            // Runs when Picasso delivers the decoded file: caches the plain bitmap, then shows it
            // or the marked copy, building and caching that copy on first need.
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    cacheBitmapNoStands.put(pageKey, bitmap);
                    if (standVisibility) {
                        if (cacheBitmapWithStands.containsKey(pageKey)) {
                            mapWithStands = cacheBitmapWithStands.get(pageKey);
                        } else {
                            mapWithStands = drawStandsOn(venueMapsModel, bitmap);
                            cacheBitmapWithStands.put(pageKey, mapWithStands);
                        }
                        holder.photoView.setImageBitmap(mapWithStands);
                    } else {
                        holder.photoView.setImageBitmap(bitmap);
                    }

                    matrix.getValues(matrixValues);
                    matrix.setValues(matrixValues);
                    // Applies the shared matrix, so a rebound page keeps the zoom captured by the
                    // switch handler, or starts at identity after a thumbnail click.
                    holder.photoView.setSuppMatrix(matrix);
                    image = holder.photoView.getDrawable();
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };

            String path = MemoryAccess.getImagePath(venueMapsModel.getImageLocation(), context);
            // Loading is skipped once the activity is destroyed; the placeholder logo shows until
            // the file is decoded.
            if (!getActivity().isDestroyed()) {
                holder.target = target;
                Picasso.get().load(new File(path))
                        .placeholder(R.drawable.pcss_new_white_logo)
                        .into(target);
            }
            //***************
            // CLICK LISTENER
            //***************
            holder.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            //**************************
            // CLICK LISTENER FOR STANDS
            //**************************
            holder.photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
                @Override
                public void onPhotoTap(ImageView view, float x, float y) {
                    // Either bitmap may be on screen; marked copies keep the plain bitmap's size,
                    // so both map taps the same way.
                    BitmapDrawable bd = (BitmapDrawable) view.getDrawable();

                    final float imageWidth = bd.getIntrinsicWidth();
                    final float imageHeight = bd.getIntrinsicHeight();

                    VenueMapsModel venueMapsModel = venueMaps.get(position);
                    if (venueMaps != null && venueMaps.size() > 0 && venueMapsModel.getMapStands() != null) {
                        // PhotoView reports the tap as fractions of the image, and scaling by the
                        // intrinsic size gives image coordinates; on a 2000x1000 image, x=0.5 and
                        // y=0.25 become (1000, 250).
                        Point point = new Point((int) (imageWidth * x), (int) (imageHeight * y));

                        ArrayList<String> standsInfoToPass = new ArrayList<>();
                        // Only the entry at this page's position with a map id is inspected; every
                        // stand whose region holds the point is collected, so overlapping stands
                        // all appear.
                        for (int i = 0; i < venueMaps.size(); i++) {
                            VenueMapsModel venueMapsModelOuter = venueMaps.get(i);
                            if (venueMapsModelOuter.getMapId() != null && i == position) {
                                ArrayList<SimpleStandModel> simpleStandModels = venueMapsModel.getMapStands();
                                if (simpleStandModels != null && simpleStandModels.size() > 0) {
                                    for (SimpleStandModel simpleStandModel : simpleStandModels) {
                                        if (simpleStandModel.getCoordContainer() != null) {
                                            if (simpleStandModel.getCoordContainer().isPointInside(point)) {
                                                // Each entry is encoded as
                                                // exhibitionId,standId;standName for
                                                // SelectedStandsFragment.
                                                standsInfoToPass.add(simpleStandModel.getExhibitionId() +
                                                        "," + simpleStandModel.getStandId() + ";"
                                                        + simpleStandModel.getStandName());
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // A tap outside all stands opens nothing.
                        if (standsInfoToPass.size() > 0) {
                            SelectedStandsFragment selectedStandsFragment = SelectedStandsFragment.newInstance(standsInfoToPass);
                            selectedStandsFragment.show(getFragmentManager(), "FloorplansStands");
                        }

                    }
                }
            });
        }

    }

    /**
     * Used by the switch handler with the drawable on screen; its bitmap is copied as mutable
     * ARGB_8888 before the overload draws on it.
     */
    private Bitmap drawStandsOn(VenueMapsModel venueMapsModel, BitmapDrawable bd) {
        Bitmap bitmap = bd.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        return drawStandsOn(venueMapsModel, bitmap);
    }


    /**
     * Returns a new mutable copy with a stand_circle marker at the middle of each region, leaving
     * the passed bitmap, which may be the cached plain one, unmarked; with no map id or no stands
     * the copy comes back without markers.
     */
    private Bitmap drawStandsOn(VenueMapsModel venueMapsModel, Bitmap bitmap) {
        // The marker is decoded again on each call and kept in standCircle; its width and height
        // set the centring offset below.
        standCircle = BitmapFactory.decodeResource(getResources(), R.drawable.stand_circle);

        Integer venuId = venueMapsModel.getMapId();
        Bitmap bmpScaled = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        if (venuId != null) {
            ArrayList<SimpleStandModel> simpleStandModelsContainer = venueMapsModel.getMapStands();
            // Canvas can only draw into a mutable bitmap, hence the mutable copy above.
            Canvas canvas = new Canvas(bmpScaled);

            if (simpleStandModelsContainer != null && simpleStandModelsContainer.size() > 0) {
                for (SimpleStandModel simpleStandModel : simpleStandModelsContainer) {
                    // Only stands with a region container get a marker, though the marker
                    // positions come from the raw coordinates string.
                    if (simpleStandModel.getCoordContainer() != null) {
                        String coordinates = simpleStandModel.getcoordinates();
                        String[] coordsStrings = coordinates.split(";");

                        // Segment 0 of the coordinate string is skipped. Each later segment is
                        // read as "x1,y1,x2,y2", so indexes 0 and 2 are x and 1 and 3 are y. The
                        // marker's top-left is offset so its centre lands on the rectangle's
                        // midpoint. For example, x1=100, x2=200 and a 40px circle give (300-40)/2
                        // = 130, so the circle spans 130..170 and is centred on 150. A circle
                        // region's segment is "x,y,r"; its centre stands for both corners.
                        for (int m = 1; m < coordsStrings.length; m++) {
                            String[] coordsPair = coordsStrings[m].split(",");
                            // Integer.parseInt throws NumberFormatException for any field that is
                            // not a plain integer.
                            int a1 = Integer.parseInt(coordsPair[0]);
                            int a2 = Integer.parseInt(coordsPair[coordsPair.length > 3 ? 2 : 0]);
                            int b1 = Integer.parseInt(coordsPair[1]);
                            int b2 = Integer.parseInt(coordsPair[coordsPair.length > 3 ? 3 : 1]);
                            int centerX = (a1 + a2 - standCircle.getWidth()) / 2;
                            int centerY = (b1 + b2 - standCircle.getHeight()) / 2;
                            canvas.drawBitmap(standCircle, centerX, centerY, null);
                        }
                    }
                }
            }
        }
        return bmpScaled;
    }

    @Override
    public void onImageIndicatorClicked(int position) {
        int currentImagePosition = position;
        if (previous != -1) {
            venueMaps.get(previous).setSelected(false);
            previous = currentImagePosition;
            mapsIndicatorRecycler.getAdapter().notifyDataSetChanged();
        } else
            previous = currentImagePosition;

        imagePager.setCurrentItem(position);
        // A fresh identity matrix makes pages bound after this jump load unzoomed instead of
        // inheriting the last saved zoom.
        matrix = new Matrix();
    }

}
