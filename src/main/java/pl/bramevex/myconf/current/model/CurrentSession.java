/*
 * Holds one conference session for display: its ids, names and place, its start and end times as
 * local, UTC and offset strings, and the people and tracks attached to it. Three field-by-field
 * constructors differ only in how many time variants they fill. The copy constructor rebuilds the
 * person and track lists, so a clone's lists can change without touching the source. Sessions
 * order by their startTime string through compareTo, so a list of them can be sorted with
 * Collections.sort.
 */
package pl.bramevex.myconf.current.model;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.stand.model.PersonModel;

public class CurrentSession implements Comparable<CurrentSession>{
        
    private int sessionId;
	private int conferenceId;
	private String sessionName;
	private String conferenceName;
	private String startTime;
	private String endTime;
	private String sessionPlace;
	/**
	 * May be null; the copy constructor then leaves the copy's list null too.
	 */
	private ArrayList<PersonModel> sessionPersons;
	private ArrayList<TrackModel> trackList;
	/**
	 * Filled only by the two longer constructors or the setter; the nine-argument constructor
	 * leaves this and endTimeUTC null.
	 */
	private String startTimeUTC;
	private String endTimeUTC;
	
	/**
	 * Filled only by the thirteen-argument constructor or the setters.
	 */
	private String startTimeUTCOffseted;
	private String endTimeUTCOffseted;
	
	/**
	 * Stores the given lists by reference, so later changes the caller makes to them show up in
	 * this session.
	 */
	public CurrentSession(int sessionId,int conferenceId, String sessionName,
			String conferenceName, String startTime, String endTime,
			String sessionPlace, ArrayList<PersonModel> sessionPersons, ArrayList<TrackModel> trackList) {
		super();
		this.sessionId = sessionId;
		this.conferenceId = conferenceId;
		this.sessionName = sessionName;
		this.conferenceName = conferenceName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPlace = sessionPlace;
		this.sessionPersons = sessionPersons;
		this.trackList = trackList;
	}
	
	/**
	 * Copies ids and strings directly, since strings are immutable, but builds new PersonModel and
	 * TrackModel objects, so the new lists are independent of the source's lists.
	 */
	public CurrentSession(CurrentSession current)
	{
		sessionId = current.sessionId;
		conferenceId = current.conferenceId;
		sessionName = current.sessionName;
		conferenceName = current.conferenceName;
		startTime = current.startTime;
		endTime = current.endTime;
		sessionPlace = current.sessionPlace;
		if(current.sessionPersons!=null)
		{
			// Sized to the source list so the loop adds without growing the backing array.
			sessionPersons = new ArrayList<PersonModel>(current.sessionPersons.size());
			for(PersonModel person: current.sessionPersons)
			{
				// Only id, name and last name are carried over into the copy.
				PersonModel pers = new PersonModel(person.getId(), person.getName(),person.getLastName());
				sessionPersons.add(pers);
			}
		}
		if(current.trackList!=null)
		{
			trackList = new ArrayList<TrackModel>(current.trackList.size());
			for(TrackModel track: current.trackList)
			{
				// Likewise only each track's id and description are carried over.
				TrackModel tr = new TrackModel(track.getId(),track.getDescription());
				trackList.add(tr);
			}
		}
		if(current.startTimeUTC!=null)
		{
			startTimeUTC = current.startTimeUTC;
		}
		if(current.endTimeUTC!=null)
		{
			endTimeUTC = current.endTimeUTC;
		}
	}
	

	
	public CurrentSession(int sessionId, int conferenceId, String sessionName,
			String conferenceName, String startTime, String endTime,
			String sessionPlace, ArrayList<PersonModel> sessionPersons,
			ArrayList<TrackModel> trackList, String startTimeUTC,
			String endTimeUTC) {
		super();
		this.sessionId = sessionId;
		this.conferenceId = conferenceId;
		this.sessionName = sessionName;
		this.conferenceName = conferenceName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPlace = sessionPlace;
		this.sessionPersons = sessionPersons;
		this.trackList = trackList;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
	}
	
	
    
    
	public CurrentSession(int sessionId, int conferenceId, String sessionName,
			String conferenceName, String startTime, String endTime,
			String sessionPlace, ArrayList<PersonModel> sessionPersons,
			ArrayList<TrackModel> trackList, String startTimeUTC,
			String endTimeUTC, String startTimeUTCOffseted,
			String endTimeUTCOffseted) {
		super();
		this.sessionId = sessionId;
		this.conferenceId = conferenceId;
		this.sessionName = sessionName;
		this.conferenceName = conferenceName;
		this.startTime = startTime;
		this.endTime = endTime;
		this.sessionPlace = sessionPlace;
		this.sessionPersons = sessionPersons;
		this.trackList = trackList;
		this.startTimeUTC = startTimeUTC;
		this.endTimeUTC = endTimeUTC;
		this.startTimeUTCOffseted = startTimeUTCOffseted;
		this.endTimeUTCOffseted = endTimeUTCOffseted;
	}


	public int getSessionId() {
		return sessionId;
	}

	public void setSessionId(int sessionId) {
		this.sessionId = sessionId;
	}

	public int getConferenceId() {
		return conferenceId;
	}

	public void setConferenceId(int conferenceId) {
		this.conferenceId = conferenceId;
	}

	public String getSessionName() {
		return sessionName;
	}

	public void setSessionName(String sessionName) {
		this.sessionName = sessionName;
	}

	public String getConferenceName() {
		return conferenceName;
	}

	public void setConferenceName(String conferenceName) {
		this.conferenceName = conferenceName;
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

	public String getSessionPlace() {
		return sessionPlace;
	}

	public void setSessionPlace(String sessionPlace) {
		this.sessionPlace = sessionPlace;
	}

	/**
	 * Returns the live list, so callers that add or remove persons change this session.
	 */
	public ArrayList<PersonModel> getSessionPersons() {
		return sessionPersons;
	}

	public void setSessionPersons(ArrayList<PersonModel> sessionPersons) {
		this.sessionPersons = sessionPersons;
	}
	
	

	public ArrayList<TrackModel> getTrackList() {
		return trackList;
	}

	public void setTrackList(ArrayList<TrackModel> trackList) {
		this.trackList = trackList;
	}
	
	@Override
	public int compareTo(CurrentSession another) {
		    return this.startTime.compareTo(another.startTime);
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
