package pl.bramevex.myconf.venue.model;

/**
 * Venue info entry, e.g. a hotel: name, description, link and the map link of its location (null
 * when it has no location)
 */
public class VenueExtraInfoModel {
	private String name;
	private String description;
	private String link;
	private String mapUrl;

	public VenueExtraInfoModel(String name, String description, String link, String mapUrl) {
		this.name = name;
		this.description = description;
		this.link = link;
		this.mapUrl = mapUrl;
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

	public String getMapUrl() {
		return mapUrl;
	}
}
