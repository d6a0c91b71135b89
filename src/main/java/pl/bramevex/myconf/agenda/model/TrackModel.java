package pl.bramevex.myconf.agenda.model;

/**
 * Model class of track. The description may be a colour string such as "#FF8800"; screens
 * fall back to a palette entry picked by id when it is not.
 */
public class TrackModel {
	private int id;
	private String description;

	public TrackModel(int id, String description) {
		this.id = id;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
