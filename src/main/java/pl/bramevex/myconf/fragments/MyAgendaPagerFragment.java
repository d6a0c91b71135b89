/*
 * Shows the user's agenda as a swipeable pager with one page per day. Each onResume or onUpdate
 * starts a background thread that holds the read lock for the current congress while it works. The
 * thread removes sessions and events that are no longer available, merges the session, event and
 * arranged-meeting days into one list, and finds the index of today or the next day. It then posts
 * the list and the number of removed sessions to a handler, which copies the list into days,
 * rebuilds the pager and picks the page to show. The page index is saved in the activity intent in
 * onStop and read back in onResume.
 */
package pl.bramevex.myconf.fragments;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.SerializationUtils;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.FixedViewPager;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class MyAgendaPagerFragment extends SherlockFragmentActionTab {

	private FixedViewPager mPager;
	private PagerTabStrip mPagerStrip;
	private PagerAdapter mPagerAdapter;
	private LinearLayout pagerContainer;
	private ArrayList<String> days;
	/**
	 * Static, so every instance shares the offset taken by the last onCreate.
	 */
	public static int offset;
	public static int offsetM;
	public static boolean update;
	public static boolean areDataChanged;
	private Boolean preferenceTimezoneOn;
	private TimeZone tZone;
	/**
	 * Page to restore, carried across stops in the activity intent extra "lastIndex"; zero lets
	 * the handler jump to dayIndex instead.
	 */
	private int lastIndex;
	/**
	 * Lock object that makes reload threads run one at a time, so two threads never fill daysTmp
	 * together.
	 */
	private Object synchronizedObject = new Object();
	private static final int DB_PREPARED_HANDLER = 1;
	private TextView emptyTextView;
	/**
	 * Index of today or the next day in the last loaded list, or -1 when that list is null; set by
	 * the reload thread.
	 */
	private int dayIndex;
	/**
	 * List built by the reload thread; the handler gets it through the message and works on a
	 * copy.
	 */
	private ArrayList<String> daysTmp;
	private Handler activityUIHandler = new Handler() {
		@Override
		public void handleMessage(Message message) {
			// The message can arrive after the fragment is detached, when getString and Toast have
			// no activity to use.
			if (getActivity() == null)
				return;
			switch (message.what) {
			case MyAgendaPagerFragment.DB_PREPARED_HANDLER:
				// Copy the list this reload posted, so the adapter reads its own list, which a later
				// reload thread cannot change while the pager is using it.
				days = SerializationUtils.clone((ArrayList<String>) message.obj);
				mPagerAdapter.notifyDataSetChanged();
				if (days != null) {
					try {
						mPager.setAdapter(mPagerAdapter);
						// A fresh start (lastIndex 0) jumps to the closest day unless that is
						// index 0. Otherwise the saved page is restored if the new list still has
						// it. For example, lastIndex 4 with three days leaves the pager where
						// setAdapter put it.
						if (dayIndex != 0 && lastIndex == 0) {
							mPager.setCurrentItem(dayIndex, false);
						} else if (lastIndex <= days.size() - 1) {
							mPager.setCurrentItem(lastIndex, false);
						}

						mPagerAdapter.notifyDataSetChanged();
						emptyTextView.setVisibility(View.GONE);
						pagerContainer.setVisibility(View.VISIBLE);
					} catch (Exception e) {
					}
				} else {
					// A null list means no sessions, events or meetings were found, so the empty
					// text replaces the pager.
					emptyTextView.setVisibility(View.VISIBLE);
					pagerContainer.setVisibility(View.GONE);
				}
				// arg1 carries the number of sessions removed by the reload; the singular string
				// is used only for exactly one.
				if (message.arg1 > 0) {
					if (message.arg1 == 1) {
						Toast.makeText(getActivity(), message.arg1 + " " + getString(R.string.myagenda_removed_session),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(), message.arg1 + " " + getString(R.string.myagenda_removed_sessions),
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());

		this.mPagerAdapter = new DayFragmentPagerAdapter(getChildFragmentManager());

		tZone = TimeZone.getDefault();
		Date date = new Date();
		// getOffset for the current instant includes any daylight saving in force now.
		offset = tZone.getOffset(date.getTime());
		// Minutes are kept. For example, +5:30 is 19,800,000 ms, so offsetM is 330.
		offsetM = offset / (60 * 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.myagenda_pager_fragment_view, container, false);

		mPager = (FixedViewPager) rootView.findViewById(R.id.pager);

		mPager.setPageMargin((int) Utils.convertDpToPixel(5, getActivity().getApplication()));

		mPagerStrip = (PagerTabStrip) rootView.findViewById(R.id.pager_header);
		mPagerStrip.setDrawFullUnderline(false);
		mPagerStrip.setTabIndicatorColorResource(R.color.actionbar_accent);
		emptyTextView = (TextView) rootView.findViewById(R.id.myagendaemptytext);
		pagerContainer = (LinearLayout) rootView.findViewById(R.id.myagenda_pager_container);

		mPager.setAdapter(this.mPagerAdapter);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());

		// No reload is started while isBlockDatabase returns true, so the pager keeps its last
		// list.
		if (!isBlockDatabase()) {
			Thread updateDataThread = new Thread(getDataFromDB);
			updateDataThread.start();
		}

		// Restores the page saved by onStop; the handler applies it when the reload's message is
		// handled.
		lastIndex = getActivity().getIntent().getExtras().getInt("lastIndex");
	}

	@Override
	public void onStop() {
		super.onStop();

		lastIndex = mPager.getCurrentItem();
		// Kept in the activity intent so it outlives this stop and is read back in onResume.
		getActivity().getIntent().putExtra("lastIndex", lastIndex);
	}

	/**
	 * Serves one MyAgendaSingleDayFragment per entry of days and reads the field on each call, so
	 * it follows whatever list the handler last set.
	 */
	private class DayFragmentPagerAdapter extends FragmentStatePagerAdapter {

		Calendar mCalendar = Calendar.getInstance();
		SimpleDateFormat dayTextDayFormat = new SimpleDateFormat("EEE d MMM");

		public DayFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public MyAgendaSingleDayFragment getItem(int position) {
			return MyAgendaSingleDayFragment.create(position, days.get(position));
		}

		@Override
		public int getCount() {
			if (days != null) {
				return days.size();
			} else {
				return 0;
			}
		}

		@Override
		public CharSequence getPageTitle(int position) {
			if (days != null) {

				// Day strings are read at fixed positions, so they must follow the yyyy-MM-dd
				// layout. Calendar months start at 0, hence the minus one.
				mCalendar.set(Calendar.YEAR, Integer.valueOf(days.get(position).substring(0, 4)));
				mCalendar.set(Calendar.MONTH, Integer.valueOf(days.get(position).substring(5, 7)) - 1);
				mCalendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(days.get(position).substring(8, 10)));

				return this.dayTextDayFormat.format(mCalendar.getTime());
			} else {
				return "";
			}
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes each notifyDataSetChanged drop and recreate all pages, so every
			// page matches the new day list even when positions shift.
			return POSITION_NONE;
		}

	}

	/**
	 * Looks for today's yyyy-MM-dd string in daysTmp. If it is absent, returns the first entry
	 * dated after now, or 0 when there is none. Parsed entries fall at midnight, so only days
	 * after today pass the after test. For example, two past days followed by one future day give
	 * 2; -1 means there is no list.
	 */
	private int getClosestDateArrayIndex() {

		Date today = new GregorianCalendar().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String todayString = sdf.format(today);

		if (this.daysTmp != null) {
			if (this.daysTmp.contains(todayString)) {
				return this.daysTmp.indexOf(todayString);
			} else {
				for (int i = 0; i < this.daysTmp.size(); i++) {
					Date current;
					try {
						current = sdf.parse(this.daysTmp.get(i));
						if (current.after(today)) {
							return i;
						}
					} catch (ParseException e) {
						// An unparsable entry is skipped and the search goes on.
						e.printStackTrace();
					}

				}
			}
		} else {
			return -1;
		}
		return 0;
	}

	private Runnable getDataFromDB = new Runnable() {

		@Override
		public void run() {
			synchronized (synchronizedObject) {

				FragmentActivity a = getActivity();
				if (a == null)
					return;
				// The read lock for this congress name is held until the database is closed, so
				// other readers can run at the same time while writers wait.
				final ReentrantReadWriteLock.ReadLock rl = LockMultiton
						.getInstance(currentCongress.getCongressObject().getName()).readLock();
				rl.lock();

				DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(a, currentCongress
						.getCongressObject().getName());
				SQLiteDatabase db = dataBaseHelper.openDatabase();

				int congressObjectId = currentCongress.getCongressObject().getLocalId();
				int congressId = currentCongress.getCongressId();

				// 1. Delete each session deleted from w-conf
				int deletedPositions = PlannerActivityProvider.deleteUnavailableSessionFromPlanner(a, db);

				// 2. Read missing data
				// a) Sessions
				daysTmp = PlannerActivityProvider.getDays(a, congressObjectId, congressId, db, offsetM,
						preferenceTimezoneOn);
				// b) Events
				if (PlannerActivityProvider.checkIfTableExists("planner_event", a, db)) {
					// Runs before getEventDays so the event days come only from events that are
					// still available.
					PlannerActivityProvider.deleteUnavailableEventFromPlanner(a, db);

					// add missing events dates to days array
					ArrayList<String> evendDays = PlannerActivityProvider.getEventDays(a, congressObjectId, congressId,
							db, offsetM, preferenceTimezoneOn);

					if (evendDays != null && daysTmp != null) {
						for (String date : evendDays) {
							// binarySearch needs a sorted list, and re-sorting after each add
							// keeps the list sorted for the next lookup. A negative result means
							// the day is not there yet.
							int found = Collections.binarySearch(daysTmp, date);
							if (found < 0) {
								daysTmp.add(date);
								Collections.sort(daysTmp);
							}
						}
					} else if (evendDays != null && daysTmp == null) {
						// The event list itself becomes the working list when no session days were
						// found.
						daysTmp = evendDays;
					}
					// c) Arranged meetings / B2B meetings
					ArrayList<String> arrangedMeetingsDaysTmp = PlannerActivityProvider
							.getB2matchDays(a, congressId, currentCongress);
					// Meeting days are merged only inside the planner_event check, in the same way
					// as event days.
					if (arrangedMeetingsDaysTmp != null && arrangedMeetingsDaysTmp.size() > 0) {
						if (daysTmp == null) {
							daysTmp = arrangedMeetingsDaysTmp;
						} else {
							for (String date : arrangedMeetingsDaysTmp) {
								int found = Collections.binarySearch(daysTmp, date);
								if (found < 0) {
									daysTmp.add(date);
									Collections.sort(daysTmp);
								}
							}
						}
					}
				}

				// Computed from this thread's finished list, before the list is posted.
				dayIndex = getClosestDateArrayIndex();
				dataBaseHelper.closeDatabase();
				// The lock is released only after the database is closed.
				rl.unlock();
				Message msg = activityUIHandler.obtainMessage();
				msg.what = MyAgendaPagerFragment.DB_PREPARED_HANDLER;
				msg.arg1 = deletedPositions;
				// The handler clones this list, so a later reload that reassigns daysTmp cannot
				// change what the pager shows.
				msg.obj = daysTmp;
				activityUIHandler.sendMessage(msg);

			}
		}
	};

	public void onUpdate() {
		super.onResume();

		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());

		ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
		ab.setDisplayShowTitleEnabled(true);
		// Zero makes the handler jump to the closest day rather than a saved page.
		lastIndex = 0;

		if (!isBlockDatabase()) {
			Thread updateDataThread = new Thread(getDataFromDB);
			updateDataThread.start();
		}

	}

}
