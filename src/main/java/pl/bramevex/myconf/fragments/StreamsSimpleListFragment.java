/*
 * Shows the current conference's streams in an expandable list, with one group per agenda item and
 * one child row per stream. Loading and searching run on new threads, each under the congress's
 * read lock. Results reach the main thread as a message with code 1 to activityUIHandler, which
 * replaces agendaItems, rebinds the adapter, expands every group and restores a saved row. A
 * broadcast receiver, registered on attach, starts a search or a full reload. Each row's time is
 * parsed, shifted by device and conference UTC offsets, and compared with a snapshot of the
 * current time to mark it past or ongoing.
 */
package pl.bramevex.myconf.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.AgendaItemSearchCategories;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.streaming.model.AgendaItemModel;
import pl.bramevex.myconf.streaming.model.StreamInfo;
import pl.bramevex.myconf.streaming.model.StreamingActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;

public class StreamsSimpleListFragment extends SherlockFragmentMy {
	
    private static final String ARG_DETAILS_CONTAINER_ID = "detail_id";
    /**
     * Parses the stored start and end strings and formats the shifted millisecond values back.
     * getChildView then cuts the text between the first space and the last colon to get hours and
     * minutes.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Gives the abbreviated weekday plus day of month, such as "Tue 7" in an English locale;
     * getChildView splits this on its space.
     */
    private static SimpleDateFormat dayTextDayFormat = new SimpleDateFormat("EEE d");


    /**
     *	Custom Expandable List adapter. Holds streams grouped by Agenda item and single stream element of the group
     */
    private class StreamsExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Caches a child row's views once per inflated row and is stored as the row's tag, so
         * recycled rows skip the findViewById lookups.
         */
        class ViewHolder {
            TextView day;
			LottieAnimationView lottieAnime;
            TextView time;
            RobotoTextView name;
            TextView track;
            ImageView personicon;
            ImageView placeicon;
            RobotoTextView persons;
            RobotoTextView place;
        }

        private LayoutInflater mInflater;

        public StreamsExpandableListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Mirrors getGroupCount: zero until the first handler message sets agendaItems.
         */
        public int getCount() {
            if(agendaItems!=null){
                return agendaItems.size();
            } else {
                return 0;
            }
        }

        /**
         * Returns the position itself, boxed, not the agenda item.
         */
        public Object getItem(int position) {
            return position;
        }

        @Override
        public int getGroupCount() {
            // Zero while agendaItems is still null, so the list shows nothing before the first
            // load finishes.
            if(agendaItems!=null){
                return agendaItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // A null group or a null stream list counts as zero children, so such a group shows
            // only its header.
            if(agendaItems.get(groupPosition)!=null && agendaItems.get(groupPosition).getStreams()!=null) {
                return agendaItems.get(groupPosition).getStreams().size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return agendaItems.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns the StreamInfo at that position; the stream list must be non-null here,
            // unlike in getChildrenCount.
            return agendaItems.get(groupPosition).getStreams().get(childPosition);
        }
        
        /**
         * Used by the child click listener to pick which stream to open.
         */
        public int getChildStreamId(int groupPosition, int childPosition) {
        	return agendaItems.get(groupPosition).getStreams().get(childPosition).getStreamItemId();
        }
        
        /**
         * The click listener treats an id of 0 as a session and opens the session event list
         * instead of a description.
         */
        public int getChildAgendaItemId(int groupPosition) {
        	return agendaItems.get(groupPosition).getAgendaItemId();
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Child ids are just the child's position within its group.
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group ids are the group's position in agendaItems.
            return groupPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Reuses convertView when given, so only the group name text is rebound.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.agendaitem_streams_list_group_elem, parent, false);
            }
            TextView groupName = row.findViewById(R.id.agendaitems_streams_conf_group_name);
            groupName.setText(agendaItems.get(groupPosition).getAgendaItemName());

            return row;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

            View row;
            ViewHolder holder = null;
            // With no recycled row, the layout is inflated and its views cached in a new holder;
            // otherwise the holder comes from the row's tag.
            if (convertView == null) {
                row = mInflater.inflate(R.layout.streams_list_elem, parent, false);
                holder = new ViewHolder();
                holder.day = (TextView) row.findViewById(R.id.agendaitem_day);
                holder.name = (RobotoTextView) row.findViewById(R.id.agendaitem_title);
                holder.track = (TextView) row.findViewById(R.id.agendaitem_track);
                holder.time = (TextView) row.findViewById(R.id.agendaitem_time);
				holder.lottieAnime = (LottieAnimationView) row.findViewById(R.id.agendaitem_ongoing_icon);
                holder.personicon = (ImageView) row.findViewById(R.id.agendaitem_person_icon);
                holder.persons = (RobotoTextView) row.findViewById(R.id.agendaitem_persons);
                holder.placeicon = (ImageView) row.findViewById(R.id.agendaitem_place_icon);
                holder.place = (RobotoTextView) row.findViewById(R.id.agendaitem_place);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) row.getTag();
            }

            // Binds the stream at this group and child position.
            StreamInfo item = agendaItems.get(groupPosition).getStreams().get(childPosition);
            
            if (item.getStreamItemName() != null) {
                holder.name.setText(item.getStreamItemName());
                holder.name.setVisibility(View.VISIBLE);
            } else {
                // The placeholder text "Stream N" is set but hidden, so a stream without a name
                // shows no title line.
                holder.name.setText("Stream " + childPosition);
                holder.name.setVisibility(View.GONE);
            }
            String itemStartTime = item.getStartTime();
            // All three values start at 0, so a missing or unparseable time leaves epoch-based
            // values for the checks below.
            long startTime = 0, endTime = 0, offSet = 0;
            String itemEndTime = item.getEndTime();
            if (itemStartTime != null) {
            	// if no local time zone preferences 
            	if (!preferenceTimezoneOn) {
	                try {
	                	// Times are used as parsed in the device zone. offSet adds both UTC
	                	// offsets and is used only in the past and ongoing checks, not in the
	                	// displayed text. For example, device offset 3600000 plus conference
	                	// offset 7200000 gives 10800000 ms, so the end time is compared three
	                	// hours later.
	                	startTime = dateFormatter.parse(itemStartTime).getTime();
	                	endTime = dateFormatter.parse(itemEndTime).getTime();
	                	offSet = deviceOffsetFromUTC;
	                	offSet += conferenceOffsetFromUTC;
	                } catch (ParseException ex) {
	                    offSet = 0;
	                }
            	// use this device timezone settings to recalculate agenda time
            	}else{
            		try {
            			// With the timezone preference on, both times are shifted by the device
            			// offset before display and offSet is 0, so the checks compare the shifted
            			// times directly.
            			startTime = dateFormatter.parse(itemStartTime).getTime() + deviceOffsetFromUTC;
	                	endTime = dateFormatter.parse(itemEndTime).getTime() + deviceOffsetFromUTC;
	                	offSet = 0;
                	} catch (ParseException ex) {
                		offSet = 0;
                	}
            	}
                
                // Formatting a shifted value whose text ends in " 09:30:00" yields "09:30" after
                // the substring step.
                String streamStartTime = dateFormatter.format(startTime);
                String streamEndTime= dateFormatter.format(endTime);
                streamStartTime = streamStartTime.substring(streamStartTime.indexOf(" ")+1, streamStartTime.lastIndexOf(":"));
                streamEndTime = streamEndTime.substring(streamEndTime.indexOf(" ")+1, streamEndTime.lastIndexOf(":"));

                // Start and end times are shown on two lines in the same view.
                holder.time.setText(streamStartTime+"\n"+streamEndTime);
                holder.time.setTextColor(ctx.getResources().getColor(R.color.white));
                // A row counts as past when its end time, shifted by offSet, is before
                // deviceNowLong. That value is taken in onCreate and refreshed when onResume
                // reloads.
                if((endTime+offSet) < deviceNowLong) {
                	// Both the time and day cells get the past colour together, so they always
                	// match.
                	holder.time.setBackgroundColor(getResources().getColor(R.color.time_past));
                	holder.day.setBackgroundColor(getResources().getColor(R.color.time_past));
                } else {
                	holder.time.setBackgroundColor(getResources().getColor(R.color.new_holo_background));
                	holder.day.setBackgroundColor(getResources().getColor(R.color.new_holo_background));
                }
                // Both ends are inclusive: a stream ending exactly at deviceNowLong is still shown
                // as ongoing with the clock animation.
                if((startTime+offSet) <= deviceNowLong && (endTime+offSet) >= deviceNowLong){
					holder.lottieAnime.setAnimation(R.raw.clockpurpleanimation);
			        holder.lottieAnime.setVisibility(View.VISIBLE);
                }else{
                	holder.lottieAnime.setVisibility(View.GONE);
                }
                // The day label is formatted from startTime without offSet, so in the
                // device-timezone branch it follows the shifted time.
                streamDateShort = dayTextDayFormat.format(startTime);

            }
			if (streamDateShort != null) {
				// Splits at the first space and joins the parts with one space: "Tue 7" gives day
				// "Tue" and then "Tue 7" again.
				String day = streamDateShort.substring(0, streamDateShort.indexOf(" "));

                holder.day.setText(day + " " + streamDateShort.substring(streamDateShort.indexOf(" ") + 1));
			}
            holder.day.setTextColor(ctx.getResources().getColor(R.color.white));
            // Color.parseColor throws on a missing or unknown colour string; any exception falls
            // back to defaultTrackColor, which is read in onCreate.
            try {
                holder.track.setBackgroundColor(Color.parseColor(item.getTrack()));
            } catch (Exception ex) {
                holder.track.setBackgroundColor(defaultTrackColor);
            }

            // Joins "name lastname" for each presenter with ", ", skipping names that are blank
            // after trimming, then drops the trailing separator. For example "Ann Lee" and a blank
            // person give "Ann Lee". A non-null but empty list still shows the persons line and
            // icon with empty text.
            streamItemPeople = "";
            if (item.getStreamPersons()!=null){
                for(PersonModel streamPerson: item.getStreamPersons()){
                    String personName = streamPerson.getName()+" "+streamPerson.getLastName();
                    streamItemPeople += (personName.trim().length()>0)?(personName+", "):"";
                }
                if(streamItemPeople.endsWith(", ")) {
                    streamItemPeople = streamItemPeople.substring(0, streamItemPeople.length() - 2);
                }

                    // The joined names are rendered as HTML, so markup inside a name is
                    // interpreted.
                    holder.persons.setText(Html.fromHtml(streamItemPeople));
                    holder.persons.setVisibility(View.VISIBLE);
                    holder.personicon.setVisibility(View.VISIBLE);
            } else {
                holder.persons.setVisibility(View.GONE);
                holder.personicon.setVisibility(View.GONE);
            }
            // The place line and its icon are shown or hidden together, based only on whether the
            // place is null.
            if (item.getPlace()!=null) {
                holder.place.setText(item.getPlace());
                holder.placeicon.setVisibility(View.VISIBLE);
                holder.place.setVisibility(View.VISIBLE);
            } else {
                holder.place.setVisibility(View.GONE);
                holder.placeicon.setVisibility(View.GONE);
            }

            return row;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children must be selectable for streamClickEvent to receive clicks.
            return true;
        }
    }

    /**
     * Message code posted by both loaders; the handler's case 1 matches this value.
     */
    private final int DB_PREPARED_HANDLER = 1;
    private ExpandableListView lv;
    private ProgressBar prb;
    private Button showAllButton;
    private Button searchButton;
    /**
     * Set in onCreateView and used by getChildView to read colours.
     */
    Context ctx;
    private BottomNavigationView bottomNMenu;
    private StreamsExpandableListAdapter eAdapter;
    /**
     * Assigned only on the main thread inside the handler, and only when a message carries a
     * non-null list.
     */
    private ArrayList<AgendaItemModel> agendaItems;
    /**
     * Search suggestions, one entry per stream; getDataFromDB rebuilds both lists while holding
     * this list's monitor.
     */
    private ArrayList<String> agendaItemsNames = new ArrayList<>();
    /**
     * Presenter names collected per stream; the same name can appear more than once.
     */
    private ArrayList<String> agendaItemsPeople = new ArrayList<>();
    /**
     * A value of -1 means no saved position; the handler restores a position only when both this
     * and the child value are in range, then resets them.
     */
    private int currentGroupPosition = -1;
    private int currentChildPosition = -1;
    private int defaultTrackColor;
    private String streamDateShort;
    private String streamItemPeople;
    /**
     * Request code used when starting the search categories activity.
     */
    private int searchActivityRC = 1;
    /**
     * Search terms taken from the broadcast and read by searchStreams on its worker thread.
     */
    private String streamItemName = "";
    private String presenterName = "";
    /**
     * Set in onStop; onResume reloads only when it is true.
     */
    private boolean update = false;

    private MyListener listener = null;
    /**
     * Guards against registering the receiver twice, or unregistering it when it is not
     * registered.
     */
    private Boolean MyListenerIsRegistered = false;
    /**
     * Read once in onCreate; it decides which time branch getChildView uses and is passed to both
     * loaders.
     */
    private Boolean preferenceTimezoneOn;
    /**
     * Snapshot of the current time used by every past and ongoing check; it changes only in
     * onCreate and in onResume after a stop.
     */
    private long deviceNowLong;
    /**
     * Milliseconds: the database value is multiplied by 1000 in getDataFromDB.
     */
    private long conferenceOffsetFromUTC;
    /**
     * The device zone's offset at the moment deviceNowLong was taken, so it includes daylight
     * saving in effect then.
     */
    private long deviceOffsetFromUTC;
    
	/**
	 * A search broadcast stores both terms, hides the list, shows progress and runs searchStreams
	 * on a new thread. A cancel broadcast reloads the full list through onUpdate.
	 */
	protected class MyListener extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("agendaitem_search_streams")) {
				streamItemName = intent.getStringExtra("agendaitemname");
				presenterName = intent.getStringExtra("presentername");
				lv.setVisibility(View.GONE);
				prb.setVisibility(View.VISIBLE);
				(new Thread (searchStreams)).start();
			} else if (intent.getAction().equals("agendaitem_search_cancelled")) {
				onUpdate();
			}
		}
	}
	
	/**
	 * True for null or a whitespace-only string.
	 */
	private static boolean isNullOrBlank(String param) {
	    return param == null || param.trim().equals("");
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.agenda_streams_view, container, false);
        lv = (ExpandableListView) v.findViewById(R.id.streamslist);
        ctx = getContext();
        showAllButton = (Button) v.findViewById(R.id.agendaitem_streams_show_all_button);
        showAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads only when isBlockDatabase reports false; otherwise the click does
                // nothing.
                if(!isBlockDatabase()) {
                    (new Thread(getDataFromDB)).start();
                }
            }
        });
        lv.setFastScrollEnabled(true);
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
				// Stores the flat first-visible position when scrolling stops. That position
				// counts child rows as well, and the handler later checks it against the group
				// count.
				if (i == SCROLL_STATE_IDLE) {
					currentGroupPosition = absListView.getFirstVisiblePosition();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
        });

        prb = (ProgressBar) v.findViewById(R.id.streams_progress_large);
        searchButton = (Button) v.findViewById(R.id.agendaitem_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends the congress id plus the stream and presenter lists built by the last full
				// load, so the search screen offers those values.
				Intent intent = new Intent(getActivity(), AgendaItemSearchCategories.class);
				intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongress.getCongressId());
				intent.putStringArrayListExtra("streamsItemsNames", agendaItemsNames); 
				intent.putStringArrayListExtra("presenterItemsNames", agendaItemsPeople);
				// The result code is searchActivityRC, which is 1.
				startActivityForResult(intent, searchActivityRC);
			}
		});
        // on short recreation return to list with saved position
        if(currentGroupPosition<0 && currentChildPosition<0 && !isBlockDatabase()) {
            (new Thread(getDataFromDB)).start();
        } 
        //animations
        AnimationManager.setAnimationOnObject(lv, 1, 100);
        AnimationManager.setAnimationOnObject(prb, 2, 50); 
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // Creates a new receiver on every attach, but registers it only when none is currently
        // registered.
        super.onAttach(activity);
        listener = new MyListener();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("agendaitem_search_streams");
        intentFilter.addAction("agendaitem_search_cancelled");
        if (!MyListenerIsRegistered) {
            // On O and later the receiver is registered with the not-exported flag.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
	            getActivity().registerReceiver(listener, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
            	getActivity().registerReceiver(listener, intentFilter);
			}
            MyListenerIsRegistered = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists before any view is created, so the handler can always bind it.
        eAdapter = new StreamsExpandableListAdapter(getActivity());
        defaultTrackColor = getResources().getColor(R.color.agenda_menu_subject);
        // restore saved list position
        if ( savedInstanceState != null &&
        		savedInstanceState.containsKey("groupPosition") && savedInstanceState.containsKey("childPosition") ) {
            // Restoring a saved position makes onCreateView skip its automatic load.
            currentGroupPosition = savedInstanceState.getInt("groupPosition");
            currentChildPosition = savedInstanceState.getInt("childPosition");
        }
        /*Time zone info*/
        deviceNowLong = new Date().getTime();
        deviceOffsetFromUTC = TimeZone.getDefault().getOffset(deviceNowLong);
        preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());
    }

    @Override
    public void onDetach() {
    	
        // Unregisters only what onAttach registered and clears the flag, so a later attach
        // registers again.
        if (MyListenerIsRegistered) {
            getActivity().unregisterReceiver(listener);
            MyListenerIsRegistered = false;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onUpdate() {
        // Hides the progress bar and shows the list before reloading, undoing what the search
        // broadcast did.
        prb.setVisibility(View.GONE);
        lv.setVisibility(View.VISIBLE);
        if(!isBlockDatabase()){
            (new Thread(getDataFromDB)).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onStop, the current time is refreshed so past and ongoing marks are recomputed.
        // update is cleared only when the load actually starts, so a blocked database retries on
        // the next resume.
        if (update) {
        	deviceNowLong = new Date().getTime();
        	prb.setVisibility(View.VISIBLE);
        	lv.setVisibility(View.GONE);
        	if(!isBlockDatabase()) {
                (new Thread(getDataFromDB)).start();
                update = false;
            }
        }
    }

    @Override
    public void onStop() {
        update = true;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Positions saved here are read back in onCreate.
        state.putInt("groupPosition", currentGroupPosition);
        state.putInt("childPosition", currentChildPosition);
        super.onSaveInstanceState(state);
    }

    /**
     * The handler is created without a Looper argument, so it runs on the thread that built the
     * fragment. A message whose obj is null, as from a search with no terms, keeps the current
     * list and only rebinds it.
     */
    private Handler activityUIHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                if (msg.obj != null) {
                    agendaItems = (ArrayList<AgendaItemModel>) msg.obj;
                }
                eAdapter.notifyDataSetChanged();
                lv.setAdapter(eAdapter);
                // expand every group
                for (int index = 0; index < eAdapter.getGroupCount(); index++) {
                    lv.expandGroup(index);
                }
                if (lv != null) {
                	// Restores the row only when both indices fall inside the new data, for
                	// example group 2 and child 0 only if there are at least three groups and
                	// group 2 has a child. The indices are then reset so the row is restored once.
                	if (currentGroupPosition >= 0 && currentGroupPosition < lv.getExpandableListAdapter().getGroupCount() && 
                 	   currentChildPosition >= 0 && currentChildPosition < lv.getExpandableListAdapter().getChildrenCount(currentGroupPosition)) {
                		lv.setSelectedGroup (currentGroupPosition);
                		lv.setSelectedChild (currentGroupPosition, currentChildPosition,true);
                		currentGroupPosition = -1;
                		currentChildPosition = -1;
                    }
                	// Attaches the click listener only after data has been bound.
                	lv.setOnChildClickListener(streamClickEvent);
                }
                prb.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
                break;
            }
        }
    };
    
    private ExpandableListView.OnChildClickListener streamClickEvent = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			/*
			 * agenda item id 0 opens the session event list, otherwise the event description is shown
			 */
	        int streamItemId = eAdapter.getChildStreamId(groupPosition, childPosition);
	        // The click listener reads ids through the adapter, so the positions must match the
	        // current agendaItems.
	        int agendaItemId = eAdapter.getChildAgendaItemId(groupPosition);
			if (getActivity() instanceof FragmentSwitcher) {
				if (agendaItemId == 0) {
					((FragmentSwitcher) getActivity()).switchFragment(R.id.agenda_details_fragment, SessionEventListFragment.newInstance(streamItemId, R.id.agenda_details_fragment), 0, "Child");
				} else {
					((FragmentSwitcher) getActivity()).switchFragment(R.id.agenda_details_fragment, EventDescriptionFragment.newInstance(streamItemId), 0, "Child");
				}
			}
	        // Records the first visible row so returning from the detail screen can restore it.
	        // For a group header getPackedPositionChild gives -1, so the restore check then skips
	        // it.
	        long expPos = lv.getExpandableListPosition(lv.getFirstVisiblePosition()); 
	        currentGroupPosition = ExpandableListView.getPackedPositionGroup(expPos);
	        currentChildPosition = ExpandableListView.getPackedPositionChild(expPos);
			// Returns false, so the click is not reported as handled.
			return false;
		}
	};
    
    private Runnable getDataFromDB = new Runnable() {
        public void run() {
            // Does nothing if the fragment is no longer attached to an activity.
            FragmentActivity act = getActivity();
            if(act==null){
                return;
            }
            
            // The lock is keyed by the congress name and is held from opening the database until
            // it is closed.
            ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
	        readLock.lock();
            DataBaseHelper myDbHelper = DataBaseHelper.getInstance(act,currentCongress.getCongressObject().getName());
            SQLiteDatabase myDataBase;
            myDataBase = myDbHelper.openDatabase();
            currentCongress.getCongressObject().getLocalId();
            // The conference offset is refreshed on every full load and later reused by
            // searchStreams.
            conferenceOffsetFromUTC = AgendaActivityProvider.getConferenceOffsetFromUTC(act, myDataBase) * 1000L;
            ArrayList<AgendaItemModel> items = StreamingActivityProvider.getStreamsPerAgendaItem(act, myDataBase, preferenceTimezoneOn);
            synchronized (agendaItemsNames) {
                agendaItemsNames.clear();
                agendaItemsPeople.clear();
                for (AgendaItemModel agI: items ) {
                    List<StreamInfo> streamsInfo = agI.getStreams();
                    for(StreamInfo stream: streamsInfo){
                        // Build Structure for search dialog
                        agendaItemsNames.add(stream.getStreamItemName());
                        List<PersonModel> personModels = stream.getStreamPersons();
                        if(personModels!=null){
                            for(PersonModel person: personModels){
                                agendaItemsPeople.add(person.getName() + " " + person.getLastName());
                            }
                        }
                        Log.d("TAG", stream.getStreamItemName());
                    }
                }
            }
            // The database is closed before the lock is released.
            myDbHelper.closeDatabase();
            readLock.unlock();
            // Hands the list to the main thread; agendaItems is replaced only there, not on this
            // worker.
            android.os.Message msg = activityUIHandler.obtainMessage();
            msg.what = DB_PREPARED_HANDLER;
            msg.obj = items;
            activityUIHandler.sendMessage(msg);
        }
    };

    private Runnable searchStreams = new Runnable() {
    	public void run() {
            // Does nothing if the fragment is no longer attached to an activity.
            FragmentActivity act = getActivity();
            if(act==null){
                return;
            }
            ArrayList<AgendaItemModel> found = null;
            // With both terms null no query runs and found stays null, so the handler keeps the
            // current list.
            if (streamItemName != null  || presenterName != null) {
            	ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
    	        readLock.lock();
                DataBaseHelper myDbHelper = DataBaseHelper.getInstance(act, currentCongress.getCongressObject().getName());
                SQLiteDatabase myDataBase;
                myDataBase = myDbHelper.openDatabase();
                // Uses conferenceOffsetFromUTC from the last full load, which is 0 if no load has
                // finished yet.
                found = StreamingActivityProvider.searchStreamsPerAgendaItem(act, streamItemName, presenterName, myDataBase, preferenceTimezoneOn, conferenceOffsetFromUTC);
                if (found != null && !found.isEmpty()) {
                    Log.d("TAG", found.get(0).toString());
                } else if (found == null) {
                    // A null result with terms present becomes an empty list, so the handler
                    // clears the list instead of keeping stale rows.
                    found = new ArrayList<>();
                }
                myDbHelper.closeDatabase();
                readLock.unlock();
            }
            android.os.Message msg = activityUIHandler.obtainMessage();
            msg.what = DB_PREPARED_HANDLER;
            msg.obj = found;
            activityUIHandler.sendMessage(msg);
        }
    };
}
