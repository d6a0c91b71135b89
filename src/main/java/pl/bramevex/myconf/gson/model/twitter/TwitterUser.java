package pl.bramevex.myconf.gson.model.twitter;

/**
 * Author of a news post: the name shown and the URL of the profile picture.
 */
public class TwitterUser {

    private String displayname;
    private String profileImageUrl;

    public TwitterUser(String displayname, String profileImageUrl) {
        this.displayname = displayname;
        this.profileImageUrl = profileImageUrl;
    }

    public String getDisplayname() {
        return displayname;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}
