/*
 * Lists the "other" info types for the current congress venue and opens a
 * VenueOtherParticularFragment for the tapped one. onCreateView starts a background load under the
 * congress read lock unless isBlockDatabase() returns true, and onResume runs one more load when
 * the static update flag is set. The loader passes its result in the message object and picks
 * DB_PREPARED_HANDLER for a non-empty list or DB_NO_OTHERS otherwise. The Handler then stores the
 * result in other and shows either the list or the empty-text view. Each row shows only the
 * entry's description.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;
import pl.bramevex.myconf.venue.model.VenueOtherModel;

public class VenueOthersFragment extends SherlockFragmentActionTab {
	private EfficientAdapter eAdapter;
	private ListView lv;
	private ArrayList<VenueOtherModel> other;
	private ProgressBar prb;
	private TextView emptyTextView;

	private final int DB_PREPARED_HANDLER = 1;
	private final int DB_NO_OTHERS = 2;
	private Runnable getDataFromDB;
	private Handler activityUIHandler;
	private AdapterView.OnItemClickListener otherClickEvent;

	/**
	 * Public and static, so any code can ask every instance to reload on its next onResume.
	 */
	public static boolean update = false;

	public VenueOthersFragment() {

		otherClickEvent = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v,
					int position, long id) {
				VenueOthersFragment.this.showDetails(position);
				return;
			}
		};
		getDataFromDB = new Runnable() {
			@Override
			public void run() {

				FragmentActivity context = getActivity();
				// If the fragment is detached, no load happens and no message is posted.
				if (context == null)
					return;
				ReentrantReadWriteLock.ReadLock lock = LockMultiton.getInstance(
						currentCongress.getCongressObject().getName())
						.readLock();
				lock.lock();
				DataBaseHelper db = DataBaseHelper.getInstance(context,
						currentCongress.getCongressObject().getName());
				SQLiteDatabase db1 = db.openDatabase();

				int locId = currentCongress.getCongressObject()
						.getLocalId();
				// The result is kept local and sent in msg.obj, so the field other is written only
				// on the handler's thread.
				ArrayList<VenueOtherModel> result = VenueActivityProvider.getVenueOthers(context, locId,
						db1);
				db.closeDatabase();
				lock.unlock();

				Message msg1;
				msg1 = activityUIHandler.obtainMessage();
				msg1.obj = result;
				// Both null and an empty list lead to DB_NO_OTHERS, which shows the empty text
				// instead of the list.
				if (result != null && result.size() > 0)
					msg1.what = DB_PREPARED_HANDLER;
				else
					msg1.what = DB_NO_OTHERS;
				activityUIHandler.sendMessage(msg1);

			}
		};

		activityUIHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case DB_PREPARED_HANDLER:
					other = (ArrayList<VenueOtherModel>) msg.obj;
					lv.setAdapter(eAdapter);
					eAdapter.notifyDataSetChanged();
					// The click listener is attached only when rows exist, so showDetails is never
					// reached through an empty list.
					lv.setOnItemClickListener(otherClickEvent);
					emptyTextView.setVisibility(TextView.GONE);
					prb.setVisibility(ProgressBar.GONE);
					lv.setVisibility(ListView.VISIBLE);
					break;

				case DB_NO_OTHERS:
					other = (ArrayList<VenueOtherModel>) msg.obj;
					// other may be null or empty here, so getCount returns 0 and any old rows are
					// dropped.
					eAdapter.notifyDataSetChanged();
					prb.setVisibility(ProgressBar.GONE);
					lv.setVisibility(ListView.GONE);
					emptyTextView.setVisibility(TextView.VISIBLE);

					break;
				}
			}
		};

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group,
			Bundle bundle) {

		View v = inflater.inflate(R.layout.venue_other_view, group, false);
		lv = (ListView) v.findViewById(R.id.venueotherlist);
		prb = (ProgressBar) v.findViewById(R.id.venue_other_progress_large);
		emptyTextView = (TextView) v.findViewById(R.id.venueotheremptytext);
		AnimationManager.setAnimationOnObject(lv, 1, 100);
		AnimationManager.setAnimationOnObject(prb,2, 50);

		// While the database is blocked no load starts here; later data arrives only through
		// onResume once update is set.
		if (!isBlockDatabase())
			new Thread(getDataFromDB).start();
		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		eAdapter = new EfficientAdapter(getActivity());

	}

	@Override
	public void onResume() {
		super.onResume();

		// update is cleared only after a load actually starts, so a request made while the
		// database is blocked waits for a later resume.
		if (update && !isBlockDatabase()) {
			new Thread(getDataFromDB).start();
			update = false;
		}
	}

	private void showDetails(int position) {

		// The list position indexes other directly, matching getItemId, which returns the
		// position.
		int infotypeId = other.get(position).getId();
		String infotypeDescription = other.get(position).getDescription();

		FragmentActivity activity = getActivity();

		// If the activity does not implement FragmentSwitcher, the tap has no effect.
		if (activity instanceof FragmentSwitcher) {
			FragmentSwitcher switcher = (FragmentSwitcher) activity;

			VenueOtherParticularFragment extraInfoFragment = VenueOtherParticularFragment
					.newInstance(infotypeId, infotypeDescription);

			// The detail fragment replaces the content of the venue_other_fragment container and
			// is tagged "Child".
			switcher.switchFragment(R.id.venue_other_fragment,
					extraInfoFragment, 0, "Child");
		}

	}

	private class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (other != null)
				return other.size();
			else
				return 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Same lookups as showDetails, done through the adapter; both throw if other is null.
		 */
		public int getInfotypeId(int position) {
			return other.get(position).getId();
		}

		public String getInfotypeDescription(int position) {
			return other.get(position).getDescription();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// No view holder is used, so findViewById runs on every call, including for recycled
			// rows.
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.venue_other_list_elem, parent, false);
			}

			TextView destView = (TextView) convertView
					.findViewById(R.id.venue_other_infotyp);
			destView.setText(other.get(position).getDescription());

			return convertView;
		}

	}

}
