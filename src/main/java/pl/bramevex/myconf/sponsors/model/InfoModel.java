package pl.bramevex.myconf.sponsors.model;

/**
 * Info entry (name, description, link) of a sponsor or a stand
 */
public class InfoModel {
	private String name;
	private String description;
	private String link;

	public InfoModel(String name, String description, String link) {
		this.name = name;
		this.description = description;
		this.link = link;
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
