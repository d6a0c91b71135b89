/*
 * Holds an exhibition's id, name and sponsor list behind private getters and exposes them only
 * through the IExhibitionConference methods getId, getName and getList, while the public setters
 * replace each value in place.
 */
package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

public class ExhibitionModel implements IExhibitionConference {
	private int exhibitionId;
	private String exhibitionName;
	private ArrayList<SponsorType> sponsorList;

	/**
	 * The list is kept as passed, not copied; SponsorsActivityProvider.getExhibitions can pass
	 * null when an exhibition has no sponsors.
	 */
	public ExhibitionModel(int exhibitionId, String exhibitionName,
			ArrayList<SponsorType> sponsorList) {
		this.exhibitionId = exhibitionId;
		this.exhibitionName = exhibitionName;
		this.sponsorList = sponsorList;
	}
	private int getExhibitionId() {
		return exhibitionId;
	}
	public void setExhibitionId(int exhibitionId) {
		this.exhibitionId = exhibitionId;
	}
	private String getExhibitionName() {
		return exhibitionName;
	}
	public void setExhibitionName(String exhibitionName) {
		this.exhibitionName = exhibitionName;
	}
	private ArrayList<SponsorType> getSponsorList() {
		return sponsorList;
	}
	public void setSponsorList(ArrayList<SponsorType> sponsorList) {
		this.sponsorList = sponsorList;
	}

    @Override
    public int getId() {
        return getExhibitionId();
    }

    @Override
    public ArrayList<SponsorType> getList() {
        // Returns the stored list itself, so changes a caller makes to it also show up in this
        // model.
        return getSponsorList();
    }

    @Override
    public String getName() {
        return getExhibitionName();
    }
}
