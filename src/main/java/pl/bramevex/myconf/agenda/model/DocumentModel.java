package pl.bramevex.myconf.agenda.model;

/**
 * Model class of a document linked to an event
 */
public class DocumentModel {
	private String name;
	private String link;

	public DocumentModel(String name, String link) {
		this.name = name;
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public String getLink() {
		return link;
	}
}
