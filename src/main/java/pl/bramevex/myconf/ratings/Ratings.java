/*
 * Keeps each congress's rating data on the device and talks to the rating web service. The
 * congress's getAndP map sets the static flags. checkRatings then downloads stats lists and writes
 * each entry to files/ratings/<congressId>/<type>/<id>/stats, recording the time in a per-congress
 * preferences file. addRating posts one vote as JSON, then writes a "voted" marker and the
 * returned stats into the same folder. wasVoted, getSessionRate and getPaperRate read those files
 * back. The synchronized methods share the class lock, so a vote and a stats download never write
 * concurrently.
 */
package pl.bramevex.myconf.ratings;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.gson.model.ratings.RateModel;
import pl.bramevex.myconf.gson.model.ratings.RateStatModel;
import pl.bramevex.myconf.user.settings.CurrentCongress;

public class Ratings {

    /**
     * Preferences file name is the congress id plus this suffix, e.g. congress 12 gives
     * "12_ratings_config".
     */
    private static final String SHARED_PREFS_FILE_POSTFIX = "_ratings_config";
    private final static String WEBSERVICE_APP_PATH = "/RatingProxy/resources/rating";
    private static final String TAG = "Ratings"; // for log messages
    private static final String[] HOSTS = new String[] {"https://ratings.example"};
    /**
     * Keys looked up in the congress's getAndP map, where only the exact value "true" enables
     * stats for papers or sessions.
     */
    private static String PAPERS_STATS_OF_RATING = "p_rating";
    private static String SESSIONS_STATS_OF_RATING = "s_rating";
    private static String RATINGS = "ratings";
    public static String SESSION = "session";
    public static String PAPER = "paper";
    public static String RATINGS_HIDDEN = "hideRatingResults";
    /**
     * Static state shared by all callers and overwritten by isRatingConfigured and
     * isRatingsHidden, so it reflects the congress checked last.
     */
    public static boolean forPapers = false;
    public static boolean forSessions = false;
    public static boolean hideRatings = false;

    private static final String RATINGS_LAST_UPDATE_KEY = "pl.bramevex.myconf.ratings.INTERVAL";
    /**
     * Minimum gap in milliseconds (one minute) between two updates.
     */
    private static final int INTERVAL = 60000;

    /**
     * Relative folder for one rated item, e.g. congress 5, type "paper", id 42 gives
     * "ratings/5/paper/42"; the stats and voted files live inside it.
     */
    private static String getStatsFilePath(int congressId, String type, int id){
        String path = RATINGS + "/" + congressId + "/" + type + "/" + id;
        return path;
    }

    /**
     * Returns true when no timestamp is stored or at least 60000 ms have passed; e.g. stored
     * 100000 and now 130000 gives a gap of 30000, so the result is false and the timestamp is
     * kept.
     */
    public static boolean isTimeToUpdateRatings(Context ctx, int congressId) {

        boolean isLastUpdate = true;

        String prefsFileName = congressId + SHARED_PREFS_FILE_POSTFIX;
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);

        Date date = new Date();

        long intervalLong = 0L;
        long dateMilis = date.getTime();

        if (sharedPreferences.contains(RATINGS_LAST_UPDATE_KEY)) {
            intervalLong = dateMilis - sharedPreferences.getLong(RATINGS_LAST_UPDATE_KEY, 0L);
            if (intervalLong < INTERVAL) {
                isLastUpdate = false;
            }
        } else {
            isLastUpdate = true;
        }

        // Storing now at check time means another call within a minute returns false even if the
        // caller never ran the update.
        if (isLastUpdate) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove(RATINGS_LAST_UPDATE_KEY);
            editor.putLong(RATINGS_LAST_UPDATE_KEY, dateMilis);
            editor.apply();
        }

        return isLastUpdate;
    }

   /**
    * When the map exists but lacks the key, the previous static value is returned unchanged rather
    * than reset to false.
    */
   public static boolean isRatingsHidden(Context ctx, CurrentCongress currentCongress) {
       AvailableCongresses ac = currentCongress.getCongressObject();
       if (ac.getAndP() != null) {

           if (ac.getAndP().containsKey(RATINGS_HIDDEN)) {
               // Case-sensitive comparison, so "TRUE" hides nothing.
               hideRatings = ac.getAndP().get(RATINGS_HIDDEN).equals("true");
           }
       } else {
           hideRatings = false;
       }

       return hideRatings;
   }

    /**
     * Returns nothing but sets forPapers and forSessions; a missing key or missing map sets the
     * flag to false.
     */
    private static void isRatingConfigured(Context ctx, CurrentCongress currentCongress ) {
        AvailableCongresses ac = currentCongress.getCongressObject();
        if (ac.getAndP() != null) {

            if (ac.getAndP().containsKey(PAPERS_STATS_OF_RATING)) {
                forPapers = ac.getAndP().get(PAPERS_STATS_OF_RATING).equals("true");
            } else {
                forPapers = false;
            }

            if (ac.getAndP().containsKey(SESSIONS_STATS_OF_RATING)) {
                forSessions = ac.getAndP().get(SESSIONS_STATS_OF_RATING).equals("true");
            } else {
                forSessions = false;
            }
        } else {
            forSessions = false;
            forPapers = false;
        }
    }

    /**
     * Returns false when offline, without sending anything. Otherwise the vote is serialised as
     * one form parameter "vote" and posted to the add endpoint.
     */
    synchronized public static boolean addRating(Context ctx, int id, int congressId, String comment, String type, int rate, String token) {

        if (!HttpConnector.isOnline(ctx))  {
            return false;
        }

        // A fresh random id on each call, so retrying the same vote sends a different id.
        UUID uuid = UUID.randomUUID();
        RateModel rateModel = new RateModel(uuid.toString(), id, congressId, comment, type, rate,token);
        String result = null;
        HashMap<String, String> values = new HashMap<>();
        values.put("vote",new Gson().toJson(rateModel));
        String url = WEBSERVICE_APP_PATH + "/add";

        result = HttpConnector.sendPost(url, //endpoint url
            HOSTS, //hosts
            values); //parameters
        // A null response counts as failure, and the voted marker is written only after a response
        // arrives.
        if (result != null) {
            try {
                // markAsVoted swallows its own errors, so a false result here comes from
                // updateSummary failing to parse the response, after the marker already exists.
                markAsVoted(ctx, congressId, id, type);
                updateSummary(ctx,result);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Downloads the stats list for one type and overwrites each item's stats file, then records
     * the update time, which is written only if parsing succeeded.
     */
    synchronized private static void getCongressRatingsStats(Context ctx, int congressId, String type) {
        if (!HttpConnector.isOnline(ctx))  {
            return;
        }

        // E.g. congress 5 and type "session" gives
        // "/RatingProxy/resources/rating/stats?congressId=5&type=session".
        String url = WEBSERVICE_APP_PATH + "/stats" + "?congressId=" + congressId + "&type=" + type;
        String result = HttpConnector.tryToGetContentAsString(url, HOSTS, null);
        if (result != null) {
            List<RateStatModel> list = new ArrayList<>();
            // The TypeToken keeps the generic element type that erasure would otherwise drop, so
            // Gson builds RateStatModel objects.
            Type listType = new TypeToken<List<RateStatModel>>() {}.getType();
            try {
                list = new Gson().fromJson(result, listType);
                if (list != null) {
                    for (RateStatModel rateStatModel: list) {
                        String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, type, rateStatModel.getId());
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // The try is per item, so one failed write does not stop the remaining
                        // items.
                        try {
                            FileOutputStream fos = new FileOutputStream(path + "/stats");
                            fos.write(new Gson().toJson(rateStatModel).getBytes());
                            fos.flush();
                            fos.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Uses commit, which writes synchronously, whereas isTimeToUpdateRatings uses
                // apply.
                String prefsFileName = congressId + SHARED_PREFS_FILE_POSTFIX;
                SharedPreferences sp = ctx.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove(RATINGS_LAST_UPDATE_KEY);
                Date date = new Date();
                editor.putLong(RATINGS_LAST_UPDATE_KEY, date.getTime());
                editor.commit();


            } catch (Exception e) {
                // Some exceptions carry no message, so a fixed text is logged instead.
                String message = null;
                if (e.getMessage() != null) {
                    message = e.getMessage();
                } else {
                    message = "Something goes wrong with Ratings.getCongressRatingsStats";
                }
                Log.e(TAG,message);
            }
        }
    }
    /**
     * Expects the response to be a single RateStatModel and files it under the model's own
     * congress, type and id, not under the values the vote was sent with.
     */
    synchronized private static void updateSummary(Context ctx, String result) {

            RateStatModel rateStatModel = new Gson().fromJson(result, RateStatModel.class);

            if (rateStatModel != null) {
                String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(rateStatModel.getCongressId(), rateStatModel.getType(), rateStatModel.getId());
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdirs();
                }
                try {
                    FileOutputStream fos = new FileOutputStream(path + "/stats");
                    fos.write(new Gson().toJson(rateStatModel).getBytes());
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
             }
    }
    /**
     * Only the file's existence matters, not its content.
     */
    public static boolean wasVoted(Context ctx, int congressId, int id, String type) {
        String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, type, id) +"/" + "voted";
        File file = new File(path);
        return (file.exists());
    }

    private static void markAsVoted(Context ctx, int congressId, int id, String type) {
        try {
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, type, id);
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            // Opening the stream creates an empty file, and that file alone is the marker.
            FileOutputStream fos = new FileOutputStream(path + "/voted");
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the stats file is missing or unreadable; lines are joined without
     * newlines, which JSON parsing tolerates.
     */
    public static RateStatModel getSessionRate(Context ctx, int congressId, int id) {
        RateStatModel rateStatModel = null;
        try {
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, SESSION, id) + "/" + "stats";
            FileInputStream fis = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder data = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
              data.append(line);
            }
            reader.close();
            fis.close();
            rateStatModel = new Gson().fromJson(data.toString(), RateStatModel.class);
        } catch (Exception e) {
            // Logs only when the exception carries a message; the null result is returned either
            // way.
            if (e.getMessage() != null) {
                pl.bramevex.myconf.common.Log.i(TAG,"No ratings for this session!");
            }
        }
        return rateStatModel;
    }

    /**
     * Config must be read first, because the flags tested next are set by isRatingConfigured.
     */
    public static void checkRatings(Context ctx, CurrentCongress currentCongress) {
        isRatingConfigured(ctx, currentCongress);
        if (forPapers) {
            getCongressRatingsStats(ctx, currentCongress.getCongressId(),PAPER);
        }
        if (forSessions) {
            getCongressRatingsStats(ctx, currentCongress.getCongressId(),SESSION);

        }
    }
    /**
     * Same as getSessionRate but reads from the "paper" folder.
     */
    public static RateStatModel getPaperRate(Context ctx, int congressId, int id) {
        RateStatModel rateStatModel = null;
        try {
            String path = ctx.getFilesDir().getAbsolutePath() + "/" + getStatsFilePath(congressId, PAPER, id) + "/" + "stats";
            FileInputStream fis = new FileInputStream(path);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
            StringBuilder data = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                data.append(line);
            }
            reader.close();
            fis.close();
            rateStatModel = new Gson().fromJson(data.toString(), RateStatModel.class);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.i(TAG,"No ratings for this paper!");
            }
        }
        return rateStatModel;
    }
}
