/*
 * Holds one venue info row. The constructor sets the id, name, description and link once, the
 * getters return them as they are, and there are no setters.
 */
package pl.bramevex.myconf.data;

/**
 * Represents venueinfo table
 */
public class VenueInfo {
	private int id;
	private String name;
	private String description;
	private String link;

	public VenueInfo(int id, String name, String description, String link) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.link = link;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}
}
