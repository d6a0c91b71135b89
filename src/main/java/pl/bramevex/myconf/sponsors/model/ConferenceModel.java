/*
 * Holds a conference's id, name and sponsor list and reports them through the
 * IExhibitionConference methods, which is how SponsorsActivityProvider hands conferences and
 * exhibitions out through one shared interface.
 */
package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

public class ConferenceModel implements IExhibitionConference {
	private int conferenceId;
	private String name;
	private ArrayList<SponsorType> sponsorList;
	
	/**
	 * The list is stored as passed, not copied; SponsorsActivityProvider.getConfereces can pass
	 * null here when a conference has no sponsors.
	 */
	public ConferenceModel(int conferenceId, String name, ArrayList<SponsorType> sponsorList) {
		this.conferenceId = conferenceId;
		this.name = name;
		this.sponsorList = sponsorList;
	}
	private int getConferenceId() {
		return conferenceId;
	}
	public void setConferenceId(int conferenceId) {
		this.conferenceId = conferenceId;
	}
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	private ArrayList<SponsorType> getSponsorList() {
		return sponsorList;
	}
	public void setSponsorList(ArrayList<SponsorType> sponsorList) {
		this.sponsorList = sponsorList;
	}
	@Override
	public int getId() {
		// Reads through the private getter, so it reports the id given to the constructor or to
		// setConferenceId.
		return getConferenceId();
	}
	@Override
	public ArrayList<SponsorType> getList() {
		return this.getSponsorList();
	}

}
