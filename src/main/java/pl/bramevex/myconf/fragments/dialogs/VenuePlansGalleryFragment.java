/*
 * Shows a dialog with a venue floor plan image and a spinner for choosing among the plans of one
 * venue info id. On first creation a worker thread reads the plan list from the congress database
 * under a read lock. It then posts a message to a main-thread Handler, which fills the spinner and
 * shows the selected plan. Choosing a spinner entry swaps the image and attaches zoom handling.
 * Tapping the photo maps the tap to bitmap pixels, collects the stands whose outline contains that
 * point and opens a SelectedStandsFragment listing them. On recreation the saved plan list and
 * selected index rebind the views without a database query.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockDialogFragmentMy;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.SimpleStandModel;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class VenuePlansGalleryFragment extends SherlockDialogFragmentMy {

	/**
	 * Created in the constructor with the no-argument Handler, so it is bound to the looper of the
	 * constructing thread; the loader thread uses it to hand results to that thread.
	 */
	private Handler activityUIHandler;
	/**
	 * Position in venueMaps of the plan being shown, not a database id; it defaults to 0 and is
	 * saved and restored with the instance state.
	 */
	private int venueMapId;
	private ImageView mMap;
	private TextView mLabelForGallery;
	private Spinner gallery;
	private ProgressBar prb;
	private AddImgAdp addImgAdp;
	private PhotoViewAttacher mImageAttacher;
	/**
	 * Message codes switched on in the handler; together with WEBVIEW_ON_TOUCH (2) they must stay
	 * distinct.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	private final int RETAINED_FRAGMENT = 3;
	private int venueInfoId;
	/**
	 * Null until the loader finishes or saved state is restored; the adapter and listeners read it
	 * directly.
	 */
	private ArrayList<VenueMapsModel> venueMaps;
	/**
	 * Runs on a worker thread started from onActivityCreated and ends by posting
	 * DB_PREPARED_HANDLER.
	 */
	private Runnable getDataFromDB = new Runnable() {
		
		@Override
		public void run() {
			ReentrantReadWriteLock rw = LockMultiton.getInstance(currentCongress.getCongressObject().getName());
			// The read lock is taken before the database is opened and released only after it is
			// closed, so the whole query runs under the lock for this congress name.
			rw.readLock().lock();
			DataBaseHelper db = DataBaseHelper.getInstance(getActivity(),
					currentCongress.getCongressObject().getName());
			SQLiteDatabase dba = db.openDatabase();
			venueMaps = VenueActivityProvider.getVenueMaps(
					getActivity(), venueInfoId, dba);
			db.closeDatabase();
			rw.readLock().unlock();
			// Views are not touched here; the message moves the UI work onto the handler's thread.
			Message msg = activityUIHandler.obtainMessage();
			msg.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(msg);
		}
	};
	
	public VenuePlansGalleryFragment() {
		activityUIHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DB_PREPARED_HANDLER: {
					FragmentActivity activity = getActivity();
					if(activity != null) {
						// With a null or empty list, no image or adapter is set, but the progress
						// bar is still hidden and the views shown.
						if(venueMaps != null && venueMaps.size() > 0) {
							String mapLocation = MemoryAccess.getImagePath(
									venueMaps.get(venueMapId).getImageLocation(), activity);
							if (mapLocation != null) {
								mMap.setImageDrawable(getImage(mapLocation));
								// A fresh attacher is made for each new image, with zoom levels
								// ordered 1 < 2.5 < 5.
								mImageAttacher = new PhotoViewAttacher(mMap);
								mImageAttacher.setMaximumScale(5);
								mImageAttacher.setMinimumScale(1);
								mImageAttacher.setMediumScale(2.5f);
								mImageAttacher.setOnPhotoTapListener(onPhotoTapListener);
								mMap.setVisibility(View.VISIBLE);
							}
							
							// The selection listener is attached after the adapter and initial
							// selection; whenever it fires, it reloads the image for the selected
							// position.
							addImgAdp = new AddImgAdp(activity);
							gallery.setAdapter(addImgAdp);
							gallery.setSelection(venueMapId, true);
							gallery.setOnItemSelectedListener(onMapSelected);
						}
						prb.setVisibility(View.GONE);
						mMap.setVisibility(View.VISIBLE);
						mLabelForGallery.setVisibility(View.VISIBLE);
						gallery.setVisibility(View.VISIBLE);
				}
					break;
				}
				case WEBVIEW_ON_TOUCH: {
					if(addImgAdp != null) {
						// A selected position of -1 (nothing selected) falls back to index 0 when
						// reading the map id.
						Integer mapId = ((VenueMapsModel)addImgAdp.getItem( gallery.getSelectedItemPosition()==-1 ? 0 : gallery.getSelectedItemPosition() )).getMapId();
						VenueMapsModel venueMap =((VenueMapsModel)addImgAdp.getItem(gallery.getSelectedItemPosition()));
						if(venueMaps != null && venueMaps.size() > 0 && mapId != null && venueMap.getMapStands() != null) {
							float xVal = msg.getData().getFloat("x");
							float yVal = msg.getData().getFloat("y");
							int xScrl = msg.getData().getInt("scrlx");
							int yScrl = msg.getData().getInt("scrly");
							float scaleVal = msg.getData().getFloat("scale");
							// Converts a touch on the scrolled, scaled view into image
							// coordinates, e.g. x 100, scroll 50, scale 2 gives (100 + 50) / 2 =
							// 75.
							int x = (int) ((xVal + (float) xScrl) / scaleVal);
							int y = (int) ((yVal + (float) yScrl) / scaleVal);
							Point point = new Point(x, y);
							Log.i("Webview", "X:"+xVal+" Y:"+yVal);
							Log.i("Webview", "XSCRL:"+xScrl+" YSCRL:"+yScrl);
							Log.i("Webview", "int x = (int) ((xVal + (float) xScrl) / scaleVal) ======== "+x);
							Log.i("Webview", "int y = (int) ((yVal + (float) yScrl) / scaleVal) ======== "+y);
							Log.i("Webview", "Tapped point: "+point+" Scale:"+scaleVal);
							ArrayList<String> stands = new ArrayList<String>();
							// For each plan whose id equals the selected map id, the selected
							// plan's stands are tested against the point.
							for (int j = 0; j < venueMaps.size(); j++) {
								Integer id = venueMaps.get(j).getMapId();
								if(id != null && id.equals(mapId)) {
									ArrayList<SimpleStandModel> stands_ = venueMap.getMapStands();
									if(stands_ != null && stands_.size() > 0) {
										for (SimpleStandModel simpleStandModel : stands_) {
											if(simpleStandModel.getCoordContainer() != null ) {
												if( simpleStandModel.getCoordContainer().isPointInside(point)) {
													// Entries use the form
													// "exhibitionId,standId;standName", e.g. 3, 12 and
													// "Hall A" give "3,12;Hall A".
													stands.add(simpleStandModel.getExhibitionId()+","+simpleStandModel.getStandId()+";"
															+simpleStandModel.getStandName());
												}
											}
										}
									}
								}
							}
							// The stands dialog opens only when at least one stand contains the
							// point.
							if(stands.size() > 0) {
								SelectedStandsFragment ssf = SelectedStandsFragment.newInstance(stands);
								// Show a DialogStands fragment
								ssf.show(getFragmentManager(), "DialogStands");
							}
							
						}
					}
					break;
				}
				// Restore path: venueMaps came from saved state, so only the spinner and
				// visibility are rebuilt, and the image is left to the selection listener.
				case RETAINED_FRAGMENT: {
					FragmentActivity activity = getActivity();
					if(activity != null) {
						addImgAdp = new AddImgAdp(activity);
						gallery.setAdapter(addImgAdp);
						gallery.setSelection(venueMapId, true);
						gallery.setOnItemSelectedListener(onMapSelected);
						prb.setVisibility(View.GONE);
						mMap.setVisibility(View.VISIBLE);
						mLabelForGallery.setVisibility(View.VISIBLE);
						gallery.setVisibility(View.VISIBLE);
					}
					
					break;
				}
				}
				
			}
		};
	}
	/**
	 * Retains the instance across configuration changes; a non-positive id is not stored, which
	 * leaves venueInfoId at 0.
	 */
	public static VenuePlansGalleryFragment newInstance(int venueinfoId) {
		VenuePlansGalleryFragment vpgf = new VenuePlansGalleryFragment();
		vpgf.setRetainInstance(true);
		Bundle args = new Bundle();
		if (venueinfoId > 0) {
			args.putInt("venueinfoId", venueinfoId);
		}
		vpgf.setArguments(args);
		return vpgf;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Keeps references to the views the handler updates; onActivityCreated, which triggers
		// those updates, runs after this.
		View v = inflater.inflate(R.layout.venue_plans_gallery, container);
		mMap = (ImageView) v.findViewById(R.id.venue_plans_wv);
		mLabelForGallery = (TextView) v.findViewById(R.id.venue_plans_gallery_label);
		gallery = (Spinner) v.findViewById(R.id.venue_plans_gallery);
		prb = (ProgressBar) v.findViewById(R.id.venu_plans_progress_large);
		return v;
	}

	public static final int WEBVIEW_ON_TOUCH = 2;
	private AdapterView.OnItemSelectedListener onMapSelected = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(
				AdapterView<?> parentSpinner,
				View currentSelectedView,
				int position, long id) {
			// Storing the position keeps the saved index in step with the spinner.
			venueMapId = position;
			String mapLocation = MemoryAccess.getImagePath(
					venueMaps.get(position).getImageLocation(), getActivity());
			if (mapLocation != null) {
				mMap.setImageDrawable(getImage(mapLocation));
				mImageAttacher = new PhotoViewAttacher(mMap);
				mImageAttacher.setMaximumScale(5);
				mImageAttacher.setMinimumScale(1);
				mImageAttacher.setMediumScale(2.5f);
				mImageAttacher.setOnPhotoTapListener(onPhotoTapListener);
				mMap.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the dialog to have proper style.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Here, we can safely modify the Dialog content
		Bundle args = getArguments();
		// If the key is absent, venueInfoId keeps its previous value, 0 for a new instance.
		if(args != null && !args.isEmpty() && args.containsKey("venueinfoId")) {
			venueInfoId = args.getInt("venueinfoId");
		}
		if(savedInstanceState != null) {
			if(savedInstanceState.containsKey("maps")) {
				this.venueMaps = savedInstanceState.getParcelableArrayList("maps");
			}
			if(savedInstanceState.containsKey("venueMapId")) {
				this.venueMapId = savedInstanceState.getInt("venueMapId");
			}
		} 
		// The database is skipped only when saved state actually held a plan list; otherwise the
		// list is reloaded on a new thread.
		if(savedInstanceState != null && venueMaps != null) {
			Message msg = activityUIHandler.obtainMessage();
			msg.what = RETAINED_FRAGMENT;
			activityUIHandler.sendMessage(msg);
		} else {
			new Thread(getDataFromDB).start();	
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("isDialogOpened", getDialog().isShowing());
		state.putInt("venueMapId", this.venueMapId);
		// The plan list is stored as parcelables, so a recreated dialog does not need to query
		// again.
		state.putParcelableArrayList("maps", venueMaps);
	}
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The activity's dialog flag is cleared only when the dialog exists and is no longer
		// showing; the cast requires the host to be a SherlockFragmentActivityMy.
		if(getDialog() != null && !getDialog().isShowing()) {
			((SherlockFragmentActivityMy)getActivity()).isShowingDialog = false;
		}
		super.onDismiss(dialog);
	}
	/**
	 * Decodes the file at the given path; if decoding yields null or throws, it returns the
	 * R.drawable.unknown placeholder instead.
	 */
	public Drawable getImage(String filename) {
		try {
			Drawable bitmapDrawable = Drawable.createFromPath(filename);
			if (bitmapDrawable != null) {
				return bitmapDrawable;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return getResources().getDrawable(R.drawable.unknown);
	}

	/**
	 * Backed directly by venueMaps, so adapter positions equal list indexes and item ids are those
	 * positions; it is created only when the list is known to be non-null.
	 */
	public class AddImgAdp extends BaseAdapter {
		private Context cont;

		private LayoutInflater mInflater;

		public AddImgAdp(Context c) {
			cont = c;
			mInflater = LayoutInflater.from(cont);
		}

		public int getCount() {
			return venueMaps.size();
		}

		public Object getItem(int position) {
			return venueMaps.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			TextView item;
			// Reuses a recycled row when given one; otherwise it inflates the platform dropdown
			// row, whose text1 shows the plan name.
			if (v == null) {
				v = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
			}
			item = (TextView) v.findViewById(android.R.id.text1);
			item.setText(venueMaps.get(position).getName());
			return v;
		}
	}

	/**
	 * PhotoView reports the tap as fractions of the image, so multiplying by the bitmap size gives
	 * pixels: a 2000×1000 bitmap tapped at 0.25, 0.5 gives (500, 500).
	 */
	OnPhotoTapListener onPhotoTapListener = new OnPhotoTapListener() {

		@Override
		public void onPhotoTap(ImageView view, float x, float y) {
			BitmapDrawable d = (BitmapDrawable) view.getDrawable();

			float yVal = (d.getBitmap().getHeight() * y);
			float xVal = (d.getBitmap().getWidth() * x);

			Integer mapId = ((VenueMapsModel)addImgAdp.getItem( gallery.getSelectedItemPosition()==-1 ? 0 : gallery.getSelectedItemPosition() )).getMapId();
			VenueMapsModel venueMap =((VenueMapsModel)addImgAdp.getItem(gallery.getSelectedItemPosition()));
			if(venueMaps != null && venueMaps.size() > 0 && mapId != null && venueMap.getMapStands() != null) {
				// The casts truncate toward zero, so 499.9 becomes 499.
				Point point = new Point((int)xVal, (int)yVal);
				
				ArrayList<String> stands = new ArrayList<String>();
				// Matching uses the same id test as the message path: the selected plan's stands
				// are checked for each plan sharing the selected id.
				for (int j = 0; j < venueMaps.size(); j++) {
					Integer id = venueMaps.get(j).getMapId();
					if(id != null && id.equals(mapId)) {
						ArrayList<SimpleStandModel> stands_ = venueMap.getMapStands();
						if(stands_ != null && stands_.size() > 0) {
							for (SimpleStandModel simpleStandModel : stands_) {
								if(simpleStandModel.getCoordContainer() != null ) {
									if( simpleStandModel.getCoordContainer().isPointInside(point)) {
										stands.add(simpleStandModel.getExhibitionId()+","+simpleStandModel.getStandId()+";"
												+simpleStandModel.getStandName());
									}
								}
							}
						}
					}
				}
				// A tap outside every stand outline opens nothing.
				if(stands.size() > 0) {
					SelectedStandsFragment ssf = SelectedStandsFragment.newInstance(stands);
					// Show a DialogStands fragment
					ssf.show(getFragmentManager(), "DialogStands");
				}
				
			}
		}
	};
}
