/*
 * Holds one conference's id and name, both set through setters after construction, and orders
 * instances by id alone so a sorted list of the user's conferences follows conference ids.
 */
package pl.bramevex.myconf.user.settings;

/**
 * A conference the user selected within a congress. Instances sort by conference id.
 */
public class UserConference implements Comparable<UserConference> {
    private int conferenceId;
    private String conferenceName;

    public int getConferenceId() {
        return conferenceId;
    }

    public void setConferenceId(int conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceName() {
        return conferenceName;
    }

    public void setConferenceName(String conferenceName) {
        this.conferenceName = conferenceName;
    }

    @Override
    public int compareTo(UserConference another) {
        // Integer.compare gives the order without subtraction overflow; two entries with equal ids
        // compare as 0 even when their names differ.
        return Integer.compare(conferenceId, another.conferenceId);
    }
}
