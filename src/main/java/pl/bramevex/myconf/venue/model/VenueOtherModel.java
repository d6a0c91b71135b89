package pl.bramevex.myconf.venue.model;

/**
 * An info type listed under other venue information. other is the infotype.other flag.
 */
public class VenueOtherModel {
	private int id;
	private String description;
	private int other;

	public VenueOtherModel(int id, String description, int other) {
		this.id = id;
		this.description = description;
		this.other = other;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
