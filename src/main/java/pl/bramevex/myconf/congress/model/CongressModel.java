/*
 * Holds the congress description for display. The constructor sets each field once, each getter
 * returns its field unchanged, and there are no setters.
 */
package pl.bramevex.myconf.congress.model;

import java.util.ArrayList;

import pl.bramevex.myconf.sponsors.model.ContactInfoModel;

/**
 * Model class of the congress description. The contact and the info list may be null.
 */
public class CongressModel {
	private String name;
	private String startTime;
	private String endTime;
	private String congressLogo;
	private ContactInfoModel contactInfoModel;
	private ArrayList<CongressInfo> congressInfos;

	public CongressModel(String name, String startTime, String endTime, String congressLogo,
			ContactInfoModel contactInfoModel, ArrayList<CongressInfo> congressInfos) {
		this.name = name;
		this.startTime = startTime;
		this.endTime = endTime;
		this.congressLogo = congressLogo;
		// The contact object and the info list are both stored by reference, not copied. Later
		// changes the caller makes to them show through the getters.
		this.contactInfoModel = contactInfoModel;
		this.congressInfos = congressInfos;
	}

	public String getName() {
		return name;
	}

	public String getStartTime() {
		return startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public String getCongressLogo() {
		return congressLogo;
	}

	public ContactInfoModel getContactInfoModel() {
		return contactInfoModel;
	}

	public ArrayList<CongressInfo> getCongressInfos() {
		return congressInfos;
	}
}
