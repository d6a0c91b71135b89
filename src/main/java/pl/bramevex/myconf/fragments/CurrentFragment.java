/*
 * Shows the sessions that are running now in the user's conferences, with a progress bar and time
 * left for each row. onResume starts a worker thread that reads the database under the
 * conference's read lock, fills rbCurrentSessions and checks whether the session table has UTC
 * columns. It then posts a message to a main-thread Handler, which publishes the list into
 * currentSessions and shows either the list or the empty text. The adapter reads currentSessions,
 * utcColumnExist and offset each time it binds a row. Tapping a row asks a FragmentSwitcher host
 * to open that session's events.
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

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.ui.RobotoTextView;
import pl.bramevex.myconf.current.model.CurrentActivityProvider;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class CurrentFragment extends SherlockFragmentActionTab{
	
 /**
  * Message codes: DB_PREPARED_HANDLER when at least one session was loaded, DB_NO_OTHERS when the
  * result is null or empty.
  */
 private final int DB_PREPARED_HANDLER = 1;
 private final int DB_NO_OTHERS = 2;

 private Handler activityUIHandler = new Handler() {
   @Override
   public void handleMessage(Message msg) {
    switch (msg.what) {
    case DB_PREPARED_HANDLER:

     // The adapter only ever reads currentSessions, so the worker's result is copied in here,
     // which keeps that assignment on the main thread.
     currentSessions = rbCurrentSessions;
     lv.setAdapter(eAdapter);
     eAdapter.notifyDataSetChanged();
     // The listener is attached only once data exists, because the click handler indexes into
     // currentSessions.
     lv.setOnItemClickListener(sessionClickEvent);
     prb.setVisibility(View.GONE);
     emptyTextView.setVisibility(View.GONE);
     lv.setVisibility(View.VISIBLE);
     break;

    case DB_NO_OTHERS:
     prb.setVisibility(View.GONE);
     lv.setVisibility(View.GONE);
     emptyTextView.setVisibility(View.VISIBLE);
     break;
    }
   }

  };
 private Runnable getDataFromDB = new Runnable() {
    @Override
    public void run() {
     Message msgs = null;
     FragmentActivity uiActivity = getActivity();

     // The thread can still run after the fragment has left its activity. With no context, the
     // database and settings cannot be opened, so nothing is loaded and no message is sent.
     if (uiActivity == null) {
      return;
     }
     // The lock object is looked up by conference name, so this read waits while anything holds
     // that name's write lock.
     ReentrantReadWriteLock.ReadLock readLock= LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
     readLock.lock();

     DataBaseHelper dataBase = DataBaseHelper.getInstance(uiActivity, currentCongress.getCongressObject().getName());
     SQLiteDatabase db = dataBase.openDatabase();
                Date date = new GregorianCalendar().getTime();
                // Current local time in the same text pattern as the session times, so the
                // provider can compare against it.
                String currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);

                ArrayList<UserConference> userConference = LocalSettings.readUserConferencesTEMP(uiActivity, currentCongress.getCongressId());
                // With no user conferences, rbCurrentSessions is cleared, which leads to
                // DB_NO_OTHERS.
                if(userConference!=null && userConference.size()>0)
                	rbCurrentSessions = CurrentActivityProvider.getCurrentSessions2(uiActivity,
                		userConference, currentDate, db, offsetM, preferenceTimezoneOn);
                else
                	rbCurrentSessions = null;

      // Stored for getView, which uses the UTC start and end columns when they exist and the
      // stored local times when they don't.
      utcColumnExist = AgendaActivityProvider.checkIfUTCColumnsExist(getActivity(), db, "tsession");
      dataBase.closeDatabase();
     readLock.unlock();
     msgs = activityUIHandler.obtainMessage();

     // A null list and an empty list both lead to DB_NO_OTHERS.
     if (rbCurrentSessions != null && rbCurrentSessions.size()>0) {
      msgs.what = DB_PREPARED_HANDLER;

     } else {
      msgs.what = DB_NO_OTHERS;
     }
     activityUIHandler.sendMessage(msgs);
    }
   };

 private ListView lv;
 private TextView emptyTextView;
 private String leftString;

 private ArrayList<CurrentSession> rbCurrentSessions;
 private ArrayList<CurrentSession> currentSessions;
 private EfficientAdapter eAdapter;
 private static SimpleDateFormat dateFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

 //Timezone
 private long offset;
 private long offsetM;
 private Boolean preferenceTimezoneOn;
 private boolean utcColumnExist;
 //EndTimeZone

 private AdapterView.OnItemClickListener sessionClickEvent = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
				// The list position indexes currentSessions directly, matching getItemId, which
				// returns the position.
				int sessionId = eAdapter.getItemSessionId(position);
				FragmentActivity context = getActivity();
				// Only a host that implements FragmentSwitcher can navigate; with any other host
				// the click does nothing.
				if (context instanceof FragmentSwitcher) {
					((FragmentSwitcher) context).switchFragment(R.id.agenda_days_fragment,
							SessionEventListFragment.newInstance(sessionId, R.id.agenda_days_fragment), 0, "Child");
				}
			}
		};

 private ProgressBar prb;
 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container,
   Bundle savedInstanceState) {
  View view = inflater.inflate(R.layout.agenda_current_view, container,
    false);

  lv = (ListView) view.findViewById(R.id.agendacurrentlist);
  prb = (ProgressBar) view.findViewById(R.id.agenda_current_progress_large);
  emptyTextView = (TextView) view.findViewById(R.id.agendacurrentemptytext);
  AnimationManager.setAnimationOnObject(lv, 1, 100);

  return view;
 }
 @Override
 public void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  leftString = getString( R.string.agenda_current_left_time);
  eAdapter = new EfficientAdapter(getActivity());
  // Milliseconds between the default zone and UTC at this instant; timeLocalized adds it to the
  // UTC session times.
  offset =  TimeZone.getDefault().getOffset(new Date().getTime());
  // Integer division keeps whole minutes. For example, UTC+5:30 gives 19800000 ms, which
  // becomes 330. The offset is taken at the current instant, so daylight saving is included.
  offsetM = offset/60000;
  preferenceTimezoneOn = Preferences.getTimeZonePrefs(getContext());

 }

 @Override
 public void onResume() {
  super.onResume();
  // Data is reloaded on every resume unless the base class reports the database as blocked.
  if (!isBlockDatabase()) {
   new Thread(getDataFromDB).start();
  }
 }
 
 /**
  * Binds one row per entry of currentSessions, recomputing progress from the clock on each bind.
  */
 private class EfficientAdapter extends BaseAdapter {
	    private LayoutInflater mInflater;
	    
	    public EfficientAdapter(Context context) {
	        mInflater = LayoutInflater.from(context);
	    }
	    
	    @Override
	    public int getCount() {
	    	// Returns 0 before the first load has been published.
	    	if(currentSessions != null)
	    		return currentSessions.size();
	    	else 
	    		return 0;
	    }

	    @Override
	    public Object getItem(int position) {
	        return currentSessions.get(position);
	    }
	    
	    public int getItemSessionId(int position) {
	        return currentSessions.get(position).getSessionId();
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ViewHolder holder;
	        
	        
	        // New rows inflate the layout and cache their subviews in a ViewHolder tag, and
	        // recycled rows reuse that tag.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.agenda_current_list_elem, parent,false);
	            holder = new ViewHolder();
	            holder.conferenceName = (TextView) convertView.findViewById(R.id.agenda_current_conf_name);
	            holder.sessionName = (RobotoTextView) convertView.findViewById(R.id.agenda_current_session_name);
	            holder.sessionPersons = (RobotoTextView) convertView.findViewById(R.id.agenda_current_session_persons);
	            holder.sessionPlace = (RobotoTextView) convertView.findViewById(R.id.agenda_current_session_place);

		        holder.progressbar = (ProgressBar) convertView.findViewById(R.id.agenda_current_session_progressbar);
		        holder.progressText = (TextView) convertView.findViewById(R.id.agenda_current_session_progresstext);
	            convertView.setTag(holder);
	            
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        
	        CurrentSession cs = currentSessions.get(position); 
	        holder.conferenceName.setText(cs.getConferenceName());
	        holder.sessionName.setText(cs.getSessionName());
	        holder.sessionPlace.setText(cs.getSessionPlace());
	        String persons = "";
	        ArrayList<PersonModel> presons = cs.getSessionPersons();
	        if(presons != null)
	        {
	        	// Joins the names as "First Last", separated by commas, and skips names that are
	        	// blank after trimming. For example, Ann Lee, a blank entry and Bo Ma give "Ann
	        	// Lee, Bo Ma" once the trailing ", " is cut off.
	        	for (PersonModel p : presons) {
	        		String fullName = p.getName() + " " + p.getLastName();
	        		persons += (fullName.trim().length() > 0 ? fullName + ", " :"");
	        	}
	        	//check if last comma
	        	if(persons.endsWith(", "))persons = persons.substring(0, persons.length()-2);
	        }
		holder.sessionPersons.setText(persons);

		Date date = new GregorianCalendar().getTime();
		String currentDate = dateFormater.format(date);

		// The bar's maximum is the session length in whole minutes from the stored times. For
		// example, 10:00 to 11:30 gives 90.
		int max = (int) calculateTimeDifference(cs.getStartTime(), cs.getEndTime(), true);
		int progress;
		String text;

		if (utcColumnExist) {
			// The UTC times are shifted by the local offset so they compare with the local
			// currentDate. For example, a UTC start of 08:00 with offset +2h becomes 10:00, and at
			// 10:45 progress is 45.
			progress = (int) calculateTimeDifference(timeLocalized(cs.getStartTimeUTC(), offset), currentDate, true);
			text = (String) calculateTimeDifference(currentDate, timeLocalized(cs.getEndTimeUTC(), offset), false);
		} else {
			progress = (int) calculateTimeDifference(cs.getStartTime(), currentDate, true);
			text = (String) calculateTimeDifference(currentDate, cs.getEndTime(), false);
		}
		holder.progressbar.setMax(max);
		holder.progressbar.setProgress(progress);
		holder.progressText.setText(text);

	        return convertView;
	    }
	    /**
	     * Returns an Integer with the whole minutes from min to fin when inMinutes is true, and
	     * otherwise a String with days, hours and minutes followed by leftString. If parsing
	     * fails, the parts stay at -1: the minutes mode returns -1 and the text mode returns only
	     * leftString.
	     */
	    Object calculateTimeDifference(String min, String fin, boolean inMinutes) {
	    	Date start = null, stop = null;
	    	long diff = 0;
	    	int diffInMinutes = -1, diffInHours = -1,  diffInDays = -1;
	    	String dateStart = min;
	    	String dateStop = fin;
	    	try{
				start = dateFormater.parse(dateStart);	
				stop = dateFormater.parse(dateStop);	
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(start);
				Calendar calStop = Calendar.getInstance();
				calStop.setTime(stop);
				long diff1 = calStart.getTimeInMillis();
				long diff2 = calStop.getTimeInMillis();
				diff = diff2-diff1;
				diffInMinutes = (int) (diff / (60 * 1000));
				// The split happens only above 60 minutes, so exactly 60 is shown as "60' ". For
				// example, 150 minutes gives 2 hours and 30 minutes. 1500 minutes gives 25 hours,
				// which becomes 1 day and 1 hour with 0 minutes.
				if(inMinutes== false && diffInMinutes > 60){
					diffInMinutes %= 60;
					diffInHours = (int) (diff / (60 * 60 * 1000));
					if(diffInHours > 24)
					{
					diffInHours %= 24;
					diffInDays = (int) (diff / (24 * 60 * 60 * 1000));
					}
				}
				}  
		catch(ParseException  e){
			e.printStackTrace();
		}
		finally {
	    	// The value is built in finally, so a parse failure still yields a result. Parts that
	    	// are zero or negative are left out, so a session that has already ended shows only
	    	// leftString.
	    	String text = "";
	    	if(inMinutes)
	    		return diffInMinutes;
	    	else{
	    		//days
	    		if(diffInDays >0)
	    			text+=diffInDays + "d ";
	    		//hours
	    		if(diffInHours> 0)
	    			text+=diffInHours + "h ";
	    	//minutes
	    		if(diffInMinutes > 0)
	    			text +=diffInMinutes + "' ";
	    		
	    		
	    		text+=leftString;
	    		return text;
	    	}
		}
	    }

	    /**
	     * Caches the row's subviews so recycled rows skip findViewById.
	     */
	    class ViewHolder {
	        TextView conferenceName;
	        RobotoTextView sessionName;
	        TextView progressText;
	        RobotoTextView sessionPersons;
	        RobotoTextView sessionPlace;
	        ProgressBar progressbar;
	        
	    }
	}
 //Timezone methods
 private String timeLocalized(String congressTime, long offset) {
  // Parses the time in the default zone, adds offset milliseconds and formats the result back. For
  // example, 08:00:00 with 7200000 becomes 10:00:00. On a parse failure finalTime stays 0, so the
  // epoch is formatted in local time.
  DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  Date convertedDate = null;
  long finalTime = 0;
  try {
   convertedDate = sdf.parse(congressTime);
   finalTime = convertedDate.getTime() + offset;
  } catch (ParseException e) {
   e.printStackTrace();
  }

  return sdf.format(finalTime);
 }

}
