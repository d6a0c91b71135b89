/*
 * Holds the state of one Twitter feed for a congress: its name, enabled flag, type, the cached
 * posts and a last post id. All members are plain accessors except getLastId. Whenever posts is
 * non-empty, getLastId derives the id from the greatest post under Tweet's natural ordering and
 * stores it in the field. A value given through setLastId or the constructor is therefore kept
 * only while the post list is null or empty.
 */
package pl.bramevex.myconf.gson.model.twitter;

import java.util.Collections;
import java.util.List;

public class TwitterMetadata {


    private int congressId;
    private String name;
    private boolean enabled;
    private List<Tweet> posts;
    private long lastId;
    private TwitterType type;



    public TwitterMetadata(int congressId, String name, boolean enabled,
                           List<Tweet> posts, long lastId, TwitterType type) {
        this.congressId = congressId;
        this.name = name;
        this.enabled = enabled;
        this.posts = posts;
        this.lastId = lastId;
        this.type = type;
    }



    public TwitterType getType() {
        return type;
    }



    public void setType(TwitterType type) {
        this.type = type;
    }



    public int getCongressId() {
        return congressId;
    }



    public void setCongressId(int congressId) {
        this.congressId = congressId;
    }



    public String getName() {
        return name;
    }



    public void setName(String name) {
        this.name = name;
    }



    public boolean isEnabled() {
        return enabled;
    }



    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }



    public List<Tweet> getPosts() {
        return posts;
    }



    public void setPosts(List<Tweet> posts) {
        this.posts = posts;
    }



    public long getLastId() {
        if(this.posts != null && this.posts.size() > 0)
        {
            // This sort reorders the caller's list in place, so anyone holding the list returned
            // by getPosts sees the new order. Collections.max on the next line does not need it.
            Collections.sort(this.posts);
            long max = Collections.max(this.posts).getId();
            lastId = max;
        }
        return lastId;
    }



    public void setLastId(long lastId) {
        this.lastId = lastId;
    }
}
