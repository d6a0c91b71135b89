/*
 * Collects tweets for a congress from its official Twitter channel and from the hashtags linked to
 * it in the SQLite database. Each feed keeps its state in its own SharedPreferences file named
 * congress id, underscore, feed name and a channel or hashtag suffix; the state holds the stored
 * name, an enabled flag and the cached tweets as JSON. getTagsMetadata and getChannelMetadata read
 * that file, or create it, and return the cached tweets with the highest id. When the device is
 * online, fromHashtag and fromChannel ask for new tweets since that id, using a fresh bearer token
 * each time, and write the cached and new tweets back to the file. The OnlyLocal variants return
 * the cached tweets alone, and disabled feeds are skipped everywhere.
 */
package pl.bramevex.myconf.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.codec.binary.Base64;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.gson.model.news.Tweet;
import pl.bramevex.myconf.gson.model.news.TwitterMetadata;
import pl.bramevex.myconf.gson.model.news.TwitterType;
import pl.bramevex.myconf.gson.model.news.UserTimeline;

public class TwitterProvider {
    /**
     * Created lazily by getInstance; the constructor is private, so callers can only get the
     * instance that way.
     */
    private static TwitterProvider instance;

    /**
     * Consumer credentials that encodeKeys turns into the Basic Authorization header for the token
     * request.
     */
    private final String CUSTOMER_KEY = "YOUR_CONSUMER_KEY";
    private final String CUSTOMER_SECRET = "YOUR_CONSUMER_SECRET";

    private static final String TAG = "TwitterProvider";

    /**
     * Suffixes for the preference file names; for example, congress 7 with channel "conf" uses the
     * file "7_conf_TWM", and the hashtag "conf" uses "7_conf_HTWM", so a channel and a hashtag
     * with the same name never share a file.
     */
    public final String SHARED_PREFS_CHANNEL_POSTFIX = "_TWM";
    public final String SHARED_PREFS_HASHTAG_POSTFIX = "_HTWM";
    /**
     * Keys inside each feed's preference file, all written together when getTagsMetadata or
     * getChannelMetadata first create the feed.
     */
    private final String TWITTER_NAME_KEY = "twitter_name";
    private final String CONGRESS_ID_KEY = "congress_id";
    private final String TWEETS_JSON_KEY = "tweets";
    /**
     * Every reader falls back to true when this flag is missing, so a feed counts as enabled until
     * setDisabled has written false.
     */
    private final String CHANNEL_ENABLED_FLAG = "enabled";

    /**
     * The query ends with a percent-encoded '#', so the hashtag is appended without its own '#',
     * followed by a since_id parameter.
     */
    private final String HASHTAG_BASE_URL = "https://api.twitter.com/1.1/search/tweets.json?tweet_mode=extended&q=%23";
    private final String CHANNEL_BASE_URL = "https://api.twitter.com/1.1/statuses/user_timeline.json?"
        + "tweet_mode=extended&screen_name=";
    private final String TWITTER_OATH_URL = "https://api.twitter.com/oauth2/token";

    private TwitterProvider() {
    }

    /**
     * Synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public synchronized static TwitterProvider getInstance() {
        if (instance == null) {
            instance = new TwitterProvider();
        }

        return instance;
    }

    /**
     * Disables a twitter channel or hastag feed
     *
     * @param context   App context
     * @param congresId Congress ID
     * @param name      Hashtag or channel name
     * @param type      TAG for hastag, CHANNEL for channel
     */
    public synchronized void setDisabled(Context context, int congresId, String name, TwitterType type) {
        // Starts as null; only the CHANNEL and TAG cases assign a preference file.
        SharedPreferences sharedPrefs = null;
        switch (type) {
            case CHANNEL:
                sharedPrefs = context.getSharedPreferences(congresId + "_" + name + SHARED_PREFS_CHANNEL_POSTFIX,
                    Context.MODE_PRIVATE);
                break;
            case TAG:
                sharedPrefs = context.getSharedPreferences(congresId + "_" + name + SHARED_PREFS_HASHTAG_POSTFIX,
                    Context.MODE_PRIVATE);
                break;
        }

        // Writes only when the flag already exists, that is, after the feed has been created by
        // getTagsMetadata or getChannelMetadata; for a feed never loaded, this call changes
        // nothing.
        if (sharedPrefs.contains(CHANNEL_ENABLED_FLAG)) {
            Editor editor = sharedPrefs.edit();
            editor.putBoolean(CHANNEL_ENABLED_FLAG, false);
            // commit writes to disk synchronously before the method returns.
            editor.commit();
        }
    }

    /**
     * Enables a twitter channel or hastag feed
     *
     * @param context   App context
     * @param congresId Congress ID
     * @param name      Hashtag or channel name
     * @param type      TAG for hastag, CHANNEL for channel
     */
    public synchronized void setEnabled(Context context, int congresId, String name, TwitterType type) {
        SharedPreferences sharedPrefs = null;
        switch (type) {
            case CHANNEL:
                sharedPrefs = context.getSharedPreferences(congresId + "_" + name + SHARED_PREFS_CHANNEL_POSTFIX,
                    Context.MODE_PRIVATE);
                break;
            case TAG:
                sharedPrefs = context.getSharedPreferences(congresId + "_" + name + SHARED_PREFS_HASHTAG_POSTFIX,
                    Context.MODE_PRIVATE);
                break;
        }

        // Same rule as setDisabled: a feed that has never been loaded is left untouched.
        if (sharedPrefs.contains(CHANNEL_ENABLED_FLAG)) {
            Editor editor = sharedPrefs.edit();
            editor.putBoolean(CHANNEL_ENABLED_FLAG, true);
            editor.commit();
        }
    }

    /**
     * Checks if metada for particular congress ID were maid up in database.
     *
     * @param context   App context
     * @param congressId Congress ID
     * @return True if metadata were maid up
     */
    public static boolean haveMetadata(Context context, int congressId, SQLiteDatabase dBase) {
        // Static, and the context is not used; the result is true as soon as the query returns at
        // least one row, whatever the row holds.
        Boolean haveMetadata = false;
        String[] selectionArgs = new String[]{String.valueOf(congressId)};
        String rawQuery = "select io.id from congress c, congress_info ci, info io join infotype inf on (io.infotype_id = inf.id) "
            + "where inf.other = 3 and ci.congress_id = c.id and ci.info_id = io.id and c.id = ?";

        // Only the row count is read below, so the selected column does not matter.
        Log.d(TAG, "QUERY = " + rawQuery);
        Cursor cursor = dBase.rawQuery(rawQuery, selectionArgs);

        if (cursor.getCount() > 0) {
            haveMetadata = true;
        }

        Log.d(TAG, "Got metadata " + haveMetadata.toString());

        // The cursor is closed before returning so the database resources are released on both
        // outcomes.
        cursor.close();
        return haveMetadata;
    }

    /**
     * Builds light metadata with no tweets and lastId 1, only for feeds whose preference file
     * already holds a name; unlike getTagsMetadata and getChannelMetadata, it never creates a
     * preference file.
     */
    public List<TwitterMetadata> getMetadataLite(Context context, int congressID, SQLiteDatabase dBase) {
        List<TwitterMetadata> metadataList = new ArrayList<TwitterMetadata>();

        String offChannel = getOfficialChannel(context, congressID, dBase);
        // getOfficialChannel returns null when the congress row is missing, and then the channel
        // part is skipped.
        if (offChannel != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(
                congressID + "_" + offChannel + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);
            if (sharedPrefs.contains(TWITTER_NAME_KEY)) {
                String twitterName = sharedPrefs.getString(TWITTER_NAME_KEY, null);
                // Defaults to true, the same default as everywhere else.
                boolean isEnabled = sharedPrefs.getBoolean(CHANNEL_ENABLED_FLAG, true);
                metadataList.add(
                    new TwitterMetadata(congressID, twitterName, isEnabled, null, 1, TwitterType.CHANNEL));
            }
        }

        List<String> tags = getTags(context, congressID, dBase);
        // getTags returns null rather than an empty list when no rows match.
        if (tags != null) {
            for (String tag : tags) {
                SharedPreferences sharedPrefs = context.getSharedPreferences(
                    congressID + "_" + tag + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);
                if (sharedPrefs.contains(TWITTER_NAME_KEY)) {
                    String twitterName = sharedPrefs.getString(TWITTER_NAME_KEY, null);
                    boolean isEnabled = sharedPrefs.getBoolean(CHANNEL_ENABLED_FLAG, true);
                    metadataList.add(
                        new TwitterMetadata(congressID, twitterName, isEnabled, null, 1, TwitterType.TAG));
                }
            }
        }

        return metadataList;
    }

    /**
     * Retrieves metadata for twitter hashtag feed from shared preferences instance. If metadata for given hashtag was
     * not maid up, instantiates new TwitterMetadata object and creates feed into shared preferences.
     * If creating, sets hastag feed as enabled.
     *
     * @param context Application context
     * @param hashtag Hashtag feed name
     * @return TwitterMetada object for hashtag feed
     */
    private TwitterMetadata getTagsMetadata(Context context, int congressId, String hashtag) {
        TwitterMetadata metadata = null;

        SharedPreferences prefs = context.getSharedPreferences(
            congressId + "_" + hashtag + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);

        // A stored name means the feed was created earlier, so its cached tweets and flag are
        // reused.
        if (prefs.contains(TWITTER_NAME_KEY)) {
            String twitterName = prefs.getString(TWITTER_NAME_KEY, null);
            String tweetsJson = prefs.getString(TWEETS_JSON_KEY, null);
            boolean isEnabled = prefs.getBoolean(CHANNEL_ENABLED_FLAG, true);

            List<Tweet> tweets = null;
            // No JSON is stored right after creation, because the creation branch puts a null
            // string, so the tweet list stays null until a fetch saves one.
            if (tweetsJson != null) {
                Type listType = new TypeToken<List<Tweet>>() {
                }.getType();
                tweets = new Gson().fromJson(tweetsJson, listType);
                if (tweets == null) {
                    tweets = null;
                }
            }

            // 1 is the since_id used when nothing is cached, so the first request asks for tweets
            // with any id above 1.
            long lastId = 1;
            // The sort and reverse leave the cached list in descending natural order, and max then
            // takes the greatest tweet under Tweet's compareTo; its id becomes the since_id for
            // the next fetch.
            if (tweets != null && tweets.size() > 0) {
                Collections.sort(tweets);
                Collections.reverse(tweets);
                Tweet lastTweet = Collections.max(tweets);
                lastId = lastTweet.getId();
            }

            metadata = new TwitterMetadata(congressId, twitterName, isEnabled, tweets, lastId, TwitterType.TAG);
        } else {
            // First sight of this hashtag: the feed is persisted as enabled, with the hashtag as
            // its name and no tweets, so later calls take the branch above.
            metadata = new TwitterMetadata(congressId, hashtag, true, null, 1, TwitterType.TAG);

            Editor editor = prefs.edit();
            editor.putString(TWEETS_JSON_KEY, null);
            editor.putBoolean(CHANNEL_ENABLED_FLAG, true);
            editor.putString(TWITTER_NAME_KEY, hashtag);
            editor.putInt(CONGRESS_ID_KEY, congressId);
            editor.commit();
        }

        return metadata;
    }

    /**
     * Retrieves metadata for twitter channel feed from shared preferences instance. If metadata for given channel was
     * not maid up, instantiates new TwitterMetadata object and creates feed into shared preferences.
     * If creating, sets channel feed as enabled.
     *
     * @param context Application context
     * @param channel Channel feed name
     * @return TwitterMetada object for channel feed
     */
    private TwitterMetadata getChannelMetadata(Context context, int congressId, String channel) {
        TwitterMetadata metadata = null;

        SharedPreferences prefs = context.getSharedPreferences(
            congressId + "_" + channel + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);

        // Same logic as getTagsMetadata, except that the metadata name comes from the channel
        // argument and not from the stored name.
        if (prefs.contains(TWITTER_NAME_KEY)) {
            String tweetsJson = prefs.getString(TWEETS_JSON_KEY, null);
            boolean isEnabled = prefs.getBoolean(CHANNEL_ENABLED_FLAG, true);

            List<Tweet> tweets = null;
            if (tweetsJson != null) {
                Type listType = new TypeToken<List<Tweet>>() {
                }.getType();
                tweets = new Gson().fromJson(tweetsJson, listType);
                if (tweets == null) {
                    tweets = null;
                }
            }

            // Here too, lastId is the id of the greatest cached tweet, or 1 when nothing is
            // cached.
            long lastId = 1;
            if (tweets != null && tweets.size() > 0) {
                Collections.sort(tweets);
                Collections.reverse(tweets);
                Tweet lastTweet = Collections.max(tweets);
                lastId = lastTweet.getId();
            }

            metadata = new TwitterMetadata(congressId, channel, isEnabled, tweets, lastId, TwitterType.CHANNEL);
        } else {
            metadata = new TwitterMetadata(congressId, channel, true, null, 1, TwitterType.CHANNEL);

            Editor editor = prefs.edit();
            editor.putString(TWEETS_JSON_KEY, null);
            editor.putBoolean(CHANNEL_ENABLED_FLAG, true);
            editor.putString(TWITTER_NAME_KEY, channel);
            editor.putInt(CONGRESS_ID_KEY, congressId);
            editor.commit();
        }

        return metadata;
    }

    /**
     * Gets official Twitter channel name for given congress.
     *
     * @param context   App context
     * @param congressId Congress ID
     * @param dBase     Writable database
     * @return Official twitter channel
     */
    public String getOfficialChannel(Context context, int congressId, SQLiteDatabase dBase) {
        // Returns the twitter column of the first matching congress row; that value may itself be
        // null or the text "null", which fromChannel and fromChannelOnlyLocal check for.
        String[] selectionArgs = new String[]{String.valueOf(congressId)};
        String rawQuery = "select twitter from congress where id = ?";

        Log.d(TwitterProvider.class.getName(), "QUERY = " + rawQuery);
        Cursor cursor = dBase.rawQuery(rawQuery, selectionArgs);

        // No congress row gives null, not an empty string.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        String channelName = cursor.getString(0);
        cursor.close();
        return channelName;
    }

    /**
     * Gets all twitter hashtags tags assigned to given congress into database.
     *
     * @param context App context
     * @param congressId Congress ID
     * @param dBase Writable database
     * @return List of hashtags for congress
     */
    public List<String> getTags(Context context, int congressId, SQLiteDatabase dBase) {
        String[] selectionArgs = new String[]{String.valueOf(congressId)};
        // Collects the description of each information row linked to the congress through info,
        // infotype and congress_info, keeping only rows whose infotype has other equal to 3.
        String rawQuery = "select i.description from information i, info inf, infotype it, congress_info ci, "
            + "congress c where i.id = inf.information_id and inf.infotype_id = it.id and ci.info_id = i.id "
            + "and ci.congress_id = c.id and c.id = ? and it.other = 3";

        Log.d(TwitterProvider.class.getName(), "QUERY = " + rawQuery);
        Cursor tagsCursor = dBase.rawQuery(rawQuery, selectionArgs);

        // An empty result gives null, so callers must check for null rather than for an empty
        // list.
        if (tagsCursor.getCount() == 0) {
            tagsCursor.close();
            return null;
        }

        List<String> tags = new ArrayList<String>();
        tagsCursor.moveToFirst();
        // Walks the cursor from the first row until it runs out, adding one hashtag per row; the
        // moveToNext check ends the loop on the last row.
        while (!tagsCursor.isAfterLast()) {
            tags.add(tagsCursor.getString(0));
            if (!tagsCursor.moveToNext()) {
                break;
            }
        }

        tagsCursor.close();
        return tags;
    }

    /**
     * Gets OkHttp client object
     *
     * @return OkHttp client instance
     */
    private OkHttpClient getOkHttClient() {
        // Builds a new client with default settings on every call; nothing is shared between
        // requests.
        return (new OkHttpClient.Builder()).build();
    }

    /**
     * Encodes twitter API keys (Kosumer key and customer secret) into Base64 to be used as Authorization header
     *
     * @param consumerKey    Twitter consumer key
     * @param consumerSecret Twitter consumer secret
     * @return Encoded string for Authorization header
     */
    private String encodeKeys(String consumerKey, String consumerSecret) {
        try {
            // Each part is URL-encoded in UTF-8 before being joined with a colon, then the whole
            // is Base64-encoded, giving the value for a Basic Authorization header.
            String encodedConsumerKey = URLEncoder.encode(consumerKey, "UTF-8");
            String encodedConsumerSecret = URLEncoder.encode(consumerSecret, "UTF-8");
            String fullKey = encodedConsumerKey + ":" + encodedConsumerSecret;

            // After URL-encoding, the joined string is plain ASCII, so the platform default
            // charset used by getBytes gives the same bytes.
            byte[] encodedBytes = Base64.encodeBase64(fullKey.getBytes());
            return new String(encodedBytes);
        } catch (UnsupportedEncodingException ex) {
            //should not happen
        }
        // Reached only if UTF-8 is unsupported, which Java does not allow, so the header would
        // then carry an empty credential.
        return "";
    }

    /**
     * Obtains Bearer token from Oath API
     *
     * @param oathUrl URL for obtaining new Bearer token from OAuth API
     * @return Bearer token
     * @throws IOException
     */
    private String requestToken(String oathUrl) throws IOException {
        String encodedKeys = encodeKeys(CUSTOMER_KEY, CUSTOMER_SECRET);

        final Request.Builder reqBuilder = new Request.Builder();
        try {
            reqBuilder.url(oathUrl);
        } catch (IllegalArgumentException ex) {
            // An invalid URL is only logged here, not rethrown.
            Log.e(TAG, (ex.getMessage() != null ? ex.getMessage() : "Something wrong happend in requestToken method"));
        }

        Headers headers = new Headers.Builder()
            .add("Accept", "HTTP/1.1")
            .add("User-Agent", "Conference4me")
            .add("Host", "api.twitter.com")
            .add("Authorization", "Basic " + encodedKeys)
            .add("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8")
            .build();
        reqBuilder.headers(headers);

        // The body is the form field grant_type=client_credentials, which asks for an
        // application-only bearer token.
        FormBody.Builder bodyBuilder = new FormBody.Builder();
        bodyBuilder.add("grant_type", "client_credentials");
        RequestBody reqBody = bodyBuilder.build();
        reqBuilder.post(reqBody);

        Request request = reqBuilder.build();
        // Runs synchronously on the calling thread; network failures surface as an IOException to
        // the caller.
        Response response = getOkHttClient().newCall(request).execute();

        // The body is read in full before the response is closed, since it cannot be read after
        // close.
        String jsonTwitter = response.body().string();
        response.close();

        JSONObject jsonResponse = (JSONObject) JSONValue.parse(jsonTwitter);
        String token = "";

        // The token is kept only when token_type is exactly "bearer" and access_token is present;
        // otherwise "" is returned, and the next request then sends an empty bearer value.
        if (jsonResponse != null) {
            String tokenType = (String) jsonResponse.get("token_type");
            String accessToken = (String) jsonResponse.get("access_token");

            if ("bearer".equals(tokenType) && accessToken != null) {
                token = accessToken;
            }
        }

        return token;
    }

    /**
     * Fetches string response from Twitter API at given URL
     *
     * @param rawURL URL to fetch data from
     * @return String fetched
     * @throws IOException
     */
    private String fetchAsString(String rawURL) throws IOException {

        // A new token is requested on every fetch, so each feed update costs two HTTP calls.
        String bearer = requestToken(TWITTER_OATH_URL);
        Headers headers = new Headers.Builder()
            .add("Host", "api.twitter.com")
            .add("User-Agent", "Conference4me")
            .add("Authorization", "Bearer " + bearer).build();

        String twitterResponse = HttpConnector.tryToGetContentAsString(rawURL, headers, null);
        if (twitterResponse != null) {
            Log.d(TAG, twitterResponse);
            return twitterResponse;
        }
        // A null result from HttpConnector becomes "", so callers always get a string.
        return "";
    }

    /**
     * Fetches data from all hashtag feeds assigned to given congress
     *
     * @param context App context
     * @param congressId   Congress ID
     * @param dBase   Writable database
     * @return List of tweets with new content assigned to all hashtag feeds
     */
    public List<Tweet> fromHashtag(Context context, int congressId, SQLiteDatabase dBase, boolean forcedUpd) {
        // Results for all tags are added to one list: for each tag, the cached tweets come first,
        // then the new ones from the server.
        List<Tweet> tweets = new ArrayList<Tweet>();
        List<String> tagsList = getTags(context, congressId, dBase);
        if (tagsList != null) {
            for (String hashtag : tagsList) {
                // Skips blank tags and the literal text "null" in any case, for example "NULL"
                // from a missing database value.
                if (hashtag == null || hashtag.length() == 0 || hashtag.toLowerCase().equals("null")) {
                    continue;
                }

                // Holds only this tag's tweets, so each hashtag's preference file stores its own
                // tweets and not those of earlier tags.
                List<Tweet> localForCurrentTag = new ArrayList<Tweet>();

                TwitterMetadata metadata = getTagsMetadata(context, congressId, hashtag);
                // A disabled tag contributes nothing, not even its cached tweets.
                if (!metadata.isEnabled()) {
                    continue;
                }

                List<Tweet> localTweets = metadata.getPosts();

                if (localTweets != null && localTweets.size() > 0) {
                    tweets.addAll(localTweets);
                    localForCurrentTag.addAll(localTweets);
                }

                if (HttpConnector.isOnline(context)) {
                    // since_id is the highest cached id, so the server returns only newer tweets;
                    // the hashtag is appended as it is, without URL-encoding.
                    String rawURL = HASHTAG_BASE_URL + hashtag + "&since_id=" + metadata.getLastId();
                    try {
                        String twitterResponse = fetchAsString(rawURL);
                        Log.d(TAG, twitterResponse);

                        // The search response is an object whose statuses list holds the tweets,
                        // so it is parsed into UserTimeline and not into a bare list.
                        UserTimeline serverResp = new Gson().fromJson(twitterResponse, UserTimeline.class);
                        Log.d(TAG, serverResp.toString());

                        List<Tweet> serverData = serverResp.getStatuses();

                        //skipping retweets from official channel because of duplicates
                        String rtFrmChannel = "RT @" + CustomTwitterProvider.getInstance()
                            .getOfficialChannel(context, congressId, dBase);
                        Iterator<Tweet> iterServerData = serverData.iterator();
                        while (iterServerData.hasNext()) {
                            Tweet tweet = iterServerData.next();
                            if (tweet.getFull_text().startsWith(rtFrmChannel)) {
                                iterServerData.remove();
                            }
                        }

                        tweets.addAll(serverData);
                        localForCurrentTag.addAll(serverData);

                        SharedPreferences prefs = context.getSharedPreferences(
                            congressId + "_" + hashtag + SHARED_PREFS_HASHTAG_POSTFIX, Context.MODE_PRIVATE);
                        Editor editor = prefs.edit();

                        // Saves cached plus new tweets for this tag; the next getTagsMetadata call
                        // derives the new since_id from this list.
                        String json = new Gson().toJson(localForCurrentTag);
                        editor.putString(TWEETS_JSON_KEY, json);
                        editor.commit();

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        return tweets;
    }

    /**
     * Returns cached tweets of enabled tags without touching the network; getTagsMetadata still
     * creates preference files for tags seen for the first time.
     */
    public List<Tweet> fromHashtagOnlyLocal(Context context, int congressId, SQLiteDatabase dBase) {
        List<Tweet> tweets = new ArrayList<Tweet>();
        List<String> tagsList = getTags(context, congressId, dBase);
        if (tagsList != null) {
            for (String hashtag : tagsList) {
                if (hashtag == null || hashtag.length() == 0 || hashtag.toLowerCase().equals("null")) {
                    continue;
                }

                TwitterMetadata metadata = getTagsMetadata(context, congressId, hashtag);
                if (!metadata.isEnabled()) {
                    continue;
                }
                List<Tweet> localTweets = metadata.getPosts();

                if (localTweets != null && localTweets.size() > 0) {
                    tweets.addAll(localTweets);
                }
            }
        }

        return tweets;
    }

    /**
     * Returns null, not an empty list, when the congress has no usable channel name, and an empty
     * list when the channel is disabled.
     */
    public List<Tweet> fromChannel(Context context, int congressId, SQLiteDatabase dBase, boolean forcedUpdate) {
        String channelName = getOfficialChannel(context, congressId, dBase);
        List<Tweet> tweets = new ArrayList<Tweet>();
        if (channelName == null || channelName.length() == 0 || channelName.toLowerCase().equals("null")) {
            return null;
        }
        TwitterMetadata metadata = getChannelMetadata(context, congressId, channelName);
        if (!metadata.isEnabled()) {
            return tweets;
        }

        List<Tweet> localTweets = metadata.getPosts();

        if (localTweets != null && localTweets.size() > 0) {
            tweets.addAll(localTweets);
        }

        if (HttpConnector.isOnline(context)) {

            String rawURL = CHANNEL_BASE_URL + channelName + "&since_id=" + metadata.getLastId();
            try {
                String twitterResponse = fetchAsString(rawURL);
                Log.d(TAG, twitterResponse);

                // The user timeline response is a bare JSON array, so it is parsed straight into a
                // list of tweets.
                Type listType = new TypeToken<List<Tweet>>() {
                }.getType();
                List<Tweet> serverTweets = new ArrayList<Tweet>();
                serverTweets = new Gson().fromJson(twitterResponse, listType);

                tweets.addAll(serverTweets);

                SharedPreferences prefs = context.getSharedPreferences(
                    congressId + "_" + channelName + SHARED_PREFS_CHANNEL_POSTFIX, Context.MODE_PRIVATE);
                Editor editor = prefs.edit();

                // Stores the whole result, cached plus new; this list holds only this channel's
                // tweets, so it can serve as the channel's cache.
                String json = new Gson().toJson(tweets);
                editor.putString(TWEETS_JSON_KEY, json);
                editor.commit();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return tweets;
    }

    /**
     * Same null and disabled rules as fromChannel, but without any network access.
     */
    public List<Tweet> fromChannelOnlyLocal(Context context, int congressId, SQLiteDatabase dBase) {
        String channelName = getOfficialChannel(context, congressId, dBase);
        List<Tweet> tweets = new ArrayList<Tweet>();
        if (channelName == null || channelName.length() == 0 || channelName.toLowerCase().equals("null")) {
            return null;
        }

        TwitterMetadata metadata = getChannelMetadata(context, congressId, channelName);
        if (!metadata.isEnabled()) {
            return tweets;
        }

        List<Tweet> localTweets = metadata.getPosts();

        if (localTweets != null) {
            tweets.addAll(localTweets);
        }

        return tweets;
    }

    /**
     * Returns a new list sorted by Tweet's natural ordering, with one tweet kept for each group
     * that compareTo treats as equal; null or empty input gives an empty list.
     */
    public static List<Tweet> removeDuplicates(List<Tweet> tweetList) {
        if (tweetList == null || tweetList.isEmpty()) {
            return new ArrayList<Tweet>();
        }

        List<Tweet> tweetListNoDuplicates = new ArrayList<Tweet>();

        for (Tweet tw : tweetList) {
            // binarySearch needs a sorted list, which the sort after every step keeps true; a
            // negative index means no equal tweet has been kept yet.
            int ix = Collections.binarySearch(tweetListNoDuplicates, tw);
            if (ix < 0) {
                tweetListNoDuplicates.add(tw);
            }
            // Re-sorting after each step keeps the order; for example, with input B, A, B where A
            // sorts first: B is added, then A is added and the list becomes A, B, and the second B
            // is found at index 1 and skipped, giving A, B.
            Collections.sort(tweetListNoDuplicates);
        }

        return tweetListNoDuplicates;
    }
}
