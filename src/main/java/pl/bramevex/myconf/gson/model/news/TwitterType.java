package pl.bramevex.myconf.gson.model.news;

/**
 * Kind of a Twitter feed: the congress's channel (@name) or a hashtag (#tag).
 */
public enum TwitterType {
    CHANNEL,
    TAG
}
