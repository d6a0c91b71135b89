package pl.bramevex.myconf.news;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import pl.bramevex.myconf.gson.model.twitter.Media;
import pl.bramevex.myconf.gson.model.twitter.Tweet;
import pl.bramevex.myconf.gson.model.twitter.TwitterMetadata;
import pl.bramevex.myconf.gson.model.twitter.TwitterType;
import pl.bramevex.myconf.gson.model.twitter.TwitterUser;

/**
 * The news feed of a congress (its official Twitter channel and its hashtags) in the app's own
 * model, gson.model.twitter. Fetching from the Twitter API, the per-feed cache and enabled flag,
 * and the database look-ups are TwitterProvider's; this class hands its Twitter API statuses on
 * as app posts. Each feed keeps TwitterProvider's preferences file, named by
 * getCTWMPreferenceName (channel) or getCHTWMPreferenceName (hashtag).
 */
public class CustomTwitterProvider {
    private static CustomTwitterProvider instance;

    // created_at of the Twitter API, e.g. "Wed Oct 10 20:19:24 +0000 2018"
    private static final String API_DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";
    // date of the app model, as the news screen reads it
    private static final String POST_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    private final TwitterProvider provider = TwitterProvider.getInstance();

    private CustomTwitterProvider() {
    }

    public synchronized static CustomTwitterProvider getInstance() {
        if (instance == null) {
            instance = new CustomTwitterProvider();
        }

        return instance;
    }

    /**
     * Name of the preferences file of the congress's channel feed, e.g. "12_conf_TWM".
     */
    public String getCTWMPreferenceName(int localCongressId, String ccTwitterId) {
        return localCongressId + "_" + ccTwitterId + provider.SHARED_PREFS_CHANNEL_POSTFIX;
    }

    /**
     * Name of the preferences file of a hashtag feed of the congress, e.g. "12_conf_HTWM".
     */
    public String getCHTWMPreferenceName(int localCongressId, String ccHashtag) {
        return localCongressId + "_" + ccHashtag + provider.SHARED_PREFS_HASHTAG_POSTFIX;
    }

    public void setDisabled(Context context, int congressId, String name, TwitterType type) {
        provider.setDisabled(context, congressId, name, toFeedType(type));
    }

    public void setEnabled(Context context, int congressId, String name, TwitterType type) {
        provider.setEnabled(context, congressId, name, toFeedType(type));
    }

    public static boolean haveMetadata(Context context, int congressId, SQLiteDatabase dBase) {
        return TwitterProvider.haveMetadata(context, congressId, dBase);
    }

    /**
     * The feeds already seen, with their names, types and enabled flags; no posts.
     */
    public List<TwitterMetadata> getMetadataLite(Context context, int congressId, SQLiteDatabase dBase) {
        List<TwitterMetadata> metadataList = new ArrayList<TwitterMetadata>();
        for (pl.bramevex.myconf.gson.model.news.TwitterMetadata feed
                : provider.getMetadataLite(context, congressId, dBase)) {
            metadataList.add(new TwitterMetadata(feed.getCongressId(), feed.getName(), feed.isEnabled(), null,
                feed.getLastId(), TwitterType.valueOf(feed.getType().name())));
        }
        return metadataList;
    }

    public String getOfficialChannel(Context context, int congressId, SQLiteDatabase dBase) {
        return provider.getOfficialChannel(context, congressId, dBase);
    }

    public List<String> getTags(Context context, int congressId, SQLiteDatabase dBase) {
        return provider.getTags(context, congressId, dBase);
    }

    public List<Tweet> fromHashtag(Context context, int congressId, SQLiteDatabase dBase, boolean forcedUpd) {
        return toPosts(provider.fromHashtag(context, congressId, dBase, forcedUpd));
    }

    public List<Tweet> fromHashtagOnlyLocal(Context context, int congressId, SQLiteDatabase dBase) {
        return toPosts(provider.fromHashtagOnlyLocal(context, congressId, dBase));
    }

    /**
     * As TwitterProvider.fromChannel: null when the congress has no channel, empty when the
     * channel is disabled.
     */
    public List<Tweet> fromChannel(Context context, int congressId, SQLiteDatabase dBase, boolean forcedUpdate) {
        return toPosts(provider.fromChannel(context, congressId, dBase, forcedUpdate));
    }

    public List<Tweet> fromChannelOnlyLocal(Context context, int congressId, SQLiteDatabase dBase) {
        return toPosts(provider.fromChannelOnlyLocal(context, congressId, dBase));
    }

    /**
     * A new list with one post per id, in Tweet's natural order; empty for a null or empty input.
     */
    public static List<Tweet> removeDuplicates(List<Tweet> tweetList) {
        if (tweetList == null || tweetList.isEmpty()) {
            return new ArrayList<Tweet>();
        }
        return new ArrayList<Tweet>(new TreeSet<Tweet>(tweetList));
    }

    private pl.bramevex.myconf.gson.model.news.TwitterType toFeedType(TwitterType type) {
        return pl.bramevex.myconf.gson.model.news.TwitterType.valueOf(type.name());
    }

    /**
     * The statuses as posts, in the same order; null stays null.
     */
    private List<Tweet> toPosts(List<pl.bramevex.myconf.gson.model.news.Tweet> statuses) {
        if (statuses == null) {
            return null;
        }
        SimpleDateFormat apiFormat = new SimpleDateFormat(API_DATE_FORMAT, Locale.ENGLISH);
        SimpleDateFormat postFormat = new SimpleDateFormat(POST_DATE_FORMAT, Locale.ENGLISH);
        List<Tweet> posts = new ArrayList<Tweet>(statuses.size());
        for (pl.bramevex.myconf.gson.model.news.Tweet status : statuses) {
            posts.add(toPost(status, apiFormat, postFormat));
        }
        return posts;
    }

    private Tweet toPost(pl.bramevex.myconf.gson.model.news.Tweet status, SimpleDateFormat apiFormat,
                         SimpleDateFormat postFormat) {
        if (status == null) {
            return null;
        }

        // The post's date is never null; a created_at the API format can't read is kept as it is.
        String date = status.getCreated_at() != null ? status.getCreated_at() : "";
        try {
            date = postFormat.format(apiFormat.parse(date));
        } catch (ParseException e) {
            // kept unconverted
        }

        TwitterUser user = null;
        if (status.getUser() != null) {
            user = new TwitterUser(status.getUser().getName(), status.getUser().getProfile_image_url_https());
        }

        ArrayList<Media> media = new ArrayList<Media>();
        if (status.getEntities() != null && status.getEntities().getMedia() != null) {
            for (pl.bramevex.myconf.gson.model.news.Tweet.Media photo : status.getEntities().getMedia()) {
                media.add(new Media(photo.getMedia_url_https()));
            }
        }

        return new Tweet(status.getId(), status.getFull_text(), date, user, media,
            toPost(status.getRetweeted_status(), apiFormat, postFormat));
    }
}
