/*
 * Reads stream listings from the conference SQLite database and turns them into StreamInfo
 * objects, grouped under AgendaItemModel headers. getStreamsOfSessions and getStreamsOfEvents each
 * run one join query and map its rows to StreamInfo. They pick the UTC time columns only when the
 * caller asks for them and the column exists. getStreamsPerAgendaItem groups the two lists under
 * item ids 0 and 1. searchStreamsPerAgendaItem runs filtered variants of the same joins through
 * getSearchedStreams. People for each row come from AgendaActivityProvider: chairs for sessions,
 * speakers for events.
 */
package pl.bramevex.myconf.streaming.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.stand.model.PersonModel;
import pl.bramevex.myconf.streaming.StreamBehaviour;
import pl.bramevex.myconf.streaming.StreamType;

public class StreamingActivityProvider {

    private static final String TAG = "StreamingActivityProvider";

    /**
     * Reports whether the videostream table has at least one row, judged by the cursor's row
     * count. The cursor is closed before returning.
     */
    public static boolean haveStreams(Context context, SQLiteDatabase conDB) {
        Boolean g = false;

        String selectQuery = "select id from videostream ";

        Log.d(TAG, "QUERY = " + selectQuery);

        Cursor cur = conDB.rawQuery(selectQuery, null);

        if (cur.getCount() > 0)
            g = true;

        Log.d(TAG, "Got streams " + g.toString());

        cur.close();

        return g;
    }

    /**
     * Returns one StreamInfo per session-stream row, ordered by local start time and then name, or
     * null when no row matches. Because the track tables are left-joined, a session linked to two
     * tracks yields two entries, and a session with no track still appears with a null track.
     */
    public static ArrayList<StreamInfo> getStreamsOfSessions(Context context, SQLiteDatabase db, boolean useUtc) {

        ArrayList<StreamInfo> outputList = new ArrayList<>();

        String startTimeColumn, endTimeColumn;
        // The UTC columns are appended after p.name, so when they exist they sit at cursor indexes
        // 9 and 10.
        if(AgendaActivityProvider.checkIfColumnExists(context, db, "tsession", "start_time_utc")) {
            startTimeColumn = ", ts.start_time_utc ";
            endTimeColumn = ", ts.end_time_utc ";
        }else{
            startTimeColumn = "";
            endTimeColumn = "";
        }

        // Column order fixes the indexes read below. 0 is the video link, 1 (l.name) feeds the
        // behaviour and 2 (l.link) the type, 3 is the session id and 4 its name. 5 and 6 are the
        // local times, 7 the track and 8 the place.
        String selectQuery = "select v.videolink, l.name, l.link, sv.session_id, ts.name, ts.start_time, ts.end_time, t.description, p.name " + startTimeColumn + endTimeColumn +
                "from videostream v join session_videostream sv on v.id = sv.videostream_id join linkinfo l on l.id = v.linkinfo_id join tsession ts on ts.id = sv.session_id left join place p on (ts.place_id = p.id)" +
                "left join session_track st on st.session_id = ts.id left join track t on st.track_id = t.id order by ts.start_time, ts.name";

        Cursor cur = db.rawQuery(selectQuery, null);

        // An empty result gives null rather than an empty list, so every caller has to check for
        // null.
        if (cur.getCount() == 0) {
            cur.close();
            return null;
        }



        if (cur.getCount() != 0) {

            cur.moveToFirst();

            while (!cur.isAfterLast()) {

                String streamLink = cur.getString(0);
                // Texts that fromString does not know fall back to UNKNOWN for the type and
                // EXTERNAL for the behaviour.
                StreamType streamType = StreamType.fromString(cur.getString(2));
                StreamBehaviour behaviour = StreamBehaviour.fromString(cur.getString(1));
                int streamItemId = cur.getInt(3);
                String streamItemName = cur.getString(4);
                String place = cur.getString(8);

                // With useUtc, indexes 9 and 10 are read only when the UTC
                // columns were added above.
                String startTime;
                String endTime;
                if(useUtc && !startTimeColumn.isEmpty())
                {
                    startTime = cur.getString(9);
                    endTime = cur.getString(10);
                }else {
                    startTime = cur.getString(5);
                    endTime = cur.getString(6);
                }
                String track = cur.getString(7);

                // Each row makes a separate chairs lookup for its session id. A session repeated
                // once per track is looked up again for each row.
                List<PersonModel> streamPersons = AgendaActivityProvider.getChairs(context, streamItemId, db);

                outputList.add(new StreamInfo(streamLink, behaviour, streamType, streamItemId, streamItemName, startTime, endTime, track, streamPersons, place));

                cur.moveToNext();
            }
        }

        cur.close();

        return outputList;
    }

    /**
     * Same pattern for event streams, ordered by event start time and title. Here the session and
     * track joins are inner, so an event whose session has no track is left out. Place is not
     * selected.
     */
    public static ArrayList<StreamInfo> getStreamsOfEvents(Context context, SQLiteDatabase db, boolean useUtc) {
        ArrayList<StreamInfo> outputList = new ArrayList<>();

        String startTimeColumn, endTimeColumn;

        // The UTC columns follow t.description here, so they land at indexes 8 and 9, not 9 and 10
        // as in the session query.
        if(AgendaActivityProvider.checkIfColumnExists(context, db, "event", "start_time_utc")) {
            startTimeColumn = ", e.start_time_utc";
            endTimeColumn = ", e.end_time_utc ";
        }else{
            startTimeColumn = "";
            endTimeColumn = "";
        }

        String selectQuery = "select v.videolink, l.name, l.link, ev.event_id, e.title, e.start_time, e.end_time, t.description " + startTimeColumn + endTimeColumn +
                "from event_videostream ev join videostream v on ev.videostream_id = v.id join linkinfo l on v.linkinfo_id = l.id join event e on ev.event_id = e.id join tsession ts on ts.id = e.session_id join session_track st on st.session_id = ts.id " +
                "join track t on t.id = st.track_id order by e.start_time, e.title";
        Log.d(TAG, "QUERY 1 = " + selectQuery);

        Cursor cur = db.rawQuery(selectQuery, null);

        if (cur.getCount() == 0) {
            cur.close();
            return null;
        }

        if (cur.getCount() >= 1) {
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                String streamLink = cur.getString(0);
                StreamType streamType = StreamType.fromString(cur.getString(2));
                StreamBehaviour behaviour = StreamBehaviour.fromString(cur.getString(1));
                int streamItemId = cur.getInt(3);
                String streamItemName = cur.getString(4);

                String startTime;
                String endTime;
                if(useUtc && !startTimeColumn.isEmpty())
                {
                    startTime = cur.getString(8);
                    endTime = cur.getString(9);
                }else {
                    startTime = cur.getString(5);
                    endTime = cur.getString(6);
                }
                String track = cur.getString(7);

                // Speakers come from the event-details lookup, not from the chairs lookup used for
                // sessions.
                ArrayList<PersonModel> streamPersons = AgendaActivityProvider.getEventInfo2(context, streamItemId, db).getEventSpeakers();

                // Uses the nine-argument constructor, so place stays null for every event stream.
                outputList.add(new StreamInfo(streamLink, behaviour, streamType, streamItemId, streamItemName,
                        startTime, endTime, track, streamPersons));
                cur.moveToNext();
            }
        }

        cur.close();

        return outputList;
    }

    /**
     * Builds at most two groups, id 0 for session streams and id 1 for event streams. Each is
     * added only when its list is non-null and non-empty, so the result can be empty but is a new
     * list, not null.
     */
    public static ArrayList<AgendaItemModel> getStreamsPerAgendaItem(Context context, SQLiteDatabase db, boolean useUtc) {
        ArrayList<AgendaItemModel> outputList = new ArrayList<>();
        ArrayList<StreamInfo> streamsAll = new ArrayList<>();
        ArrayList<StreamInfo> streamsPresentations = new ArrayList<>();

        ArrayList<StreamInfo> streamsAllOfSessions = getStreamsOfSessions(context, db, useUtc);
        ArrayList<StreamInfo> streamsAllOfEvents = getStreamsOfEvents(context, db, useUtc);

        // Item id 0 groups session streams, item id 1 groups event streams
        if (streamsAllOfSessions != null && streamsAllOfSessions.size() != 0) {
            outputList.add(new AgendaItemModel(0, context.getResources().getString(R.string.livestreams_presence_session)));

            Log.d(TAG, "Got " + streamsAllOfSessions.size() + " streams of sessions");
        }
        if (streamsAllOfEvents != null && streamsAllOfEvents.size() != 0) {
            outputList.add(new AgendaItemModel(1, context.getResources().getString(R.string.livestreams_presence_event)));

            Log.d(TAG, "Got " + streamsAllOfEvents.size() + " streams of events");
        }
        // The lists are attached only after both headers exist. Any id other than 0 receives the
        // event streams.
        for (AgendaItemModel agendaItem : outputList) {
            if (agendaItem.getAgendaItemId() == 0)
                agendaItem.setStreams(streamsAllOfSessions);
            else agendaItem.setStreams(streamsAllOfEvents);
        }

        return outputList;
    }

    /**
     * Searches both stream kinds by title phrase, or by a person whose first name, family name or
     * both joined with a space contain the person phrase. A group is added only when the
     * unfiltered listing of that kind is non-empty. Its streams can still be null when the
     * filtered query finds nothing.
     */
    public static ArrayList<AgendaItemModel> searchStreamsPerAgendaItem(Context context, String textPhraseTitle, String textPhrasePerson, SQLiteDatabase db, boolean useUtc, long currentTimeMillis) {
        ArrayList<AgendaItemModel> retList = new ArrayList<>();

        // The phrases are pasted into LIKE literals, so quotes are doubled first. A null phrase
        // stays null and is concatenated as the text "null".
        textPhraseTitle = escapeSql(textPhraseTitle);
        textPhrasePerson = escapeSql(textPhrasePerson);

        String ssFilter;
        String seFilter;
        // Search queries read the UTC columns only with useUtc, and only when they exist.
        if(useUtc && AgendaActivityProvider.checkIfColumnExists(context, db, "tsession", "start_time_utc"))
        {
            ssFilter = "ts.start_time_utc, ";
            seFilter = "ts.end_time_utc, ";
        }else
        {
            ssFilter = "ts.start_time, ";
            seFilter = "ts.end_time, ";
        }

        String esFilter;
        String eeFilter;
        if(useUtc && AgendaActivityProvider.checkIfColumnExists(context, db, "event", "start_time_utc"))
        {
            esFilter = "e.start_time_utc, ";
            // With useUtc and existing UTC columns, the event times come from the UTC columns.
            eeFilter = "e.end_time_utc,  ";
        }else
        {
            esFilter = "e.start_time, ";
            eeFilter = "e.end_time, ";
        }



        ArrayList<StreamInfo> streamsAllOfSessonName = getStreamsOfSessions(context, db, useUtc);
        ArrayList<StreamInfo> streamsAllOfEventName = getStreamsOfEvents(context, db, useUtc);

        if (streamsAllOfSessonName != null && streamsAllOfSessonName.size() != 0) {
            retList.add(new AgendaItemModel(0, "Streams of sessions"));

            // A session also matches when any person linked to it has a name, family name or full
            // name that contains the person phrase. The leading OR joins this to the title
            // condition.
            String selectPerson = "OR ts.id in (select sp.session_id from session_person sp join contactinfo c on (sp.person_id = c.id) where c.name LIKE '%" + textPhrasePerson + "%' or c.familyname LIKE '%" + textPhrasePerson
                    + "%' or (COALESCE(c.name,'')||' '||COALESCE(c.familyname,'')) LIKE '%" + textPhrasePerson + "%')";

            // Selects columns in the layout getSearchedStreams reads: 0 to 4 as in the listing
            // query, 5 and 6 the time columns chosen above, and 7 the track.
            String selectQuery = "select v.videolink, l.name, l.link, sv.session_id, ts.name, " + ssFilter + seFilter +
                    " t.description from videostream v join session_videostream sv on (v.id = sv.videostream_id) join linkinfo l on (l.id = v.linkinfo_id) join tsession ts " +
                    "on (sv.session_id = ts.id) " + "left join session_track st on (ts.id = st.session_id) left join track t on (st.track_id = t.id) where ts.name LIKE " +
                    "'%" + textPhraseTitle + "%' " + selectPerson + " order by " + ssFilter + " ts.name";

            // The group just added is the last element, so the searched streams attach to it.
            retList.get(retList.size() - 1).setStreams(getSearchedStreams(context, selectQuery, db, 0));
        }
        if (streamsAllOfEventName != null && streamsAllOfEventName.size() != 0) {
            retList.add(new AgendaItemModel(1, "Streams of presentations"));

            // Same person match, through the people linked to each event.
            String selectPerson = "OR e.id in (select ep.event_id from event_person ep join contactinfo c on (ep.person_id = c.id) where c.name LIKE '%" + textPhrasePerson + "%' or c.familyname LIKE '%" + textPhrasePerson
                    + "%' or (COALESCE(c.name,'')||' '||COALESCE(c.familyname,'')) LIKE '%" + textPhrasePerson + "%')";

            // Uses inner joins to session and track, as the event listing does, so events without
            // a track never match.
            String selectQuery = "select v.videolink, l.name, l.link, ev.event_id, e.title, " + esFilter + eeFilter +
                    " t.description from videostream v join event_videostream ev on (v.id = ev.videostream_id) join linkinfo l on (l.id = v.linkinfo_id) join event e on (ev.event_id = e.id) join tsession ts on (ts.id = e.session_id) join session_track " +
                    "st on (ts.id = st.session_id) join track t on (st.track_id = t.id) where e.title LIKE " + "'%" + textPhraseTitle + "%' " + selectPerson + " order by " + esFilter + " e.title";

            // Passing 1 makes getSearchedStreams load event speakers instead of session chairs.
            retList.get(retList.size() - 1).setStreams(getSearchedStreams(context, selectQuery, db, 1));
            Log.d(TAG, "QUERY = " + retList.get(retList.size() - 1));
        }
        Log.d(TAG, "QUERY = " + retList);
        return retList;
    }

    // Doubles single quotes so a search phrase can be embedded in an SQL string literal
    private static String escapeSql(String text) {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Runs a prepared search query whose columns follow the layout 0 link, 1 behaviour, 2 type, 3
     * id, 4 name, 5 and 6 times, 7 track. presenceType 0 loads chairs for the id at index 3, and
     * any other value loads event speakers. The nine-argument constructor leaves place null.
     */
    public static ArrayList<StreamInfo> getSearchedStreams(Context context, String selectQuery, SQLiteDatabase db, int presenceType) {
        ArrayList<StreamInfo> streamInfoListS = new ArrayList<StreamInfo>();

        Cursor cur = db.rawQuery(selectQuery, null);

        // When no row matches, the cursor is closed and null is returned instead of an empty list.
        if (cur.getCount() == 0) {
            cur.close();
            streamInfoListS = null;
        }
        if (cur.getCount() != 0) {
            cur.moveToFirst();

            List<PersonModel> streamPersons;
            while (!cur.isAfterLast()) {
                if (presenceType == 0)
                    streamPersons = AgendaActivityProvider.getChairs(context, cur.getInt(3), db);
                else
                    streamPersons = AgendaActivityProvider.getEventInfo2(context, cur.getInt(3), db).getEventSpeakers();

                streamInfoListS.add(new StreamInfo(cur.getString(0), StreamBehaviour.fromString(cur.getString(1)), StreamType.fromString(cur.getString(2)),
                        cur.getInt(3), cur.getString(4), cur.getString(5), cur.getString(6), cur.getString(7), streamPersons));

                cur.moveToNext();
            }
        }
        // Logs 0 for the null case, so size() is not called on null.
        Log.d(TAG, "Got " + (streamInfoListS != null ? streamInfoListS.size() : 0) + " streams ");
        cur.close();

        return streamInfoListS;
    }
}
