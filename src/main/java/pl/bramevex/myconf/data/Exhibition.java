package pl.bramevex.myconf.data;

import java.util.ArrayList;

/**
 * Object representing exhibition table
 *
 */
class Exhibition {
	/**
	 * Primary kay
	 */
	private int id;
	/**
	 * Object that describes exhibition in different languages
	 */
	private Cedescription cedescription;
	/**
	 * Object that represents information about this venue
	 */
	private VenueInfo venuInfoId;
	/**
	 * List of Stan obejcts that are related to this exhibition
	 */
	private ArrayList<Stand> exhibitionStand;
	/**
	 * List of person objects that are related to this exhibition
	 */
	private ArrayList<Person> exhibitionPerson;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Cedescription getCedescription() {
		return cedescription;
	}
	public void setCedescription(Cedescription cedescription) {
		this.cedescription = cedescription;
	}
	/**
	 * Lists are returned by reference, so callers share them with this object.
	 */
	public ArrayList<Person> getExhibitionPerson() {
		return exhibitionPerson;
	}
	public void setExhibitionPerson(ArrayList<Person> exhibitionPerson) {
		this.exhibitionPerson = exhibitionPerson;
	}
	public ArrayList<Stand> getExhibitionStand() {
		return exhibitionStand;
	}
	public void setExhibitionStand(ArrayList<Stand> exhibitionStand) {
		this.exhibitionStand = exhibitionStand;
	}
	/**
	 * Holds the VenueInfo object itself rather than a key.
	 */
	public VenueInfo getVenuInfoId() {
		return venuInfoId;
	}
	public void setVenuInfoId(VenueInfo venuInfoId) {
		this.venuInfoId = venuInfoId;
	}
}
