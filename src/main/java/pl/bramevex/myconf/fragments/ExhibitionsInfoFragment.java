/*
 * Lists the current congress's exhibitions with HTML descriptions and map images, and shows a
 * venue map button when exhibition floor plans exist. A thread running getDataFromDB reads venue
 * info, checks for floor plans and loads exhibitions under the congress read lock. It passes the
 * exhibitions to activityUIHandler in a message, and the handler installs them, binds the adapter
 * and swaps the progress bar for the list. The first load starts in onActivityCreated, and
 * onResume reloads only when the static update flag is set. The map button either hands the floor
 * plan gallery to a FragmentSwitcher activity or adds it to a local frame.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.data.VenueInfo;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.exhibition.model.ExhibitionActivityProvider;
import pl.bramevex.myconf.exhibition.model.ExhibitionModel;
import pl.bramevex.myconf.exhibition.model.ExhibitionPlace;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueMapsModel;

/**
 * Shows the list of exhibitions with their descriptions and map images
 */
public class ExhibitionsInfoFragment extends SherlockFragmentActionTab {


	/**
	 * Static, so it is shared by all instances. When it is true at resume and the database is not
	 * blocked, a reload starts and the flag is cleared.
	 */
	public static boolean update = false;

	private final int DB_PREPARED_HANDLER = 1;

	/**
	 * The loader sets this once any exhibition map is found, and nothing in this class resets it.
	 */
	private boolean hasFloorPlans;
	private ArrayList<ExhibitionModel> exhibitions;
	private VenueInfo venueInfo;

	private EfficientAdapter eAdapter;
	private ListView lv;
	private ProgressBar prb;
	private Button map;

	private FloorplansGallerySherlockFragment floorplansGallerySherlockFragment;

	/**
	 * Rows are read straight from the exhibitions field, which is replaced on the UI thread when
	 * a load finishes.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private Context cont;
		private LayoutInflater mInflater;
		float scale;
		float dips;
		int pixels;

		public EfficientAdapter(Context context) {
			cont = context;
			mInflater = LayoutInflater.from(context);
			scale = cont.getResources().getDisplayMetrics().density;
			dips = 200f;
			// 200 dp converted to pixels as the fixed height of each map image; for example, a
			// density of 1.5 gives 300 px.
			pixels = Math.round(dips * scale);
		}

		@Override
		public int getCount() {
			if (exhibitions != null)
				return exhibitions.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return exhibitions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.exhibition_descr_list_elem, parent, false);
			TextView name = (TextView) convertView.findViewById(R.id.exhibition_name);
			TextView descr = (TextView) convertView.findViewById(R.id.exhibition_descr);
			LinearLayout lm = (LinearLayout) convertView.findViewById(R.id.exhibition_linearlayout);

			ExhibitionModel exhibition = exhibitions.get(position);

			if (exhibition.getName() != null)
				name.setText(exhibition.getName().toUpperCase());
			if (exhibition.getDescription() != null)
				descr.setText(Html.fromHtml(exhibition.getDescription()));

			// Rows are recycled, so map images left from an earlier exhibition are found by their
			// "exhibition_map" tag and removed before this row's maps are added. Other children of
			// the layout are left in place.
			for (int i = lm.getChildCount() - 1; i >= 0; i--)
				if ("exhibition_map".equals(lm.getChildAt(i).getTag()))
					lm.removeViewAt(i);
			// One ImageView is added per place whose map image loads; places whose image comes
			// back null are skipped.
			if (exhibition.getExhibitionPlaces() != null)
				for (int i = 0; i < exhibition.getExhibitionPlaces().size(); i++) {
					Drawable d = MemoryAccess.getImage(exhibition.getExhibitionPlaces().get(i).getMapLocation(), getActivity());
					if (d != null) {
						ImageView img = new ImageView(getActivity());
						img.setTag("exhibition_map");
						// The width wraps the content and the height is fixed to pixels, centred;
						// FIT_CENTER scales the image while keeping its aspect ratio.
						img.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, pixels, Gravity.CENTER));
						img.setScaleType(ImageView.ScaleType.FIT_CENTER);
						img.setImageDrawable(MemoryAccess.getImage(exhibition.getExhibitionPlaces().get(i).getMapLocation(), getActivity()));
						lm.addView(img);
					}
				}
			return convertView;
		}
	}

	private View.OnClickListener onLocationButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FragmentManager sfm;
			// v.findViewById searches the clicked view and its children; when no
			// exhibition_info_fragment is among them, the child fragment manager is used.
			if (v.findViewById(R.id.exhibition_info_fragment) == null)
				sfm = getChildFragmentManager();
			else
				sfm = getFragmentManager();

			FragmentActivity activity = getActivity();
			if (activity instanceof FragmentSwitcher) {
				(((FragmentSwitcher) activity)).switchFragment(R.id.drawer_layout, FloorplansGallerySherlockFragment.newInstance(true), 0, "Child");
			} else {
				// The gallery is looked up by its tag first and added only if it is absent, so
				// repeated taps do not stack copies.
				floorplansGallerySherlockFragment = (FloorplansGallerySherlockFragment) sfm.findFragmentByTag("retainedeif");

				if (floorplansGallerySherlockFragment == null) {
					floorplansGallerySherlockFragment = FloorplansGallerySherlockFragment.newInstance(true);
					FragmentTransaction ft = sfm.beginTransaction();
					ft.addToBackStack("Child");
					ft.replace(R.id.exhibition_venue_map_frame, floorplansGallerySherlockFragment, "retainedeif");
					ft.commitAllowingStateLoss();

					// Running the commit at once means a quick second tap already finds the
					// gallery under "retainedeif".
					sfm.executePendingTransactions();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exhibitions_view, container, false);
		lv = (ListView) view.findViewById(R.id.exhibitionslist);
		prb = (ProgressBar) view.findViewById(R.id.exhibitions_progress_large);
		map = (Button) view.findViewById(R.id.exhibition_venue_map_button);

		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The first load starts once the activity exists; it is skipped while the database is
		// blocked.
		if (!isBlockDatabase()) {
			Thread a = new Thread(getDataFromDB);
			a.start();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		eAdapter = new EfficientAdapter(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (update && !isBlockDatabase()) {
			Thread a = new Thread(getDataFromDB);
			a.start();
			update = false;
		}
	}

	private Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			FragmentActivity context = getActivity();
			if (context == null) {
				return;
			}

			ReentrantReadWriteLock.ReadLock w = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
			w.lock();
			DataBaseHelper db = DataBaseHelper.getInstance(context, currentCongress.getCongressObject().getName());
			SQLiteDatabase dbase = db.openDatabase();

			int groupid = currentCongress.getCongressObject().getLocalId();
			venueInfo = VenueActivityProvider.getVenueInfo(context, groupid, dbase);
			// Floor plans count only if the venue has maps and filtering them for exhibition maps
			// leaves at least one.
			if (venueInfo != null && VenueActivityProvider.getVenueMaps(context, venueInfo.getId(), dbase) != null) {
				ArrayList<VenueMapsModel> exhibitionMaps = VenueActivityProvider.getExhibitionMaps(VenueActivityProvider.getVenueMaps(context, venueInfo.getId(), dbase));
				if (exhibitionMaps != null && exhibitionMaps.size() > 0) {
					hasFloorPlans = true;
				}
			}

			ArrayList<ExhibitionModel> loaded = ExhibitionActivityProvider.getExhibitions(context, groupid, dbase);
			db.closeDatabase();
			w.unlock();

			Message m = activityUIHandler.obtainMessage();
			m.what = DB_PREPARED_HANDLER;
			// The exhibitions go through the message instead of a field, so the adapter's list is
			// swapped only on the UI thread.
			m.obj = loaded;
			activityUIHandler.sendMessage(m);
		}
	};

	private Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DB_PREPARED_HANDLER:
					// The list may be null, which the adapter reports as zero rows. The map button
					// is wired and shown only when there is venue info and floor plans; otherwise
					// its visibility is left as the layout sets it.
					exhibitions = (ArrayList<ExhibitionModel>) msg.obj;
					if (venueInfo != null && hasFloorPlans) {
						map.setOnClickListener(onLocationButtonClick);
						map.setVisibility(View.VISIBLE);
					}

					lv.setAdapter(eAdapter);
					eAdapter.notifyDataSetChanged();
					prb.setVisibility(View.GONE);
					lv.setVisibility(View.VISIBLE);
					break;
			}
		}
	};
}
