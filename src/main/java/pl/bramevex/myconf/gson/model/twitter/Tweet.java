package pl.bramevex.myconf.gson.model.twitter;

import java.util.ArrayList;

/**
 * A news post as the news screen shows it: its text, its time ("yyyy-MM-dd'T'HH:mm:ssZ", e.g.
 * "2026-05-25T10:00:00+0200"), author, photos and, for a repost, the original post. Sorted by id,
 * which grows with time.
 */
public class Tweet implements Comparable<Tweet> {

    private long id;
    private String content;
    private String date;
    private TwitterUser user;
    private ArrayList<Media> media;
    private Tweet retweetedTweet;

    public Tweet(long id, String content, String date, TwitterUser user, ArrayList<Media> media,
                 Tweet retweetedTweet) {
        this.id = id;
        this.content = content;
        this.date = date;
        this.user = user;
        this.media = media;
        this.retweetedTweet = retweetedTweet;
    }

    public long getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public TwitterUser getUser() {
        return user;
    }

    public ArrayList<Media> getMedia() {
        return media;
    }

    public Tweet getRetweetedTweet() {
        return retweetedTweet;
    }

    @Override
    public int compareTo(Tweet another) {
        return Long.compare(this.id, another.id);
    }
}
