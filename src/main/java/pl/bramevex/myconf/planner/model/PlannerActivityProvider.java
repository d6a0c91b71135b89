/*
 * Keeps a conference user's planner of saved sessions, presentations (events) and exhibition
 * stands, and builds the day lists and per-day entries shown from it. Selections live in
 * SharedPreferences files named from an id plus a fixed suffix, with each item id stored as both
 * key and value. Separate methods read, clear or prune the planner_session, planner_event and
 * planner_stand tables of an SQLite database. The query methods turn stored ids into SQL IN lists
 * and join them against session, event, agenda, conference, exhibition and stand tables,
 * optionally shifting UTC times by a minute offset. The per-day listing also merges meetings
 * parsed from a b2match JSON file when the congress enables it, then sorts everything together.
 */
package pl.bramevex.myconf.planner.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.current.model.CurrentActivityProvider;
import pl.bramevex.myconf.current.model.CurrentB2matchEvent;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.gson.model.b2match.B2MatchResponse;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.gson.model.b2match.Session;
import pl.bramevex.myconf.gson.model.b2match.SessionGroup;
import pl.bramevex.myconf.stand.model.ExhibitionWithStandsModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.stand.model.StandModel;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

/**
 * Holds no instance state: every member is static, and each method is handed the Context and/or
 * SQLiteDatabase it works on, so the only shared state is the preference files and database tables
 * themselves.
 */
public class PlannerActivityProvider {
	private static final String TAG = "PlannerActivityProvider";
	/**
	 * Each suffix is appended to an id to name one SharedPreferences file, e.g. id 12 gives
	 * "12_session_planner", "12_event_planner" and "12_exhibition_planner", so each id keeps three
	 * separate selections.
	 */
	private static final String SESSION_PLANNER_SUFFIX = "_session_planner";
	private static final String EVENT_PLANNER_SUFFIX = "_event_planner";
	private static final String EXHIBITION_PLANNER_SUFFIX = "_exhibition_planner";
	
	
	private static String createMyAgendaSessionsFilename(int congress_id){
		return congress_id + SESSION_PLANNER_SUFFIX;
	}
	private static String createMyAgendaPresentationsFilename(int congress_id){
		return congress_id + EVENT_PLANNER_SUFFIX;
	}
	private static String createPlannerStandsFilename(int congress_id){
		return congress_id + EXHIBITION_PLANNER_SUFFIX;
	}
	
	/**
	 * Stores the session under its id as both key (text) and value (int), so adding the same id
	 * twice overwrites one entry instead of duplicating it. True is returned even if commit()
	 * reports a failed write, because its result is not checked.
	 */
	public static boolean addToMyAgendaSessions(int congress_id, int session_id, Context context){
		String my_agenda_conference_filename = createMyAgendaSessionsFilename(congress_id);
		
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		Editor my_agenda_conferece_edit = my_agenda_conference_pref.edit();
		my_agenda_conferece_edit.putInt(String.valueOf(session_id), session_id);
	
        my_agenda_conferece_edit.commit();
        
        return true;
	}
	
	/**
	 * Removing an id that is not stored leaves the file unchanged; the method returns true in
	 * every case, whatever commit() reports.
	 */
	public static boolean deleteFromMyAgendaSessions(int congress_id, int session_id, Context context){
		String my_agenda_conference_filename = createMyAgendaSessionsFilename(congress_id);
		
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		Editor my_agenda_conferece_edit = my_agenda_conference_pref.edit();
		my_agenda_conferece_edit.remove(String.valueOf(session_id));
	
        my_agenda_conferece_edit.commit();
        
        return true;
	}
	
	/**
	 * Returns the stored int values, which equal the session ids, or null when the file holds
	 * nothing, so callers must handle null rather than an empty array. The order is whatever the
	 * preferences map yields, not sorted by id.
	 */
	public static Integer[] getAllMyAgendaSessions(int congress_id, Context context){
		
		String my_agenda_conference_filename = createMyAgendaSessionsFilename(congress_id);	
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		
		Map<String, ?> sessions_map = my_agenda_conference_pref.getAll();
		
		if(sessions_map == null || sessions_map.isEmpty())
			return null;
		
		// Sizing the array from the map lets toArray fill it in place; every value must be an
		// Integer, which holds while entries are written only through putInt above.
		Integer[] agenda_sessions_array = sessions_map.values().toArray(new Integer[sessions_map.size()]);	
		
		return agenda_sessions_array;
	}
	
	/**
	 * Membership is tested by key only; the stored value is not read.
	 */
	private static boolean isSessionInMyAgenda(int congress_id, int session_id, Context context){
		String my_agenda_conference_filename = createMyAgendaSessionsFilename(congress_id);
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		
		return my_agenda_conference_pref.contains(String.valueOf(session_id));
	}
	
	/**
	 * Same scheme as the session helpers but in the "_event_planner" file: the id is both key and
	 * value, and true is returned whatever commit() reports.
	 */
	public static boolean addToMyAgendaPresentations(int congress_id, int session_id, Context context){
		String my_agenda_conference_filename = createMyAgendaPresentationsFilename(congress_id);
		
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		Editor my_agenda_conferece_edit = my_agenda_conference_pref.edit();
		my_agenda_conferece_edit.putInt(String.valueOf(session_id), session_id);
	
        my_agenda_conferece_edit.commit();
        
        return true;
	}
	
	public static boolean deleteFromMyAgendaPresentations(int congress_id, int session_id, Context context){
		String my_agenda_conference_filename = createMyAgendaPresentationsFilename(congress_id);
		
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		Editor my_agenda_conferece_edit = my_agenda_conference_pref.edit();
		my_agenda_conferece_edit.remove(String.valueOf(session_id));
	
        my_agenda_conferece_edit.commit();
        
        return true;
	}
	
	/**
	 * Mirrors the preference-based getAllMyAgendaSessions for the presentation file: null when
	 * empty, values in map order otherwise.
	 */
	public static Integer[] getAllMyAgendaPresentations(int congress_id, Context context){
		
		String my_agenda_conference_filename = createMyAgendaPresentationsFilename(congress_id);	
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		
		Map<String, ?> sessions_map = my_agenda_conference_pref.getAll();
		
		if(sessions_map == null || sessions_map.isEmpty())
			return null;
		
		Integer[] agenda_sessions_array = sessions_map.values().toArray(new Integer[sessions_map.size()]);	
		
		return agenda_sessions_array;
	}
	
	private static boolean isPresentationInMyAgenda(int congress_id, int presentation_id, Context context){
		String my_agenda_conference_filename = createMyAgendaPresentationsFilename(congress_id);
		SharedPreferences my_agenda_conference_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
		
		return my_agenda_conference_pref.contains(String.valueOf(presentation_id));
	}
	
	/**
	 * Unlike the preference-based overload, this reads ids from the planner_session table of the
	 * given database. It returns null both when the table does not exist and when it has no rows,
	 * never an empty list.
	 */
	public static List<Integer> getAllMyAgendaSessions(Context context, SQLiteDatabase mydatabase){
		if(!checkIfTableExists("planner_session", context, mydatabase))
			return null;
		
		Cursor cursor = mydatabase.rawQuery("select session_id from planner_session", null);
		
		if(cursor.getCount() <= 0){
			cursor.close();
			return null;
		}
		
		List<Integer> planner_session_list = new ArrayList<Integer>();
		
		cursor.moveToFirst();
		
		// The loop stops either when the cursor passes the last row or when moveToNext() fails, so
		// each row is read once.
		while(!cursor.isAfterLast()){
			planner_session_list.add(cursor.getInt(0));
			
			if(!cursor.moveToNext())
				break;
		}
			
		cursor.close();
		return planner_session_list;
	}
	
	/**
	 * Database counterpart for presentations: reads event_id from planner_event, giving null for a
	 * missing table or no rows.
	 */
	public static List<Integer> getAllMyAgendaPresentations(Context context, SQLiteDatabase mydatabase){
		if(!checkIfTableExists("planner_event", context, mydatabase))
			return null;
		
		Cursor cursor = mydatabase.rawQuery("select event_id from planner_event", null);
		
		if(cursor.getCount() <= 0){
			cursor.close();
			return null;
		}
		
		List<Integer> planner_presentation_list = new ArrayList<Integer>();
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()){
			planner_presentation_list.add(cursor.getInt(0));
			
			if(!cursor.moveToNext())
				break;
		}
			
		cursor.close();
		return planner_presentation_list;
	}
	
	/**
	 * Empties planner_session if it exists; a missing table or an SQL error is only logged, so
	 * callers cannot tell whether rows were removed.
	 */
	public static void deleteAllOldMyAgendaSessions(Context context, SQLiteDatabase mydatabase){		
		if(!checkIfTableExists("planner_session", context, mydatabase))
			return;
		
		try{
			mydatabase.execSQL("delete from planner_session");
		}catch(SQLException e){
			Log.d(TAG, "Something wrong with the sql statement. Delete operation has been not executed");
			return;	
		}	
	}
	
	/**
	 * Same as deleteAllOldMyAgendaSessions, for the planner_event table.
	 */
	public static void deleteAllOldMyAgendaPresentations(Context context, SQLiteDatabase mydatabase){		
		if(!checkIfTableExists("planner_event", context, mydatabase))
			return;
		
		try{
			mydatabase.execSQL("delete from planner_event");
		}catch(SQLException e){
			Log.d(TAG, "Something wrong with the sql statement. Delete operation has been not executed");
			return;	
		}	
	}
	
    /*
    * 	RETURN:
    *  conference_id - id of the first user conference which contains the session,
    * -1 - if session belongs to none of the user conferences.
   */
    public static int checkRightsToSession(Context context, int session_id, ArrayList<UserConference> user_conferences, SQLiteDatabase mydatabase){
			String[] selectionArgs = new String[]{String.valueOf(session_id)};
			
			// The conference ids are written into the IN list as text, e.g. ids 3 and 7 give "3,
			// 7"; the session id is the only bound argument. With an empty user_conferences list
			// the clause becomes "in ()", which matches nothing in SQLite, so -1 is returned.
			String user_conferences_as_string = "";
			
			for(int i=0; i<user_conferences.size(); i++){
				user_conferences_as_string += String.valueOf(user_conferences.get(i).getConferenceId());
				
				if(i != (user_conferences.size()-1))
					user_conferences_as_string += ", ";
			}
					
			String query = "select c.id from tsession s join agenda a on (a.session_id = s.id) join conference c on (c.id = a.conference_id) " +
 					  "where c.id in ("+ user_conferences_as_string +") and " +
 					  "s.id = ?";
					
			Log.d(TAG, "QUERY = " + query);
			Cursor cursor = mydatabase.rawQuery(query, selectionArgs);
			
			// When several user conferences contain the session, only the first row is used; the
			// query has no order by, so which conference comes first is up to SQLite.
			if(cursor.getCount() == 0){
				cursor.close();
				return -1;
				}
				
			cursor.moveToFirst();
			int user_conference_id = cursor.getInt(0);
			cursor.close();
			
			return user_conference_id;
    }	
    
    public static boolean checkSessionInPlanner(Context context, int session_id, int congress_id){    	
    	return isSessionInMyAgenda(congress_id, session_id, context);
    }
    
    /**
     * Returns a four-slot array: [0] start_time, [1] end_time and, only when tsession has the UTC
     * columns, [2] start_time_utc and [3] end_time_utc; otherwise slots 2 and 3 stay null. Null is
     * returned when no session has the id.
     */
    public static String[] getSessionStartEndDate(Context context, int session_id, SQLiteDatabase mydatabase){
    	String[] session_date = new String[4];
    	String[] selectionArgs = new String[]{String.valueOf(session_id)};
    	
    	boolean timezoneInformation = AgendaActivityProvider.checkIfUTCColumnsExist(context, mydatabase, "tsession");
		String additional_sql = "";
		String additional_sql_datetime = "";
		
		if(timezoneInformation){
			additional_sql = ", start_time_utc";
			additional_sql_datetime = ", end_time_utc ";
		}
		
		// Each optional fragment starts with a comma, so without UTC columns the text is "select
		// start_time, end_time from ...", and with them the two UTC columns follow at cursor
		// indices 2 and 3.
		String query = "select start_time, end_time " + additional_sql + additional_sql_datetime +
					   "from tsession where id = ?";
			
		Log.d(TAG, "QUERY = " + query);	
    	Cursor cursor = mydatabase.rawQuery(query, selectionArgs);
    	
    	if(cursor.getCount() == 0){
    		cursor.close();
    		return null;
    	}
    	
    	if(cursor.getCount() != 0){
			cursor.moveToFirst();
			
			// Each row overwrites the array, so if more than one row matched, the values of the
			// last row would be returned.
			while(true){
				if(cursor.isAfterLast())
					break;
				
				session_date[0] = cursor.getString(0);
				session_date[1] = cursor.getString(1);
				
				if(timezoneInformation){
					session_date[2] = cursor.getString(2);
					session_date[3] = cursor.getString(3);
				}	
						
				if(!cursor.moveToNext())
					break;
			}
		}
		
		cursor.close();    	
    	
    	return session_date;
    }

    /**
     * Prunes planner_session rows whose session_id has no matching tsession row and returns how
     * many were removed; 0 is returned both when nothing was stale and when the delete threw.
     */
    public static int deleteUnavailableSessionFromPlanner(Context context, SQLiteDatabase mydatabase){
        int dbReturn;

        // delete all planner sessions which no longer exist in the session table...
        try{
            // Under SQL's NOT IN rules a row whose session_id is null compares as unknown and is
            // kept, not deleted.
            dbReturn = mydatabase.delete("planner_session", "session_id not in (select id from tsession)", null);
        }catch(Exception e){
            Log.e(TAG, "Deleting sessions, SQL error. Exc.msg:" + e.getMessage());
            return 0;
        }

        Log.d(TAG, "Sessions has been deleted, number of deleted session: " + dbReturn);

        return dbReturn;
    }
    
    /**
     * Turns ids into a parenthesised SQL list, e.g. {4, 9, 12} gives "(4,9,12)". A null or empty
     * array gives "()", which in SQLite's IN matches no row, so an empty planner yields empty
     * query results rather than an error.
     */
    private static String toWhereIn(Integer[] sessionsIds){
    	StringBuilder where_in_clause = new StringBuilder();
    	
    	where_in_clause.append("(");
    	
    	try{    	
	    	if(sessionsIds != null && sessionsIds.length > 0){
	    		for(int i=0; i<sessionsIds.length; i++){
	    			where_in_clause.append(sessionsIds[i]);
	    			
	    			if(i != (sessionsIds.length - 1))
	    				where_in_clause.append(",");
	    		}
	    	}
    	}catch(Exception e){
			e.printStackTrace();
		}
    	
		where_in_clause.append(")");
		
		return where_in_clause.toString();
    }
    
	// SESSION PLANNER...
		public static ArrayList<String> getDays(Context context, int congress_id, int user_id, SQLiteDatabase mydatabase, long shift_from_UTC, Boolean display_UTC){
			// Lists the distinct dates, ascending, on which the user's planned sessions start
			// within the congress. Planned ids come from the preferences file chosen by user_id,
			// and congress_id is the only bound argument, matched against the conference's
			// congress_id. Returns null when no planned session matches.
			ArrayList<String> days_list = new ArrayList<String>();
			
			String[] selectionArgs = new String[]{String.valueOf(congress_id)};
			
			// Only tsession.start_time_utc is probed; its presence decides whether shifted UTC
			// dates can be used.
			boolean islUTCExits = AgendaActivityProvider.checkIfColumnExists(context, mydatabase, "tsession", "start_time_utc");
					
			String where_in_clause = toWhereIn(getAllMyAgendaSessions(user_id, context));
			
			String query = "";
			// Dates are shifted only when the UTC column exists and display_UTC is set; e.g. with
			// shift_from_UTC 120 a start_time_utc of 23:30 becomes 01:30 and counts on the next
			// day. Otherwise date(s.start_time) is used unshifted.
			if(islUTCExits && display_UTC){
				query = "select distinct date(s.start_time_utc, '" + shift_from_UTC + " minutes') as date " +
							"from tsession s " +
							            "join agenda a on (a.session_id = s.id) " +
							            "join conference c on (c.id = a.conference_id)  " +
							            "where s.id in " + where_in_clause + " and " +
							            "congress_id = ? order by date asc "; 			
			}else{
				query = "select distinct date(s.start_time) as date " +
			            "from tsession s " +
			            "join agenda a on (a.session_id = s.id) " +
			            "join conference c on (c.id = a.conference_id)  " +
			            "where s.id in " + where_in_clause + " and " +
			            "congress_id = ? order by date asc ";
			}
			
			Log.d(TAG, "QUERY 1 = " + query);
				
			Cursor cursor = mydatabase.rawQuery(query, selectionArgs);
			
			if(cursor.getCount() == 0){
				cursor.close();
				return null;
				}
			
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				
				while(true){
					if(cursor.isAfterLast())
						break;
							
					// Rows already arrive distinct and sorted from SQL, so they are copied without
					// further checks.
					days_list.add(cursor.getString(0));
							
					if(!cursor.moveToNext())
						break;
				}
			}
			
			Log.d(TAG, "Got " + days_list.size() + " unique days of scheduled sessions " + congress_id);
			
			cursor.close();
			return days_list;
		}
		/**
		 * Builds the list for one planner day: planned sessions spanning the day, planned
		 * presentations falling on it, then speakers, tracks and conference names for each of
		 * these, and finally b2match meetings beginning that day; the whole list is sorted at the
		 * end. day is spliced into the SQL as text and must be a value strftime('%Y-%m-%d', ...)
		 * accepts. The list is returned even when empty.
		 */
		public static ArrayList<CurrentSession> getCurrentScheduledSessions(Context context, int congress_id, int user_id, String day, SQLiteDatabase mydatabase, CurrentCongress current_congres, long shift_from_UTC, Boolean display_UTC){
			ArrayList<CurrentSession> current_sessions_list = new ArrayList<CurrentSession>();

			// The single bound argument is the congress id, used by both the session and the
			// presentation query; the same array is reused later for per-session queries.
			String[] selectionArgs = new String[]{String.valueOf(congress_id)};
			
			// Session and presentation ids are read from the preferences files chosen by user_id;
			// each becomes an IN list, and an empty selection gives "()" so that query returns
			// nothing.
			String where_in_clause = toWhereIn(getAllMyAgendaSessions(user_id, context));	
			String where_events_in_clause = toWhereIn(getAllMyAgendaPresentations(user_id, context));		
			
			
			// The two tables are checked separately because the session and presentation queries
			// choose their column sets independently; one table may have UTC columns while the
			// other does not.
			boolean islUTCExits = AgendaActivityProvider.checkIfColumnExists(context, mydatabase, "tsession", "start_time_utc");
			boolean islEventUTCExits = AgendaActivityProvider.checkIfColumnExists(context, mydatabase, "event", "start_time_utc");
			
			String additional_sql = "";
			String additional_sql_datetime = "";
			String additional_event_time = ", e.start_time_utc, e.end_time_utc, s.start_time_utc, s.end_time_utc";
			// As in getDays, the shift is applied in minutes, e.g. shift 120 gives datetime(x,
			// '120 minutes').
			String additional_event_datetime = ", datetime(e.start_time_utc, '" + shift_from_UTC + " minutes'), datetime(e.end_time_utc, '" + shift_from_UTC + " minutes')" +
					                    ", datetime(s.start_time_utc, '" + shift_from_UTC + " minutes'), datetime(s.end_time_utc, '" + shift_from_UTC + " minutes')";
			
			// These hold column-name text spliced into the date() and datetime() calls of the
			// presentation query, e.g. "date(e." + start_time + ")" reads date(e.start_time) when
			// display_UTC is off.
			String start_time = "start_time";
			String end_time = "end_time";
			
			if(display_UTC){
				start_time = "start_time_utc";
				end_time = "end_time_utc";
				
				// When display_UTC is set, start_time becomes "start_time_utc, '120 minutes'".
				// Wrapping it as date(e.start_time_utc, '120 minutes') in the SQL below therefore
				// applies the shift.
				start_time += ", '" + shift_from_UTC + " minutes'";
				end_time += ", '" + shift_from_UTC + " minutes'";				
			}
			
			// The clause follows the day literal, so a session is included when the day lies
			// between its start and end dates, e.g. a session running over two days appears on
			// both. The congress filter and ordering are appended in both branches.
			String session_where_clause = "between date(s.start_time) and date(s.end_time)";
			if(islUTCExits && display_UTC){
				session_where_clause = "between date(s.start_time_utc, '" + shift_from_UTC + " minutes') and date(s.end_time_utc, '" + shift_from_UTC + " minutes')";
				session_where_clause += " and c.congress_id = ? order by datetime(s.start_time_utc, '" + shift_from_UTC + " minutes')";
			}
			else
				session_where_clause += " and c.congress_id = ? order by s.start_time";
			
			String query_session;
			
			// With UTC columns each session row has eight columns: id, name and local start and
			// end at 0-3, raw UTC start and end at 4-5, and shift-adjusted UTC at 6-7; the read
			// loop below depends on this order.
			if(islUTCExits){
				additional_sql = ", s.start_time_utc, s.end_time_utc";
				additional_sql_datetime = ", datetime(s.start_time_utc, '" + shift_from_UTC + " minutes')" +
						                ", datetime(s.end_time_utc, '" + shift_from_UTC + " minutes')";
				
				query_session = "select distinct s.id, s.name, s.start_time, s.end_time" + additional_sql + additional_sql_datetime + " " +
						      "from tsession s " +
						      "join agenda a on (s.id = a.session_id) " +
						      "join conference c on (c.id = a.conference_id) " +
						      "where s.id in " + where_in_clause + " and " +
						      "strftime('%Y-%m-%d', '" + day + "') " + 
						      session_where_clause;
			}else{	
				query_session = "select distinct s.id, s.name, s.start_time, s.end_time " +
						      "from tsession s " +
						      "join agenda a on (s.id = a.session_id) " +
						      "join conference c on (c.id = a.conference_id) " +
						      "where s.id in " + where_in_clause + " and " +
						      "strftime('%Y-%m-%d', '" + day + "') " + 
						      session_where_clause;
			}
			
			String query_presentations = "";
			
			// Each planned presentation is placed on a day by its own times, falling back to its
			// session's for a missing side: both missing uses the session range, both present uses
			// the event range, and a single missing start or end is replaced by the session's.
			// Columns 0-7 are event id, session id, title, event start and end, session start and
			// end and session name; the UTC branch adds raw UTC times at 8-11 and shifted ones at
			// 12-15.
			if(islEventUTCExits){
				query_presentations = 
						"select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time, s.name" + additional_event_time + additional_event_datetime + " " +
					    "from event e " +
					    "join tsession s on (e.session_id = s.id) " +
					    "join agenda a on (s.id = a.session_id) " +
					    "join conference c on (c.id = a.conference_id) " +
					    "where e.id in " + where_events_in_clause + " and " +
					    "((datetime(e.start_time_utc, '" + shift_from_UTC + " minutes') is null and datetime(e.end_time_utc, '" + shift_from_UTC + " minutes') is null and strftime('%Y-%m-%d', '" + day + "') between date(s." + start_time + ") and date(s." + end_time + ")) or " +
					      "(datetime(e." + start_time + ") is not null and datetime(e." + end_time + ") is not null and strftime('%Y-%m-%d', '" + day + "') between date(e." + start_time + ") and date(e." + end_time + ")) or " + 
					      "(datetime(e." + start_time + ") is null and datetime(e." + end_time + ") is not null and strftime('%Y-%m-%d', '" + day + "') between date(s." + start_time + ") and date(e." + end_time + ")) or " +
					      "(datetime(e." + start_time + ") is not null and datetime(e." + end_time + ") is null and strftime('%Y-%m-%d', '" + day + "') between date(e." + start_time + ") and date(s." + end_time + ")))" +
					    " and c.congress_id = ? order by datetime(e." + start_time + "), datetime(s." + start_time + ")";
								         
			}else{
				query_presentations = 
						"select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time, s.name " +
					    "from event e " +
					    "join tsession s on (e.session_id = s.id) " +
					    "join agenda a on (s.id = a.session_id) " +
					    "join conference c on (c.id = a.conference_id) " +
					    "where e.id in " + where_events_in_clause + " and " +
					    "((e.start_time is null and e.end_time is null and strftime('%Y-%m-%d', '" + day + "') between date(s.start_time) and date(s.end_time)) or " +
					      "(e.start_time is not null and e.end_time is not null and strftime('%Y-%m-%d', '" + day + "') between date(e.start_time) and date(e.end_time)) or " + 
					      "(e.start_time is null and e.end_time is not null and strftime('%Y-%m-%d', '" + day + "') between date(s.start_time) and date(e.end_time)) or " +
					      "(e.start_time is not null and e.end_time is null and strftime('%Y-%m-%d', '" + day + "') between date(e.start_time) and date(s.end_time)))" +
					    " and c.congress_id = ? order by e.start_time, s.start_time";
			}
			
			
			Log.d(TAG, "QUERY = " + query_session);
				
			Cursor cursor = mydatabase.rawQuery(query_session, selectionArgs);
			
			if(cursor.getCount() == 0){
				cursor.close();
			}
			
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				
				if(islUTCExits){
					while(true){
						if(cursor.isAfterLast())
							break;
								
						// The place is fetched per row through
						// CurrentActivityProvider.getSessionPlace for the id in column 0. Person
						// and track lists start empty and are filled in the loop further down;
						// this variant also passes raw UTC times (columns 4-5) and shifted ones
						// (columns 6-7).
						current_sessions_list.add(new CurrentSession(
								  cursor.getInt(0),
								  -1, // conference_id not used here
								  cursor.getString(1),
								  null, // description
								  cursor.getString(2),
								  cursor.getString(3),
								  CurrentActivityProvider.getSessionPlace(context, cursor.getInt(0), mydatabase),
								  new ArrayList<PersonModel>(), // persons
								  new ArrayList<TrackModel>(),   // tracks
								  cursor.getString(4),
								  cursor.getString(5),
								  cursor.getString(6),
								  cursor.getString(7)
								  )
								  );
								
						if(!cursor.moveToNext())
							break;
					}	
				}else{
					while(true){
						if(cursor.isAfterLast())
							break;
								
						current_sessions_list.add(new CurrentSession(
								  cursor.getInt(0),
								  -1, // conference_id not used here
								  cursor.getString(1),
								  null, // description
								  cursor.getString(2),
								  cursor.getString(3),
								  CurrentActivityProvider.getSessionPlace(context, cursor.getInt(0), mydatabase),
								  new ArrayList<PersonModel>(), // persons
								  new ArrayList<TrackModel>()   // tracks
								  )
								  );
								
						if(!cursor.moveToNext())
							break;
					}
				}
			}
			
			Log.d(TAG, "Got " + current_sessions_list.size() + " current sessions ");
			
			cursor.close();
			
			cursor = mydatabase.rawQuery(query_presentations, selectionArgs);
			
			if(cursor.getCount() == 0){
				cursor.close();
				}
			
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				
				if(islEventUTCExits){
					while(true){
						if(cursor.isAfterLast())
							break;
						
						String e_start_time = cursor.getString(3);
						String e_end_time = cursor.getString(4);
						String s_start_time = cursor.getString(5);
						String s_end_time = cursor.getString(6);
						
						String e_start_time_utc = cursor.getString(8);
						String e_end_time_utc = cursor.getString(9);
						String s_start_time_utc = cursor.getString(10);
						String s_end_time_utc = cursor.getString(11);
						
						// A presentation without its own time takes its session's, e.g. a null
						// event start with a session start of 09:00 gives 09:00; the UTC pair
						// falls back the same way.
						String event_start_time = e_start_time == null ? s_start_time : e_start_time;
						String event_end_time = e_end_time == null ? s_end_time : e_end_time;
						
						String event_start_time_utc = e_start_time_utc == null ? s_start_time_utc : e_start_time_utc;
						String event_end_time_utc = e_end_time_utc == null ? s_end_time_utc : e_end_time_utc;
						
						// Presentation entries join the same list as sessions, carrying the event
						// id (column 0) and session id (column 1); the place is looked up by the
						// session id, and the session name (column 7) is passed along.
						current_sessions_list.add(new CurrentEvent(
																  cursor.getInt(0),
																  cursor.getInt(1),
																  -1, // conference_id not used here
																  cursor.getString(2),
																  null, // description
																  event_start_time,
																  event_end_time,
																  CurrentActivityProvider.getSessionPlace(context, cursor.getInt(1), mydatabase),
																  new ArrayList<PersonModel>(), // persons
																  new ArrayList<TrackModel>(), // tracks
																  cursor.getString(7),
																  event_start_time_utc,
																  event_end_time_utc
																  )
																  );
						if(!cursor.moveToNext())
							break;
					}
				}else{
					while(true){
						if(cursor.isAfterLast())
							break;
						
						String e_start_time = cursor.getString(3);
						String e_end_time = cursor.getString(4);
						String s_start_time = cursor.getString(5);
						String s_end_time = cursor.getString(6);
						
						String event_start_time = e_start_time == null ? s_start_time : e_start_time;
						String event_end_time = e_end_time == null ? s_end_time : e_end_time;
						
						current_sessions_list.add(new CurrentEvent(
																  cursor.getInt(0),
																  cursor.getInt(1),
																  -1, // conference_id not used here
																  cursor.getString(2),
																  null, // description
																  event_start_time,
																  event_end_time,
																  CurrentActivityProvider.getSessionPlace(context, cursor.getInt(1), mydatabase),
																  new ArrayList<PersonModel>(), // persons
																  new ArrayList<TrackModel>(), // tracks
																  cursor.getString(7)
																  )
																  );
						if(!cursor.moveToNext())
							break;
					}
				}
			}
			
			cursor.close();
			
			// Every session and presentation collected so far is enriched using the id
			// getSessionId() returns; b2match meetings are added after this loop and get none of
			// this data.
			for(CurrentSession view : current_sessions_list){
				
				// Overwriting the shared argument is possible here because the congress-scoped
				// queries have already run.
				selectionArgs[0] = String.valueOf(view.getSessionId());
				
				// Speakers are listed in sort_index order. When none exist the list is set to null
				// rather than left empty, so readers of getSessionPersons() must expect null.
				query_session = "select ci.name, ci.familyname " +
							"from contactinfo ci " +
							"join person p on (ci.id = p.contactinfo_id) " +
							"join session_person sp on (sp.person_id = p.id) " +
							"where sp.session_id = ? ORDER BY sp.sort_index ASC";
				Log.d(TAG, "QUERY 2 = " + query_session);
					
				cursor = mydatabase.rawQuery(query_session, selectionArgs);
				
				if(cursor.getCount() == 0){
					cursor.close();
					view.setSessionPersons(null);
				}
				
				if(cursor.getCount() != 0){
					cursor.moveToFirst();
					
					while(true){
						if(cursor.isAfterLast())
							break;
								
						view.getSessionPersons().add(new PersonModel(cursor.getString(0), 
								                                     cursor.getString(1))
								                                     );
								
						if(!cursor.moveToNext())
							break;
					}
				}
				
				cursor.close();
				
				
				// Tracks come back in no fixed order; a session without tracks gets a null track
				// list, as with speakers.
				query_session = "select t.id, t.description " +
							 "from track t " +
							 "join session_track st on (t.id = st.track_id) " +
							 "where st.session_id = ? ";
				Log.d(TAG, "QUERY 3 = " + query_session);
						
				cursor = mydatabase.rawQuery(query_session, selectionArgs);
				
				if(cursor.getCount() == 0){
					cursor.close();
					view.setTrackList(null);
				}
				
				if(cursor.getCount() != 0){
					cursor.moveToFirst();
					
					while(true){
						if(cursor.isAfterLast())
							break;
							
						view.getTrackList().add(new TrackModel(cursor.getInt(0), 
								                                     cursor.getString(1))
								                                     );
								
						if(!cursor.moveToNext())
							break;
					}
				}
				
				cursor.close();
				
				
				// The left outer join keeps conferences that lack a description row; their null
				// names are skipped below. A session in several conferences yields one row per
				// conference.
				query_session = "select ce.name " +
							    "from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) " +
							    "join agenda a on (c.id = a.conference_id) " +
						        "where a.session_id = ? ";
				Log.d(TAG, "QUERY 4 = " + query_session);
						
				cursor = mydatabase.rawQuery(query_session, selectionArgs);
				
				if(cursor.getCount()!= 0){
					cursor.moveToFirst();
					
					String conference_names = "";
					while(true){
						if(cursor.isAfterLast())
							break;
						
						// Names are joined with ", " and the trailing separator is cut, e.g. "A,
						// B, " becomes "A, B". A null name is skipped.
						if(!cursor.isNull(0))
							conference_names += cursor.getString(0) + ", ";
								
						if(!cursor.moveToNext())
							break;
					}
					
					// The length check leaves the name unset when every row was null, because then
					// nothing was appended and the text is still empty.
					if(conference_names != null && conference_names.length() > 2)
						view.setConferenceName(conference_names.substring(0, conference_names.length() - 2));
				}
				
				cursor.close();
			}
			
			// B2MATCH:
			try{
				// Meetings are merged only when the map from getAndP() holds "b2match" mapped to
				// "true" and an account is configured for the congress name. Any exception inside,
				// such as a Gson parse failure, is logged and the list is returned without
				// meetings.
				AvailableCongresses congress = current_congres.getCongressObject();
				if(congress.getAndP() != null
						&&
						congress.getAndP().containsKey("b2match")
						&&
						congress.getAndP().get("b2match").equals("true")
						&&
						LocalSettings.isB2matchAccountConfigured(context, congress.getName())){
					
						String folder_name = congress.getName();
						
						// The JSON is read through B2matchFileAccess with the congress name as
						// folder, the same name used for the account check.
						String json_from_file = B2matchFileAccess.getInstance(). readJsonFromFile(context, folder_name);
						
						JsonReader reader = new JsonReader(new StringReader(json_from_file));
					    // Lenient mode lets Gson accept JSON that strict mode rejects, such as
					    // unquoted names or single-quoted strings.
					    reader.setLenient(true);
					    Gson gson = new Gson();
					    B2MatchResponse result = gson.fromJson(reader, B2MatchResponse.class);
					    
						Map<String, SessionGroup>  sessions_groups_map = result.getSession_groups();					
						
						if(sessions_groups_map != null)
						{
							for (String key : sessions_groups_map.keySet()) {						
								Session[]  sessions = sessions_groups_map.get(key).getSessions();
								
								if(sessions != null)
								{
									for(Session session : sessions)
									{
										Meeting[] meetings = session.getMeetings();
										
										if(meetings != null){
											for(Meeting meeting : meetings){
												
												String begin = meeting.getBegin();
												
												// Only the first ten characters of begin are
												// compared, so day must have the same form as that
												// date part. The time is then cut to 19 characters
												// with the first "T" turned into a space, so
												// anything after the seconds is dropped; a begin of
												// 10 to 18 characters makes substring throw, which
												// ends the whole scan through the catch below.
												if(begin != null && begin.length() >= 10 && begin.substring(0, 10).equals(day)){
													
													String meeting_start_time = begin.substring(0, 19).replaceFirst("T", " ");
													
													String meeting_end_time = null;
													
													String startend = meeting.getEnd();
													// A null or empty end leaves the meeting's end time
													// null; otherwise it is cut to 19 characters like
													// begin.
													if(startend != null && startend.length() > 0){
														startend = startend.substring(0, 19).replaceFirst("T", " ");
														meeting_end_time = startend;
													}
													
													current_sessions_list.add(new CurrentB2matchEvent(
															  meeting_start_time, // start time
															  meeting_end_time,  // end time
															  session.getTitle(), // description
															  meeting));
													}
											}
										}
									}
								}
							}
						}
						
				}
			}catch(Exception e){
				Log.e(TAG, "Reading b2match meetings failed. Exc.msg:" + e.getMessage());
			}
			
			// Sessions, presentations and meetings are ordered together by the natural ordering of
			// the list's elements, which is why meetings may be appended in any order above.
			Collections.sort(current_sessions_list);
			
			return current_sessions_list;
		}
    
		
	// EXHIBITIONS PLANNER...
		
		public static boolean addStandToPlanner(int congress_id, int stand_id, Context context){
			// Stands use the same id-as-key-and-value scheme as sessions, in the
			// "_exhibition_planner" file.
			String my_agenda_exhibition_filename = createPlannerStandsFilename(congress_id);
			
			SharedPreferences my_agenda_exhibition_pref = context.getSharedPreferences(my_agenda_exhibition_filename, Context.MODE_PRIVATE);
			if (my_agenda_exhibition_pref.contains(String.valueOf(stand_id)))
				return false;
			Editor my_agenda_exhibition_edit = my_agenda_exhibition_pref.edit();
			my_agenda_exhibition_edit.putInt(String.valueOf(stand_id), stand_id);
		
	        // Unlike the session and presentation helpers, this returns false for a stand that is
	        // already stored, else the actual commit() result.
	        return my_agenda_exhibition_edit.commit();
		}
				
		/**
		 * Reports commit()'s result, so a failed write can be detected, unlike
		 * deleteFromMyAgendaSessions.
		 */
		public static boolean deleteStandFromPlanner(int congress_id, int stand_id, Context context){
			String my_agenda_conference_filename = createPlannerStandsFilename(congress_id);
			
			SharedPreferences my_agenda_exhibition_pref = context.getSharedPreferences(my_agenda_conference_filename, Context.MODE_PRIVATE);
			Editor my_agenda_exhibition_edit = my_agenda_exhibition_pref.edit();
			my_agenda_exhibition_edit.remove(String.valueOf(stand_id));
		
	        return my_agenda_exhibition_edit.commit();
		}
		
		/**
		 * Same shape as the session reader: null when nothing is stored, values in map order
		 * otherwise.
		 */
		public static Integer[] getAllPlannerStands(int congress_id, Context context){
			
			String my_planner_stands_filename = createPlannerStandsFilename(congress_id);	
			SharedPreferences my_planner_stand_pref = context.getSharedPreferences(my_planner_stands_filename, Context.MODE_PRIVATE);
			
			Map<String, ?> planner_stands_map = my_planner_stand_pref.getAll();
			
			if(planner_stands_map == null || planner_stands_map.isEmpty())
				return null;
			
			Integer[] planner_stand_array = planner_stands_map.values().toArray(new Integer[planner_stands_map.size()]);	
			
			return planner_stand_array;
		}
		
		/**
		 * Unlike getAllPlannerStands, this gives an empty set rather than null when nothing is
		 * stored, so callers can call contains() directly.
		 */
		public static HashSet<Integer> getAllPlannerStandsHashSet(int congress_id, Context context){
			
			HashSet<Integer> planner_stands_hashset = new HashSet<Integer>();
			
			String my_planner_stands_filename = createPlannerStandsFilename(congress_id);	
			SharedPreferences my_planner_stand_pref = context.getSharedPreferences(my_planner_stands_filename, Context.MODE_PRIVATE);
			
			Map<String, ?> planner_stands_map = my_planner_stand_pref.getAll();
			
			if(planner_stands_map == null || planner_stands_map.isEmpty())
				return planner_stands_hashset;
			
			// Values are cast to Integer and unboxed; this relies on every entry having been
			// written with putInt.
			for(int session_id : (Collection<Integer>) planner_stands_map.values())
				planner_stands_hashset.add(session_id);	
			
			return planner_stands_hashset;
		}
		
		/**
		 * Groups planned stands by exhibition. congress_id selects the exhibitions in SQL, while
		 * congress_id_2 picks the preferences file holding the planned stand ids. Null is returned
		 * only when the congress has no exhibitions; otherwise only exhibitions with at least one
		 * planned stand are kept, and the list may be empty.
		 */
		public static ArrayList<ExhibitionWithStandsModel> getVisitedStandsPerExhibition(Context context, int congress_id, SQLiteDatabase mydatabase, int congress_id_2){
			ArrayList<ExhibitionWithStandsModel> exhibitionList = new ArrayList<ExhibitionWithStandsModel>();
			
			String[] selectionArgs = new String[]{String.valueOf(congress_id)};
			
			String query = "select e.id, ce.longname " +
							"from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) " +
							"where e.congress_id = ? " +
							"order by ce.longname";
			
			Log.d(TAG, "QUERY = " + query);	
			Cursor cursor = mydatabase.rawQuery(query, selectionArgs);

			
			if(cursor.getCount() == 0){
				cursor.close();
				return null;
				}
			
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				
				while(true){
					if(cursor.isAfterLast())
						break;
							
					exhibitionList.add(new ExhibitionWithStandsModel(cursor.getInt(0),cursor.getString(1)));
							
					if(!cursor.moveToNext())
						break;
				}
			}
			
			Log.d(TAG, "Got " + exhibitionList.size() + " exhibitions ");
			
			cursor.close();
			
			// prepare planner stands list to selection
			Integer[] plannerStand = getAllPlannerStands(congress_id_2, context);
			
			// Builds the id list without parentheses, which the query adds, e.g. {5, 8} gives "5,
			// 8". With no planned stands the text is empty, the clause becomes "in ()", and every
			// exhibition is dropped at the end.
			StringBuilder planner_stand = new StringBuilder();
			
			if(plannerStand != null && plannerStand.length > 0){
				planner_stand.append(plannerStand[0]);
				
				for(int i=1; i<plannerStand.length; i++){
					planner_stand.append(", ");
					planner_stand.append(plannerStand[i]);
				}
			}			
			
			for(ExhibitionWithStandsModel exhibition : exhibitionList){
				
				// The same argument array is reused, now binding the exhibition id.
				selectionArgs[0] = String.valueOf(exhibition.getExhibitionId());
			
				ArrayList<StandModel> standList = new ArrayList<StandModel>();		
				
				query = "SELECT s.id, s.name, i.image_location, s.stand_no from exhibition e join exhibition_stand es  on (e.id = es.exhibition_id) " +
						 "join stand s on (es.stand_id = s.id) " +
						 "left outer join image_data i on (s.logo_id = i.id) " +
						 " where es.exhibition_id = ? and s.id in (" + planner_stand.toString() +") " + "order by s.name collate nocase, s.stand_no";
				
				Log.d(TAG, "QUERY = " + query);
					
				cursor = mydatabase.rawQuery(query, selectionArgs);
				
				// A null list marks the exhibition for removal in the final loop.
				if(cursor.getCount() == 0){
					cursor.close();
					standList = null;
				}
				
				if(cursor.getCount() != 0){
					cursor.moveToFirst();
					
					while(true){
						if(cursor.isAfterLast())
							break;
								
						StandModel stand = new StandModel(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3));
						// Every stand returned is in the planner, so each one is flagged visited.
						stand.setVisited(true);
						standList.add(stand);
						
						if(!cursor.moveToNext())
							break;
					}
				}
				
				exhibition.setStands(standList);
				
				cursor.close();
			}
			
			// Walking backwards keeps the indices still to be checked valid while items are
			// removed.
			for(int i = exhibitionList.size() - 1 ; i >= 0; i--){
				if(exhibitionList.get(i).getStands() == null)
					exhibitionList.remove(i);
			}
			
			return exhibitionList;
		}
		
		/**
		 * Reads stand ids from the planner_stand table; null when the table is missing or empty.
		 */
		public static List<Integer> getAllOldPlannerStands(Context context, SQLiteDatabase mydatabase){
			if(!checkIfTableExists("planner_stand", context, mydatabase))
				return null;
			
			Cursor cursor = mydatabase.rawQuery("select stand_id from planner_stand", null);
			
			if(cursor.getCount() <= 0){
				cursor.close();
				return null;
			}
			
			List<Integer> planner_stand_list = new ArrayList<Integer>();
			
			cursor.moveToFirst();
			
			while(!cursor.isAfterLast()){
				planner_stand_list.add(cursor.getInt(0));
				
				if(!cursor.moveToNext())
					break;
			}
				
			cursor.close();
			return planner_stand_list;
		}
		
		/**
		 * Clears planner_stand if it exists; SQL errors are only logged.
		 */
		public static void deleteAllOldPlannerStands(Context context, SQLiteDatabase mydatabase){		
			if(!checkIfTableExists("planner_stand", context, mydatabase))
				return;
			
			try{
				mydatabase.execSQL("delete from planner_stand");
			}catch(SQLException e){
				Log.d(TAG, "Something wrong with the sql statement. Delete operation has been not executed");
				return;	
			}	
		}
		
		// EVENT PLANNER...
	    public static boolean checkEventInPlanner(Context context, int event_id, int congress_id){    	
	    	// Checks the preference-based presentation selection, not the planner_event table that
	    	// addEventToPlanner writes.
	    	return isPresentationInMyAgenda(congress_id, event_id, context);
	    }
		
	    public static boolean addEventToPlanner(Context context, int event_id, SQLiteDatabase mydatabase){
			// Writes to the planner_event table, not to the preferences file. insert() returns -1
			// on failure, and then a short Toast is shown; Toast.makeText needs a thread with a
			// Looper, such as the UI thread.
			long id;
	
			ContentValues cv = new ContentValues(2);
			cv.put("event_id", event_id);

			id = mydatabase.insert("planner_event", null, cv);
			
			if(id != -1){
				Log.d(TAG, "Event: " + event_id + "added to planner");
				
				return true;
			}else{
				Log.e(TAG, "Error adding event: " + event_id);
				
				CharSequence text = "Sorry, event can't be added";
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(context, text, duration);
				toast.show();
				return false;
			}
	    }
	    
	    public static boolean checkIfTableExists(String table_name, Context context, SQLiteDatabase mydatabase){
				// check if table exits...
				boolean table_exists = false;
				
				// Looks the name up in sqlite_master; any row whose tbl_name matches counts, which
				// includes indexes and triggers belonging to that table. The name is placed in the
				// SQL text inside quotes.
				Cursor table_cursor = mydatabase.rawQuery(
						"select DISTINCT tbl_name from sqlite_master where tbl_name = '" + table_name + "'", null);
				if(table_cursor != null) {
					if(table_cursor.getCount() > 0) 
					{
						table_exists = true;
						table_cursor.close();
					}
					table_cursor.close();
				}
				
				return table_exists;
	    }
	    
	    /**
	     * Prunes planner_event rows whose event no longer exists; 0 is returned both when nothing
	     * was removed and on error.
	     */
	    public static int deleteUnavailableEventFromPlanner(Context context, SQLiteDatabase mydatabase){
			int dbReturn;
													
			// delete all planner events which no longer exist in the event table...
			try{
				dbReturn = mydatabase.delete("planner_event", "event_id not in (select id from event)", null);
			}catch(Exception e){
				Log.e(TAG, "Deleting events, SQL error. Exc.msg:" + e.getMessage());
				return 0;
			}
										
			Log.d(TAG, "Events has been deleted, number of deleted events: " + dbReturn);
					
			return dbReturn;
	    }
	    
		// EVENT PLANNER...
		public static ArrayList<String> getEventDays(Context context, int congress_id, int user_id, SQLiteDatabase mydatabase, long shift_from_UTC, Boolean display_UTC){
			// Lists the distinct days, ascending, of the user's planned presentations in a
			// congress, using each presentation's own start date or, when that is null, its
			// session's. Ids come from the preferences file chosen by user_id. Returns null when
			// no row matches.
			ArrayList<String> days_list = new ArrayList<String>();
			
			String[] selectionArgs = new String[]{String.valueOf(congress_id)};
			
			boolean islUTCExits = AgendaActivityProvider.checkIfColumnExists(context, mydatabase, "event", "start_time_utc");
					
			String where_in_clause = toWhereIn(getAllMyAgendaPresentations(user_id, context));
			
			String query = "";
			// Both dates are shifted by shift_from_UTC minutes only when the event table has UTC
			// columns and display_UTC is set; the session date then comes from ts.start_time_utc
			// as well.
			if(islUTCExits && display_UTC){
				query = "select distinct date(e.start_time_utc, '" + shift_from_UTC + " minutes') as date, date(ts.start_time_utc, '" + shift_from_UTC + " minutes') as session_date " +
						"from event e " +
						"join tsession ts on (ts.id = e.session_id) " +
						"join agenda a on (a.session_id = ts.id) " +
						"join conference c on (c.id = a.conference_id) " +
						"where e.id in " + where_in_clause + " and " +
						"congress_id = ? order by date asc "; 			
			}else{
				query = "select distinct date(e.start_time) as date, date(ts.start_time) as session_date " +
						"from event e " +
						"join tsession ts on (ts.id = e.session_id) " +
						"join agenda a on (a.session_id = ts.id) " +
						"join conference c on (c.id = a.conference_id) " +
						"where e.id in " + where_in_clause + " and " +
						"congress_id = ? order by date asc ";
			}
			
			Log.d(TAG, "QUERY 1 = " + query);
				
			Cursor cursor = mydatabase.rawQuery(query, selectionArgs);
			
			if(cursor.getCount() == 0){
				cursor.close();
				return null;
				}
			
			if(cursor.getCount() != 0){
				cursor.moveToFirst();
				
				while(true){
					if(cursor.isAfterLast())
						break;
					
					String event_day = cursor.getString(0);
					
					// events without own date fall back to the session date
					if(event_day == null){
						// Fallback dates go through the same duplicate check and re-sort used
						// for event dates.
						event_day = cursor.getString(1);
					}
					// SQL distinct applies to the pair of dates, so one day can arrive in several
					// rows; binarySearch finds repeats but needs a sorted list, hence the sort
					// after each add. E.g. rows giving day B, then A, then B leave [A, B].
					if(event_day != null &&
						 Collections.binarySearch(days_list, event_day) < 0){
						days_list.add(event_day);
						Collections.sort(days_list);
					}		
					
					if(!cursor.moveToNext())
						break;
				}
			}
			
			Log.d(TAG, "Got " + days_list.size() + " unique days of scheduled events " + user_id);
			
			cursor.close();
			
			return days_list;
		}
		
		/**
		 * Collects the distinct meeting days from the congress's b2match JSON, ascending. Returns
		 * null when the feature is off, no account is configured, the file has no session groups,
		 * or parsing fails; an exception after the list is created returns the days found so far.
		 */
		public static ArrayList<String> getB2matchDays(Context context, int user_id, CurrentCongress current_congres){
			ArrayList<String> days_list = null;
			
			// B2MATCH:
			try{
				AvailableCongresses congress = current_congres.getCongressObject();
				if(congress.getAndP() != null
						&&
						congress.getAndP().containsKey("b2match")
						&&
						congress.getAndP().get("b2match").equals("true")
						&&
						LocalSettings.isB2matchAccountConfigured(context, congress.getName())){
					
						String folder_name = congress.getName();
						
						String json_from_file = B2matchFileAccess.getInstance(). readJsonFromFile(context, folder_name);
						
						JsonReader reader = new JsonReader(new StringReader(json_from_file));
					    reader.setLenient(true);
					    Gson gson = new Gson();
					    B2MatchResponse result = gson.fromJson(reader, B2MatchResponse.class);
					    
						Map<String, SessionGroup>  sessions_groups_map = result.getSession_groups();					
						
						if(sessions_groups_map != null)
						{
							days_list = new ArrayList<String>();
							
							for (String key : sessions_groups_map.keySet()) {						
								Session[]  sessions = sessions_groups_map.get(key).getSessions();
								
								if(sessions != null)
								{
									for(Session session : sessions)
									{
										Meeting[] meetings = session.getMeetings();
										
										if(meetings != null){
											for(Meeting meeting : meetings){
												
												String begin = meeting.getBegin();
												
												if(begin != null && begin.length() >= 10){												
													String day = begin.substring(0, 10);
													
													// Only a ten-character prefix of four digits, dash,
													// two digits, dash, two digits is accepted, so
													// malformed begin values are skipped; binarySearch
													// plus sort keep the list unique and ordered, as in
													// getEventDays.
													if(day.matches("\\d{4}-\\d{2}-\\d{2}") && Collections.binarySearch(days_list, day) < 0){
														days_list.add(day);
														Collections.sort(days_list);																
													}
												}
											}
										}
									}
								}
							}
						}
						
				}
			}catch(Exception e){
				return days_list;
			}
			
			return days_list;
		}
}
