package pl.bramevex.myconf.data;

import java.util.Date;

/**
 * Class that represents Meeting table
 *
 */
class Meeting {
	/**
	 * Primary key
	 */
	private int id;
	/**
	 * Object of place that is aMeeting place
	 */
	private Place placeId;
	/**
	 * Place that is not predefined
	 */
	private String otherPlace;

	/**
	 * Mutable Date stored and returned by reference.
	 */
	private Date meetingDate;

	/**
	 * Represents name of status object
	 */
	private String statusName;

	/**
	 * Holds the Person object itself rather than a key.
	 */
	private Person personId;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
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
	public Date getMeetingDate() {
		return meetingDate;
	}
	public void setMeetingDate(Date meetingDate) {
		this.meetingDate = meetingDate;
	}
	public String getStatusName() {
		return statusName;
	}
	public void setStatusName(String statusName) {
		this.statusName = statusName;
	}
	public Person getPersonId() {
		return personId;
	}
	public void setPersonId(Person personId) {
		this.personId = personId;
	}
}
