package pl.bramevex.myconf.gson.model.news;

import java.util.List;

/**
 * Answer of the Twitter search API (/1.1/search/tweets.json): {"statuses": [...]}.
 */
public class UserTimeline {

    private List<Tweet> statuses;

    public List<Tweet> getStatuses() {
        return statuses;
    }
}
