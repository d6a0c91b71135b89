package pl.bramevex.myconf.congress.model;

/**
 * One info entry of the congress description: its info type and its information row
 */
public class CongressInfo {
	private String infoType;
	private String name;
	private String description;
	private String link;

	public CongressInfo(String infoType, String name, String description, String link) {
		this.infoType = infoType;
		this.name = name;
		this.description = description;
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}
}
