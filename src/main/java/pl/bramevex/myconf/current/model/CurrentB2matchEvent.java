package pl.bramevex.myconf.current.model;

import pl.bramevex.myconf.gson.model.b2match.Meeting;

/**
 * Current entry for a b2match meeting
 */
public class CurrentB2matchEvent extends CurrentSession {

    private String b2mSessionTitle;  //case for additional info for b2match event
    private Meeting b2mMeeting;  //case for additional info for b2match event

    public CurrentB2matchEvent(String notificationTime, String text, String b2mSessionTitle, Meeting b2mMeeting) {
        // Not tied to a session: both ids are -1, and name, place and lists are null.
        // notificationTime fills the start-time slot and text fills the end-time slot.
        super(-1, -1, null, null, notificationTime, text, null, null, null, null, null);
        this.b2mSessionTitle = b2mSessionTitle;
        this.b2mMeeting = b2mMeeting;
    }

    public String getB2mSessionTitle() {
        return b2mSessionTitle;
    }

    public void setB2mSessionTitle(String b2mSessionTitle) {
        this.b2mSessionTitle = b2mSessionTitle;
    }

    public Meeting getB2mMeeting() {
        return b2mMeeting;
    }

    public void setB2mMeeting(Meeting b2mMeeting) {
        this.b2mMeeting = b2mMeeting;
    }
}
