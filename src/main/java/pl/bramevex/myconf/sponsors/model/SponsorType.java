package pl.bramevex.myconf.sponsors.model;

/**
 * A sponsor type description with an id: the sponsoring institution's id in the sponsor lists,
 * the sponsor type's own id when read for a single institution
 */
public class SponsorType {
	private int sponsorID;
	private String sponsorType;

	public SponsorType(int sponsorID, String sponsorType) {
		this.sponsorID = sponsorID;
		this.sponsorType = sponsorType;
	}

	public int getSponsorID() {
		return sponsorID;
	}

	public String getSponsorType() {
		return sponsorType;
	}
}
