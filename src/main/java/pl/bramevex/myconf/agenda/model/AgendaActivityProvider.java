/*
 * Runs read-only SQLite queries over the agenda schema and turns the rows into model objects for
 * congress days, conferences, sessions, events, people, streams and documents. Every method is
 * static, works on an open SQLiteDatabase supplied by the caller, keeps no state between calls and
 * opens and closes its own cursors within the call. Several methods first probe the schema through
 * checkIfColumnExists to learn whether tsession or event has UTC time columns, then choose both
 * the selected columns and the model constructor to match. getDays yields yyyy-MM-dd strings, the
 * same format getConferencesOfDay parses its date argument with. Every list-returning method gives
 * null, not an empty list, when its first query finds no rows.
 */
package pl.bramevex.myconf.agenda.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.streaming.StreamBehaviour;
import pl.bramevex.myconf.streaming.StreamType;
import pl.bramevex.myconf.streaming.model.StreamInfo;
import pl.bramevex.myconf.user.settings.UserConference;

/**
 * Prepares and returns agenda objects grouped as models.
 */
public class AgendaActivityProvider {

    /**
     * Tag used by every Log.d call in this class, so all logged query strings and row counts can
     * be filtered under one name.
     */
    private static final String TAG = "AgendaActivityProvider";

    //---------------------------------------------------------
    // PROVIDES BASIC INFORMATION ABOUT EVENTS, CONFERENCES, SESSIONS, EVENTS, STREAMS
    //----------------------------------------------------------
    public static List<PersonModel> getChairs(Context context, int sessionId, SQLiteDatabase database) {

        Cursor c = null;

        // The session id is bound to the single placeholder, and rows come back in session_person
        // sort_index order, so the list keeps the ranking stored for the session's chairs.
        String[] args = {String.valueOf(sessionId)};
        String query1 = "select ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ORDER BY sp.sort_index ASC";
        Log.d(TAG, "QUERY 1 = " + query1);
        c = database.rawQuery(query1, args);
        // No matching rows yields null rather than an empty list, so callers must check for null;
        // the cursor is closed before the early return.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        List<PersonModel> personList = null;
        if (c.getCount() != 0) {
            personList = new ArrayList<>();
            // Cursor walk used throughout this class: moveToFirst positions on row 0, each pass
            // reads the current row, and moveToNext returns false on the last row, which breaks
            // the loop before isAfterLast is tested again. With three rows the body runs three
            // times.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Columns are read by position in select order: 0 is the contactinfo id, 1 the
                // given name, 2 the family name.
                personList.add(new PersonModel(c.getInt(0), c.getString(1), c.getString(2)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();
        return personList;
    }

    /**
     * Returns stream that is linked to an event
     */
    public static StreamInfo getEventStream(Context context, int eventId, SQLiteDatabase database) {
        Cursor c = null;

        // The joins are written comma-style with their conditions in the WHERE clause; LIMIT 1
        // caps the result at one row, so once the empty case has returned, the count-equals-one
        // branch below always runs and at most one StreamInfo is built.
        String[] args = {String.valueOf(eventId)};
        String query1 = "select v.videolink, l.name, l.link from videostream v join event_videostream ev join linkinfo l where v.id = ev.videostream_id and l.id = v.linkinfo_id and ev.event_id = ? LIMIT 1";
        Log.d(TAG, "QUERY 1 = " + query1);
        c = database.rawQuery(query1, args);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        StreamInfo stream = null;
        if (c.getCount() == 1) {
            //extracting stream link from info
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Column 0 is the video link itself; the stream type is parsed from the linkinfo
                // link in column 2 and the behaviour from the linkinfo name in column 1, so
                // swapping these indices would feed each fromString the other's text.
                String link = c.getString(0);
                StreamType streamType = StreamType.fromString(c.getString(2));
                StreamBehaviour streamBehaviour = StreamBehaviour.fromString(c.getString(1));
                stream = new StreamInfo(link, streamBehaviour, streamType);
                if (!c.moveToNext()) {
                    break;
                }
            }

        }
        c.close();
        return stream;
    }


    /**
     * Returns stream that is linked to an session
     */
    public static StreamInfo getSessionStream(Context context, int sessionId, SQLiteDatabase database) {
        Cursor c = null;

        // Same shape as getEventStream, except the video stream is reached through
        // session_videostream instead of event_videostream; column order and parsing are
        // identical.
        String[] args = {String.valueOf(sessionId)};
        String query1 = "select v.videolink, l.name, l.link from videostream v join session_videostream sv join linkinfo l where v.id = sv.videostream_id and v.linkinfo_id = l.id and sv.session_id = ? LIMIT 1";
        Log.d(TAG, "QUERY 1 = " + query1);
        c = database.rawQuery(query1, args);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        StreamInfo stream = null;
        if (c.getCount() == 1) {
            //extracting stream link from info
            c.moveToFirst();
            while (!c.isAfterLast()) {
                String link = c.getString(0);
                StreamType streamType = StreamType.fromString(c.getString(2));
                StreamBehaviour streamBehaviour = StreamBehaviour.fromString(c.getString(1));
                stream = new StreamInfo(link, streamBehaviour, streamType);
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();
        return stream;
    }

    /**
     * Returns unique days for every conference that is attached to an agenda
     */
    public static ArrayList<String> getDays(Context context, int congressId, ArrayList<UserConference> usersConfs, SQLiteDatabase database, long offsetNoUtc, Boolean appUtcPref) {

        String query1 = null;
        ArrayList<String> days = new ArrayList<>();
        Cursor c = null;
        String[] args = {String.valueOf(congressId)};

        String selectedConferences = "";

        // Builds a comma-separated id list for the SQL IN clause from the user's conferences,
        // adding the separator after every element but the last. For conference ids 3 and 7 the
        // result is "3, 7".
        for (int i = 0; i < usersConfs.size(); i++) {
            selectedConferences += String.valueOf(usersConfs.get(i).getConferenceId());
            if (i != usersConfs.size() - 1) {
                selectedConferences += ", ";
            }
        }

        // The UTC branch runs only when tsession has the UTC column and the caller's preference
        // asks for it; it shifts start_time_utc by offsetNoUtc minutes before taking the date, so
        // with offset -60 a session starting 2020-05-02 00:30 UTC falls on 2020-05-01. Otherwise
        // the stored local start_time is used unchanged.
        if (checkIfUTCColumnsExist(context, database, "tsession") && appUtcPref) {
            query1 = "select distinct date(s.start_time_utc, '"+offsetNoUtc+" minutes') as date from tsession s join agenda a on (s.id = a.session_id) where conference_id in (select id from conference where congress_id = ? and id in (" + selectedConferences + ")) order by date asc ";
        } else
            query1 = "select distinct date(s.start_time) as date from tsession s join agenda a on (s.id = a.session_id) where conference_id in (select id from conference where congress_id = ? and id in (" + selectedConferences + ")) order by date asc ";

        Log.d(TAG, "QUERY 1 = " + query1);
        // Only the congress id is bound; the conference ids are already written into the text.
        // DISTINCT with ascending order yields each calendar day once, earliest first, as
        // yyyy-MM-dd strings from SQLite's date function.
        c = database.rawQuery(query1, args);

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Only each session's start date is counted, so a session that runs past midnight
                // contributes just its first day.
                days.add(c.getString(0));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        Log.d(TAG, "Got " + days.size() + " unique days of congress " + congressId);
        c.close();
        return days;

    }


    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    // *************      MAIN WINDOW SCREEN CALLS   ****************************************
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------

    /**
     * Returns conferences that are lying on specific congress and date
     */
    public static ArrayList<SimpleConfModel> getConferencesOfDay(Context context, int congressId, String date, ArrayList<UserConference> usersConfs, SQLiteDatabase database, long offsetNoUtc, Boolean appUtcPref) {

        boolean hasUtcColumns = false;
        String query1 = null;
        ArrayList<SimpleConfModel> selectedDayConferenceList = new ArrayList<>();
        Cursor c = null;
        String[] args = {String.valueOf(congressId)};
        // The schema probe runs once before the conference loop; the per-conference date query
        // reuses the result instead of probing again.
        hasUtcColumns = checkIfUTCColumnsExist(context, database, "tsession");

        String selectedConferences = "";

        // Same id-list building as in getDays; for ids 3 and 7 the IN clause reads "( 3, 7 )".
        for (int i = 0; i < usersConfs.size(); i++) {
            selectedConferences += String.valueOf(usersConfs.get(i).getConferenceId());
            if (i != usersConfs.size() - 1) {
                selectedConferences += ", ";
            }
        }

        // Selects the user's conferences within this congress; the left outer join keeps
        // conferences without a cedescription row, whose name then comes back null.
        query1 = "select conf.id, ce.name from conference conf left outer join cedescription ce on (conf.cedescription_id = ce.id) where congress_id = ? and conf.id in ( " + selectedConferences + " )";
        Log.d(TAG, "QUERY 1 = " + query1);
        c = database.rawQuery(query1, args);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        String query2 = null;
        Cursor c2 = null;

        // SQLite's date function returns yyyy-MM-dd, which this pattern parses, and the caller's
        // date must use the same form.
        SimpleDateFormat dFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                if (hasUtcColumns && appUtcPref) {
                    // A conference spans from the date of its earliest session start to the date
                    // of its latest session end. In the UTC branch both are shifted by offsetNoUtc
                    // minutes. For example, an end_time_utc of 2020-05-03 23:30 with offset 60 yields
                    // 2020-05-04.
                    query2 = "select date(min(datetime(s.start_time_utc, '"+offsetNoUtc+" minutes'))), date(max(datetime(s.end_time_utc, '"+offsetNoUtc+" minutes'))) from tsession s join agenda a on (s.id = a.session_id) where a.conference_id = ?";
                } else
                    query2 = "select date(min(s.start_time)), date(max(s.end_time)) from tsession s join agenda a on (s.id = a.session_id) where a.conference_id = ?";
                Log.d(TAG, "QUERY 2 = " + query2);
                // The date range is computed per conference by binding that conference's id; an
                // aggregate without GROUP BY returns one row even when the conference has no
                // sessions, and then both dates are null.
                c2 = database.rawQuery(query2, new String[]{String.valueOf(c.getInt(0))});
                if (c2.getCount() != 0) {
                    c2.moveToFirst();
                    try {
                        // A null or unparsable date makes parse throw, and the catch below absorbs
                        // it, so that conference is left out and the loop moves on. Example: min
                        // 2020-05-01, max 2020-05-03 and date 2020-05-02 pass both tests and the
                        // conference is added; date 2020-05-04 fails the max test.
                        Date min = dFormat.parse(c2.getString(0));
                        Date max = dFormat.parse(c2.getString(1));
                        Date testedDate = dFormat.parse(date);
                        // Both bounds are inclusive, so a conference whose only day equals the
                        // tested date is kept.
                        if ((min.compareTo(testedDate) <= 0) && (max.compareTo(testedDate) >= 0)) {
                            //Conference lies in a time range of selected day
                            selectedDayConferenceList.add(new SimpleConfModel(c.getInt(0), c.getString(1)));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                c2.close();
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        // The list can be empty here when conferences exist but none spans the date, unlike the
        // null returned when no conference matched at all.
        Log.d(TAG, "Got " + selectedDayConferenceList.size() + " conferences at " + date + " and congress: " + congressId);
        c.close();
        return selectedDayConferenceList;

    }

    public static ArrayList<SimpleSessionModel> getSessionsOfConferenceInDay(Context context, int conferenceId, String date, int otherCongressId, SQLiteDatabase database, long offsetNoUtc, Boolean appTimePref) {

        ArrayList<SimpleSessionModel> resultList = new ArrayList<>();
        // Two flags steer the query separately: hasUtcColumns decides whether UTC columns are
        // selected and which SimpleSessionModel constructor runs, while appTimePref together with
        // hasUtcColumns decides whether filtering and ordering use shifted UTC or local times.
        // With UTC columns present and the preference off, UTC values are still read but local
        // times filter and sort.
        boolean hasUtcColumns = checkIfUTCColumnsExist(context, database, "tsession");

        Cursor c = null;
        // The args array first binds the congress id for the main query; it is reused below with
        // index 0 overwritten by each session id.
        String[] args = {String.valueOf(otherCongressId)};

        String query1 = null;
        String subSearchCrit = null;

        if (appTimePref && hasUtcColumns) {
            // The fragment starts with "') " to close the string literal that query1 leaves open
            // right after the date, so subSearchCrit and query1 must be changed together. In the
            // UTC branch both the day filter and the sort use offset-shifted times. For example,
            // with offsetNoUtc 120, a start_time_utc of 2020-05-01 23:00 counts as 2020-05-02.
            subSearchCrit = "') between date(s.start_time_utc, '"+offsetNoUtc+" minutes') and date(s.end_time_utc, '"+offsetNoUtc+" minutes') order by datetime(s.start_time_utc, '"+offsetNoUtc+" minutes'), datetime(s.end_time_utc, '"+offsetNoUtc+" minutes'), lower(s.name), st.track_id";
        } else
            subSearchCrit = "') between date(s.start_time) and date(s.end_time) order by s.start_time, s.end_time, lower(s.name), st.track_id";

        if (hasUtcColumns) {
            // Column layout with UTC columns: 0 id, 1-2 local start/end, 3 place name, 4 session
            // name, 5 stream id or null, 6-7 raw UTC start/end, 8-9 UTC start/end shifted by
            // offsetNoUtc minutes. The constructor below reads them by these indices. DISTINCT folds
            // the repeated rows the track join gives a session on several tracks, because track_id
            // is only used for ordering.
            query1 = "SELECT distinct s.id, s.start_time, s.end_time, p.name, s.name, sv.videostream_id, s.start_time_utc, s.end_time_utc, datetime(s.start_time_utc, '" + offsetNoUtc + " minutes'), datetime(s.end_time_utc, '" + offsetNoUtc + " minutes') from tsession s left outer join place p on (s.place_id = p.id) left outer join session_track st on (s.id=st.session_id) left join session_videostream sv on (s.id = sv.session_id) where s.id in (select a.session_id from conference c join agenda a on (c.id = a.conference_id) where c.id = " + conferenceId + " and c.congress_id = ?) and strftime('%Y-%m-%d', '" + date + subSearchCrit;
        } else
            query1 = "SELECT distinct s.id, s.start_time, s.end_time, p.name, s.name, sv.videostream_id from tsession s left outer join place p on (s.place_id = p.id) left outer join session_track st on (s.id=st.session_id) left join session_videostream sv on (s.id = sv.session_id) where s.id in (select a.session_id from conference c join agenda a on (c.id = a.conference_id) where c.id = " + conferenceId + " and c.congress_id = ?) and strftime('%Y-%m-%d', '" + date + subSearchCrit;
        Log.d(TAG, "QUERY 1 = " + query1);
        // The conference id and date are written into the query text; only the congress id is
        // bound as an argument.
        c = database.rawQuery(query1, args);

        // An empty result returns null before any session model is built.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        String query2 = null;
        Cursor c2 = null;

        if (c.getCount() != 0) {
            c.moveToFirst();
            if (hasUtcColumns) {
                while (!c.isAfterLast()) {
                    // Indices 6 to 9 are the UTC columns laid out above; index 5 is only checked
                    // for null and is not passed to the model.
                    SimpleSessionModel model= new SimpleSessionModel(c.getInt(0), c.getString(1), c.getString(2), new ArrayList<PersonModel>(), c.getString(3), new ArrayList<TrackModel>(), c.getString(4), c.getString(6), c.getString(7), c.getString(8), c.getString(9));
                    // A non-null videostream id from the left join means a stream is linked to the
                    // session; with null, setHasStream is not called.
                    if (c.getString(5) == null)
                        Log.d(TAG, "There is no stream available for session");
                    else
                        model.setHasStream(true);
                    resultList.add(model);
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            } else
                while (!c.isAfterLast()) {
                    SimpleSessionModel model= new SimpleSessionModel(c.getInt(0), c.getString(1), c.getString(2), new ArrayList<PersonModel>(), c.getString(3), new ArrayList<TrackModel>(), c.getString(4));
                    if (c.getString(5) == null)
                        Log.d(TAG, "There is no stream available for session");
                    else
                        model.setHasStream(true);
                    resultList.add(model);
                    if (!c.moveToNext()) {
                        break;
                    }
                }
        }

        Log.d(TAG, "Got " + resultList.size() + " sessions");
        c.close();

        // Second phase: after the main cursor is closed, each session gets two more queries, one
        // for its chairs in sort_index order and one for its tracks. Five sessions mean ten extra
        // queries.
        for (SimpleSessionModel ses : resultList) {


            // Replaces the congress id used by the first query; the session id is now the only
            // bound argument for both follow-up queries.
            args[0] = String.valueOf(ses.getId());

            //sessionPersons (chairs)
            query2 = "select ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ORDER BY sp.sort_index ASC";
            Log.d(TAG, "QUERY 2 = " + query2);
            c2 = database.rawQuery(query2, args);

            if (c2.getCount() == 0) {
                //there is no persons to session
                c2.close();
                // A session without chairs ends with a null person list instead of the empty list
                // it was built with.
                ses.setSessionPersons(null);
            }

            if (c2.getCount() != 0) {
                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    // Each chair row carries contactinfo id, given name and family name, read in
                    // that order, matching getChairs.
                    ses.getSessionPersons().add(new PersonModel(c2.getInt(0), c2.getString(1), c2.getString(2)));
                    if (!c2.moveToNext()) {
                        break;
                    }
                }
            }
            c2.close();


            //sessionTracks
            query2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
            Log.d(TAG, "QUERY 2 = " + query2);
            // The main cursor variable c is reused here for each session's track query.
            c = database.rawQuery(query2, args);

            if (c.getCount() == 0) {
                //there is no tracks to session
                c.close();
                // A session on no track ends with a null track list.
                ses.setTracksList(null);
            }

            if (c.getCount() != 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    ses.getTracksList().add(new TrackModel(c.getInt(0), c.getString(1)));
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
            c.close();

        }

        c.close();
        return resultList;
    }


    /**
     * Checks if database supports UTC time schema of table
     * * @return true if database has UTC sema implemented that table
     */
    public static boolean checkIfUTCColumnsExist(Context context, SQLiteDatabase database, String tableName) {
        // Only start_time_utc is probed; callers that get true go on to select end_time_utc as
        // well, so the two columns are expected to exist together in a table.
        return checkIfColumnExists(context, database, tableName, "start_time_utc");
    }

    /**
     * Performs a descriptions search to obtain searchText from query in a sessions description of selected
     * conference for specific day
     */
    public static ArrayList<SimpleSessionModel> getSessionsOfConferenceSearchable(Context context, int conferenceId, String date, int otherCongressId, SQLiteDatabase database, String searchText) {

        ArrayList<SimpleSessionModel> resultList = new ArrayList<>();
        Cursor c = null;
        String[] args = {String.valueOf(otherCongressId)};
        // congress id and the search pattern are bound as query arguments
        String[] searchArgs = {String.valueOf(otherCongressId), "%" + searchText + "%"};

        // The first placeholder is c.congress_id and the second s.name like, matching the order of
        // searchArgs; with searchText "gene" the pattern "%gene%" matches any session name
        // containing it, ignoring ASCII case under SQLite's default LIKE. Only the session name is
        // searched, and only local start and end times decide the day.
        String query1 = "SELECT distinct s.id, s.start_time, s.end_time, p.name, s.name/*, s.start_time_utc, s.end_time_utc*/ from tsession s left outer join place p on (s.place_id = p.id) left outer join session_track st on (s.id=st.session_id) where s.id in (select a.session_id from conference c join agenda a on (c.id = a.conference_id) where c.id = " + conferenceId + " and c.congress_id = ?) and s.name like ? and strftime('%Y-%m-%d', '" + date + "') between date(s.start_time) and date(s.end_time) order by s.start_time, st.track_id, s.name";

        Log.d(TAG, "QUERY 1 = " + query1);
        c = database.rawQuery(query1, searchArgs);

        // No session whose name matches on that day returns null.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        String query2 = null;
        Cursor c2 = null;

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                resultList.add(new SimpleSessionModel(c.getInt(0), c.getString(1), c.getString(2), new ArrayList<PersonModel>(), c.getString(3), new ArrayList<TrackModel>(), c.getString(4)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        Log.d(TAG, "Got " + resultList.size() + " sessions");
        c.close();

        for (SimpleSessionModel ses : resultList) {


            // args was bound to nothing so far, because the main query used searchArgs; index 0
            // now carries each session id for both follow-up queries.
            args[0] = String.valueOf(ses.getId());

            //sessionPersons (chairs)
            query2 = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ";
            Log.d(TAG, "QUERY 2 = " + query2);
            c2 = database.rawQuery(query2, args);

            if (c2.getCount() == 0) {
                //there is no persons to session
                c2.close();
                ses.setSessionPersons(null);
            }

            if (c2.getCount() != 0) {
                c2.moveToFirst();
                while (!c2.isAfterLast()) {
                    ses.getSessionPersons().add(new PersonModel(c2.getString(0), c2.getString(1)));
                    if (!c2.moveToNext()) {
                        break;
                    }
                }
            }
            c2.close();


            //sessionTracks
            query2 = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
            Log.d(TAG, "QUERY 2 = " + query2);
            c = database.rawQuery(query2, args);

            if (c.getCount() == 0) {
                //there is no tracks to session
                c.close();
                ses.setTracksList(null);
            }

            if (c.getCount() != 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    ses.getTracksList().add(new TrackModel(c.getInt(0), c.getString(1)));
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            }
            c.close();

        }

        c.close();
        return resultList;
    }

    /**
     * Returns information about restricted to selected session
     */
    public static SessionModel getSessionInfo(Context context, int sessionId, SQLiteDatabase database) {

        Cursor c = null;
        String query = null;
        // The query joins place, region, map and image_data with left outer joins, so a session
        // without a place or map still returns one row, with null place name, coordinates and
        // image location.
        String[] args = {String.valueOf(sessionId)};
        boolean hasUtcColumns = false;
        String utcStartAdd = "";
        String utcEndAdd = "";

        hasUtcColumns = checkIfUTCColumnsExist(context, database, "tsession");
        if (hasUtcColumns) {
            utcStartAdd = ", s.start_time_utc";
            // The trailing space in utcEndAdd keeps the column list apart from the "from" that
            // follows; without UTC columns the space after p.name does that job.
            utcEndAdd = ", s.end_time_utc ";
        }

        query = "select s.name, s.abstract, s.description, i.image_location, r.coordinates, s.start_time, s.end_time, p.name " + utcStartAdd + utcEndAdd + "from tsession s left outer join place p on (s.place_id = p.id) left outer join region r on (p.region_id = r.id) left outer join map m on (r.map_id = m.id) left outer join image_data i on (m.image_data_id = i.id) where s.id = ? ";

        Log.d(TAG, "QUERY = " + query);
        c = database.rawQuery(query, args);

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        SessionModel model = null;
        // Column order is name, abstract, description, image location, region coordinates, local
        // start, local end, place name, then UTC start and end at 8 and 9 when present; the
        // constructor choice must match that column count.
        if (hasUtcColumns)
            model = new SessionModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8), c.getString(9));
        else
            model = new SessionModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getString(7));
        c.close();
        return model;
    }

    /**
     * Returns simplified events that participates in session
     */
    public static ArrayList<SimpleEventModel> getEventsOfSession(Context context, int sessionId, SQLiteDatabase database) {

        String startTimeUtcCol = "";
        String endTimeUtcCol = "";
        // Probes the event table rather than tsession, because event times carry their own
        // optional UTC columns.
        boolean hasUtcColumns = checkIfUTCColumnsExist(context, database, "event");

        if (hasUtcColumns) {
            startTimeUtcCol = ", start_time_utc";
            endTimeUtcCol = ", end_time_utc ";
        }

        ArrayList<SimpleEventModel> resultList = new ArrayList<>();
        Cursor c = null;
        String query1 = null;
        String[] args = {String.valueOf(sessionId)};
        // Events come back in sort_index order; the optional UTC columns use the same
        // trailing-space handling as getSessionInfo.
        query1 = "select id, start_time, end_time, title, sort_index, rating " + startTimeUtcCol + endTimeUtcCol + "from event where session_id = ? order by sort_index asc";
        Log.d(TAG, "QUERY 1 = " + query1);
        c = database.rawQuery(query1, args);

        // A session without events returns null.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            if (hasUtcColumns) {

                while (!c.isAfterLast()) {
                    // Column 4 is sort_index read as int and column 5 the rating read as float;
                    // columns 6 and 7 are the UTC start and end.
                    resultList.add(new SimpleEventModel(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), new ArrayList<PersonModel>(), c.getInt(4), c.getFloat(5), c.getString(6), c.getString(7)));
                    if (!c.moveToNext()) {
                        break;
                    }
                }
            } else
                while (!c.isAfterLast()) {
                    resultList.add(new SimpleEventModel(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), new ArrayList<PersonModel>(), c.getInt(4), c.getFloat(5)));
                    if (!c.moveToNext()) {
                        break;
                    }
                }
        }

        Log.d(TAG, "Got " + resultList.size() + " events of session: " + sessionId);
        c.close();
        return resultList;
    }


    /**
     * Returns list of short events of selected person
     */
    public static ArrayList<EventModel> getPersonEvents(Context context, int contactInfoId, SQLiteDatabase database) {
        ArrayList<EventModel> resultList = null;
        String query1 = null;
        String[] args = {String.valueOf(contactInfoId)};
        Cursor c = null;
        // Matches events where any person with this contactinfo id takes part in any role;
        // DISTINCT keeps each event once even when the person is linked to it in several roles or
        // through several person rows. Results are ordered by local start time.
        query1 = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where p.contactinfo_id = ? order by e.start_time";
        c = database.rawQuery(query1, args);
        resultList = new ArrayList<>();
        if (c.getCount() != 0) {
            //the contactInfo has one person connected/

            c.moveToFirst();
            while (!c.isAfterLast()) {
                //simple stub for now
                //possible author descriptions in event
                //speaker is the person that holds the event
                //we cannot use this to retrieve information about identificators
                resultList.add(new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), null, null, null));
                if (!c.moveToNext()) {
                    break;
                }
            }
        } else {
            //there is no person such with such contactInfoId
            c.close();
            resultList = null;
        }

        c.close();
        return resultList;
    }

    /**
     * Same flow as getPersonEvents, except that only event_person rows with personrole_id 1 count;
     * the two variants below differ only in that number.
     */
    public static ArrayList<EventModel> getPersonAuthorEvents(Context context, int contactInfoId, SQLiteDatabase database) {
        ArrayList<EventModel> resultList = null;
        String query1 = null;
        String[] args = {String.valueOf(contactInfoId)};
        Cursor c = null;
        query1 = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where ep.personrole_id = 1 and p.contactinfo_id = ? order by e.start_time";
        c = database.rawQuery(query1, args);
        resultList = new ArrayList<>();
        if (c.getCount() != 0) {
            //the contactInfo has one person connected/

            c.moveToFirst();
            while (!c.isAfterLast()) {
                //simple stub for now
                //possible author descriptions in event
                //speaker is the person that holds the event
                //we cannot use this to retrieve information about identificators
                resultList.add(new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), null, null, null));
                if (!c.moveToNext()) {
                    break;
                }
            }
        } else {
            //there is no person such with such contactInfoId
            c.close();
            resultList = null;
        }

        c.close();
        return resultList;
    }

    /**
     * Same flow with personrole_id 2, the same filter getEventInfo uses for its speaker list.
     */
    public static ArrayList<EventModel> getPersonSpeakerEvents(Context context, int contactInfoId, SQLiteDatabase database) {
        ArrayList<EventModel> resultList = null;
        String query1 = null;
        String[] args = {String.valueOf(contactInfoId)};
        Cursor c = null;
        query1 = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where ep.personrole_id = 2 and p.contactinfo_id = ? order by e.start_time";
        c = database.rawQuery(query1, args);
        resultList = new ArrayList<>();
        if (c.getCount() != 0) {
            //the contactInfo has one person connected/

            c.moveToFirst();
            while (!c.isAfterLast()) {
                //simple stub for now
                //possible author descriptions in event
                //speaker is the person that holds the event
                //we cannot use this to retrieve information about identificators
                resultList.add(new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), null, null, null));
                if (!c.moveToNext()) {
                    break;
                }
            }
        } else {
            //there is no person such with such contactInfoId
            c.close();
            resultList = null;
        }

        c.close();
        return resultList;
    }

    /**
     * Same flow with personrole_id 4.
     */
    public static ArrayList<EventModel> getPersonDiscussantEvents(Context context, int contactInfoId, SQLiteDatabase database) {
        ArrayList<EventModel> resultList = null;
        String query1 = null;
        String[] args = {String.valueOf(contactInfoId)};
        Cursor c = null;
        query1 = "select distinct e.id, e.start_time, e.end_time, e.title from event e join event_person ep on (e.id = ep.event_id) join person p on (p.id = ep.person_id) where ep.personrole_id = 4 and p.contactinfo_id = ? order by e.start_time";
        c = database.rawQuery(query1, args);
        resultList = new ArrayList<>();
        if (c.getCount() != 0) {
            //the contactInfo has one person connected/

            c.moveToFirst();
            while (!c.isAfterLast()) {
                //simple stub for now
                //possible author descriptions in event
                //speaker is the person that holds the event
                //we cannot use this to retrieve information about identificators
                resultList.add(new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), null, null, null));
                if (!c.moveToNext()) {
                    break;
                }
            }
        } else {
            //there is no person such with such contactInfoId
            c.close();
            resultList = null;
        }

        c.close();
        return resultList;
    }

    /**
     * Returns list of short sessions of selected person
     */
    public static ArrayList<SessionExtendedModel> getPersonSessions(Context context, int contactInfoId, SQLiteDatabase database) {
        ArrayList<SessionExtendedModel> resultList = null;
        String query1 = null;
        String[] args = {String.valueOf(contactInfoId)};
        Cursor c = null;
        // Sessions are found through session_person, the table getChairs reads, and are ordered
        // alphabetically by name; there is no DISTINCT here, so a contact linked through two
        // person rows lists a session twice.
        query1 = "select s.id, s.name from tsession s join session_person sp on (s.id = sp.session_id) join person p on (sp.person_id = p.id) where p.contactinfo_id = ? order by s.name";
        c = database.rawQuery(query1, args);
        resultList = new ArrayList<>();
        if (c.getCount() != 0) {
            //the contactInfo has one person connected/

            c.moveToFirst();
            while (!c.isAfterLast()) {
                //simple stub for now
                //possible author descriptions in event
                //speaker is the person that holds the event
                //we cannot use this to retrieve information about identificators
                resultList.add(new SessionExtendedModel(c.getInt(0), c.getString(1), null, null, null, null, null, null, null));
                if (!c.moveToNext()) {
                    break;
                }
            }
        } else {
            //there is no person such with such contactInfoId
            c.close();
            resultList = null;
        }

        c.close();
        return resultList;
    }

    /**
     * Checks if table in existing database has exact given column with name from params.
     *
     * @return True - if column exists. False - if column does not exist.
     */
    public static boolean checkIfColumnExists(Context context, SQLiteDatabase database, String tableName, String columnName) {
        Cursor c = null;
        boolean result = false;
        String query1 = "pragma table_info(" + tableName + ")";
        Log.d(TAG, "QUERY 1 = " + query1);
        try {
            c = database.rawQuery(query1, null);
            // A table that does not exist yields no rows, so the method returns false.
            if (c.getCount() == 0) {
                c.close();
                return false;
            }

            c.moveToFirst();
            while (!c.isAfterLast()) {

                String column = c.getString(1);
                // The comparison ignores case, so a column declared START_TIME_UTC matches a
                // request for start_time_utc; the first match ends the scan.
                if (column.equalsIgnoreCase(columnName)) {
                    Log.d(TAG, "Column " + columnName + " exists in the table " + tableName);
                    result = true;
                    break;
                }
                // The empty if body means the loop just continues while another row exists and
                // breaks after the last one.
                if (c.moveToNext()) ;
                else
                    break;
            }
            if (c != null && !c.isClosed()) {
                c.close();
            }
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns UTC start minus local start of one tsession row picked by LIMIT 1, in seconds, using
     * SQLite's strftime('%s') epoch values. A session stored at 12:00 local and 10:00 UTC gives
     * -7200. Returns 0 when the UTC column is missing, the table is empty or the query throws.
     */
    public static long getConferenceOffsetFromUTC(Context context, SQLiteDatabase database) {

        double result = 0;
        String query = null;
        Cursor c = null;
        boolean hasUtcColumn = checkIfUTCColumnsExist(context, database, "tsession");
        if (hasUtcColumn) {
            try {
                query = "SELECT " + "" +
                        "strftime('%s',start_time_utc) - " +
                        "strftime('%s',start_time) from tsession limit 1";
                c = database.rawQuery(query, null);
                if (c.getCount() == 0) {
                    c.close();
                    return 0;
                }
                c.moveToFirst();
                // The value is read as a double and truncated to long on return; its unit is
                // seconds, whereas the offsetNoUtc parameters above are applied as minutes.
                result = c.getDouble(0);
                c.close();
            } catch (Exception e) {
                return 0;
            }
            return (long) result;
        } else
            return 0;

    }

    //-------------------------------------------------------------------------------
    //-----------------------SINGLE EVENT ACTIVITY CALLS-----------------------------
    //-------------------------------------------------------------------------------


    /**
     * Returns information only about selected event
     */
    public static EventModel getEventInfo(Context context, int eventId, SQLiteDatabase database) {

        Cursor c = null;
        String query = null;
        String[] args = {String.valueOf(eventId)};

        // The event is assembled from three queries in order: speakers, authors, then the event
        // row; both person lists are filled first so they can be handed to the constructor.
        ArrayList<PersonModel> eventSpeakers = new ArrayList<>();
        ArrayList<PersonModel> eventAuthors = new ArrayList<>();

        //get all speakers
        query = "select name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 2 ))";
        Log.d(TAG, "QUERY 1 = " + query);
        // The nested IN subqueries go from event_person through person to contactinfo, so each
        // contact appears once even if linked twice, and the rows have no set order.
        c = database.rawQuery(query, args);

        // An event with no speakers passes null, not an empty list, to the model; authors below
        // follow the same rule.
        if (c.getCount() == 0) {
            eventSpeakers = null;
        } else {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                eventSpeakers.add(new PersonModel(c.getString(0), c.getString(1)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        if (eventSpeakers != null)
            Log.d(TAG, "Got " + eventSpeakers.size() + " authors of event " + eventId);
        else
            Log.d(TAG, "eventSpeakers == null");

        c.close();
        query = "select name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 1 ))";
        Log.d(TAG, "QUERY 1 = " + query);

        //get all authors
        c = database.rawQuery(query,
                args);
        if (c.getCount() == 0)
            eventAuthors = null;
        else {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                eventAuthors.add(new PersonModel(c.getString(0), c.getString(1)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        if (eventAuthors != null)
            Log.d(TAG, "Got " + eventAuthors.size() + " authors of event " + eventId);
        else
            Log.d(TAG, "eventAuthors == null");
        c.close();

        boolean hasUtcColumns = false;
        String utcStartAdd = "";
        String utcEndAdd = "";

        // The event table is probed on its own; when present, the UTC start and end land at
        // columns 4 and 5 of the query below.
        hasUtcColumns = checkIfUTCColumnsExist(context, database, "event");
        if (hasUtcColumns) {
            utcStartAdd = ", start_time_utc";
            utcEndAdd = ", end_time_utc ";
        }

        query = "select start_time, end_time, title, abstract" + utcStartAdd + utcEndAdd + " from event where id = ?";
        Log.d(TAG, "QUERY 3 = " + query);
        c = database.rawQuery(query, args);

        // If the event id matches nothing, null is returned even when the person queries found
        // rows.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        EventModel model = null;
        if (hasUtcColumns)
            model = new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), eventSpeakers, eventAuthors, c.getString(4), c.getString(5));
        else
            model = new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), eventSpeakers, eventAuthors);
        c.close();
        return model;
    }


    /**
     * Returns information only about selected event remade version of above function
     */
    public static EventModel getEventInfo2(Context context, int eventId, SQLiteDatabase database) {

        Cursor c = null;
        String query = null;
        String[] args = {String.valueOf(eventId)};

        // Gathers, in order, speakers, authors, persons grouped by each other role, document links
        // and finally the event row with its session id and stream flag; each collection whose
        // query finds no rows is set to null before it reaches the EventModel.
        ArrayList<PersonModel> eventSpeakers = new ArrayList<>();
        ArrayList<PersonModel> eventAuthors = new ArrayList<>();
        ArrayList<OtherEventPersonrole> eventOtherPersonroles = new ArrayList<>();
        ArrayList<OtherEventPersons> eventPersons = new ArrayList<>();
        ArrayList<DocumentModel> eventDocumentLinks = new ArrayList<>();
        boolean hasSortIndex = false;

        // When event_person has a sort_index column, speakers and authors come from a direct join
        // ordered by it; otherwise the nested-subquery form runs and order is unspecified. Both
        // forms return id, name and family name in that order.
        hasSortIndex = checkIfColumnExists(context, database, "event_person", "sort_index");
        if (hasSortIndex)
            query = "select distinct ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join event_person epp on (epp.person_id = p.id) where event_id = ? and personrole_id = 2 order by epp.sort_index asc";
        else
            query = "select id, name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 2 ))";
        Log.d(TAG, "QUERY 1 = " + query);
        c = database.rawQuery(query, args);


        if (c.getCount() == 0) {
            eventSpeakers = null;
        } else {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                eventSpeakers.add(new PersonModel(c.getInt(0), c.getString(1), c.getString(2)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();

        if (eventSpeakers != null)
            Log.d(TAG, "Got " + eventSpeakers.size() + " authors of event " + eventId);
        else
            Log.d(TAG, "eventSpeakers == null");

        if (hasSortIndex)
            query = "select distinct ci.id, ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join event_person epp on (epp.person_id = p.id) where event_id = ? and personrole_id = 1 order by epp.sort_index asc";
        else
            query = "select id, name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = 1 ))";
        Log.d(TAG, "QUERY 1 = " + query);

        c = database.rawQuery(query,
                args);
        if (c.getCount() == 0)
            eventAuthors = null;
        else {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                eventAuthors.add(new PersonModel(c.getInt(0), c.getString(1), c.getString(2)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();

        if (eventAuthors != null)
            Log.d(TAG, "Got " + eventAuthors.size() + " authors of event " + eventId);
        else
            Log.d(TAG, "eventAuthors == null");

        //OTHER PERSONROLES--------------------------------------
        query = "select distinct id, description from personrole pr where id in (select ep.personrole_id from event_person ep where event_id = ? and personrole_id > 2 )";
        Log.d(TAG, "QUERY 1 = " + query);
        // Roles come from the personrole table for every personrole_id above 2 linked to this
        // event, so the two roles handled above are excluded and each other role appears once.
        c = database.rawQuery(query,
                args);
        if (c.getCount() == 0) {
            eventPersons = null;
            eventOtherPersonroles = null;
        } else {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                eventOtherPersonroles.add(new OtherEventPersonrole(c.getInt(0), c.getString(1)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();
        if (eventOtherPersonroles != null)
            Log.d(TAG, "Got " + eventOtherPersonroles.size() + " other personroles of event " + eventId);
        else
            Log.d(TAG, "eventOtherPersonroles == null");

        //null of eventOtherPersonroles implies eventPersons == null
        if (eventOtherPersonroles != null)
            for (int i = 0; i < eventOtherPersonroles.size(); i++) {
                ArrayList<PersonModel> personModelArrayList = new ArrayList<>();
                // The inner query binds two arguments in order: the event id, then the current
                // role id.
                String[] args2 = {String.valueOf(eventId), String.valueOf(eventOtherPersonroles.get(i).getPersonroleId())};
                query = "select id, name, familyname from contactinfo where id in ( select contactinfo_id from person where id in (select ep.person_id from event_person ep where event_id = ? and personrole_id = ? ))";
                Log.d(TAG, "QUERY 1 = " + query);
                c = database.rawQuery(query,
                        args2);
                // A role whose linked persons have no contactinfo row gets no OtherEventPersons
                // entry; only roles with at least one person are added to eventPersons.
                if (c.getCount() == 0) {
                    personModelArrayList = null;
                } else {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        personModelArrayList.add(new PersonModel(c.getInt(0), c.getString(1), c.getString(2)));
                        if (!c.moveToNext()) {
                            break;
                        }
                    }
                    eventPersons.add(new OtherEventPersons(eventOtherPersonroles.get(i).getPersonroleId(), eventOtherPersonroles.get(i).getPersonroleDescription(), personModelArrayList));

                }
                c.close();
                if (personModelArrayList != null)
                    Log.d(TAG, "Got " + personModelArrayList.size() + " eventPersons of event " + eventId);
                else
                    Log.d(TAG, "eventPersons == null");
            }
        c.close();
        //END OF OTHER PERSONROLES-------------------------------

        //DOCUMENTS-------------------------------
        query = "select name, link from document where event_id = ? ";
        Log.d(TAG, "QUERY 1 = " + query);

        // Documents attached directly to the event, read as name and link in column order; an
        // event without documents gets a null list.
        c = database.rawQuery(query,
                args);
        if (c.getCount() == 0)
            eventDocumentLinks = null;
        else {
            c.moveToFirst();
            while (!c.isAfterLast()) {

                eventDocumentLinks.add(new DocumentModel(c.getString(0), c.getString(1)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        c.close();

        if (eventDocumentLinks != null)
            Log.d(TAG, "Got " + eventDocumentLinks.size() + " documents of event " + eventId);
        else
            Log.d(TAG, "eventDocumentLinks == null");
        //END DOCUMENTS---------------------------

        boolean hasUtcColumns = false;
        String utcStartAdd = "";
        String utcEndAdd = "";

        // The UTC columns carry the e. prefix to match the alias in the query below, where
        // event_videostream is joined.
        hasUtcColumns = checkIfUTCColumnsExist(context, database, "event");
        if (hasUtcColumns) {
            utcStartAdd = ", e.start_time_utc";
            utcEndAdd = ", e.end_time_utc ";
        }

        //query for basic INFO
        query = "select e.start_time, e.end_time, e.title, e.abstract, e.session_id, ev.videostream_id " + utcStartAdd + utcEndAdd + "from event e left join event_videostream ev on e.id = ev.event_id where e.id = ?";
        Log.d(TAG, "QUERY 3 = " + query);
        // The left join keeps events without a stream; column 4 is the session id, column 5 the
        // videostream id or null, and 6 and 7 the UTC times when present. An event linked to
        // several streams returns several rows, and only the first is read.
        c = database.rawQuery(query, args);

        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        EventModel model = null;
        if (hasUtcColumns)
            model = new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), eventSpeakers, eventAuthors, eventPersons, eventDocumentLinks, c.getString(6), c.getString(7));
        else
            model = new EventModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), eventSpeakers, eventAuthors, eventPersons, eventDocumentLinks);
        // The session id is set as a string from column 4, whichever constructor ran.
        model.setSessionId(c.getString(4));
        if (c.getString(5) == null) {
            Log.d(TAG, "No streams available for event");
        } else
            model.setHasStream(true);

        c.close();
        return model;
    }


    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //         FOR CONFERENCE ACTIVITY
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------
    //---------------------------------------------------------------------------------------

    /**
     * Returns persons contactInfo of specific conference
     */
    private static ArrayList<ContactInfoModel> getConferencePersons(Context context, int conferenceId, SQLiteDatabase database) {
        // Contacts come from the institutions linked to the conference's cedescription through
        // cedescription_institution; each row maps to name, family name, email, phone and link in
        // that order.
        ArrayList<ContactInfoModel> personsList = new ArrayList<>();
        Cursor c = null;
        String[] args = {String.valueOf(conferenceId)};
        String query1 = "select ci.name, ci.familyname, ci.email, ci.phone, ci.link from cedescription ce join cedescription_institution cei on (ce.id = cei.cedescription_id) join institution i on (i.id = cei.institution_id) join contactinfo ci on (i.contactinfo_id = ci.id) where ce.id in (select cedescription_id from conference where id = ?)";
        Log.d(TAG, "QUERY = " + query1);
        c = database.rawQuery(query1, args);
        // A conference without linked institution contacts returns null.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                personsList.add(new ContactInfoModel(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
                if (!c.moveToNext()) {
                    break;
                }
            }
        }
        Log.d(TAG, "Got " + personsList.size() + " contacts");
        c.close();
        return personsList;
    }


    /**
     * Get information about specific conference
     */
    public static ConferenceModel getConferenceInfo(Context context, int conferenceId, int congressId, SQLiteDatabase database) {
        Cursor c = null;
        String query1 = null;
        String[] args = {String.valueOf(conferenceId)};
        // Looks up the cedescription of the given conference; the left join on image_data leaves
        // the logo location null when the description has no logo.
        query1 = "select ce.id, ce.longname, i.image_location, ce.start_date, ce.end_date, ce.description from cedescription ce left outer join image_data i on (ce.logo_id = i.id) where ce.id in (select cedescription_id from conference where id = ?) ";
        Log.d(TAG, "QUERY = " + query1);
        c = database.rawQuery(query1, args);
        if (c.getCount() == 0) {
            c.close();
            return null;
        }
        c.moveToFirst();
        // Columns 1 to 5 map to long name, logo location, start date, end date and description;
        // getConferencePersons runs its own query while this cursor is still open, and its null
        // result for no contacts is passed through.
        ConferenceModel model = new ConferenceModel(c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), getConferencePersons(context, conferenceId, database));
        c.close();
        return model;
    }


}
