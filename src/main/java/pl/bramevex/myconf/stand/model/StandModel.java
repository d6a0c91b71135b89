/*
 * Holds the list-row data for one stand: its id, name, number, logo path and a visited flag set by
 * the stand provider.
 */
package pl.bramevex.myconf.stand.model;

public class StandModel {

	private int standId;

	private String name;

	private String stand_no;
	
	private String imageLocation;

	/**
	 * Boxed, so it stays null until setVisited is called; the provider sets it on every stand it
	 * builds, and unboxing a null would throw.
	 */
	private Boolean visited;

	public StandModel(int standId, String name, String imageLocation, String stand_no) {
		super();
		this.standId = standId;
		this.name = name;
		this.stand_no = stand_no;
		this.imageLocation = imageLocation;
	}

	public int getStandId() {
		return standId;
	}

	public void setStandId(int standId) {
		this.standId = standId;
	}

	public String getName() {
		return name;
	}

	public void setStand_no(String stand_no) {
		this.stand_no = stand_no;
	}

	public String getStand_no() {
		return stand_no;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageLocation() {
		return imageLocation;
	}

	public void setImageLocation(String imageLocation) {
		this.imageLocation = imageLocation;
	}

	public Boolean getVisited() {
		return visited;
	}

	public void setVisited(Boolean visited) {
		this.visited = visited;
	}

}
