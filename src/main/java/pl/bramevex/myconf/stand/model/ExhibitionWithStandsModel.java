/*
 * Groups one exhibition's id and display name with the stands it contains, as assembled by the
 * stand provider; the stand list may be absent rather than empty.
 */
package pl.bramevex.myconf.stand.model;

import java.util.ArrayList;

public class ExhibitionWithStandsModel {
	private int exhibitionId;
	private String exhibitionName;
	private ArrayList<StandModel> stands;
	
	/**
	 * Leaves stands null; the provider fills it later with setStands, and a null list then means
	 * the exhibition had no matching stands.
	 */
	public ExhibitionWithStandsModel(int exhibitionId, String exhibitionName) {
		super();
		this.exhibitionId = exhibitionId;
		this.exhibitionName = exhibitionName;
	}

	public ExhibitionWithStandsModel(int exhibitionId, String exhibitionName, ArrayList<StandModel> stands) {
		this(exhibitionId, exhibitionName);
		this.stands = stands;
	}

	public int getExhibitionId() {
		return exhibitionId;
	}

	public void setExhibitionId(int exhibitionId) {
		this.exhibitionId = exhibitionId;
	}

	public String getExhibitionName() {
		return exhibitionName;
	}

	public void setExhibitionName(String exhibitionName) {
		this.exhibitionName = exhibitionName;
	}

	public ArrayList<StandModel> getStands() {
		return stands;
	}

	public void setStands(ArrayList<StandModel> stands) {
		this.stands = stands;
	}
	
}
