/*
 * Holds one agenda session: id, name, place, local and UTC start and end times, the two "Offseted"
 * time strings, and lists of persons and tracks. Three constructors fill growing subsets of the
 * time fields, and a copy constructor duplicates the basic fields. Lists are kept by reference, so
 * a copy and its source share them. hasStream is set only through its setter.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.PersonModel;

public class SimpleSessionModel {
	private int id;
	/**
	 * No constructor sets this, so it starts false, and the copy constructor does not carry it
	 * over.
	 */
	private boolean hasStream;
	private String startTime;
	private String startTimeUTC;
	private String endTime;
	private String endTimeUTC;
	/**
	 * Only the longest constructor and the setters fill these two fields.
	 */
	private String startTimeUTCOffseted;
	private String endTimeUTCOffseted;
	private ArrayList<PersonModel> sessionPersons;
	private String place;
	private ArrayList<TrackModel> tracksList;
	private String sessionName;

	/**
	 * Leaves all UTC and "Offseted" time fields null.
	 */
	public SimpleSessionModel(int id, String startTime, String endTime,
			ArrayList<PersonModel> sessionPersons, String place, ArrayList<TrackModel> tracksList, String sessionName) {
		super();
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPersons = sessionPersons;
		this.place = place;
		this.tracksList = tracksList;
		this.sessionName = sessionName;
	}
	
	
	/**
	 * Adds the UTC times, while the "Offseted" fields stay null.
	 */
	public SimpleSessionModel(int id, String startTime, String endTime,
			ArrayList<PersonModel> sessionPersons, String place,
			ArrayList<TrackModel> tracksList, String sessionName,
			String startTimeUTC, String endTimeUTC) {
		super();
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPersons = sessionPersons;
		this.place = place;
		this.tracksList = tracksList;
		this.sessionName = sessionName;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
	}
	
	public SimpleSessionModel(int id, String startTime, String endTime,
			ArrayList<PersonModel> sessionPersons, String place,
			ArrayList<TrackModel> tracksList, String sessionName,
			String startTimeUTC, String endTimeUTC, String startTimeUTCOffseted, String endTimeUTCOffseted) {
		super();
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPersons = sessionPersons;
		this.place = place;
		this.tracksList = tracksList;
		this.sessionName = sessionName;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
		this.startTimeUTCOffseted = startTimeUTCOffseted;
		this.endTimeUTCOffseted = endTimeUTCOffseted;
	}
	
	/**
	 * Copies id, local times, persons, place, tracks and name only. The UTC and "Offseted" times
	 * of the copy are null, hasStream is false, and the person and track lists are the same
	 * objects as in the source.
	 */
	public SimpleSessionModel(SimpleSessionModel clone) {
		this.id = clone.id;
		this.startTime = clone.startTime;
		this.endTime = clone.endTime;
		this.sessionPersons = clone.sessionPersons;
		this.place = clone.place;
		this.tracksList = clone.tracksList;
		this.sessionName = clone.sessionName;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public ArrayList<PersonModel> getSessionPersons() {
		return sessionPersons;
	}

	public void setSessionPersons(ArrayList<PersonModel> sessionPersons) {
		this.sessionPersons = sessionPersons;
	}

	public String getPlace() {
		return place;
	}

	public void setPlace(String place) {
		this.place = place;
	}

	public ArrayList<TrackModel> getTracksList() {
		return tracksList;
	}

	public void setTracksList(ArrayList<TrackModel> tracksList) {
		this.tracksList = tracksList;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public boolean hasStream() {
		return hasStream;
	}

	public void setHasStream(boolean hasStream) {
		this.hasStream = hasStream;
	}

	public String getStartTimeUTC() {
		return startTimeUTC;
	}

	public void setStartTimeUTC(String startTimeUTC) {
		this.startTimeUTC = startTimeUTC;
	}

	public String getEndTimeUTC() {
		return endTimeUTC;
	}

	public void setEndTimeUTC(String endTimeUTC) {
		this.endTimeUTC = endTimeUTC;
	}
	
	public String getStartTimeUTCOffseted() {
		return startTimeUTCOffseted;
	}

	public void setStartTimeUTCOffseted(String startTimeUTCOffseted) {
		this.startTimeUTCOffseted = startTimeUTCOffseted;
	}

	public String getEndTimeUTCOffseted() {
		return endTimeUTCOffseted;
	}

	public void setEndTimeUTCOffseted(String endTimeUTCOffseted) {
		this.endTimeUTCOffseted = endTimeUTCOffseted;
	}
}
