package pl.bramevex.myconf.gson.model.news;

/**
 * A status as the Twitter API (v1.1, tweet_mode=extended) returns it, with the fields the app
 * shows: id, full_text, created_at (e.g. "Wed Oct 10 20:19:24 +0000 2018"), the author (user),
 * the attached photos (entities.media) and, for a retweet, the original status
 * (retweeted_status). Sorted by id, which grows with time.
 */
public class Tweet implements Comparable<Tweet> {

    private long id;
    private String full_text;
    private String created_at;
    private User user;
    private Entities entities;
    private Tweet retweeted_status;

    public long getId() {
        return id;
    }

    public String getFull_text() {
        return full_text;
    }

    public String getCreated_at() {
        return created_at;
    }

    public User getUser() {
        return user;
    }

    public Entities getEntities() {
        return entities;
    }

    public Tweet getRetweeted_status() {
        return retweeted_status;
    }

    @Override
    public int compareTo(Tweet another) {
        return Long.compare(this.id, another.id);
    }

    /**
     * Author of a status.
     */
    public static class User {
        private String name;
        private String profile_image_url_https;

        public String getName() {
            return name;
        }

        public String getProfile_image_url_https() {
            return profile_image_url_https;
        }
    }

    /**
     * Entities of a status; only its photos are read.
     */
    public static class Entities {
        private Media[] media;

        public Media[] getMedia() {
            return media;
        }
    }

    /**
     * A photo attached to a status.
     */
    public static class Media {
        private String media_url_https;

        public String getMedia_url_https() {
            return media_url_https;
        }
    }
}
