/*
 * Extends CurrentSession with an event id, a parent name and an isEvent flag. All session values
 * are passed on to one of three superclass constructors, chosen by how many time values the caller
 * gives. The copy constructor copies event_id and parentName from the other CurrentEvent but not
 * isEvent, which starts as true again in the copy.
 */
package pl.bramevex.myconf.current.model;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.stand.model.PersonModel;

public class CurrentEvent extends CurrentSession {
    private int event_id;
    private String parentName;
    /**
     * Starts as true in every instance, copies included. Only setEvent changes it.
     */
    private boolean isEvent = true;

    public CurrentEvent(int event_id, int sessionId, int conferenceId, String name, String conferenceName, String startTime, String endTime, String place, ArrayList<PersonModel> sessionPersons, ArrayList<TrackModel> trackList, String parentName) {
        super(sessionId, conferenceId, name, conferenceName, startTime, endTime, place, sessionPersons, trackList);
        this.event_id = event_id;
        this.parentName = parentName;
    }

    /**
     * Passes the UTC start and end on unchanged, without a local-time pair.
     */
    public CurrentEvent(int event_id, int sessionId, int conferenceId, String name, String conferenceName, String startTime, String endTime, String place, ArrayList<PersonModel> sessionPersons, ArrayList<TrackModel> trackList, String parentName, String startTimeUtc, String endTimeUtc) {
        super(sessionId, conferenceId, name, conferenceName, startTime, endTime, place, sessionPersons, trackList, startTimeUtc, endTimeUtc);
        this.event_id = event_id;
        this.parentName = parentName;
    }

    /**
     * startTimeLocal and endTimeLocal go to the thirteen-argument superclass constructor after the
     * UTC pair. Arguments must keep this order: the two UTC values first, then the two local
     * values.
     */
    public CurrentEvent(
            int event_id, int sessionId, int conferenceId, String name,
            String conferenceName, String startTime, String endTime, String place,
            ArrayList<PersonModel> sessionPersons, ArrayList<TrackModel> trackList,
            String parentName, String startTimeUtc, String endTimeUtc,
            String startTimeLocal, String endTimeLocal) {

        super(sessionId, conferenceId, name,
              conferenceName, startTime, endTime, place,
              sessionPersons, trackList, startTimeUtc,
              endTimeUtc, startTimeLocal, endTimeLocal);

        this.event_id = event_id;
        this.parentName = parentName;
    }

    public CurrentEvent(CurrentEvent event) {
        // The session fields come from the superclass copy constructor. The two fields below are
        // then read straight from the source event.
        super(event);
        this.event_id = event.event_id;
        this.parentName = event.parentName;
    }

    public boolean isEvent() {
        return isEvent;
    }

    public int getEvent_id() {
        return event_id;
    }

    public void setEvent(boolean isEvent) {
        this.isEvent = isEvent;
    }

    public void setEvent_id(int event_id) {
        this.event_id = event_id;
    }

    public String getParentName() {
        return parentName;
    }

    public void setParentName(String parentName) {
        this.parentName = parentName;
    }


}
