/*
 * Shows a conference venue's floor plans: a spinner lists the maps, and an image view shows the
 * chosen one with pinch zoom. Tapping the image opens a dialog listing the stands whose outline
 * contains the tapped point. On a fresh start, a worker thread reads the venue and its maps from
 * the congress database under a per-congress read lock, then posts DB_PREPARED_HANDLER to
 * activityUIHandler. After a restore that carried a maps list, it posts RETAINED_FRAGMENT instead
 * and skips the database. venueMaps and venueMapId are shared by the worker, the handler, the
 * adapter and the listeners, and both are saved with the instance state.
 */
package pl.bramevex.myconf.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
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
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.data.VenueInfo;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.fragments.dialogs.SelectedStandsFragment;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.SimpleStandModel;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

public class FloorplansGallerySherlockFragment extends
		SherlockFragmentActionTab
{
	/**
	 * Message codes switched on in activityUIHandler; WEBVIEW_ON_TOUCH is the only one visible
	 * outside this class.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	public final static int WEBVIEW_ON_TOUCH = 2;
	private final int RETAINED_FRAGMENT = 3;

	/**
	 * Read once in onCreate from the arguments; when true, getDataFromDB keeps only the exhibition
	 * maps.
	 */
	private boolean  exhibitionTab   = false;
	private Spinner   gallery;
	private TextView  mLabelForGallery;
	private ImageView mMap;
	private boolean   hasFloorPlans;
	private PhotoViewAttacher mImageAttacher;
	private VenueInfo    venueInfo;
	/**
	 * Null until getDataFromDB fills it or saved state restores it, and stays null when no venue
	 * info is found; every reader checks for null or emptiness first.
	 */
	private ArrayList<VenueMapsModel> venueMaps;
	private int venueInfoId;
	/**
	 * An index into venueMaps, not a map id; it defaults to 0 (the first map) and is saved, so a
	 * re-created fragment reopens the same map.
	 */
	private int venueMapId;
	private ProgressBar        prb;
	/**
	 * Stays null until a handler message finds a non-empty venueMaps list; the WEBVIEW_ON_TOUCH
	 * case returns early while it is null.
	 */
	private AddImgAdp          addImgAdp;

	/**
	 * The flag goes into the arguments Bundle rather than a field, because the system re-creates
	 * fragments through the no-arg constructor and keeps only their arguments; onCreate reads it
	 * back.
	 */
	public static FloorplansGallerySherlockFragment newInstance
		(boolean exhibitionTab)
	{
		FloorplansGallerySherlockFragment f = new
			FloorplansGallerySherlockFragment();

		// Supply input as an argument.
		Bundle args = new Bundle();
		args.putBoolean("isExhibitionTab", exhibitionTab);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                 Bundle savedInstanceState)
	{
		View   v;

		v = inflater.inflate(R.layout.floorplans_fragment_gallery_sherlock,
				container, false);
		prb = (ProgressBar) v.findViewById(R.id.floorplans_progress_large);
		mLabelForGallery = (TextView) v.findViewById(R.id.floorplans_gallery_label);
		gallery = (Spinner) v.findViewById(R.id.floorplans_gallery);
		mMap = (ImageView) v.findViewById(R.id.floorplans_wv);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Requires creation through newInstance, since getArguments() is dereferenced without a
		// null check.
		if (getArguments().containsKey("isExhibitionTab"))
		{
			exhibitionTab = getArguments().getBoolean("isExhibitionTab");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("maps"))
			{
				venueMaps = savedInstanceState.getParcelableArrayList("maps");
			}
			if (savedInstanceState.containsKey("venueMapId"))
			{
				venueMapId = savedInstanceState.getInt("venueMapId");
			}
		}

		// The database is skipped only when a non-null list was restored; a state saved before
		// loading finished holds a null "maps" entry and so falls through to a reload.
		if ((savedInstanceState != null) && (venueMaps != null))
		{
			// Restored data still goes through the handler, so view setup follows the same path as
			// after a database load and runs once this method has returned.
			Message msg = activityUIHandler.obtainMessage();
			msg.what = RETAINED_FRAGMENT;
			activityUIHandler.sendMessage(msg);
		}
		else
		{
			new Thread(getDataFromDB).start();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("venueMapId", venueMapId);
		outState.putParcelableArrayList("maps", venueMaps);
	}

	/**
	 * Runs on a worker thread in this order: take the read lock, open the database, query, close,
	 * unlock, then post to the UI handler. The read lock comes from a lock shared per congress
	 * name, so several readers can proceed together while any holder of the matching write lock is
	 * shut out.
	 */
	private Runnable getDataFromDB = new Runnable()
	{
		@Override
		public void run()
		{
			FragmentActivity activity = FloorplansGallerySherlockFragment.this.
				getActivity();
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(
					currentCongress.getCongressObject().getName()).
				readLock();
			readLock.lock();
			DataBaseHelper db = DataBaseHelper.getInstance(
				FloorplansGallerySherlockFragment.this.getActivity(),
				currentCongress.getCongressObject().getName());
			SQLiteDatabase database = db.openDatabase();
			int log_id = currentCongress.getCongressObject().getLocalId();

			venueInfo = VenueActivityProvider.getVenueInfo
				(activity, log_id, database);
			// Without venue info, venueMaps keeps its previous value, but the message is still
			// posted so the progress bar is hidden.
			if (venueInfo != null)
			{
				venueInfoId = venueInfo.getId();
				if (exhibitionTab)
				{
					// Loads all venue maps first, then narrows them with getExhibitionMaps.
					venueMaps = VenueActivityProvider.getExhibitionMaps
						(VenueActivityProvider.getVenueMaps(activity,
						venueInfo.getId(), database));
				}
				else
				{
					venueMaps = VenueActivityProvider.getVenueMaps
						(getActivity(), venueInfoId, database);
				}
			}
			db.closeDatabase();
			readLock.unlock();
			Message msg = activityUIHandler.obtainMessage();
			msg.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(msg);
		}
	};

	private AdapterView.OnItemSelectedListener onMapSelected = new AdapterView.OnItemSelectedListener()
	{
		// Records the position as venueMapId so saved state follows the user's choice. When the
		// path cannot be resolved, the previous image stays on screen. Each selection builds a new
		// attacher with zoom levels 1, 2.5 and 5, the values PhotoView's double tap steps through.
		public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
		                           int position, long id)
		{
			venueMapId = position;
			String image = venueMaps.get(position).getImageLocation();
			image = MemoryAccess.getImagePath(image,
				FloorplansGallerySherlockFragment.this.getActivity());
			if (image != null)
			{
				mMap.setImageDrawable(getImage(image));
				mImageAttacher = new PhotoViewAttacher(mMap);
				mImageAttacher.setMaximumScale(5);
				mImageAttacher.setMinimumScale(1);
				mImageAttacher.setMediumScale(2.5f);
				mImageAttacher.setOnPhotoTapListener(onPhotoTapListener);
				mMap.setVisibility(View.VISIBLE);
			}
		}

		public void onNothingSelected(AdapterView<?> arg0)
		{
		}
	};

	/**
	 * Reads the fragment's live venueMaps list directly, so it must only be set on the spinner
	 * once that list is non-null; the handler builds it only when the list is non-empty.
	 */
	public class AddImgAdp extends BaseAdapter
	{
		private LayoutInflater mInflater;
		private Context cont;

		public AddImgAdp(Context c)
		{
			cont = c;
			mInflater = LayoutInflater.from(c);
		}

		public int getCount()
		{
			return venueMaps.size();
		}

		public Object getItem(int position)
		{
			return venueMaps.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Reuses the recycled row when one is given. BaseAdapter's drop-down view falls back
			// to getView, so this platform row serves both the closed spinner and its list.
			if (convertView == null)
			{
				convertView = mInflater.inflate(android.R.layout.
					simple_spinner_dropdown_item, null);
			}

			TextView txt = (TextView) convertView.
				findViewById(android.R.id.text1);
			txt.setText(venueMaps.get(position).getName());

			return convertView;
		}
	}

	OnPhotoTapListener onPhotoTapListener = new OnPhotoTapListener()
	{
		// PhotoView reports x and y as fractions of the drawable, so multiplying by the bitmap
		// size gives pixel coordinates in the map image. For example, x = 0.25 on a bitmap 2000
		// pixels wide gives 500.
		@Override
		public void onPhotoTap(ImageView view, float x, float y)
		{
			BitmapDrawable mapBitmap = (BitmapDrawable) view.getDrawable();
			float   yVal = y * mapBitmap.getBitmap().getHeight();
			float   xVal = x * mapBitmap.getBitmap().getWidth();
			Integer mapId;
			VenueMapsModel vm;
			// Falls back to the first map when the spinner reports no selection.
			int pos = gallery.getSelectedItemPosition() == Spinner.INVALID_POSITION ?
				0 : gallery.getSelectedItemPosition();

			mapId = ((VenueMapsModel)addImgAdp.getItem(pos)).getMapId();
			vm = (VenueMapsModel)addImgAdp.getItem(gallery.
				getSelectedItemPosition());

			if ((venueMaps != null) && (venueMaps.size() > 0) &&
				(mapId != null) && (vm.getMapStands() != null))
			{
				Point selected = new Point((int) xVal, (int) yVal);
				ArrayList<String> dialogStands = new ArrayList<String>();

				// The stands of vm are added once for each entry in venueMaps whose map id equals
				// mapId.
				for (int height = 0; height < venueMaps.size(); height++)
				{
					Integer id = venueMaps.get(height).getMapId();

					if (id != null)
					{
						if (id.equals(mapId))
						{
							ArrayList<SimpleStandModel> simpleStands =
								vm.getMapStands();

							if ((simpleStands != null) && (simpleStands.size() > 0))
							{
								for (SimpleStandModel stand : simpleStands)
								{
									if ((stand.getCoordContainer() != null) &&
										(stand.getCoordContainer().isPointInside
											(selected)))
									{
										// Each entry has the form
										// "exhibitionId,standId;standName", the string list handed
										// to SelectedStandsFragment.
										dialogStands.add(stand.getExhibitionId() + "," +
											stand.getStandId() + ";" + stand.getStandName());
									}
								}
							}
						}
					}
				}
				// The dialog opens only when at least one stand outline contains the point.
				if (dialogStands.size() > 0)
				{
					SelectedStandsFragment dialog = SelectedStandsFragment.newInstance
						(dialogStands);
					dialog.show(FloorplansGallerySherlockFragment.this.
						getFragmentManager(), "FloorplansStands");
				}
			}
		}
	};

	/**
	 * Decodes the file at the given path. When decoding returns null or throws, it returns the
	 * R.drawable.unknown placeholder instead, so callers never receive null.
	 */
	public Drawable getImage(String image)
	{
		try
		{
			Drawable d = Drawable.createFromPath(image);

			if (d != null)
			{
				return d;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return getResources().getDrawable(R.drawable.unknown);
	}

	/**
	 * Built with the no-arg constructor, so it delivers to the looper of the thread that creates
	 * the fragment; that is what lets getDataFromDB's message touch views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler activityUIHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case (DB_PREPARED_HANDLER):
					FragmentActivity activity = FloorplansGallerySherlockFragment.this.getActivity();
					// The fragment may have been detached while the worker ran; in that case it
					// returns without touching any views.
					if (activity == null)
					{
						return;
					}
					// With no maps, only the visibility changes below take effect, and the spinner
					// is left without an adapter.
					if ((venueMaps != null) && (venueMaps.size() > 0))
					{
						String image = venueMaps.get(venueMapId).getImageLocation();
						image = MemoryAccess.getImagePath(image, activity);
						if (image != null)
						{
							mMap.setImageDrawable(getImage(image));
							mImageAttacher = new PhotoViewAttacher(mMap);
							mImageAttacher.setMaximumScale(5);
							mImageAttacher.setMinimumScale(1);
							mImageAttacher.setMediumScale(2.5f);
							mImageAttacher.setOnPhotoTapListener(onPhotoTapListener);
							mMap.setVisibility(View.VISIBLE);
						}
						addImgAdp = FloorplansGallerySherlockFragment.this.
							new AddImgAdp(activity);
						gallery.setAdapter(addImgAdp);
						// The stored index is selected before the selection listener is attached.
						gallery.setSelection(venueMapId, true);
						gallery.setOnItemSelectedListener(onMapSelected);
					}

					// The map, label and spinner are shown even when no maps loaded.
					prb.setVisibility(View.GONE);
					mMap.setVisibility(View.VISIBLE);
					mLabelForGallery.setVisibility(View.VISIBLE);
					gallery.setVisibility(View.VISIBLE);
					break;
				// Turns a view-space touch into image pixels with (touch + scroll) / scale, using
				// the Bundle keys "x", "y", "scrlx", "scrly" and "scale". For example, x = 100,
				// scrlx = 300 and scale = 2 give pixel column 200.
				case (WEBVIEW_ON_TOUCH):
					if (addImgAdp == null)
					{
						break;
					}
					Integer mapId = ((VenueMapsModel) addImgAdp.
						getItem(gallery.getSelectedItemPosition() ==
						Spinner.INVALID_POSITION ? 0 :
					gallery.getSelectedItemPosition())).getMapId();
					VenueMapsModel vm = (VenueMapsModel) addImgAdp.getItem(
							gallery.getSelectedItemPosition());

					if ((venueMaps != null) && (venueMaps.size() > 0) &&
							(mapId != null) && (vm.getMapStands() != null))
					{
						float xValF = msg.getData().getFloat("x");
						float yValF = msg.getData().getFloat("y");
						int   xScrl = msg.getData().getInt("scrlx");
						int   yScrl = msg.getData().getInt("scrly");
						float scaleVal = msg.getData().getFloat("scale");
						int   x = (int) ((xValF + (float) xScrl) / scaleVal);
						int   y = (int) ((yValF + (float) yScrl) / scaleVal);
						Point selected = new Point(x, y);
						ArrayList<String> dialogStands = new ArrayList<String>();

						Log.i("Webview", "X:" + xValF + " Y:" + yValF);
						Log.i("Webview", "XSCRL:" + xScrl + " YSCRL:" + yScrl);
						Log.i("Webview", "int x = (int) ((xVal + (float) xScrl) / scaleVal) ======== " + x);
						Log.i("Webview", "int y = (int) ((yVal + (float) yScrl) / scaleVal) ======== " + y);
						Log.i("Webview", "Tapped point: " + selected + " Scale:" + scaleVal);

						for (int height = 0; height < venueMaps.size(); height++)
						{
							Integer id = venueMaps.get(height).getMapId();

							if (id != null)
							{
								if (id.equals(mapId))
								{
									ArrayList<SimpleStandModel> simpleStands =
											vm.getMapStands();

									if ((simpleStands != null) && (simpleStands.size() > 0))
									{
										for (SimpleStandModel stand : simpleStands)
										{
											if ((stand.getCoordContainer() != null) &&
													(stand.getCoordContainer().isPointInside(selected)))
											{
												dialogStands.add(stand.getExhibitionId() + "," +
														stand.getStandId() + ";" + stand.getStandName());
											}
										}
									}
								}
							}
						}
						if (dialogStands.size() > 0)
						{
							SelectedStandsFragment dialog = SelectedStandsFragment.newInstance
									(dialogStands);
							dialog.show(FloorplansGallerySherlockFragment.this.getFragmentManager(), "DialogStands");
						}
					}
					break;
				// Repeats the DB_PREPARED_HANDLER setup, using the restored venueMaps and
				// venueMapId instead of fresh query results.
				case (RETAINED_FRAGMENT):
				{
					// All cases of a switch share one scope, so this assigns the activity local
					// declared in the DB_PREPARED_HANDLER case instead of declaring a new one.
					activity = FloorplansGallerySherlockFragment.this.getActivity();
					if (activity == null)
					{
						return;
					}
					if ((venueMaps != null) && (venueMaps.size() > 0))
					{
						String image = venueMaps.get(venueMapId).getImageLocation();
						image = MemoryAccess.getImagePath(image, activity);
						if (image != null)
						{
							mMap.setImageDrawable(getImage(image));
							mImageAttacher = new PhotoViewAttacher(mMap);
							mImageAttacher.setMaximumScale(5);
							mImageAttacher.setMinimumScale(1);
							mImageAttacher.setMediumScale(2.5f);
							mImageAttacher.setOnPhotoTapListener(onPhotoTapListener);
							mMap.setVisibility(View.VISIBLE);
						}
						addImgAdp = FloorplansGallerySherlockFragment.this.
								new AddImgAdp(activity);
						gallery.setAdapter(addImgAdp);
						gallery.setSelection(venueMapId, true);
						gallery.setOnItemSelectedListener(onMapSelected);
					}

					prb.setVisibility(View.GONE);
					mMap.setVisibility(View.VISIBLE);
					mLabelForGallery.setVisibility(View.VISIBLE);
					gallery.setVisibility(View.VISIBLE);
					break;
				}
			}
		}
	};
}
