/*
 * Finds the sessions whose time window contains a given moment, for a chosen set of conferences,
 * in the app's SQLite database. Each found session is filled in with its place, speakers and
 * tracks. Both getCurrentSessions variants run one main query and build a CurrentSession per row,
 * calling getSessionPlace for each row. They then run follow-up queries for each session, reusing
 * a one-element argument array. Whether the UTC timing columns exist decides which columns are
 * selected and which CurrentSession constructor is called. getCurrentSessions2 also shifts UTC
 * times by an offset and collects the names of every conference that holds a session.
 */
package pl.bramevex.myconf.current.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.user.settings.UserConference;

public class CurrentActivityProvider {

    private static final String TAG = "CurrentActivityProvider";

    /**
     * Retrieves Sessions happening now
     */
    public static ArrayList<CurrentSession> getCurrentSessions(Context context, ArrayList<UserConference> userConferencesList, String currentDateTime, SQLiteDatabase db) {
        ArrayList<CurrentSession> currentSessionList = new ArrayList<>();
        Cursor cursor;
        String sql;
        // One reused slot. It first holds currentDateTime for the main query, then each session id
        // in turn for the persons and tracks queries.
        String selectArgs[] = new String[1];

        // Decides whether s.start_time_utc and s.end_time_utc are selected. Column indexes 6 and
        // 7, read in the loop below, exist only when this is true.
        boolean hasUtcColumns = AgendaActivityProvider.checkIfUTCColumnsExist(context, db, "tsession");

        // currentDateTime goes through strftime, so SQLite must be able to parse it as a
        // date-time. between is inclusive, so a session that ends at exactly that second still
        // counts. The bounds are s.start_time and s.end_time as stored, so they must use the same
        // 'YYYY-MM-DD HH:MM:SS' layout for the comparison to hold.
        sql =
                "select " +
                        "s.id, " +
                        "c.id, " +
                        "s.name, " +
                        "ce.name, " +
                        "s.start_time, " +
                        "s.end_time " +
                (hasUtcColumns ? ", s.start_time_utc" : "") +
                        (hasUtcColumns ? ", s.end_time_utc ": "") +
                        "from " +
                        "tsession s " +
                        "join agenda a on (s.id = a.session_id) " +
                        "join conference c on (c.id = a.conference_id) " +
                        "left outer join cedescription ce on (c.cedescription_id = ce.id) " +
                        "where strftime('%Y-%m-%d %H:%M:%S', ?) between s.start_time and s.end_time and c.id in (";

        // Joins the conference ids into a comma-separated list for the in clause, with no trailing
        // comma. For example, ids 3, 7 and 12 give '3, 7, 12'.
        String conferencesIds = "";
        for (int i = 0; i < userConferencesList.size(); i++) {
            conferencesIds += String.valueOf(userConferencesList.get(i).getConferenceId());
            if (i != userConferencesList.size() - 1) conferencesIds += ", ";
        }
        sql += conferencesIds + ")";

        Log.d(TAG, "QUERY = " + sql);

        selectArgs[0] = currentDateTime;
        cursor = db.rawQuery(sql, selectArgs);
        // When no row matches, the method returns null instead of an empty list, so callers must
        // check for null.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null; //there are no agenda events
        } else if (cursor.getCount() != 0) {
            //there ARE some sessions
            cursor.moveToFirst();
            if(hasUtcColumns){
                while (!cursor.isAfterLast()) {
                    // Arguments follow the select list: session id, conference id, session name,
                    // and description name (null when the left join finds no match). Then come the
                    // stored start and end, then the two UTC times. getSessionPlace runs another
                    // query for each row while this cursor is still open.
                    currentSessionList.add(new CurrentSession(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            getSessionPlace(context, cursor.getInt(0), db),
                            new ArrayList<PersonModel>(),
                            new ArrayList<TrackModel>(),
                            cursor.getString(6),
                            cursor.getString(7))
                    );
                    if (!cursor.moveToNext()) break;
                }
            }
            else{
                while (!cursor.isAfterLast()) {
                    currentSessionList.add(new CurrentSession(
                            cursor.getInt(0),
                            cursor.getInt(1),
                            cursor.getString(2),
                            cursor.getString(3),
                            cursor.getString(4),
                            cursor.getString(5),
                            getSessionPlace(context, cursor.getInt(0), db),
                            new ArrayList<PersonModel>(),
                            new ArrayList<TrackModel>())
                    );
                    if (!cursor.moveToNext()) break;
                }
            }
        }
        Log.d(TAG, "Got " + currentSessionList.size() + " current sessions ");
        cursor.close();

        //2. Get Persons and tracks of each session
        String sql2;
        String sql3;
        Cursor cursor2, cursor3;

        // Each session gets two more queries. With n current sessions, that makes 2n queries here
        // on top of the n place lookups above.
        for (CurrentSession currentSession : currentSessionList) {

            //Get Persons of that session
            sql2 = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ORDER BY sp.sort_index ASC";
            // Overwrites the shared argument slot. The tracks query below reuses this same session
            // id, so this line must come before both queries.
            selectArgs[0] = String.valueOf(currentSession.getSessionId());
            Log.d(TAG, "QUERY 2 = " + sql2);
            cursor2 = db.rawQuery(sql2, selectArgs);
            if (cursor2.getCount() == 0) {
                cursor2.close();
                // A session with no speakers ends up with a null persons list instead of the empty
                // list created above. Callers must handle both cases.
                currentSession.setSessionPersons(null); //event has no persons assigned
            }
            if (cursor2.getCount() != 0) {
                //there ARE some persons
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    // Adds to the list created with the session, one PersonModel per row, built
                    // from name and familyname and ordered by sp.sort_index.
                    currentSession.getSessionPersons().add(new PersonModel(
                            cursor2.getString(0),
                            cursor2.getString(1)
                    ));
                    if (!cursor2.moveToNext()) {
                        break;
                    }
                }
            }
            cursor2.close();

            //Get Tracks of that session
            sql3 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
            //selectArgs already set up above

            Log.d(TAG, "QUERY 2 = " + sql3);
            cursor3 = db.rawQuery(sql3, selectArgs);
            if (cursor3.getCount() == 0) {
                cursor3.close();
                // Same rule as for persons: a session with no tracks ends up with a null track
                // list.
                currentSession.setTrackList(null); //session has no tracks
            }

            if (cursor3.getCount() != 0) {
                //there ARE some tracks
                cursor3.moveToFirst();
                while (!cursor3.isAfterLast()) {
                    // Each TrackModel is built from the track id and its description.
                    currentSession.getTrackList().add(new TrackModel(
                            cursor3.getInt(0),
                            cursor3.getString(1))
                    );
                    if (!cursor3.moveToNext()) break;
                }
            }
            cursor3.close();
        }

        return currentSessionList;
    }

    /**
     * Retrieves sessions happening now, comparing against UTC times shifted by offsetMinutes
     * when the UTC columns exist
     */
    public static ArrayList<CurrentSession> getCurrentSessions2(Context context, ArrayList<UserConference> userConferencesList, String currentDateTime, SQLiteDatabase db, long offsetMinutes, Boolean isAgendaLocalOrForAll) {
        // Unlike getCurrentSessions, every entry gets conference id -1 and a null conference name.
        // The name is filled in later from every conference that holds the session.
        ArrayList<CurrentSession> currentSessionList = new ArrayList<>();
        Cursor cursor;
        String sql;
        String selectArgs[] = new String[1];

        // Only start_time_utc is checked. The UTC query also selects end_time_utc, so both columns
        // must exist together.
        boolean hasUtcColumns = AgendaActivityProvider.checkIfColumnExists(context, db, "tsession", "start_time_utc");

        // Builds the same comma-separated id list as getCurrentSessions.
        String conferencesIds = "";
        for (int i = 0; i < userConferencesList.size(); i++) {
            conferencesIds += String.valueOf(userConferencesList.get(i).getConferenceId());
            if (i != userConferencesList.size() - 1) conferencesIds += ", ";
        }

        if(hasUtcColumns){
            // offsetMinutes is written into the modifier text: 120 gives datetime(s.start_time_utc,
            // '120 minutes') and -210 gives '-210 minutes'. currentDateTime must be on the clock
            // that results.
            // DISTINCT folds a session that several selected conferences share into one row.
            sql =
                    "select distinct " +
                            "s.id, " +
                            "s.name, " +
                            "s.start_time, " +
                            "s.end_time, " +
                            "s.start_time_utc, " +
                            "s.end_time_utc, " +
                            "datetime(s.start_time_utc, '" + offsetMinutes + " minutes'), " +
                            "datetime(s.end_time_utc, '" + offsetMinutes + " minutes') " +
                            "from " +
                            "tsession s " +
                            "join agenda a on (s.id = a.session_id) " +
                            "join conference c on (c.id = a.conference_id) " +
                            "where strftime('%Y-%m-%d %H:%M:%S', ?) between datetime(s.start_time_utc, '" + offsetMinutes + " minutes') " +
                                "and datetime(s.end_time_utc, '" + offsetMinutes + " minutes')  " +
                            "and c.id in ("+conferencesIds+")";

        }else{
             // Without the UTC columns, currentDateTime is compared directly with the stored
             // start_time and end_time, and no offset is applied.
             sql =
                    "select distinct " +
                            "s.id, " +
                            "s.name, " +
                            "s.start_time, " +
                            "s.end_time " +
                            "from " +
                            "tsession s " +
                            "join agenda a on (s.id = a.session_id) " +
                            "join conference c on (c.id = a.conference_id) " +
                            "where strftime('%Y-%m-%d %H:%M:%S', ?) between s.start_time and s.end_time " +
                            "and c.id in ("+conferencesIds+")";

        }

        Log.d(TAG, "QUERY = " + sql);

        selectArgs[0] = currentDateTime;
        cursor = db.rawQuery(sql, selectArgs);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null; //there are no agenda events
        } else if (cursor.getCount() != 0) {
            //there ARE some sessions
            cursor.moveToFirst();
            if(hasUtcColumns){
                while (!cursor.isAfterLast()) {
                    // Column positions differ from getCurrentSessions: 0 is the id, 1 the name, 2
                    // and 3 the stored start and end, and 4 and 5 the unshifted UTC times. The
                    // shifted values are used only in the where clause.
                    currentSessionList.add(new CurrentSession(
                            cursor.getInt(0),
                            -1,
                            cursor.getString(1),
                            null,
                            cursor.getString(2),
                            cursor.getString(3),
                            getSessionPlace(context, cursor.getInt(0), db),
                            new ArrayList<PersonModel>(),
                            new ArrayList<TrackModel>(),
                            cursor.getString(4),
                            cursor.getString(5)
                            )
                    );
                    if (!cursor.moveToNext()) break;
                }
            }
            else{
                while (!cursor.isAfterLast()) {
                    currentSessionList.add(new CurrentSession(
                            cursor.getInt(0),
                            -1,
                            cursor.getString(1),
                            null,
                            cursor.getString(2),
                            cursor.getString(3),
                            getSessionPlace(context, cursor.getInt(0), db),
                            new ArrayList<PersonModel>(),
                            new ArrayList<TrackModel>()
                    ));
                    if (!cursor.moveToNext()) break;
                }
            }
        }
        Log.d(TAG, "Got " + currentSessionList.size() + " current sessions ");
        cursor.close();

        //2. Get Persons and tracks of each session
        String sql2;
        String sql3;
        String sql4;
        Cursor cursor2, cursor3, cursor4;

        for (CurrentSession currentSession : currentSessionList) {

            //Get Persons of that session
            sql2 = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ORDER BY sp.sort_index ASC";
            // Sets the shared slot to this session's id. Queries 3 and 4 below also read it.
            selectArgs[0] = String.valueOf(currentSession.getSessionId());
            Log.d(TAG, "QUERY 2 = " + sql2);
            cursor2 = db.rawQuery(sql2, selectArgs);
            if (cursor2.getCount() == 0) {
                // As in getCurrentSessions, a session with no speakers gets a null persons list
                // instead of an empty one.
                currentSession.setSessionPersons(null); //event has no persons assigned
            }
            if (cursor2.getCount() != 0) {
                //there ARE some persons
                cursor2.moveToFirst();
                while (!cursor2.isAfterLast()) {
                    currentSession.getSessionPersons().add(new PersonModel(
                            cursor2.getString(0),
                            cursor2.getString(1)
                    ));
                    if (!cursor2.moveToNext()) {
                        break;
                    }
                }
            }
            cursor2.close();

            //Get Tracks of that session
            sql3 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
            //selectArgs already set up above

            Log.d(TAG, "QUERY 3 = " + sql3);
            cursor3 = db.rawQuery(sql3, selectArgs);
            if (cursor3.getCount() == 0) {
                cursor3.close();
                // A session with no tracks gets a null track list.
                currentSession.setTrackList(null); //session has no tracks
            }

            if (cursor3.getCount() != 0) {
                //there ARE some tracks
                cursor3.moveToFirst();
                while (!cursor3.isAfterLast()) {
                    currentSession.getTrackList().add(new TrackModel(
                            cursor3.getInt(0),
                            cursor3.getString(1))
                    );
                    if (!cursor3.moveToNext()) break;
                }
            }
            cursor3.close();


            //Get Conferences in which that session is
            sql4 = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
            //selectArgs already set up above

            Log.d(TAG, "QUERY 4 = " + sql4);
            cursor4 = db.rawQuery(sql4, selectArgs);

            if (cursor4.getCount() != 0) {
                //there ARE some conferences
                cursor4.moveToFirst();
                // Each non-null name is followed by ', ', and the last two characters are cut off
                // after the loop. For example, 'A, B, ' becomes 'A, B'. If every name is null, the
                // string stays empty and the conference name is left as the constructor received
                // it.
                String conferencesNames = "";
                while (!cursor4.isAfterLast()) {
                    if (!cursor4.isNull(0)) conferencesNames += cursor4.getString(0) + ", ";
                    if (!cursor4.moveToNext()) break;
                }
                if (conferencesNames != null && conferencesNames.length() > 2) {
                    currentSession.setConferenceName(conferencesNames.substring(0, conferencesNames.length() - 2));
                }
            }
            cursor4.close();
        }

        return currentSessionList;
    }

    /**
     * Returns the name of the place linked through tsession.place_id. It returns null when no row
     * is found, for example when the session has no place_id or the id matches no place. If
     * several rows matched, only the first would be used.
     */
    public static String getSessionPlace(Context context, int sessionId, SQLiteDatabase db) {
        String place = null;
        String sql;
        String selectArgs[] = new String[1];
        Cursor cursor;

        sql = "select p.name from tsession s join place p on (s.place_id = p.id) where s.id = ?";
        selectArgs[0] = String.valueOf(sessionId);
        Log.d(TAG, "QUERY = " + sql);
        cursor = db.rawQuery(sql, selectArgs);
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }
        if (cursor.getCount() != 0) {
            //there IS a place
            cursor.moveToFirst();
            place = cursor.getString(0);
        }
        cursor.close();
        return place;
    }
}
