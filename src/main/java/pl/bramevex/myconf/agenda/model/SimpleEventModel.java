/*
 * Holds one event row for a session's event list. A constructor builds it once and the getters
 * only read it; there are no setters. The nine-argument constructor delegates to the
 * seven-argument one and then fills in the UTC times.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.PersonModel;

/**
 * Event row of a session's event list. The UTC times stay null when built without them.
 */
public class SimpleEventModel {
	private int eventId;
	private String startTime;
	private String endTime;
	private String eventTitle;
	private ArrayList<PersonModel> eventPersons;
	private int sortIndex;
	/**
	 * The rating is stored as the float given; no range is enforced here.
	 */
	private float rating;
	private String startTimeUTC;
	private String endTimeUTC;

	public SimpleEventModel(int eventId, String startTime, String endTime, String eventTitle,
			ArrayList<PersonModel> eventPersons, int sortIndex, float rating) {
		this.eventId = eventId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.eventTitle = eventTitle;
		this.eventPersons = eventPersons;
		this.sortIndex = sortIndex;
		this.rating = rating;
	}

	public SimpleEventModel(int eventId, String startTime, String endTime, String eventTitle,
			ArrayList<PersonModel> eventPersons, int sortIndex, float rating,
			String startTimeUTC, String endTimeUTC) {
		// The delegated call sets the seven shared fields before the UTC fields are assigned, so
		// null UTC arguments leave the same state as the shorter constructor.
		this(eventId, startTime, endTime, eventTitle, eventPersons, sortIndex, rating);
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
	}

	public int getEventId() {
		return eventId;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getEventTitle() {
		return eventTitle;
	}

	public float getRating() {
		return rating;
	}

	public String getStartTimeUTC() {
		return startTimeUTC;
	}

	public String getEndTimeUTC() {
		return endTimeUTC;
	}
}
