/*
 * Static helpers that keep the app's per-user state in Android SharedPreferences files, one named
 * file per concern and often one per congress, made by appending an id or longname to the file
 * name. The current congress file holds only an id and flags. readCurrentCongress resolves that id
 * through readLoadedCongresses, which rebuilds AvailableCongresses objects from the JSON strings
 * stored by addLoadedCongress. Every write goes through Editor.commit(), which blocks until the
 * data is written, and most setters return its success flag. saveImagesInMemory is the only method
 * here that opens databases, and it holds each congress's read lock from LockMultiton while doing
 * so.
 */
package pl.bramevex.myconf.user.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.b2match.CalendarUtils;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.ImageUpdate;
import pl.bramevex.myconf.update.LockMultiton;

/**
 * Local settings (congress ID, user created conferences list, loaded congresses hashtable, ...).
 *
 */

public class LocalSettings {

    private static final String TAG = "LocalSettings";

    /**
     * File holding the active congress id under congressIdKey plus the dedicated and download-stat
     * flags.
     */
    public final static String currentCongressPreferencesName = "current_congress";
    /**
     * File whose keys are congress ids; isCongressCustom only tests whether a key is present, and
     * no method here writes to it.
     */
    public final static String currentCongressCustomPreferencesName = "current_congress_custom";

    public static final String congressIdKey = "congressId";
    public static final String congressDedicatedKey = "dedicated";
    /**
     * One file for all congresses: each key is the congress longname plus one of the postfixes
     * below, e.g. "ABC_enable", "ABC_epoch", "ABC_uuid".
     */
    private static final String statsPreferencesName = "stats";
    private static final String statsAgreementPostfix = "_enable";
    private static final String statsLastSyncPostfix = "_epoch";
    private static final String statsUUIDPostfix = "_uuid";
    /**
     * Keys are String.valueOf(congress id), values the congress JSON that readLoadedCongresses
     * parses.
     */
    private static final String loadedCongressesPreferencesName = "loaded_congresses";
    /**
     * Prefix only; the congress id is appended, so congress 12 uses the file "user_conferences12".
     */
    private static final String userConferencesPreferencesName = "user_conferences";
    private static final String chatSettingsPreferencesName = "chat_settings";
    /**
     * Key stored in whichever SharedPreferences the caller passes to getAppUUID or createAppUUID.
     */
    private static final String APP_UUID = "user_uuid";
    public static final String CHAT_USER_NICKNAME = "user_nickname";
    /**
     * Prefix joined to the congress longname, giving one file per congress for user id, sync flag,
     * calendar id, the don't-ask flag and the last sync time.
     */
    private static final String b2matchCongressPreferencesName = "b2match_congress_";
    public static final String B2MATCH_USER_ID_KEY = "user_id";
    public static final String B2MATCH_SYNC_KEY = "sync";
    private static final String B2MATCH_DONT_ASK_AGAIN = "dont_ask";
    private static final String B2MATCH_LAST_SYNC = "epoch";
    public static final String B2MATCH_USER_CAL_KEY = "user_cal_id";
    /**
     * Prefix joined to the congress longname; keys are meeting ids and values are long calendar
     * event ids.
     */
    private static final String b2matchMeetingsPreferencesName = "b2match_meetings_";
    /**
     * Keys are congress longnames and values are conference names; addPendingDownloadsStats keeps
     * only the first name added for each longname.
     */
    private static final String pendingDownloadsStatsPreferencesName = "pending_downloads_stats";
    /**
     * STANDS and CLICKABLE each serve as both the file name and the single key in that file, so
     * the setting is global rather than per congress.
     */
    public static final String STANDS = "show_stands";
    public static final String CLICKABLE = "available_stands";
    /**
     * Stored in the default shared preferences, not in a named file.
     */
    private static final String rateAppCroutonClickedKey = "crouton_rate_clicked";

    /**
     * Key inside the current_congress file that holds CurrentCongress.isDownloadStatsJobScheduled.
     */
    public static final String congressDownloadStatSentKey = "download_stat_sent";

    /**
     * File that maps a congress name to its stored delta version string.
     */
    private static final String userDeltaVersionName = "delta3_current_version";

    /**
     * Keys have the form "congressId_standId"; values are the int votes.
     */
    private static final String standVotesPreferencesName = "stand_votes";

   /**
    * Returns null when no version is stored for that congress name.
    */
   public static String getCongressDeltaVersion(Context context, String congressName){
        SharedPreferences preferences = context.getSharedPreferences(userDeltaVersionName, Context.MODE_PRIVATE);
        return preferences.getString(congressName, null);
    }

    /**
     * The version comes first and the congress name second; the name is the key.
     */
    public static Boolean setCongressDeltaVersion(Context context, String version, String congressName){
        SharedPreferences preferences = context.getSharedPreferences(userDeltaVersionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(congressName, version);

        return editor.commit();
    }

    public static Boolean remCongressDeltaVersion(Context context, String congressName){
        SharedPreferences preferences = context.getSharedPreferences(userDeltaVersionName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(congressName);

        return editor.commit();
    }

    /**
     * Method used to read current congress data.
     * @param context Application context passed to be able to read Shared Preferences.
     */
    public static CurrentCongress readCurrentCongress(Context context) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(currentCongressPreferencesName, Context.MODE_PRIVATE);
        // Check if file exists
        if (preferences != null) {
            // Get currently loaded congresses from preferences
            Hashtable<Integer, AvailableCongresses> availableCongresses = readLoadedCongresses(context);
            // Get current congress Id
            Integer currentCongressId = preferences.getInt(congressIdKey, -1);

            // Defaults when the file has no such keys: dedicated is false, and the stats flag is
            // true, unlike a fresh CurrentCongress, which starts false.
            boolean isDedicated = preferences.getBoolean(congressDedicatedKey, false);

            boolean isScheduled = preferences.getBoolean(congressDownloadStatSentKey, true);

            // Construct CurrentCongress
            CurrentCongress currentCongress = new CurrentCongress();

            // When nothing was saved, the id is -1; looking up -1 finds no entry, so the congress
            // object becomes null.
            currentCongress.setCongressId(currentCongressId);
            // The object comes from the loaded congresses file, not from this file, so after
            // remLoadedCongress the id can remain while the object is null.
            currentCongress.setCongressObject(availableCongresses.get(currentCongressId));
            currentCongress.setDedicated(isDedicated);
            currentCongress.setDownloadStatsJobScheduled(isScheduled);
            return currentCongress;
        } else {
            return null;
        }
    }

    /**
     * Returns a table keyed by each congress's JSON "id" value, not by its preference key. It is
     * empty rather than null when nothing is stored. Dates use the pattern yyyy-MM-dd'T'HH:mm:ssZ,
     * where Z expects a numeric zone offset such as +0200 without a colon. An entry that fails to
     * parse or lacks a required field is printed and skipped, so the table can hold fewer
     * congresses than the file.
     */
    public static Hashtable<Integer, AvailableCongresses> readLoadedCongresses(Context context) {
        // Construct hashtable for return
        Hashtable<Integer, AvailableCongresses> hashtable = new Hashtable<>();
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        // Check if file exists
        if (preferences != null) {
            // Read all saved congresses from file into Map as {congressId, congressObject(JSON)} pairs
            Map<String, String> pairs = (HashMap<String, String>) preferences.getAll();
            // Check Map
            if (pairs != null && pairs.size() > 0) {
                // Construct parser
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
                // Iterate via Map entry set and add each congress into Hashtable
                for (Map.Entry<String, String> entry : pairs.entrySet()) {
                    // The try sits inside the loop, so one malformed congress does not stop the
                    // others from loading.
                    try {
                        // Construct congress JSON object
                        JSONObject congressJSON = new JSONObject(entry.getValue());
                        // Construct congress object with collected data
                        AvailableCongresses congress = new AvailableCongresses(
                                parser.parse(congressJSON.getString("startDate")),
                                parser.parse(congressJSON.getString("endDate")),
                                congressJSON.getString("path"),
                                congressJSON.getInt("id"),
                                congressJSON.getInt("localId"),
                                congressJSON.getString("name"),
                                congressJSON.getString("longname"),
                                congressJSON.getString("place"));
                        // Inject JSON object into Congress object
                        congress.setJsonObject(congressJSON);

                        // The optional "and_p" array holds {keyV, valV} objects that are flattened
                        // into a map. An empty array leaves the map unset, and a repeated keyV
                        // keeps the later value.
                        if(congressJSON.has("and_p")){
                            if(congressJSON.getJSONArray("and_p").length()>0) {
                                JSONArray jsonArray = congressJSON.getJSONArray("and_p");
                                HashMap<String, String> h = new HashMap(jsonArray.length());

                                for(int i=0; i< jsonArray.length(); i++){
                                    JSONObject jo = jsonArray.getJSONObject(i);
                                    h.put(jo.getString("keyV"),jo.getString("valV"));
                                }

                                congress.setAndP(h);
                            }
                        }

                        // icon and banner are optional and are set only when the JSON has them.
                        if(congressJSON.has("icon")){
                            congress.setIcon(congressJSON.getString("icon"));
                        }

                        if(congressJSON.has("banner")){
                            congress.setBanner(congressJSON.getString("banner"));
                        }

                        // Two stored entries with the same JSON "id" collapse into one, and the
                        // one iterated last wins.
                        hashtable.put(congress.getId(), congress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
        return hashtable;
    }

    /**
     * Reads the per-congress file written by setUserConferences. Each key is parsed as an int
     * conference id and each value is the name. Returns null, not an empty list, when the file is
     * empty. A non-numeric key throws NumberFormatException, which is not caught here.
     */
    public static ArrayList<UserConference> readUserConferencesTEMP(Context context, int congressId) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(userConferencesPreferencesName + congressId, Context.MODE_PRIVATE);
        // Check if file exists
        if (preferences != null) {
            Map<String, String> pairs = (HashMap<String, String>) preferences.getAll();

            if (pairs != null && pairs.size() > 0) {
                ArrayList<UserConference> userConferences = new ArrayList<>();

                for (Map.Entry<String, String> entry : pairs.entrySet()) {
                    UserConference tmp = new UserConference();
                    tmp.setConferenceId(Integer.parseInt(entry.getKey()));
                    tmp.setConferenceName(entry.getValue());
                    userConferences.add(tmp);
                }

                // SharedPreferences keeps no order, so the list is sorted here using
                // UserConference's natural ordering.
                Collections.sort(userConferences);
                return userConferences;
            }
        }
        return null;
    }

    /**
     * Sets current congress settings to Shared Preferences.
     * @param context Application context.
     * @param currentCongress CurrentCongress object to be saved.
     * @return true if saved successful.
     */
    public static Boolean setCurrentCongress(Context context, CurrentCongress currentCongress) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(currentCongressPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();
        // Put into file
        editor.putInt(congressIdKey, currentCongress.getCongressId());
        // Only the id and the two flags are written; the congress object is resolved again from
        // the loaded congresses when the state is read.
        editor.putBoolean(congressDedicatedKey, currentCongress.isDedicated());
        editor.putBoolean(congressDownloadStatSentKey, currentCongress.isDownloadStatsJobScheduled());
        // Return status of saving file - true if success
        return editor.commit();
    }

    /**
     * Clears every key in the file. A later readCurrentCongress then yields id -1, dedicated false
     * and stats scheduled true. The result of commit() is not returned.
     */
    public static void unsetCurrentCongress(Context context) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(currentCongressPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        preferences.edit().clear().commit();
    }

    /**
     * Add a loaded congress to Shared Preferences file.
     * @param context Application context.
     * @param congress AvailableCongresses object.
     * @return true if saved successful.
     */
    public static Boolean addLoadedCongress(Context context, AvailableCongresses congress, String congressJson) {
        // Construct Shared Preferences
        SharedPreferences preferences = context.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();
        // Get congressID
        String congressId = String.valueOf(congress.getId());

        // Replaces any JSON already stored under this id. readLoadedCongresses parses this string
        // later, so it must contain startDate, endDate, path, id, localId, name, longname and
        // place.
        editor.putString(congressId, congressJson);

        // Return status of saving file
        return editor.commit();
    }

    /**
     * Performs the same write as addLoadedCongress: putString overwrites the JSON stored under the
     * congress id.
     */
    public static Boolean updateLoadedCongress(Context context, AvailableCongresses congress, String congressJson) {
        // Construct Shared Preferences
        SharedPreferences preferences = context.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();
        // Get congressID
        String congressId = String.valueOf(congress.getId());

        editor.putString(congressId, congressJson);

        // Return status of saving file
        return editor.commit();
    }

    /**
     * Removes a congress from current opened congress file.
     * @param context The context of execution.
     * @param congress Congress to be removed from current opened congress file.
     * @return True if congress was removed successfully.
     */
    public static Boolean remLoadedCongress(Context context, AvailableCongresses congress) {
        // Construct Shared Preferences
        SharedPreferences preferences = context.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();
        // Get congressID
        String congressId = String.valueOf(congress.getId());
        // Remove appropriate values
        editor.remove(congressId);
        // Return status of saving file
        return editor.commit();
    }

    /**
     * Checks if given congress is downloaded and stored in Shared Preferences.
     * @param context Application context.
     * @param congress AvailableCongresses object.
     * @return true if this congress is already downloaded, false if not.
     */
    public static Boolean isCongressDownloaded(Context context, AvailableCongresses congress) {
        // Construct Shared Preferences
        SharedPreferences preferences = context.getSharedPreferences(loadedCongressesPreferencesName, Context.MODE_PRIVATE);
        // Construct congressId
        String congressId = String.valueOf(congress.getId());
        // Return status of congress check
        return preferences.contains(congressId);
    }

    /**
     * Tests only whether the congress id exists as a key in the current_congress_custom file; the
     * stored value is never read.
     */
    public static Boolean isCongressCustom(Context context, AvailableCongresses congress) {
        // Construct Shared Preferences
        SharedPreferences preferences = context.getSharedPreferences(currentCongressCustomPreferencesName, Context.MODE_PRIVATE);
        // Construct congressId
        String congressId = String.valueOf(congress.getId());
        // Return status of congress check
        return preferences.contains(congressId);
    }

    /**
     * Sets user conferences to Shared Preferences.
     * @param context Application context.
     * @param userConferences ArrayList with UserConference objects to be saved.
     * @return true if saved successful.
     */
    public static Boolean setUserConferences(Context context, ArrayList<UserConference> userConferences, int congressId) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(userConferencesPreferencesName + congressId, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();
        // Clear file from all settings
        editor.clear();

        // Sort conferences
        Collections.sort(userConferences);

        // Put all UserConference objects
        for (int i = 0; i < userConferences.size(); i++){
            // All puts share one editor after clear(), so the commit replaces the whole file. The
            // earlier sort reorders the caller's list in place but does not fix the stored order.
            // A repeated conference id keeps the last name.
            editor.putString(String.valueOf(userConferences.get(i).getConferenceId()), userConferences.get(i).getConferenceName());
        }
        // Return status of saving file - true if success
        return editor.commit();
    }

    /**
     * Removes every key from the per-congress file. readUserConferencesTEMP then returns null for
     * that congress.
     */
    public static Boolean deleteUserConferenceOfParticularCongress(Context context, int congressId){
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(userConferencesPreferencesName + congressId, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();
        // Clear file from all settings
        editor.clear();

        return editor.commit();
    }

    /**
     * Counts loaded congresses whose getName() equals the argument. saveImagesInMemory opens
     * databases by getName(), so a result of 2 means two loaded congresses map to the same
     * database name.
     */
    public static int numOfCongWithTheSameDB(String longname, Context context){
        int cntCongresses = 0;
        for (AvailableCongresses availableCongress: readLoadedCongresses(context).values()) {
            if(availableCongress.getName().equals(longname)) {
                cntCongresses++;
            }
        }
        return cntCongresses;
    }

    /**
     * For each loaded congress, it takes the LockMultiton read lock for the congress name, opens
     * that database and runs ImageUpdate. It returns the sum of the saveImages() results, and 0
     * when no congress is loaded.
     */
    public static int saveImagesInMemory(Context context){
        int ret=0;
        Hashtable<Integer, AvailableCongresses> hashtable = readLoadedCongresses(context);

        // readLoadedCongresses never returns null here, so in practice only the size check
        // matters.
        if(hashtable!=null && hashtable.size()>0){
                Hashtable<Integer, AvailableCongresses> congComp = new Hashtable<>();
                congComp.putAll(hashtable);

                for(AvailableCongresses con: congComp.values()){
                    String longname=con.getName();

                    // One lock per congress name. The read lock lets other readers of the same
                    // name proceed but waits while a writer holds that name's write lock.
                    ReentrantReadWriteLock congressLock = LockMultiton.getInstance(longname);
                    ReentrantReadWriteLock.ReadLock readLock = congressLock.readLock();
                    readLock.lock();
                    try {
                        DataBaseHelper dataBaseHelper = DataBaseHelper.getInstance(context, longname);
                        SQLiteDatabase myReadableDB = dataBaseHelper.openDatabase();
                        try {
                            // The first argument is the congress name with "_images" appended,
                            // e.g. "ABC_images".
                            ImageUpdate imageUpdate = new ImageUpdate(longname+"_images", context, myReadableDB);
                            ret+=imageUpdate.saveImages();
                        } finally {
                            // The database is closed in the inner finally, even when saveImages
                            // throws, and this happens before the read lock is released in the
                            // outer finally.
                            dataBaseHelper.closeDatabase();
                        }
                    } finally {
                        readLock.unlock();
                    }
                }
        }

        return ret;
    }

    public static Boolean setStandVote(Context context, int congressId, int standId, int vote) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(standVotesPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        // For example, congress 12 and stand 5 give the key "12_5"; a new vote overwrites the old
        // one.
        String standId_ = Integer.toString(congressId)+"_"+Integer.toString(standId);
        editor.putInt(standId_, vote);

        return editor.commit();
    }

    /**
     * Returns the stored vote, or null when the stand has no vote for that congress.
     */
    public static Integer checkIfVoted(Context context, int congressId, int standId) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(standVotesPreferencesName, Context.MODE_PRIVATE);

        if(preferences!=null){
            String standId_ = Integer.toString(congressId)+"_"+Integer.toString(standId);
            int standVote=preferences.getInt(standId_, -1);
            // -1 doubles as the "absent" marker, so a vote of -1 saved by setStandVote reads back
            // as null.
            if(standVote!=-1){
                return standVote;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public static Boolean setB2matchAccount(Context context, String congressLongname, String b2matchUserId, Boolean b2matchSync, String b2matchUserCal) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchCongressPreferencesName+congressLongname, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        // The user id is always written; per the Android API, a null id removes the key.
        editor.putString(B2MATCH_USER_ID_KEY, b2matchUserId);
        // The sync flag and calendar id are written only when b2matchSync is non-null; otherwise
        // their earlier values stay.
        if(b2matchSync!=null) {
            editor.putBoolean(B2MATCH_SYNC_KEY, b2matchSync);
            editor.putString(B2MATCH_USER_CAL_KEY, b2matchUserCal);
        }

        // Saving an account also sets the don't-ask flag, which is the value
        // isB2matchAccountConfigured reports.
        editor.putBoolean(B2MATCH_DONT_ASK_AGAIN, true);

        return editor.commit();
    }

    /**
     * Sets the same flag without storing a user id, so isB2matchAccountConfigured becomes true
     * while isB2MatchIdConfigured stays false.
     */
    public static Boolean setB2matchDontAskAgain(Context context, String congressLongname) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchCongressPreferencesName+congressLongname, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(B2MATCH_DONT_ASK_AGAIN, true);

        return editor.commit();
    }

    public static Boolean setB2matchLastSyncTime(Context context, String congressLongname, long lastSyncTime){
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchCongressPreferencesName+congressLongname, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        // Stored per congress file under the "epoch" key; getB2matchLastSyncTime returns 0 until
        // this is written.
        editor.putLong(B2MATCH_LAST_SYNC, lastSyncTime);

        return editor.commit();
    }

    public static long getB2matchLastSyncTime(Context context, String congressLongname){
        return context.getSharedPreferences(b2matchCongressPreferencesName+congressLongname, Context.MODE_PRIVATE).getLong(B2MATCH_LAST_SYNC, 0L);
    }

    /**
     * Reports the don't-ask flag (false if never set), not whether a user id is stored.
     */
    public static Boolean isB2matchAccountConfigured(Context context, String congressLongname) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchCongressPreferencesName+congressLongname, Context.MODE_PRIVATE);
        // Return status of congress check
        return preferences.getBoolean(B2MATCH_DONT_ASK_AGAIN, false);
    }

    /**
     * True only when a user id string is stored in the congress's b2match file.
     */
    public static Boolean isB2MatchIdConfigured(Context context, String congressLongname) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchCongressPreferencesName+congressLongname, Context.MODE_PRIVATE);
        // Return status of congress check
        if(preferences.getString(B2MATCH_USER_ID_KEY, null)!=null)
            return true;

        return false;
    }

    /**
     * Returns the raw per-congress file so callers can read the public B2MATCH_* keys directly.
     */
    public static SharedPreferences getB2matchAccountConfig(Context context, String congressLongname) {
        // Get shared preferences
        return context.getSharedPreferences(b2matchCongressPreferencesName+congressLongname, Context.MODE_PRIVATE);

    }

    /**
     * When remove is true, each stored calendar event is first deleted through CalendarUtils. The
     * meetings file is then cleared, and the account file is cleared only if that commit
     * succeeded. Returns true only when both commits succeed.
     */
    public static Boolean deleteB2matchAccount(Context context, String congressLongname, boolean remove) {
        boolean status;
        // Get shared preferences
        SharedPreferences preferences2 = context.getSharedPreferences(b2matchMeetingsPreferencesName+congressLongname, Context.MODE_PRIVATE);
        if(remove) {
            // The cast relies on every value being a Long, as written by addMeetingCalId.
            Map<String, Long> meetings = (Map<String, Long>) preferences2.getAll();
            for (String meetingId : meetings.keySet()) {
                CalendarUtils.deleteMeetingFromPersonalCalendar(context, meetings.get(meetingId));
            }
        }

        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.clear();
        status=editor2.commit();
        // If clearing the meetings fails, the account settings are left untouched and false is
        // returned.
        if (status) {
            SharedPreferences preferences = context.getSharedPreferences(b2matchCongressPreferencesName + congressLongname, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            status = editor.commit();

            if (status)
                return true;
            else
                return false;
        }

        return false;
    }

    /**
     * Returns -1 when no calendar event id is stored for the meeting.
     */
    public static long getMeetingCalId(Context context, String congressLongname, String meetingId) {

        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchMeetingsPreferencesName+congressLongname, Context.MODE_PRIVATE);

        if(preferences!=null)
            return preferences.getLong(meetingId, -1L);
        else
            return -1L;
    }

    public static Boolean addMeetingCalId(Context context, String congressLongname, String meetingId, long calId) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchMeetingsPreferencesName+congressLongname, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        // A second call with the same meeting id overwrites the stored calendar id.
        editor.putLong(meetingId, calId);

        return editor.commit();
    }

    public static Boolean removeMeetingCalId(Context context, String congressLongname, String meetingId) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(b2matchMeetingsPreferencesName+congressLongname, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(meetingId);

        return editor.commit();
    }

    /**
     * An unchecked cast of getAll(); the values are the Longs written by addMeetingCalId.
     */
    public static Map<String, Long> getB2matchMeetingsCalIds(Context context, String congressLongname) {
        return (Map<String, Long>) context.getSharedPreferences(b2matchMeetingsPreferencesName+congressLongname, Context.MODE_PRIVATE).getAll();
    }

    public static Boolean setStatsEnabled(Context context, String congressLongname, boolean status) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        // The key is the longname plus "_enable", e.g. "ABC_enable".
        editor.putBoolean(congressLongname + statsAgreementPostfix, status);

        return editor.commit();
    }

    public static Boolean setStatsLastSyncTime(Context context, String congressLongname, long lastSyncTime){
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        editor.putLong(congressLongname + statsLastSyncPostfix, lastSyncTime);

        return editor.commit();
    }

    /**
     * Called only by getStatsUUID to persist a newly generated id.
     */
    private static Boolean setStatsUUID(Context context, String congressLongname, String uuid){
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(congressLongname + statsUUIDPostfix, uuid);

        return editor.commit();
    }

    /**
     * Defaults to true, so statistics count as enabled until setStatsEnabled stores false.
     */
    public static Boolean isStatsEnabled(Context context, String congressLongname) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE);
        // Return status of congress check
        return preferences.getBoolean(congressLongname + statsAgreementPostfix, true);
    }

    /**
     * Returns 0 when no sync time has been stored for the congress.
     */
    public static long getStatsLastSyncTime(Context context, String congressLongname) {
        return context.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE).getLong(congressLongname + statsLastSyncPostfix, 0L);
    }

    /**
     * UUID.randomUUID produces a random type 4 UUID in its standard string form.
     */
    private static String prepareUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the stored per-congress id, or creates and saves one on first use. A first call for
     * "ABC" stores it under "ABC_uuid", and later calls return the same value. The commit result
     * of setStatsUUID is not checked; if that write fails, the next call generates a new id.
     */
    public static String getStatsUUID(Context context, String congressLongname){
        String uuid = context.getSharedPreferences(statsPreferencesName, Context.MODE_PRIVATE).getString(congressLongname + statsUUIDPostfix, null);
        if(uuid==null) {
            uuid = prepareUUID();
            setStatsUUID(context, congressLongname, uuid);
        }
        return uuid;
    }

    /**
     * The chat settings file; callers pass it to getAppUUID, createAppUUID and
     * getChatUserNickname, which work on any preferences they are given.
     */
    public static SharedPreferences getChatConfig(Context context) {
        // Get shared preferences
        return context.getSharedPreferences(chatSettingsPreferencesName, Context.MODE_PRIVATE);

    }

    /**
     * The nickname is read back through getChatUserNickname and the CHAT_USER_NICKNAME key.
     */
    public static Boolean setChatSettings(Context context, String chatUserNickname) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(chatSettingsPreferencesName, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(CHAT_USER_NICKNAME, chatUserNickname);

        return editor.commit();
    }

    /**
     * Returns null when the app UUID has not been created yet; createAppUUID creates it.
     */
    public static String getAppUUID(SharedPreferences preferences) {
        if(preferences.contains(APP_UUID))
            return preferences.getString(APP_UUID, null);
        else
            return null;
    }

    public static String getChatUserNickname(SharedPreferences preferences) {
        if(preferences.contains(CHAT_USER_NICKNAME))
            return preferences.getString(CHAT_USER_NICKNAME, null);
        else
            return null;
    }

    /**
     * Returns the existing id, or generates and stores one. The generated id is returned even if
     * commit() fails, in which case a later call creates a different one.
     */
    public static String createAppUUID(SharedPreferences preferences) {
        if(preferences.contains(APP_UUID)) {
            return preferences.getString(APP_UUID, null);
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            String uuid = prepareUUID();
            editor.putString(APP_UUID, uuid);
            editor.commit();
            return uuid;
        }
    }

    /**
     * Returns false both when the flag was never written and when it is stored as false.
     */
    public static boolean wasRateCroutonClicked(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        if(pref.contains(rateAppCroutonClickedKey)) {
            return pref.getBoolean(rateAppCroutonClickedKey, false);
        } else {
            return false;
        }
    }

    /**
     * Always writes true; nothing in this class sets it back to false.
     */
    public static void setRateCroutonClicked(Context context) {
        boolean newValue = true;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(rateAppCroutonClickedKey, newValue);
        editor.commit();
    }

    public static Boolean addPendingDownloadsStats(Context context, String congressLongname, String conferenceName) {
        SharedPreferences preferences = context.getSharedPreferences(pendingDownloadsStatsPreferencesName, Context.MODE_PRIVATE);

        // Only the first conference name per congress is kept. After add("ABC", "c1"), add("ABC",
        // "c2") writes nothing, so "c1" stays.
        if(!preferences.contains(congressLongname)) {
            SharedPreferences.Editor editor = preferences.edit();

            editor.putString(congressLongname, conferenceName);

            return editor.commit();
        }

        // Reports success when an entry already exists, although nothing was written.
        return true;
    }

    public static Boolean removePendingDownloadsStats(Context context, String congressLongname) {
        SharedPreferences preferences = context.getSharedPreferences(pendingDownloadsStatsPreferencesName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();

        editor.remove(congressLongname);

        return editor.commit();
    }

    /**
     * Returns a copy of every pending entry as congress longname to conference name.
     */
    public static Map<String, String> getAllPendingDownloadsStats(Context context) {
        Map<String, String> map;

        SharedPreferences preferences = context.getSharedPreferences(pendingDownloadsStatsPreferencesName, Context.MODE_PRIVATE);

        map = new HashMap<>();

        // getAll() is copied into a new HashMap, because Android documents that the map getAll
        // returns must not be modified.
        map.putAll((Map<String, String>) preferences.getAll());

        return map;
    }

    /**
     * A single global flag, not per congress; getStandsVisibility returns false until this is set.
     */
    public static Boolean setStandsVisibility(Context context, Boolean isVisible) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(STANDS, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(STANDS, isVisible);

        return editor.commit();
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static Boolean getStandsVisibility(Context context){
        return context.getSharedPreferences(STANDS, Context.MODE_PRIVATE).getBoolean(STANDS, false);
    }


    /**
     * A single global flag stored under CLICKABLE as both the file name and the key.
     */
    public static Boolean setStandsAvailability(Context context, Boolean clickable) {
        // Get shared preferences
        SharedPreferences preferences = context.getSharedPreferences(CLICKABLE, Context.MODE_PRIVATE);
        // Save settings to the file
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(CLICKABLE, clickable);

        return editor.commit();
    }

    /**
     * Defaults to false when the flag was never written.
     */
    public static Boolean getStandsAvailability(Context context){
        return context.getSharedPreferences(CLICKABLE, Context.MODE_PRIVATE).getBoolean(CLICKABLE, false);
    }
}
