/*
 * Shows one day of the user's personal agenda as a list that mixes sessions, events and
 * matchmaking meetings. onCreate reads the page date from the arguments and captures the device's
 * UTC offset and the current time. onResume shows a progress bar and starts a background thread
 * that takes a per-congress read lock, calls the planner provider to delete unavailable entries,
 * loads that day's scheduled items and checks the database for UTC columns and the conference
 * offset. The thread then posts to a UI-thread handler, which attaches the adapter, reveals the
 * list and reports how many entries were removed. The adapter renders each row with one of three
 * layouts, and tapping a row opens a detail fragment through the hosting activity.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.model.CurrentB2matchEvent;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;

public class MyAgendaSingleDayFragment extends SherlockFragmentMy{
	
	public static final String TAG = "AgendaMyAgendaView";
	
	private static final String ARG_PAGE = "page";
	private static final String ARG_PAGE_DATE = "page_date";
	
	/**
	 * Shared by every instance and used both to parse and to format; it uses the device's default
	 * zone, so parse followed by format round-trips a wall-clock string unchanged.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private int mPageNumber;
	private String mPageDateString;
	// Combine switch state with existing Menu
	private Boolean preferenceTimezoneOn;
	/**
	 * Device zone offset in milliseconds at the instant onCreate ran, with any daylight saving
	 * then in effect included. It is added to UTC strings to turn them into device wall-clock
	 * time.
	 */
	private long offset;
	/**
	 * Passed to the planner query together with preferenceTimezoneOn, so the day's selection can
	 * depend on the device offset.
	 */
	private long offsetM;
	/**
	 * Value of Message.what that marks a finished load; the handler ignores any other value.
	 */
	private final int DB_PREPARED_HANDLER = 1;
	private ListView lv;
	private ProgressBar prb;
	/**
	 * Rows for this page, replaced as a whole by the loader thread. Elements may be CurrentEvent
	 * or CurrentB2matchEvent objects, which the adapter tells apart with instanceof. A null list
	 * is treated as an empty list.
	 */
	private ArrayList<CurrentSession> currentScheduledSessions;
	private EfficientAdapter eAdapter;
	private int defaultTrackColor, defaultDateColor;
	/**
	 * Fallback palette for track strips, used when a track's description does not parse as a
	 * color; colorsCount is its length.
	 */
	private TypedArray colors;
	private int colorsCount = 0;
	/**
	 * Both start true, so the timezone switch is visible before the first load. The loader then
	 * sets them from the database: S for the "tsession" table and E for the "event" table.
	 */
	private boolean utcColumnSExist = true, utcColumnEExist = true;
	/**
	 * A single snapshot of the current time, taken in onCreate. The ongoing-marker check compares
	 * against it, so the marker does not advance while this fragment instance lives.
	 */
	private Date currentDateLocal;
	/**
	 * Conference offset from UTC as returned by the provider, scaled by 1000 to milliseconds by
	 * the loader.
	 */
	private long currentZoneLocalOffset;

	
	/**
	 * Stores the page index and date string as arguments so that they survive recreation. If the
	 * date is null, onResume never starts a load.
	 */
	public static MyAgendaSingleDayFragment create(int pageNumber,String pageDate){
		
		MyAgendaSingleDayFragment fragment = new MyAgendaSingleDayFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        args.putString(ARG_PAGE_DATE, pageDate);
        fragment.setArguments(args);
        return fragment;		
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		Resources res = getResources();
		defaultTrackColor = res.getColor(R.color.agenda_menu_subject);
		colors = res.obtainTypedArray(R.array.colors);
		colorsCount = colors.length();
		mPageNumber = getArguments().getInt(ARG_PAGE);
		mPageDateString = getArguments().getString(ARG_PAGE_DATE);
		// Offset at the current instant, so the daylight saving state depends on when the fragment
		// is created.
		offset = TimeZone.getDefault().getOffset(new Date().getTime());
		// Whole minutes, truncated toward zero. For example, 19800000 ms (5.5 h) gives 330.
		offsetM = offset/(1000*60);
		
		currentDateLocal = new GregorianCalendar().getTime();
		
		// Initial value. onPrepareOptionsMenu reads it again, and the switch listener overwrites
		// it.
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());
		eAdapter = new EfficientAdapter(getActivity());
		
		// Background color for the time cell of matchmaking rows.
		defaultDateColor = getResources().getColor(R.color.tab_bg_blue_inactive);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();
		
		// lv and prb are assigned in onCreateView, which runs before onResume. The list stays
		// hidden until the handler receives the load-complete message.
		if(mPageDateString != null){
			prb.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
			new Thread(getNewDayDataFromDB).start();
		}
		
		// Redraws with whatever data is already held, for example after the preference changed
		// while the fragment was paused.
		eAdapter.notifyDataSetChanged();

	}
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Read again each time the menu is prepared, so a toggle made on another day page is
		// picked up here.
		preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());
		
		// Requires the menu to contain this item, with an action view that holds both the switch
		// and its label; otherwise the calls below throw.
		MenuItem item = menu.findItem(R.id.timezone_local_switch);
	    
		Switch mySwitch = (Switch) item.getActionView()
	                     .findViewById(R.id.timezoneSwitchForActionBar);	
		
		TextView lb = (TextView) item.getActionView()
			     .findViewById(R.id.timezone_local_switch_label);
		
		// Visibility depends only on the session table's UTC columns; the event table's flag is
		// not consulted.
		if(utcColumnSExist)
			item.setVisible(true);
		else
			item.setVisible(false);
		
		
		// Brings the switch in line with the stored preference before this call's listener is
		// attached.
		if(preferenceTimezoneOn)
			mySwitch.setChecked(true);
		else
			mySwitch.setChecked(false);
		
		eAdapter.notifyDataSetChanged();
	    
	    // A toggle shows a toast, stores the new value and asks the parent pager to update. The
	    // parent must be a MyAgendaPagerFragment, or the cast throws ClassCastException.
	    mySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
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
	         	
	         	Preferences.setTimeZonePrefs(getContext(), preferenceTimezoneOn);
	         	
	            ((MyAgendaPagerFragment) getParentFragment()).onUpdate();         	
	        }
	    });
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The list and progress bar references are kept for onResume and for the handler, which
		// toggle between them.
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.myagenda_single_day_view, container, false);
		
		lv = (ListView) rootView.findViewById(R.id.agendamyagendalist);
		prb = (ProgressBar) rootView.findViewById(R.id.agenda_myagenda_progress_large);
		

		return rootView;		
	}
	
	
	/**
	 * A Handler built with no arguments binds to the looper of the thread that constructs the
	 * fragment, so handleMessage runs there and can touch views.
	 */
	private Handler activityUIHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			
			// The loader may finish after the fragment has been detached. In that case the result
			// is dropped and the views are not touched.
			if(getActivity() == null)
				return;
			if(msg.what == DB_PREPARED_HANDLER){
				
				// The adapter is attached only once data exists, so the list never draws from a
				// half-loaded state.
				lv.setAdapter(eAdapter);
				eAdapter.notifyDataSetChanged();
				lv.setOnItemClickListener(sessionClickEvent);
				prb.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				
				// arg1 holds the number of planner entries removed by the loader. A value of 1
				// uses the singular string, larger values use the plural string, and 0 shows no
				// toast.
				if(msg.arg1 > 0){
					
					if(msg.arg1 == 1){
						
						Toast.makeText(getActivity(),
								msg.arg1 + " "+getString(R.string.myagenda_removed_session),
								Toast.LENGTH_LONG).show();						
					}
					else{
						
						Toast.makeText(getActivity(),
								msg.arg1 + " "+getString(R.string.myagenda_removed_sessions),
								Toast.LENGTH_LONG).show();						
					}	
				}
			}

		}
	};	
	

	
	/**
	 * Runs on a plain thread started by onResume. Every database access happens between lock and
	 * unlock below, and the UI is updated only through activityUIHandler.
	 */
	private Runnable getNewDayDataFromDB = new Runnable() {		
		@Override
		public void run() {
			
			final FragmentActivity context = getActivity();
			// If the fragment is detached, nothing is loaded and no message is sent, so the
			// progress bar stays up.
			if (context != null) {				
			
				// The lock comes from LockMultiton, keyed by congress name, and is held for all
				// reads below. Only holders of the same named lock are kept out while it is held.
				ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
				readLock.lock();
				
				DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context, currentCongress.getCongressObject().getName());
				SQLiteDatabase database = dataBaseHelper.openDatabase();
				
				int congressLocalId = currentCongress.getCongressObject().getLocalId();
				int congressId = currentCongress.getCongressId();
				
				// Cleanup runs before the day query, so removed entries cannot reach the list. The
				// returned count is later shown in a toast.
				int removed = PlannerActivityProvider.deleteUnavailableSessionFromPlanner(context,database);
				// Event cleanup runs only when the planner_event table is present in this
				// database.
				if(PlannerActivityProvider.checkIfTableExists("planner_event", context, database))
					PlannerActivityProvider.deleteUnavailableEventFromPlanner(context, database);

				// Assigned from this background thread, while the adapter reads the list on the UI
				// thread. The handler calls notifyDataSetChanged afterwards.
				if(mPageDateString != null)
				currentScheduledSessions = PlannerActivityProvider
					.getCurrentScheduledSessions(context, congressLocalId, 
							congressId, mPageDateString, database, currentCongress, offsetM, preferenceTimezoneOn);
				
				// Both flags are re-evaluated on every load, and they decide which time strings
				// the adapter shows.
				utcColumnSExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(), database, "tsession");
				utcColumnEExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(), database, "event");
				
				currentZoneLocalOffset = AgendaActivityProvider.getConferenceOffsetFromUTC(context, database) * 1000l;
				
				// The database is closed before the lock is released, so closing also happens
				// under the lock.
				dataBaseHelper.closeDatabase();
				readLock.unlock();
					
				// The count of removed entries travels in arg1 to the handler.
				Message msg = activityUIHandler.obtainMessage();
				msg.what = DB_PREPARED_HANDLER;
				msg.arg1 = removed;
				activityUIHandler.sendMessage(msg);
				
			}
			
		}
	};
	
	/**
	 * Holds no rows of its own and reads currentScheduledSessions directly. Each position maps to
	 * one of three layouts, and each layout tags its row view with a string so a recycled view of
	 * another kind is inflated fresh.
	 */
	private class EfficientAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private static final int TYPE_SESSION = 0;
		private static final int TYPE_EVENT = 1;
		private static final int TYPE_B2MATCH_MEETING = 2;
		private static final int TYPE_COUNT = 3;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}
		
		
		@Override
		public int getCount() {
			// Returns 0 before the first load finishes.
			if(currentScheduledSessions != null)
				return currentScheduledSessions.size();
			else
				return 0;
		}

		/**
		 * Chosen by runtime class. Anything that is neither an event nor a matchmaking item is
		 * drawn as a session.
		 */
		@Override
		public int getItemViewType(int position) {
			Object item = currentScheduledSessions.get(position);
			if(item instanceof CurrentEvent)
				return TYPE_EVENT;
			else if(item instanceof CurrentB2matchEvent) {
				return TYPE_B2MATCH_MEETING;
			}
			else
				return TYPE_SESSION;
		}
		
		/**
		 * Both branches return the same element.
		 */
		@Override
		public Object getItem(int position) {
			if(isEvent(position)) {
				return currentScheduledSessions.get(position);
			} else {
				return currentScheduledSessions.get(position);				
			}
		}
		
		
		/**
		 * Events report their event id. Every other item, including matchmaking ones, reports
		 * getSessionId.
		 */
		public int getItemSessionId(int position) {
			if(isEvent(position)) {
				return ((CurrentEvent) currentScheduledSessions.get(position)).getEvent_id();
			} else {
				return currentScheduledSessions.get(position).getSessionId();				
			}
		}
		
		
		public boolean isEvent(int position) {
			
			Object item = currentScheduledSessions.get(position);
			if(item instanceof CurrentEvent)
				return true;
			else
				return false;
		}
		

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable when the list is reloaded.
			return position;
		}
	
		
		
		/**
		 * Row for a plain session. Times come either from the stored strings or from UTC strings
		 * shifted to device time, depending on utcColumnSExist and the preference.
		 */
		public View getSessionElementView(int position, View convertView) {
			String zoneOffsetTime = null;
			String endOffsetTime = null;
			
			// Calls equals on the tag, which depends on every recycled row carrying the tag that
			// these three methods set.
			if (convertView == null || !convertView.getTag().equals("ses")) {
				convertView = mInflater.inflate(R.layout.agenda_my_agenda_list_elem, null);

			}

			convertView.setTag("ses");


			Object item = currentScheduledSessions.get(position);
			if(!isEvent(position)) {
				CurrentSession actSession = (CurrentSession) item;
				String timeText = "";
				
				if(actSession.getStartTime()!= null){
					
					// For example, a UTC start of 08:30:00 with an offset of 7200000 ms becomes
					// 10:30:00 in device time.
					if(utcColumnSExist && preferenceTimezoneOn) {
						zoneOffsetTime = timeLocalized(actSession.getStartTimeUTC(), offset);
					} else {
						zoneOffsetTime = actSession.getStartTime();
					}
					// Keeps the text between the first space and the last colon, so "yyyy-MM-dd
					// HH:mm:ss" yields "HH:mm".
					timeText = zoneOffsetTime.substring(zoneOffsetTime.indexOf(" ") + 1,
							zoneOffsetTime.lastIndexOf(":"));
					
					if(actSession.getEndTime() != null){
						
						if(utcColumnSExist && preferenceTimezoneOn) {
							endOffsetTime = timeLocalized(actSession.getEndTimeUTC(), offset);
						} else {
							endOffsetTime = actSession.getEndTime();
						}	
						
						// The end time goes on a second line below the start time.
						timeText += "\n" + endOffsetTime.substring(endOffsetTime.indexOf(" ") + 1,
								endOffsetTime.lastIndexOf(":"));
					}
		
				}
				
				TextView startTime = (TextView) convertView.findViewById(R.id.my_agenda_sess_start_time);
				startTime.setText(timeText);
		        
		        			
				TextView trackView = (TextView) convertView.findViewById(R.id.my_agenda_sess_track);
				LottieAnimationView ongoingSession =  (LottieAnimationView) convertView.findViewById(R.id.myagenda_sess_elem_ongoing_icon);
				
				// The first track's description is tried as a color string such as "#3366CC". If
				// parsing throws, the palette entry at id modulo colorsCount is used, so id 7 with
				// 5 colors picks index 2.
				ArrayList<TrackModel> trackList = actSession.getTrackList();
				if (trackList != null && trackList.size() > 0) {
					try {
						trackView.setBackgroundColor(Color.parseColor(trackList.get(0).getDescription()));
					} catch (Exception e) {
						trackView.setBackgroundColor(colors.getColor(trackList.get(0).getId() % colorsCount, 0));
					}

				} else {
					trackView.setBackgroundColor(defaultTrackColor);
				}

				// Decides whether to show the ongoing marker. With conversion on, the strings are
				// already in device time. Otherwise the stored strings are shifted by the
				// conference offset plus the device offset before being compared.
				try {
					
					Date sessionBegin = null;
					Date sessinEnd = null;
					
					if (utcColumnSExist && preferenceTimezoneOn) {
						sessionBegin = dateFormatter.parse(zoneOffsetTime);
						sessinEnd = dateFormatter.parse(endOffsetTime);
					} else {
						sessionBegin = dateFormatter.parse(timeLocalized(zoneOffsetTime, currentZoneLocalOffset + offset));
						sessinEnd = dateFormatter.parse(timeLocalized(endOffsetTime, currentZoneLocalOffset + offset));

					}
					
					// The marker is visible only while begin is not after the snapshot and end is
					// not before it, with both bounds inclusive.
					if (sessionBegin.after(currentDateLocal) || sessinEnd.before(currentDateLocal)) {

						ongoingSession.setVisibility(View.GONE);

					} else {

						ongoingSession.setVisibility(View.VISIBLE);
						ongoingSession.setAnimation(R.raw.clockpurpleanimation);

					}
				} catch (ParseException e) {
					
					e.printStackTrace();
				}


				RobotoTextView subject = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_subject);
				subject.setText(actSession.getSessionName());
		        
		        // Joins the non-blank "name lastname" pairs with ", " after the localized chair
		        // label and drops the trailing separator. For example, persons "Ann Lee" and one
		        // with blank names give the label followed by "Ann Lee".
		        ArrayList<PersonModel> personList = actSession.getSessionPersons();
		        if ( personList != null ) {
		        	String chairs = getString(R.string.chair) + " ";
		        	for ( PersonModel person : personList ) {
		        		String s = person.getName() + " " + person.getLastName();
		        		chairs += ( s.trim().length() > 0 ) ? s + ", " : "";
		        	}
		        	
		        	if ( chairs.endsWith(", ") ) {
		        		chairs = chairs.substring(0, chairs.length()-2);
		        	}
		        	
					RobotoTextView chairsView = (RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_chairs);
					chairsView.setVisibility(View.VISIBLE);
					chairsView.setText(chairs);
		        }
		        // The place icon and text are set only when a place exists.
		        ImageView palceIcon =(ImageView) convertView.findViewById(R.id.myagenda_session_elem_home_icon);
                RobotoTextView place =(RobotoTextView) convertView.findViewById(R.id.myagenda_sess_elem_place);
				if(actSession.getSessionPlace() != null){
					palceIcon.setVisibility(View.VISIBLE);
					place.setText(actSession.getSessionPlace());
				}
			}
			return convertView;
		}
		
		
		/**
		 * Row for an event. It follows the same time and color rules as a session, but uses
		 * utcColumnEExist and shows the parent name as the title.
		 */
		public View getEventElementView(int position, View convertView) {
			String zoneOffsetTime = null;
			String endOffsetTime = null;

			if (convertView == null || !convertView.getTag().equals("eve")) {
				convertView = mInflater.inflate(R.layout.agenda_my_agenda_event_list_elem, null);

			}
			
			convertView.setTag("eve");

			Object item = currentScheduledSessions.get(position);
			if(isEvent(position)) {
				CurrentEvent actEvent = (CurrentEvent) item;
				String timeText = "";
				if(actEvent.getStartTime()!= null){	
				
					if(utcColumnEExist && preferenceTimezoneOn) {
						zoneOffsetTime = timeLocalized(actEvent.getStartTimeUTC(), offset);
					} else {
						zoneOffsetTime = actEvent.getStartTime();
					}
					timeText = zoneOffsetTime.substring(zoneOffsetTime.indexOf(" ") + 1,
							zoneOffsetTime.lastIndexOf(":"));
					
					if(actEvent.getEndTime() != null){
						
						if(utcColumnEExist && preferenceTimezoneOn) {
							endOffsetTime = timeLocalized(actEvent.getEndTimeUTC(), offset);
						} else {
							endOffsetTime = actEvent.getEndTime();
						}
						timeText += "\n" + endOffsetTime.substring(endOffsetTime.indexOf(" ") + 1,
								endOffsetTime.lastIndexOf(":"));
					}
				}
				
				TextView trackView = (TextView) convertView.findViewById(R.id.my_agenda_event_sess_track);
				
				ArrayList<TrackModel> trackList = actEvent.getTrackList();
				if (trackList != null && trackList.size() > 0) {
					try {
						trackView.setBackgroundColor(Color.parseColor(trackList.get(0).getDescription()));						
					} catch (Exception e) {
						trackView.setBackgroundColor(colors.getColor(trackList.get(0).getId() % colorsCount, 0));
					}
					
				} else {					
					trackView.setBackgroundColor(defaultTrackColor);	
				}
				
				TextView time =(TextView) convertView.findViewById(R.id.my_agenda_event_start_time);
				time.setText(timeText);	
				
	    		RobotoTextView title =(RobotoTextView) convertView.findViewById(R.id.my_agenda_event_sess_name);
				title.setText(actEvent.getParentName());
				
	    		LottieAnimationView ongoingEvent =  (LottieAnimationView) convertView.findViewById(R.id.myagenda_event_elem_ongoing_icon);

				try {
					Date eventBegin = null;
					Date eventEnd = null;
					
					if (utcColumnEExist && preferenceTimezoneOn) {
						eventBegin = dateFormatter.parse(zoneOffsetTime);
						eventEnd = dateFormatter.parse(endOffsetTime);
					} else {
						eventBegin = dateFormatter.parse(timeLocalized(zoneOffsetTime, currentZoneLocalOffset + offset));
						eventEnd = dateFormatter.parse(timeLocalized(endOffsetTime, currentZoneLocalOffset + offset));

					}
					
					if (eventBegin.after(currentDateLocal) || eventEnd.before(currentDateLocal)) {

						ongoingEvent.setVisibility(View.GONE);

					} else {

						ongoingEvent.setVisibility(View.VISIBLE);
						ongoingEvent.setAnimation(R.raw.clockpurpleanimation);

					}
				} catch (ParseException e) {
					
					e.printStackTrace();
				}

	    		RobotoTextView subject =(RobotoTextView) convertView.findViewById(R.id.my_agenda_event_elem_subject);
				// The subject is set only for a non-null session name.
				if(actEvent.getSessionName() != null)
					subject.setText(actEvent.getSessionName());
												
				ImageView palceIcon =(ImageView) convertView.findViewById(R.id.myagenda_event_elem_home_icon);
                RobotoTextView place =(RobotoTextView) convertView.findViewById(R.id.myagenda_event_elem_place);
				if(actEvent.getSessionPlace() != null){
					palceIcon.setVisibility(View.VISIBLE);
					place.setText(actEvent.getSessionPlace());
				}
				
								
			}
			return convertView;
		}
		
		
		/**
		 * Row for a matchmaking meeting. The title reads "<session title> (<label>)", and the
		 * times are shown exactly as stored, with no timezone conversion.
		 */
		public View getB2MatchMeetingElementView(int position, View convertView) {
			
			if (convertView == null || !convertView.getTag().equals("b2m")) {
				convertView = mInflater.inflate(R.layout.agenda_my_agenda_b2match_list_elem, null);
			}
			
			convertView.setTag("b2m");

			Object item = currentScheduledSessions.get(position);
			if(item instanceof CurrentB2matchEvent) {
				CurrentB2matchEvent event = (CurrentB2matchEvent) item;
				
				StringBuilder title = new StringBuilder();
				title.append(event.getB2mSessionTitle());
				title.append(" (");
				title.append(getString(R.string.b2match_label));
				title.append(")");
				

				
	    		TextView eventCongName =(TextView) convertView.findViewById(R.id.myagenda_sess_conf_name);
	    		eventCongName.setText(title.toString());
				
				String timeText = "";
				if(event.getStartTime() != null){	
					timeText = event.getStartTime().substring(event.getStartTime().indexOf(" ") + 1,
							event.getStartTime().lastIndexOf(":"));
				
					if(event.getEndTime() != null){
						
						timeText += "\n" +  event.getEndTime().substring(event.getEndTime().indexOf(" ") + 1,
								event.getEndTime().lastIndexOf(":"));
					}
					
				}
				
	    		TextView startTime =(TextView) convertView.findViewById(R.id.my_agenda_sess_start_time);
	    		startTime.setText(timeText);
	    		startTime.setBackgroundColor(defaultDateColor);		
				
	    		TextView subject =(TextView) convertView.findViewById(R.id.myagenda_sess_elem_subject);
				// The partner name is appended directly to the localized prefix, with no added
				// space.
				subject.setText(getResources().getString(R.string.b2match_meeting_with)  + event.getB2mMeeting().getPartner().getName());
				
				String affilated = event.getB2mMeeting().getPartner().getOrganisation();
	    		TextView affilation =(TextView) convertView.findViewById(R.id.myagenda_sess_elem_affilation);
				affilation.setText(affilated);
	    		TextView place =(TextView) convertView.findViewById(R.id.myagenda_sess_elem_place);
				
	    		// The parts are joined with a space only when the location part is non-empty. With
	    		// only a table, the result is the table label, a space and the table value.
	    		if(event.getB2mMeeting().getLocation() != null || event.getB2mMeeting().getTable() != null) {
	    			String location = "";
	    			String table = "";
	    			String separator = "";
	    			
	    			if(event.getB2mMeeting().getLocation() != null && event.getB2mMeeting().getLocation().length() > 0) {
	    				location = getResources().getString(R.string.my_agenda_location_string) + " " + event.getB2mMeeting().getLocation();
	    			}
	    			
	    			if(event.getB2mMeeting().getTable() != null && event.getB2mMeeting().getTable().length() > 0) {
	    				table = getResources().getString(R.string.b2match_table) + " " + event.getB2mMeeting().getTable();
	    			}
	    			
	    			if(location.length() > 0)
	    				separator = " ";
	    			
	    			String outp = location + separator + table;	    			
					place.setText(outp);									
	    		}
				
				
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// Dispatches on getItemViewType. Its else branch covers every item, so the default
			// case is never reached.
			final int type = getItemViewType(position);
			
			switch (type) {
			case TYPE_SESSION:
				return getSessionElementView(position, convertView);
			case TYPE_EVENT:
				return getEventElementView(position, convertView);
			case TYPE_B2MATCH_MEETING:
				return getB2MatchMeetingElementView(position, convertView);
			default:
				return null;
			}
			
		}

	}  // END OF EFFICIENT ADAPTER
	
	/*
	 * Click listeners for sessions 
	 */
	
	private AdapterView.OnItemClickListener sessionClickEvent = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The id is fetched before branching. Events pass it to their description fragment,
			// and sessions pass it to their list fragment.
			Object item = eAdapter.getItem(position);
			int current_sessionId = eAdapter.getItemSessionId(position);
			
			
			if(item instanceof CurrentEvent) {				
				FragmentActivity context = getActivity();
				if (context instanceof FragmentSwitcher) {
					
					EventDescriptionFragment fragment = EventDescriptionFragment.newInstance(current_sessionId);
					((FragmentSwitcher) context).switchFragment(R.id.agenda_days_fragment, fragment, 0, "Child");
				}
			} else if (item instanceof CurrentB2matchEvent) {
				

				// Begin and end are cut to their first 20 characters before being passed on. Any
				// exception, such as a string that is too short or a missing partner, ends the
				// click with no navigation.
				try {
					CurrentB2matchEvent event = (CurrentB2matchEvent) item;
					Meeting meeting = event.getB2mMeeting();
					
					FragmentActivity context = getActivity();
					if (context instanceof FragmentSwitcher) {
						
						/*
						 * title, begin, end, table, location, type, partner name, partner organisation
						 */
						
						B2matchMeetingDescriptionFragment fragment = B2matchMeetingDescriptionFragment.newInstance(			
								event.getB2mSessionTitle(),
								meeting.getBegin().substring(0,20),
								meeting.getEnd().substring(0,20),
								meeting.getTable(),
								meeting.getLocation(),
								meeting.getType(),
								meeting.getPartner().getName(),
								meeting.getPartner().getOrganisation());
						
						((FragmentSwitcher) context).switchFragment(R.id.agenda_days_fragment, fragment, 0, "Child");
					}
					
				} catch (Exception e) {
				}
			} else{
				
				
				// Plain sessions open their event list in the same container as the other detail
				// fragments.
				FragmentActivity context = getActivity();
				if (context instanceof FragmentSwitcher) {
					
					SessionEventListFragment fragment = SessionEventListFragment.newInstance(current_sessionId, R.id.agenda_days_fragment);
					((FragmentSwitcher) context).switchFragment(R.id.agenda_days_fragment, fragment, 0, "Child");
				}
			}
			
			
		}
	};
	
	
	// Timezone time formating
	private String timeLocalized(String source, long zoneOffset){
		
		// Parses source in the device zone, adds zoneOffset milliseconds to the instant and
		// formats it back. For example, 08:30:00 with 19800000 ms gives 14:00:00. If parsing
		// fails, time stays 0 and the epoch is formatted in the device zone.
		String timeLocalized = null;
		long time = 0l;
		
		try {
			Date tempDate = dateFormatter.parse(source);
			time = tempDate.getTime();
			time += zoneOffset;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		timeLocalized = dateFormatter.format(time);
		
		return timeLocalized;
		
	}

}
