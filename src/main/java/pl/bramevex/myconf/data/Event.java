package pl.bramevex.myconf.data;

import java.util.ArrayList;
import java.util.Date;

/**
 * Represents event table
 *
 */
class Event {
	/**
	 * Primary key
	 */
	private int id;
	/**
	 * Place where event occurs
	 */
	private Place placeId;
	/**
	 * If place is not predefined
	 */
	private String otherPlace;
	/**
	 * Plain ints with no range check in the setters.
	 */
	private int rating;
	private int userComment;
	/**
	 * Short description of event
	 */
	private String teaser;
	/**
	 * Deatail description of event
	 */
	private String note;
	/**
	 * Starting date of thi session
	 */
	private Date startDate;
	/**
	 * End date of this session
	 */
	private Date endDate;

	/**
	 * Planner item in which this session is scheduled
	 */
	private Planner plannerId;
	/**
	 * List of videoStream objects that are related to this session
	 */
	private ArrayList<VideoStream> videoStreamList;
	
	/**
	 * List of person that are related to this session
	 */
	private ArrayList<Person> eventPerson;


	/**
	   * True -  event was added from planner
	   * False -  we are in plannel screen and this item was added from session screen
	   */
	private boolean isInPlanner;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Holds the Place object itself rather than a numeric key.
	 */
	public Place getPlaceId() {
		return placeId;
	}

	public void setPlaceId(Place placeId) {
		this.placeId = placeId;
	}

	public String getOtherPlace() {
		return otherPlace;
	}

	public void setOtherPlace(String otherPlace) {
		this.otherPlace = otherPlace;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getUserComment() {
		return userComment;
	}

	public void setUserComment(int userComment) {
		this.userComment = userComment;
	}

	public String getTeaser() {
		return teaser;
	}

	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	/**
	 * java.util.Date is mutable and is stored and returned by reference. Changing the returned
	 * object changes this event's dates.
	 */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * Holds the Planner object itself rather than a numeric key.
	 */
	public Planner getPlannerId() { 
		return plannerId;
	}

	public void setPlannerId(Planner plannerId) {
		this.plannerId = plannerId;
	}

	/**
	 * Lists are returned by reference; callers that modify them change this event.
	 */
	public ArrayList<VideoStream> getVideoStreamList() {
		return videoStreamList;
	}

	public void setVideoStreamList(ArrayList<VideoStream> videoStreamList) {
		this.videoStreamList = videoStreamList;
	}

	public ArrayList<Person> getEventPerson() {
		return eventPerson;
	}

	public void setEventPerson(ArrayList<Person> eventPerson) {
		this.eventPerson = eventPerson;
	}

	/**
	 * @param isInPlanner - true if current state of dialog is add event item to planner
	 */
	public void setInPlanner(boolean isInPlanner) {
		this.isInPlanner = isInPlanner;
	}
	/**
	 * @return -  true if current state of dialog is add  event item to planner
	 */
	public boolean isInPlanner() {
		return isInPlanner;
	}
}
