/*
 * Shows one day of a congress agenda as an expandable list, with one group per conference and that
 * conference's sessions as children. On each resume a background thread reads the day's data from
 * the congress database under a read lock into the *Tmp fields. It then posts a message, and the
 * UI-thread handler copies that data into the displayed fields, attaches the adapter, expands the
 * groups and restores a saved scroll position. Times are shown either as stored or rebuilt from
 * UTC columns with the device offset, depending on a timezone switch in the options menu. A filter
 * narrows sessions by name or place, working from template copies kept from the last load, and a
 * scroll listener shows the hours of the first visible session in a balloon.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.agenda.model.SimpleSessionModel;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class AgendaSingleDayFragment extends SherlockFragmentMy {

	private AgendaExpandableListAdapter eXAdapter;
	/**
	 * conferencesOfDay is what the adapter shows, the Tmp list is filled by the loader thread, and
	 * the template list is the unfiltered result of the last load that the filter starts from.
	 */
	private ArrayList<SimpleConfModel> conferencesOfDay,
			conferencesOfDayTmp, templateConferencesOfDay;
	/**
	 * Keys are group positions, meaning indexes into the matching conference list, not conference
	 * ids. The loader stores each list under i - removed so that the keys stay aligned with the
	 * list after empty conferences are dropped.
	 */
	private Hashtable<Integer, ArrayList<SimpleSessionModel>> sessionsOfConference,
			sessionsOfConferenceTmp, templateSessionsOfConference;
	private ArrayList<CurrentSession> currentSessions;

	private ExpandableListView elv;
	private ProgressBar prb;

	private static final String ARG_PAGE = "page";
	private static final String ARG_PAGE_DATE = "page_date";

	private int mPageNumber;
	private String mPageDateString;

	private TypedArray colors;

	private int defaultTrackColor;

	private TextView balloon;

	/**
	 * The date string sent here is read back in onCreate. A null date makes onResume skip loading,
	 * so the list stays hidden behind the progress bar.
	 */
	public static AgendaSingleDayFragment create(int pageNumber, String date) {
		AgendaSingleDayFragment fragment = new AgendaSingleDayFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		args.putString(ARG_PAGE_DATE, date);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Shared parser for the ongoing-session check in getChildView. Its pattern must match the one
	 * timeLocalized produces, or parsing fails.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Message code the loader runnable sends and activityUIHandler handles.
	 */
	final private int DB_PREPARED_HANDLER = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);

		Resources mRes = getResources();
		colors = mRes.obtainTypedArray(R.array.colors);
		// Used as the modulus when a track's palette color is picked by id.
		colorsCount = colors.length();

		defaultTrackColor = mRes.getColor(R.color.agenda_menu_subject);

		// getArguments() is expected to be non-null, which holds for instances built through
		// create.
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mPageDateString = getArguments().getString(ARG_PAGE_DATE);
		eXAdapter = new AgendaExpandableListAdapter(getActivity());
		TimeZone tz = TimeZone.getDefault();
		// Device zone offset in milliseconds at the current instant, so daylight saving in force
		// now is included.
		offset = tz.getOffset(new Date().getTime());
		// Integer division truncates to whole minutes. Example: an offset of 19800000 ms (5 h 30
		// min) gives 330.
		offsetM = offset / (60 * 1000);
		// Captured once when the fragment is created. The ongoing indicator compares against this
		// fixed moment, not the live clock.
		currentDateLocal = new GregorianCalendar().getTime();
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());
		// Position is restored only when both keys are present. Otherwise both stay -1, which the
		// handler treats as nothing to restore.
		if (savedInstanceState != null) { // scroll position
			if (savedInstanceState.containsKey("groupPosition")
					&& savedInstanceState.containsKey("childPosition")) {
				currentGroupPosition = savedInstanceState
						.getInt("groupPosition");
				currentChildPosition = savedInstanceState
						.getInt("childPosition");
			}
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, on a new thread. The notify below runs at once on the current
		// data, before that thread finishes.
		if (mPageDateString != null)
			new Thread(getNewDayDataFromDB).start();
		eXAdapter.notifyDataSetChanged();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// These hold -1 unless a child click saved a position that no reload has restored yet.
		outState.putInt("groupPosition", currentGroupPosition);
		outState.putInt("childPosition", currentChildPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		// Hides the balloon so it is not left visible while the fragment is paused.
		balloon.setVisibility(View.GONE);
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.agenda_single_day_view, container, false);
		elv = (ExpandableListView) rootView
				.findViewById(R.id.agendadaysexpandablelist);
		prb = (ProgressBar) rootView
				.findViewById(R.id.agenda_days_progress_large);

		balloon = (TextView) rootView.findViewById(R.id.agenda_days_baloon);

		setHasOptionsMenu(true);

		// The adapter is not attached here. The handler attaches it once data is ready.
		elv.setOnScrollListener(scrollListener);
		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());
		MenuItem switchItem = menu.findItem(R.id.timezone_local_switch);

		final Switch switchT = (Switch) switchItem.getActionView()
				.findViewById(R.id.timezoneSwitchForActionBar);

		final TextView switchLabel = (TextView) switchItem.getActionView()
				.findViewById(R.id.timezone_local_switch_label);
		// The switch appears only when the session table has UTC columns. The flag starts true, so
		// before the first load finishes the switch is visible.
		if (utcColumnSExist) {
			switchItem.setVisible(true);
		} else {
			switchItem.setVisible(false);
		}
		if (preferenceTimezoneOn) {
			switchT.setChecked(true);
		} else {
			switchT.setChecked(false);
		}
		eXAdapter.notifyDataSetChanged();
		switchT.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					
					Toast.makeText(getContext(), getContext().getString(R.string.main_app_options_actionbar_timezone),
							Toast.LENGTH_SHORT).show();
					preferenceTimezoneOn = true;
				} else {
					Toast.makeText(getContext(), getContext().getString(R.string.main_app_options_event_timezone),
							Toast.LENGTH_SHORT).show();
					preferenceTimezoneOn = false;
				}
				// Saves the choice and asks the parent pager to update. The cast requires the
				// parent fragment to be an AgendaDaysPagerFragment.
				Preferences.setTimeZonePrefs(getContext(), preferenceTimezoneOn);
				((AgendaDaysPagerFragment) getParentFragment()).onUpdate();
			}
		});

	}

	/**
	 * Shallow copy: a new table that holds the same session list objects. A null input gives null.
	 */
	private static Hashtable<Integer, ArrayList<SimpleSessionModel>> cloneList(
			Hashtable<Integer, ArrayList<SimpleSessionModel>> sesList) {
		Hashtable<Integer, ArrayList<SimpleSessionModel>> clone = null;
		if (sesList != null) {
			clone = new Hashtable<Integer, ArrayList<SimpleSessionModel>>(
					sesList.size());
			clone.putAll(sesList);
		}
		return clone;
	}

	/**
	 * Copies each conference through the SimpleConfModel copy constructor. A null input gives
	 * null.
	 */
	private static ArrayList<SimpleConfModel> cloneList(
			ArrayList<SimpleConfModel> confList) {
		ArrayList<SimpleConfModel> clone = null;
		if (confList != null) {
			clone = new ArrayList<SimpleConfModel>(confList.size());
			for (SimpleConfModel item : confList)
				clone.add(new SimpleConfModel(item));// here i invoke
														// copy-constructor of
														// SimpleConfModel
														// object
		}
		return clone;
	}

	private int colorsCount = 0;
	private long offset;
	/**
	 * Minute form of offset, the form passed to the provider queries.
	 */
	private long offsetM;
	private Date currentDateLocal;
	/**
	 * Boxed value read from preferences and unboxed in every timezone condition.
	 */
	private Boolean preferenceTimezoneOn;
	/**
	 * -1 marks no pending scroll restore, for this field and the next.
	 */
	private int currentGroupPosition = -1;
	private int currentChildPosition = -1;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the fragment, so
	 * handleMessage runs on that thread.
	 */
	private Handler activityUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DB_PREPARED_HANDLER:
				// Publishes the loaded data for display. Later loads write only the Tmp fields, so
				// what is shown changes only here or through the filter.
				sessionsOfConference = cloneList(sessionsOfConferenceTmp);
				// Sharing the reference does no harm, because the loader assigns a new map before
				// each rebuild rather than clearing this one.
				setOfSessionHours = setOfSessionHoursTmp;
				conferencesOfDay = cloneList(conferencesOfDayTmp);
				// Setting the adapter again resets the list, so every group is expanded again
				// below.
				elv.setAdapter(eXAdapter);
				for (int i = 0; i < eXAdapter.getGroupCount(); i++) {
					elv.expandGroup(i);
				}
				// Restores only when the saved indexes fit the new data. The positions are then
				// set back to -1, so the restore happens only once.
				if (currentGroupPosition >= 0
						&& currentGroupPosition < elv
								.getExpandableListAdapter().getGroupCount()
						&& elv != null && currentChildPosition >= 0
						&& currentChildPosition < elv
								.getExpandableListAdapter().getChildrenCount(
										currentGroupPosition)) {

					elv.setSelectedGroup(currentGroupPosition);
					elv.setSelectedChild(currentGroupPosition,
							currentChildPosition, true);
					currentGroupPosition = -1;
					currentChildPosition = -1;
				}
				eXAdapter.notifyDataSetChanged();

				// The click listener is set only once there is data to look up.
				elv.setOnChildClickListener(sessionClickEvent);

				prb.setVisibility(View.GONE);
				elv.setVisibility(View.VISIBLE);
				break;
			}
		}

	};

	/**
	 * Maps a slot key, made of conference id plus start and end time, to the id of the first
	 * session seen with that slot. Rows for any other session in the same slot get a different
	 * time color.
	 */
	private HashMap<String, Integer> setOfSessionHours = new HashMap<String, Integer>();
	private HashMap<String, Integer> setOfSessionHoursTmp = new HashMap<String, Integer>();

	// Loads the day's data from the database and notifies the UI thread
	private Runnable getNewDayDataFromDB = new Runnable() {

		public void run() {
			// Serializes overlapping loads started by onResume and resetSearch, since they share
			// the Tmp fields.
			synchronized (synchronizedObject) {
				FragmentActivity ac = getActivity();
				// Nothing is loaded or posted once the fragment is detached.
				if (ac != null) {
					// Read lock for this congress name, held across all database reads and
					// released after the database is closed.
					ReentrantReadWriteLock.ReadLock locker = LockMultiton.getInstance(
							currentCongress.getCongressObject().getName())
							.readLock();
					locker.lock();
					DataBaseHelper db = DataBaseHelper.getInstance(ac,
							currentCongress.getCongressObject().getName());
					SQLiteDatabase sb = db.openDatabase();
					ArrayList<UserConference> selectedConferences;

					selectedConferences = LocalSettings
							.readUserConferencesTEMP(ac,
									currentCongress.getCongressId());
					utcColumnSExist = AgendaActivityProvider
							.checkIfUTCColumnsExist(getActivity(), sb, "tsession");
					utcColumnEExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(),sb,"event");
					// With no selected conferences the Tmp fields and templates keep their
					// previous values, and the message is still sent, so the handler shows the
					// earlier data again.
					if (selectedConferences != null
							&& selectedConferences.size() > 0) {
						int confManId = currentCongress.getCongressObject()
								.getLocalId();
						if (mPageDateString != null) {
							conferencesOfDayTmp = AgendaActivityProvider
									.getConferencesOfDay(ac, confManId,
											mPageDateString,
											selectedConferences, sb, offsetM,
											preferenceTimezoneOn);
						}
						if (conferencesOfDayTmp != null) {
							// removed counts dropped conferences. For example, with 3 conferences
							// where index 1 has no sessions, index 1 is removed; when i is 2,
							// index i - removed = 1 reads the former third conference and its
							// sessions are stored under key 1.
							int confs = conferencesOfDayTmp.size();
							int removed = 0;
							setOfSessionHoursTmp = new HashMap<String, Integer>();
							sessionsOfConferenceTmp = new Hashtable<Integer, ArrayList<SimpleSessionModel>>();
							for (int i = 0; i < confs; i++) {
								int currentConfId = conferencesOfDayTmp.get(
										i - removed).getConfId();
								ArrayList<SimpleSessionModel> sesList = AgendaActivityProvider
										.getSessionsOfConferenceInDay(ac,
												currentConfId, mPageDateString,
												confManId, sb, offsetM,
												preferenceTimezoneOn);
								if (sesList != null) {
									for (SimpleSessionModel ses : sesList) {
										if (ses != null) {
											// setOfSessionHours
											String key;
											// Built the same way as the key in getChildView, so
											// that the lookup there matches. The localized UTC
											// times are used only when the preference is on and
											// the column exists.
											if(preferenceTimezoneOn && utcColumnSExist)
												key = currentConfId
														+ timeLocalized(
																ses.getStartTimeUTC(),
																offset)
														+ timeLocalized(
																ses.getEndTimeUTC(),
																offset);
											else{
												key = currentConfId
														+ ses.getStartTime()
														+ ses.getEndTime();
											}
											int sesId = ses.getId();
											// The first session seen for a slot wins, and later
											// ones with the same key keep the other color.
											if (!setOfSessionHoursTmp
													.containsKey(key))
												setOfSessionHoursTmp.put(key,
														sesId);
										}
									}
									sessionsOfConferenceTmp.put(
											i - removed, sesList);
								} else {
									conferencesOfDayTmp.remove(i - removed);
									removed++;
								}

								// The provider value is multiplied by 1000 to get milliseconds.
								// The call takes no per-conference argument, so each pass stores
								// the same value.
								currentZoneLocalOffset = 1000L*AgendaActivityProvider
										.getConferenceOffsetFromUTC(ac, sb);
							}
						}
						// Unfiltered snapshot for GroupFilter. An empty search restores this
						// table.
						templateConferencesOfDay = conferencesOfDayTmp;
						templateSessionsOfConference = sessionsOfConferenceTmp;
					}
					utcColumnSExist = AgendaActivityProvider
							.checkIfUTCColumnsExist(getActivity(), sb, "tsession");
					utcColumnEExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(),sb,"event");
					db.closeDatabase();
					locker.unlock();
					// Posted even when nothing new was read, so the handler always hides the
					// progress bar.
					Message msg = activityUIHandler.obtainMessage();
					msg.what = DB_PREPARED_HANDLER;
					activityUIHandler.sendMessage(msg);
				}

			}
		}
	};

	private long currentZoneLocalOffset;
	private boolean utcColumnSExist = true;
	private boolean utcColumnEExist = true;
	private Object synchronizedObject = new Object();

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		/**
		 * Hides the balloon with the session hours
		 */
		Runnable hideBaloon = new Runnable() {

			@Override
			public void run() {
				balloon.setVisibility(View.GONE);
			}
		};

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Idle schedules the hide after 1000 ms. Touch scrolling and flinging cancel any
			// pending hide and show the balloon.
			if (scrollState == SCROLL_STATE_IDLE) {
				activityUIHandler.postDelayed(hideBaloon, 1000);
			} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				activityUIHandler.removeCallbacks(hideBaloon);
				balloon.setVisibility(View.VISIBLE);
			} else if (scrollState == SCROLL_STATE_FLING) {
				activityUIHandler.removeCallbacks(hideBaloon);
				balloon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			try {
				// Converts the flat position into group and child. A group header gives child -1,
				// which hides the balloon.
				long pos = elv.getExpandableListPosition(firstVisibleItem);
				int groupPosition = ExpandableListView.getPackedPositionGroup(pos);
				int childPosition = ExpandableListView.getPackedPositionChild(pos);

				if (groupPosition >= 0 && childPosition >= 0) {
					SimpleSessionModel sessionModel = sessionsOfConference
							.get(groupPosition).get(childPosition);
					String start = sessionModel.getStartTime();
					String end = sessionModel.getEndTime();
					String feedBaloonText = "";
					if (start != null) {
						if(utcColumnSExist&&preferenceTimezoneOn)
							start = timeLocalized(sessionModel.getStartTimeUTC(),offset);
						// The text between the first space and the last colon is the hour and
						// minute. For example, a time part of 09:30:00 gives 09:30.
						feedBaloonText = feedBaloonText
								+ start.substring(start.indexOf(" ") + 1,
										start.lastIndexOf(":"));
						if (end != null) {
							if(utcColumnSExist&&preferenceTimezoneOn)
								end = timeLocalized(sessionModel.getEndTimeUTC(),offset);
							feedBaloonText = feedBaloonText
									+ "\n"
									+ end.substring(end.indexOf(" ") + 1,
											end.lastIndexOf(":"));
						}
					}
					// Only the very first session gets a 30 dp top margin. Every other row resets
					// the margin to zero.
					if (groupPosition == 0 && childPosition == 0) { // first element ->
																// baloon next to
																// topaction
																// button
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								balloon.getLayoutParams());

						layoutParams.setMargins(
								0,
								(int) Utils.convertDpToPixel(30.0F,
										getActivity()), 0, 0);
						balloon.setLayoutParams(layoutParams);
					} else {
						FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
								balloon.getLayoutParams());

						layoutParams.setMargins(0, 0, 0, 0);
						balloon.setLayoutParams(layoutParams);
					}
					balloon.setText(feedBaloonText);

				} else {
					balloon.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				// Any failure while building the balloon is only logged, and the balloon keeps its
				// previous text.
				e.printStackTrace();
			}
		}

	};

	private ExpandableListView.OnChildClickListener sessionClickEvent = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Child lookups use sessionsOfConference, so they reflect an active filter.
			int sess_id = eXAdapter
					.getChildSessionId(groupPosition, childPosition);

			FragmentActivity currentActivity = AgendaSingleDayFragment.this
					.getActivity();

			// Session details open only when the host activity implements FragmentSwitcher.
			if (currentActivity instanceof FragmentSwitcher) {
				((FragmentSwitcher) currentActivity).switchFragment(
						R.id.agenda_details_fragment,
						SessionEventListFragment.newInstance(sess_id,
								R.id.agenda_details_fragment), 0, "Child");
			}

			/* saving currently expanded group */
			long currentPos = elv.getExpandableListPosition(elv
					.getFirstVisiblePosition());
			currentGroupPosition = ExpandableListView
					.getPackedPositionGroup(currentPos);
			currentChildPosition = ExpandableListView
					.getPackedPositionChild(currentPos);

			return false;
		}
	};

	/**
	 * Adds data filtering feature to the main adapter (internal class)
	 * 
	 * 
	 */
	class GroupFilter extends Filter {

		public GroupFilter() {
		}

		/**
		 * With no constraint, the full template table from the last load is returned.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			if (constraint == null || constraint.length() == 0) {
				results.values = templateSessionsOfConference;
				results.count = templateSessionsOfConference.size();
			} else {
				Hashtable<Integer, ArrayList<SimpleSessionModel>> filteredList = new Hashtable<Integer, ArrayList<SimpleSessionModel>>();
				// Walks every conference index, so each group gets a list even when nothing
				// matches, possibly an empty one. count is therefore the number of groups, not
				// matching sessions.
				for (int i = 0; i < templateConferencesOfDay.size(); i++) {
					ArrayList<SimpleSessionModel> sList = new ArrayList<SimpleSessionModel>();
					for (SimpleSessionModel session : templateSessionsOfConference
							.get(i)) {
						// Case-insensitive substring match on the trimmed name or place. The
						// constraint itself is not trimmed here; doSearch trims it first.
						if (session.getSessionName().trim().toUpperCase()
								.contains(constraint.toString().toUpperCase())
								|| (session.getPlace() != null && session
										.getPlace().trim().toUpperCase()
										.contains(constraint.toString()
												.toUpperCase()))) {
							SimpleSessionModel tmpS;
							// New models are built, with the UTC fields included only when
							// localized display is active.
							if(utcColumnSExist&&preferenceTimezoneOn){
								tmpS = new SimpleSessionModel(session.getId(),
										 session.getStartTime(),
		 session.getEndTime(),session.getSessionPersons(),
		 session.getPlace(),session.getTracksList(), session.getSessionName(),
		 session.getStartTimeUTC(), session.getEndTimeUTC()
		 ,session.getStartTimeUTCOffseted(),session.getEndTimeUTCOffseted()
										
								);
							}else{
								tmpS = new SimpleSessionModel(session.getId(),
										 session.getStartTime(),
										 session.getEndTime(),session.getSessionPersons(),
										 session.getPlace(),session.getTracksList(), session.getSessionName()
							
										);
							}
														
							// Skips sessions already in the list, using SimpleSessionModel
							// equality.
							if (!sList.contains(tmpS))
								sList.add(tmpS);
						}
					}
					filteredList.put(i, sList);

				}
				results.values = filteredList;
				results.count = filteredList.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Sets both the displayed and Tmp tables. The conference list is unchanged, so the
			// groups stay and only their children change.
			sessionsOfConference = sessionsOfConferenceTmp = (Hashtable<Integer, ArrayList<SimpleSessionModel>>) results.values;

			eXAdapter.notifyDataSetChanged();
		}

	}

	private GroupFilter groupFilter;

	/**
	 * Adapter module class, for visualising simplified representation of data
	 * taken from DB
	 * 
	 * 
	 */
	public class AgendaExpandableListAdapter extends BaseExpandableListAdapter
			implements Filterable {
		private LayoutInflater mInflater;

		public AgendaExpandableListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

		}

		@Override
		public Filter getFilter() {
			// Created lazily and kept in the fragment field, so every call returns the same
			// filter.
			if (groupFilter == null)
				groupFilter = new GroupFilter();
			return groupFilter;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return sessionsOfConference.get(groupPosition).get(childPosition);
		}

		public int getChildSessionId(int groupPosition, int childPosition) {
			return sessionsOfConference.get(groupPosition).get(childPosition)
					.getId();
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// Reuses a recycled row when one is given. Any exception in the block below yields a
			// freshly inflated, unfilled row.
			View v = convertView;

			try {
				if (v == null) {
					v = mInflater.inflate(R.layout.agenda_days_list_elem,
							parent, false);
				}
				
				//Views
				LinearLayout layout = (LinearLayout) v
						.findViewById(R.id.main_layout);

				LinearLayout layoutTop = (LinearLayout) v
						.findViewById(R.id.main_layout_title);

				TextView sTrack = (TextView) v.findViewById(R.id.sess_track);
				LottieAnimationView ongoing = (LottieAnimationView) v
						.findViewById(R.id.sess_elem_ongoing_icon);

				TextView sStartTime = (TextView) v
						.findViewById(R.id.sess_start_time);
				RobotoTextView sTitle = (RobotoTextView) v
						.findViewById(R.id.session_elem_title);
				RobotoTextView sPlace = (RobotoTextView) v
						.findViewById(R.id.session_elem_place);
				RobotoTextView sChairs = (RobotoTextView) v
						.findViewById(R.id.session_elem_chairs);
				ImageView sPersonAvatar = (ImageView) v
						.findViewById(R.id.session_elem_person_icon);
				ImageView sPlaceIcon = (ImageView) v
						.findViewById(R.id.session_elem_home_icon);// person and
																	// buildings
																	// next to
																	// chairman
																	// and place
																	// info
				ImageView sStream = (ImageView) v
						.findViewById(R.id.session_elem_stream_icon);

				if (sessionsOfConference != null
						&& sessionsOfConference.get(groupPosition) != null
						&& sessionsOfConference.get(groupPosition).get(
								childPosition) != null) {
					
					int internalConference = conferencesOfDay.get(groupPosition).getConfId();
					SimpleSessionModel sessionModel = sessionsOfConference
							.get(groupPosition).get(childPosition);

					ArrayList<TrackModel> trackList = sessionModel
							.getTracksList();
					// A track's description is tried first as a color string. If parsing fails,
					// the palette color at track id modulo colorsCount is used; for example, id 13
					// with 8 colors gives index 5.
					if (trackList == null || trackList.size() <= 0) {
						sTrack.setBackgroundColor(defaultTrackColor);
					} else {
						try {
							sTrack.setBackgroundColor(Color.parseColor(trackList.get(0).getDescription()));
						} catch (Exception e) {
							sTrack.setBackgroundColor(colors
								.getColor(trackList.get(0).getId() % (colorsCount),
										0));
						}
						
					}

					String start = sessionModel.getStartTime();
					String end = sessionModel.getEndTime();
					String timeString = "";
					if (start != null) {
						if(utcColumnSExist&&preferenceTimezoneOn)
							start = timeLocalized(sessionModel.getStartTimeUTC(),offset);
						timeString = timeString
								+ start.substring(start.indexOf(" ") + 1,
										start.lastIndexOf(":"));
						if (end != null) {
							if(utcColumnSExist&&preferenceTimezoneOn)
								end = timeLocalized(sessionModel.getEndTimeUTC(),offset);
							timeString = timeString
									+ "\n"
									+ end.substring(end.indexOf(" ") + 1,
											end.lastIndexOf(":"));
						}
					}
					//coloring the session start/finish time value based on setOfSessionHours
					String key;
					// The key must match the one the loader built for setOfSessionHours. A session
					// not found in the map keeps the white color.
					if(preferenceTimezoneOn&&utcColumnSExist)
						key = internalConference + timeLocalized(sessionModel.getStartTimeUTC(),offset) + timeLocalized(sessionModel.getEndTimeUTC(),offset);
					else{
					key = internalConference +
							sessionModel.getStartTime() +
							sessionModel.getEndTime();}
					if (setOfSessionHours.containsKey(key)) {
						int idKey = setOfSessionHours.get(key);
						if (sessionModel.getId() == idKey) {
							sStartTime.setTextColor(getActivity().getResources().getColor(R.color.white));
						} else {
							sStartTime.setTextColor(getActivity().getResources().getColor(R.color.new_holo_background));
						}
					} else {
						sStartTime.setTextColor(getActivity().getResources().getColor(R.color.white));
					}
					sStartTime.setText(timeString);

					ArrayList<PersonModel> persons = sessionModel
							.getSessionPersons();
					if (persons != null) {
						String pString = "";
						// Joins "name lastname" entries with ", ", skipping blank names, and then
						// drops the trailing separator. Html.fromHtml renders any markup in the
						// names.
						for (PersonModel pm : persons) {
							String fs = pm.getName() + " " + pm.getLastName();
							pString = pString
									+ (fs.trim().length() > 0 ? fs + ", " : "");
						}
						if (pString.endsWith(", "))
							pString = pString.substring(0, pString.length() - 2);
						sChairs.setText(Html.fromHtml(pString));
						sChairs.setVisibility(View.VISIBLE);
						sPersonAvatar.setVisibility(View.VISIBLE);
					} else {
						sChairs.setVisibility(View.GONE);
						sPersonAvatar.setVisibility(View.GONE);
					}
					String place = sessionModel.getPlace();
					sPlace.setText(Html.fromHtml(place != null
							&& place.length() > 0 ? place : ""));

					// The place text is always shown, possibly empty, and the icon only when a
					// place exists.
					sPlace.setVisibility(View.VISIBLE);
					if (place != null && place.length() > 0)
						sPlaceIcon.setVisibility(View.VISIBLE);
					else {
						sPlaceIcon.setVisibility(View.GONE);
					}

					Date startDt;
					Date finishDt;

					// Localized start and end are already shifted, so they are parsed as they are.
					// Stored times are first shifted by currentZoneLocalOffset plus the device
					// offset.
					if(utcColumnSExist && preferenceTimezoneOn){
						startDt = dateFormatter.parse(start);
						finishDt = dateFormatter.parse(end);
					}else{
						startDt = dateFormatter.parse(timeLocalized(start,
								currentZoneLocalOffset + offset));
						finishDt = dateFormatter.parse(timeLocalized(end,
								currentZoneLocalOffset + offset));
					}
					
					// The ongoing icon shows only when the captured creation time lies between
					// start and finish, both ends included.
					if (startDt.after(currentDateLocal)
							|| finishDt.before(currentDateLocal)) {
						ongoing.setVisibility(View.GONE);
					} else {
						ongoing.setVisibility(View.VISIBLE);
						ongoing.setAnimation(R.raw.clockpurpleanimation); // change
																			// clock
																			// to
																			// a
																			// blinking
																			// one
					}
					sTitle.setText(sessionModel.getSessionName());
					if (sessionModel.hasStream())
						sStream.setVisibility(View.VISIBLE);
					else {
						sStream.setVisibility(View.GONE);
					}

					// Even and odd rows alternate background colors.
					if (childPosition % 2 == 0) {
						layoutTop.setBackgroundColor(getResources().getColor(
								R.color.white));
						layout.setBackgroundColor(getResources().getColor(
								R.color.white));
						sStream.setBackgroundColor(getResources().getColor(
								R.color.white));
					} else {
						layoutTop.setBackgroundColor(getResources().getColor(
								R.color.abs__background_holo_light));
						layout.setBackgroundColor(getResources().getColor(
								R.color.abs__background_holo_light));
						sStream.setBackgroundColor(getResources().getColor(
								R.color.abs__background_holo_light));
					}

					return v;
				} else {
					return mInflater.inflate(R.layout.agenda_days_list_elem,
							parent, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				v = mInflater.inflate(R.layout.agenda_days_list_elem,
						parent, false);
			}
			return v;
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// A group with no session list reports zero children.
			if (sessionsOfConference.get(groupPosition) != null)
				return sessionsOfConference.get(groupPosition).size();
			return 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return conferencesOfDay.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			// With no data yet the list has no groups.
			if (conferencesOfDay != null)
				return conferencesOfDay.size();
			return 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			TextView evnetName;
			TextView evnetInfo;
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.agenda_days_list_group_elem2,
						parent, false);
			}

			evnetName = (TextView) v
					.findViewById(R.id.agenda_days_conf_group_name);
			evnetInfo = (TextView) v
					.findViewById(R.id.agenda_days_conf_group_info);
			try {
				evnetName.setText(conferencesOfDay.get(groupPosition)
						.getConfName());
				// The conference id travels in the view tag, so the shared listener reads it at
				// click time.
				evnetInfo.setTag(conferencesOfDay.get(groupPosition).getConfId());
				// Keeps the info view from taking focus, so the group row still handles its own
				// clicks.
				evnetInfo.setFocusable(false);
				evnetInfo.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//move to ConferenceDescriptionView
						
						Intent intent = new Intent(getActivity(),ConferenceDescriptionView.class);
						intent.putExtra("conference_id",(Integer)v.getTag());
						intent.putExtra("db_name",currentCongress.getCongressObject().getName());
						intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,currentCongress.getCongressId());
						startActivity(intent);						
					}
				});
			} catch (Exception e) {

			}
			return v;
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
	 * Parses a stored time, adds zone milliseconds and reformats it in the device time zone. For
	 * example, 10:00:00 with 7200000 gives 12:00:00. A parse failure logs the error and formats
	 * time 0 instead.
	 */
	private String timeLocalized(String ods, long zone) {
		DateFormat dF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		long time = 0;
		try {
			time = dF.parse(ods).getTime() + zone;
		} catch (ParseException e) {
			e.printStackTrace();
			time = 0;
		}
		return dF.format(time);
	}

	/**
	 * Because of fact that ExpandableListView works as whole data exposure, the
	 * search one is called when user ends up the search process
	 */
	public void doSearch(String query) {
		// Needs at least three characters, counted before trimming. Shorter input shows a hint,
		// and null is ignored.
		if (query != null && query.length() >= 3) {
			eXAdapter.getFilter().filter(query.trim());
		} else if (query != null && query.length() < 3) {
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.search_hint),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reloads from the database, which rebuilds the templates and drops any filtered view.
	 */
	public void resetSearch() {
		new Thread(getNewDayDataFromDB).start();
	}

}
