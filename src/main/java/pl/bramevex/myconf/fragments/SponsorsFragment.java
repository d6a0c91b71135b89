/*
 * Shows sponsors grouped under the conferences and exhibitions they support, in an expandable list
 * whose groups are all expanded once loaded. onCreateView builds the views and the adapter and
 * starts getDataFromDB on a new thread. That runnable reads the groups and an institution table
 * keyed by sponsor id under the congress read lock, then posts them to activityUIHandler. The
 * handler stores both, attaches the adapter and swaps the progress bar for the list. Tapping a
 * child opens its description in the details container through the activity's FragmentSwitcher.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.sponsors.model.ConferenceModel;
import pl.bramevex.myconf.sponsors.model.ExhibitionModel;
import pl.bramevex.myconf.sponsors.model.IExhibitionConference;
import pl.bramevex.myconf.sponsors.model.InstitutionModel;
import pl.bramevex.myconf.sponsors.model.SponsorType;
import pl.bramevex.myconf.sponsors.model.SponsorsActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

/**
 * The Class SponsorsFragment.
 *
 *
 * List of exhibitions and conferences with sponsors
 * 
 */

public class SponsorsFragment extends SherlockFragmentMy {
	private ExpandableListView elv;
	private SponsorsExpandableListAdapter eXAdapter;
	private ArrayList<ConferenceModel> conferenceSponsors;
	private ArrayList<ExhibitionModel> exhibitionSponsors;
	/**
	 * Groups shown by the adapter, conferences first and then exhibitions; null until the handler
	 * delivers the first load.
	 */
	private ArrayList<IExhibitionConference> exhConfSponsors;
	/**
	 * Institutions keyed by sponsor id; each child row looks up its name and logo here.
	 */
	private Hashtable<Integer, InstitutionModel> hTable;
	private ProgressBar prb;
	private static final String ARG_DETAILS_CONTAINER_ID = "detail_id";
	/**
	 * Container handed to FragmentSwitcher when a sponsor is opened; read from the arguments in
	 * onCreate.
	 */
	private int detailsContainerId;
	/**
	 * Static, so it is shared by every instance: when set, the next onResume reloads from the
	 * database and clears it.
	 */
	static public boolean update = false;

	/**
	 * Keeps this instance across configuration changes, so the loaded lists and the table survive
	 * a rotation. onCreate repeats the call.
	 */
	public SponsorsFragment() {
		setRetainInstance(true);
	}

	/**
	 * Two-level adapter over exhConfSponsors: groups are the conferences and exhibitions, children
	 * their sponsor entries, with names and logos looked up in hTable by sponsor id.
	 */
	private class SponsorsExpandableListAdapter extends BaseExpandableListAdapter {

		private LayoutInflater mInflater;
		/**
		 * Field initializers run when the adapter is built in onCreateView, so the fragment must
		 * already be attached. 2 dp pads a real logo and 15 dp pads the smaller placeholder.
		 */
		int padding = (int) Utils.convertDpToPixel(2.0f, getContext());
		int dpLogoPadding = (int) Utils.convertDpToPixel(15.0f, getContext());

		public SponsorsExpandableListAdapter(Context context) {

			mInflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// A group with a null list has no children, matching getChildrenCount, which returns 0
			// for it.
			if (exhConfSponsors.get(groupPosition).getList() != null)
				return exhConfSponsors.get(groupPosition).getList().get(childPosition);
			else
				return null;
		}

		public int getChildSponsorId(int groupPosition, int childPosition) {
			return exhConfSponsors.get(groupPosition).getList().get(childPosition).getSponsorID();
		}

		/**
		 * Returns null both before the table is loaded and when the id has no institution;
		 * showDetails passes that result on to the description fragment.
		 */
		public String getChildSponsorName(int sponsorId) {
			if (hTable == null || hTable.get(sponsorId) == null) {
				return null;
			}
			return hTable.get(sponsorId).getInstitutionName();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Reuses the holder stored in the tag of a recycled row, so the three view lookups run
			// only when a row is first inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sponsors_list_elem, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.spons_name);

				holder.logo = (ImageView) convertView.findViewById(R.id.spons_list_icon);
				holder.partnerType = (TextView) convertView.findViewById(R.id.spons_description);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			int sponsorId = exhConfSponsors.get(groupPosition).getList().get(childPosition)
					.getSponsorID();
			holder.partnerType.setText(exhConfSponsors.get(groupPosition).getList().get(childPosition)
					.getSponsorType().toUpperCase());
			holder.partnerType.setVisibility(View.VISIBLE);
			holder.name.setText(hTable.get(sponsorId).getInstitutionName());

			Bitmap bitmap = MemoryAccess.getBitmap(hTable.get(sponsorId).getInstitutionImage(), getActivity());

			// A found logo is shown opaque with small padding; otherwise the placeholder is drawn
			// at 40% opacity with larger padding so it appears smaller than a real logo.
			if (bitmap != null) {
				holder.logo.setPadding(padding, padding, padding, padding);
				holder.logo.setAlpha(1.0f);
				holder.logo.setImageBitmap(bitmap);

			} else {
				holder.logo.setAlpha(0.4f);
				holder.logo.setPadding(dpLogoPadding, dpLogoPadding, dpLogoPadding, dpLogoPadding);
				holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.grey_c4me_placeholder));

			}
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			if (exhConfSponsors.get(groupPosition).getList() != null)
				return exhConfSponsors.get(groupPosition).getList().size();
			else
				return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return exhConfSponsors.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// Null until the handler delivers the first load, so the list reports no groups before
			// then.
			if (exhConfSponsors != null)
				return exhConfSponsors.size();
			else
				return 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.sponsors_list_group_elem, parent, false);
			}
			((TextView) convertView.findViewById(R.id.sponsors_group_name)).setText(exhConfSponsors
					.get(groupPosition).getName());

			return convertView;
		}

		class ViewHolder {
			TextView name;
			TextView partnerType;
			ImageView logo;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	/**
	 * Factory to use instead of the constructor: onCreate reads the container id from the
	 * arguments, and getArguments() would return null without them.
	 */
	public static SponsorsFragment create(int containerId) {
		SponsorsFragment f = new SponsorsFragment();

		// Supply the details container id as an argument.
		Bundle args = new Bundle();
		args.putInt(ARG_DETAILS_CONTAINER_ID, containerId);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i("SponsorsFragment", "OnCreateView()");
		View v = inflater.inflate(R.layout.sponsors_view, container, false);

		elv = (ExpandableListView) v.findViewById(R.id.sponsorsexpandablelist);
		prb = (ProgressBar) v.findViewById(R.id.sponsors_progress_large);
		AnimationManager.setAnimationOnObject(elv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		// The adapter is built now but attached to the list only in the handler, after the data
		// arrives.
		eXAdapter = new SponsorsExpandableListAdapter(getActivity());
		// Each new view starts a fresh load, including after a configuration change where the
		// retained instance gets a new view.
		new Thread(getDataFromDB).start();
		return v;
	}

	private ExpandableListView.OnChildClickListener sponsorClickEvent = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			showDetails(groupPosition, childPosition);

			// Returning false leaves the click unconsumed, so the list still applies its default
			// handling.
			return false;
		}
	};

	/**
	 * Looks up the sponsor at the clicked position and replaces the details container with its
	 * description only when the activity implements FragmentSwitcher; otherwise the click does
	 * nothing.
	 */
	private void showDetails(int groupPosition, int chlidPostion) {
		int sponsorId = eXAdapter.getChildSponsorId(groupPosition, chlidPostion);
		Fragment details = null;
		Activity activity = getActivity();
		if (activity instanceof FragmentSwitcher) {
			details = SponsorDescriptionFragment.newInstance(sponsorId, eXAdapter.getChildSponsorName(sponsorId));
			((FragmentSwitcher) activity).switchFragment(detailsContainerId, details, 0, null);
		}
	}

	private final int DB_PREPARED_HANDLER = 1;

	private Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {
			// A detached fragment has no activity; the load is dropped and no message is sent, so
			// the progress bar keeps showing.
			Context context = getActivity();
			if(context == null)
			{
				return;
			}
			// Only the application context is kept for the database work below, not the activity.
			context = context.getApplicationContext();

			ReentrantReadWriteLock.ReadLock rl = LockMultiton.getInstance(currentCongress.getCongressObject().getName())
					.readLock();
			// Held until both queries end; the inner finally closes the database before the outer
			// one releases the lock, even when a query throws.
			rl.lock();
			ArrayList<IExhibitionConference> loaded;
			Hashtable<Integer, InstitutionModel> loadedTable;
			try {

				DataBaseHelper dbHelper = DataBaseHelper.getInstance(context, currentCongress
						.getCongressObject().getName());

				SQLiteDatabase db = dbHelper.openDatabase();
				try {

					int congressId = currentCongress.getCongressObject().getLocalId();
					currentCongress.getCongressId();

					conferenceSponsors = SponsorsActivityProvider.getConferecesWithSponsors(context, congressId, db);
					exhibitionSponsors = SponsorsActivityProvider.getExhibitionsWithSponsors(context, congressId, db);
					// Conferences come first, then exhibitions, and a null result adds nothing:
					// two conferences and one exhibition give groups 0 and 1 for the conferences
					// and group 2 for the exhibition.
					loaded = new ArrayList<IExhibitionConference>();
					if (conferenceSponsors != null)
						loaded.addAll(conferenceSponsors);
					if (exhibitionSponsors != null)
						loaded.addAll(exhibitionSponsors);
					loadedTable = SponsorsActivityProvider.getSponsoringInstitutions(context, db);
				} finally {
					dbHelper.closeDatabase();
				}
			} finally {
				rl.unlock();
			}
			// The list and table loaded above are handed to the handler's thread, which stores
			// them in the fields when this message arrives.
			Message msg = activityUIHandler.obtainMessage();
			msg.what = DB_PREPARED_HANDLER;
			msg.obj = new Object[] { loaded, loadedTable };
			activityUIHandler.sendMessage(msg);
		}
	};

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the fragment, and the worker's messages are handled there.
	 */
	private Handler activityUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case DB_PREPARED_HANDLER:
				Object[] data = (Object[]) msg.obj;
				// The fields are replaced only here, so the adapter never reads a list the worker
				// is still building.
				exhConfSponsors = (ArrayList<IExhibitionConference>) data[0];
				hTable = (Hashtable<Integer, InstitutionModel>) data[1];
				elv.setAdapter(eXAdapter);
				eXAdapter.notifyDataSetChanged();
				// Expands every group so all sponsors are visible without tapping the headers.
				for (int i = 0; i < eXAdapter.getGroupCount(); i++) {

					elv.expandGroup(i);

				}
				elv.setOnChildClickListener(sponsorClickEvent);
				prb.setVisibility(View.GONE);
				elv.setVisibility(View.VISIBLE);

				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i("SponsorsFragment", "OnCreate()");

		Log.i("SponsorsFragment", "Created()");
		setRetainInstance(true);
		detailsContainerId = getArguments().getInt(ARG_DETAILS_CONTAINER_ID);
	}

	@Override
	public void onResume() {

		super.onResume();
		Log.i("SponsorsFragment", "OnResume()");
		// Relies on onCreateView having already run, since elv is assigned there.
		elv.requestFocus();
		// Clears the flag after starting the reload so later resumes do not reload again.
		if (update == true) {
			new Thread(getDataFromDB).start();
			update = false;
		}

	}

	@Override
	public void onAttach(Activity activity) {
		Log.i("SponsorsFragment", "OnAtach()");
		super.onAttach(activity);

	}

	@Override
	public void onDetach() {
		super.onDetach();
		Log.i("SponsorsFragment", "OnDetach()");
	}

	@Override
	public void onDestroyView() {
		Log.i("SponsorsFragment", "OnDestroyView()");
		super.onDestroyView();
	}

}
