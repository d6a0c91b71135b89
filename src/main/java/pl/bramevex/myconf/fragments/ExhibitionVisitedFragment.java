/*
 * Shows the stands the user has marked as visited for the current congress, grouped by exhibition,
 * and lets the user untick a stand to take it out of the planner. onResume shows the progress bar
 * and, unless the database is blocked, starts a thread running getDataFromDB. That thread reads
 * the grouped list under the congress read lock and posts a message code to activityUIHandler. The
 * handler binds exhibitionsWithStands to the adapter, expands each group and reveals the list.
 * Unticking a stand removes it from the loaded groups, refreshes the stands fragment if present
 * and calls onResume again to reload.
 */
package pl.bramevex.myconf.fragments;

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
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.StandModel;
import pl.bramevex.myconf.update.LockMultiton;

/**
 * List view to show exhibition stands that the user has visited
 */
public class ExhibitionVisitedFragment extends SherlockFragmentActionTab {
	/**
	 * Handler message codes. DB_PREPARED_HANDLER means at least one exhibition with visited stands
	 * was loaded. DB_NO_OTHERS means the result was null or empty; the handler then hides the
	 * progress bar.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	private final int DB_NO_OTHERS = 2;

	/**
	 * The loader thread replaces this list, and the adapter and checkbox listener read and change
	 * it on the UI thread. It is null until the first load finishes, which getGroupCount treats as
	 * zero groups.
	 */
	private ArrayList<ExhibitionWithStandsModel> exhibitionsWithStands;
	private StandsExpandableListAdapter eXAdapter;
	private ExpandableListView elv;
	private ProgressBar prb;


	/**
	 * Both planner calls use the current congress id and the stand id, and return whether the
	 * planner change succeeded.
	 */
	private boolean addToPlanner(int standId) {
		return PlannerActivityProvider.addStandToPlanner(currentCongress.getCongressId(), standId,
				this.getActivity().getApplicationContext());
	}

	private boolean remFromPlanner(int standId) {
		return PlannerActivityProvider.deleteStandFromPlanner(currentCongress.getCongressId(), standId,
				this.getActivity().getApplicationContext());
	}

	/**
	 * Group and child positions index straight into exhibitionsWithStands, so any change to that
	 * list must be followed by notifyDataSetChanged before the list is drawn again.
	 */
	public class StandsExpandableListAdapter extends BaseExpandableListAdapter {
		int dpLogoPadding;
		private LayoutInflater mInflater;

		public StandsExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			// 15 dp is converted to pixels once here and later used as the padding around
			// placeholder logos.
			dpLogoPadding = (int) Utils.convertDpToPixel(15, getActivity());
		}

		//Override methods
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return exhibitionsWithStands.get(groupPosition).getStands().get(childPosition);
		}

		// The child id is its position within the group.
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Method made additionally because standId in StandModel is another attribute than its local id
		 */
		public int getChildStandId(int groupPosition, int childPosition) {
			return ((exhibitionsWithStands.get(groupPosition)).getStands().get(childPosition)).getStandId();
		}

		/**
		 * Method made additionally because exhibitionId in ExhibitionWithStandsModel is another attribute than its local id
		 */
		public int getChildExhibitionId(int groupPosition) {
			return (exhibitionsWithStands.get(groupPosition)).getExhibitionId();
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
		                         boolean isLastChild, View convertView, ViewGroup parent) {
			final ViewHolder holder;

			// Child views are inflated and looked up only for a new row; a recycled row brings its
			// ViewHolder in the tag.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.stands_element_list, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.stand_list_name);
				holder.addRemStand = (CheckBox) convertView.findViewById(R.id.stand_add_button);
				holder.logo = (ImageView) convertView.findViewById(R.id.stand_list_logo);
				holder.boothNo = (TextView) convertView.findViewById(R.id.stand_list_no);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// There can be multiple stands, get the one with this childPosition.
			StandModel stand = exhibitionsWithStands.get(groupPosition).getStands().get(childPosition);

			// Recycled rows still show the previous stand's values, so every branch here sets both
			// the shown and the hidden state.
			if (stand.getStand_no() != null) {
				holder.boothNo.setText(stand.getStand_no());
				holder.boothNo.setVisibility(View.VISIBLE);
			} else {
				holder.boothNo.setVisibility(View.GONE);
			}

			if (stand.getName() != null) {
				holder.name.setText(stand.getName());
			} else {
				// The fallback label uses the zero-based child position, so the first unnamed
				// stand in a group reads "Booth #0".
				holder.name.setText("Booth #" + childPosition);
			}

			// A real logo is drawn fully opaque with no padding, while the placeholder is dimmed
			// to 40% and inset by dpLogoPadding. Both branches set alpha and padding, so a
			// recycled view never keeps the other style.
			if (stand.getImageLocation() != null) {
				Bitmap photo = MemoryAccess.getBitmap(stand.getImageLocation(), getActivity());

				holder.logo.setAlpha(1.0f);
				holder.logo.setPadding(0, 0, 0, 0);
				holder.logo.setImageBitmap(photo);
			} else {
				holder.logo.setAlpha(0.4f);
				holder.logo.setPadding(dpLogoPadding, dpLogoPadding, dpLogoPadding, dpLogoPadding);
				holder.logo.setImageDrawable(getResources().getDrawable(R.drawable.grey_c4me_placeholder));
			}

			if (stand.getVisited()) {
				holder.addRemStand.setChecked(true);
			} else {
				holder.addRemStand.setChecked(false);
			}

			// The listener reads its stand from the checkbox tag, so it always acts on the stand
			// bound on the last getChildView call.
			holder.addRemStand.setTag(stand);
			holder.addRemStand.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The checkbox is disabled while the removal runs, and it is enabled again
					// whether or not the removal succeeds.
					v.setEnabled(false);
					StandModel stand = (StandModel) v.getTag();

					// The list is changed only when the planner removal succeeds; on failure the
					// loaded data stays as it was.
					if (remFromPlanner(stand.getStandId())) {
						int rozId = stand.getStandId();

						// Loops run backwards so that removing by index does not skip the next
						// element. Every group is scanned, because the same stand id can sit in
						// several exhibitions, and any group left empty is dropped. Example:
						// [A:{5,7}, B:{5}] with stand 5 removed becomes [A:{7}].
						for (int i = exhibitionsWithStands.size() - 1; i >= 0; i--) {
							final ArrayList<StandModel> stands = exhibitionsWithStands.get(i).getStands();
							for (int j = stands.size() - 1; j >= 0; j--) {
								if (stands.get(j).getStandId() == rozId)
									stands.remove(j);
							}

							if (stands == null || stands.size() == 0)
								exhibitionsWithStands.remove(i);
						}

						// If the stands fragment sits in the same activity, it is told to update
						// so it matches the planner change.
						Fragment frag = getActivity().getSupportFragmentManager().findFragmentById(R.id.exhibition_stands_fragment);

						if (frag != null && frag instanceof ExhibitionStandsFragment) {
							((ExhibitionStandsFragment) frag).onUpdate();
						}

						eXAdapter.notifyDataSetChanged();
						// Calling onResume here starts a fresh load from the database; the list is
						// hidden behind the progress bar until the handler shows it again.
						onResume();
					}

					v.setEnabled(true);
				}
			});

			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 0 for a null group or a null stand list.
			if ((exhibitionsWithStands.get(groupPosition)) != null && (exhibitionsWithStands.get(groupPosition)).getStands() != null)
				return exhibitionsWithStands.get(groupPosition).getStands().size();
			else
				return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return exhibitionsWithStands.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			if (exhibitionsWithStands != null)
				return exhibitionsWithStands.size();
			else
				return 0;
		}

		// The group id is its position in the list.
		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
		                         ViewGroup parent) {
			if (convertView == null)
				convertView = mInflater.inflate(R.layout.exhibition_stands_list_group_elem, parent, false);

			TextView name = (TextView) convertView.findViewById(R.id.exhibition_stands_conf_group_name);
			name.setText(exhibitionsWithStands.get(groupPosition).getExhibitionName());
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		// used to hold the stuff we want to show.
		class ViewHolder {
			CheckBox addRemStand;
			TextView name;
			ImageView logo;
			TextView boothNo;
		}

	}

	/*OnChildClickEvent*/
	private ExpandableListView.OnChildClickListener standClickEvent = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent,
		                            View v, int groupPosition, int childPosition, long id) {
			// The detail fragment is built from the model's stand and exhibition ids, not from
			// list positions. Navigation happens only if the activity implements FragmentSwitcher.
			// Returning false leaves the click unconsumed.
			int rozId = eXAdapter.getChildStandId(groupPosition, childPosition);
			int exhId = eXAdapter.getChildExhibitionId(groupPosition);

			FragmentActivity activity = getActivity();
			if (activity instanceof FragmentSwitcher) {
				(((FragmentSwitcher) activity)).switchFragment(R.id.exhibition_stands_fragment, StandDescriptionFragment.newInstance(rozId, exhId), 0, "Child");
			}

			return false;
		}

	};

	private Runnable getDataFromDB = new Runnable() {
		@Override
		public void run() {
			// The fragment may be detached by the time the thread runs; getActivity then returns
			// null and the load is dropped.
			FragmentActivity context = getActivity();
			if (context == null) {
				return;
			}

			// A read lock is taken from the lock object for this congress name and held from
			// opening the database until it is closed.
			ReentrantReadWriteLock.ReadLock w = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
			w.lock();
			DataBaseHelper db = DataBaseHelper.getInstance(context, currentCongress.getCongressObject().getName());
			SQLiteDatabase dbase = db.openDatabase();

			int groupid = currentCongress.getCongressObject().getLocalId();
			// The result is stored in the shared field from this background thread; the handler
			// reads it after the message arrives.
			exhibitionsWithStands = PlannerActivityProvider.getVisitedStandsPerExhibition(context, groupid, dbase, currentCongress.getCongressId());
			db.closeDatabase();
			w.unlock();

			Message m = activityUIHandler.obtainMessage();

			// A null or empty result sends DB_NO_OTHERS, so only a non-empty list gets bound to
			// the view.
			if (exhibitionsWithStands != null && exhibitionsWithStands.size() > 0) {
				m.what = DB_PREPARED_HANDLER;
			} else {
				m.what = DB_NO_OTHERS;
			}

			activityUIHandler.sendMessage(m);
		}
	};

	/**
	 * The no-argument Handler uses the looper of the thread that builds the fragment, so
	 * handleMessage runs there and can touch views.
	 */
	private Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DB_PREPARED_HANDLER:
					elv.setAdapter(eXAdapter);
					eXAdapter.notifyDataSetChanged();

					// Every group is expanded so that all visited stands are visible without
					// tapping a header.
					for (int i = 0; i < eXAdapter.getGroupCount(); i++) {
						elv.expandGroup(i);
					}

					elv.setOnChildClickListener(standClickEvent);
					prb.setVisibility(View.GONE);
					elv.setVisibility(View.VISIBLE);
					break;
				// Nothing to show; the list stays hidden and the progress bar is hidden.
				case DB_NO_OTHERS:
					prb.setVisibility(View.GONE);
					break;
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.visited_stands_view, container, false);
		elv = (ExpandableListView) view.findViewById(R.id.standslist);
		prb = (ProgressBar) view.findViewById(R.id.stands_progress_large);

		AnimationManager.setAnimationOnObject(elv, 1, 100);
		AnimationManager.setAnimationOnObject(prb, 2, 50);
		return view;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is made before any data exists; it reads the field on each call, so later
		// loads need only notifyDataSetChanged.
		eXAdapter = new StandsExpandableListAdapter(getActivity());
	}


	@Override
	public void onResume() {
		super.onResume();

		// Every resume starts a reload. If the database is blocked, no thread starts and the
		// progress bar stays up.
		prb.setVisibility(View.VISIBLE);
		elv.setVisibility(View.GONE);

		if (!isBlockDatabase()) {
			Thread a = new Thread(getDataFromDB);
			a.start();
		}
	}
}
