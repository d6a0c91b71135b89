/*
 * Holds one conference's description. The constructor stores each value as given and the getters
 * return it unchanged; there are no setters, so the constructor is the only place the fields are
 * set.
 */
package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.sponsors.model.ContactInfoModel;

/**
 * Model class of a conference description. The contact list is kept by reference and may be null.
 */
public class ConferenceModel {
	private String longName;
	private String logoPath;
	private String startDate;
	private String endDate;
	private String description;
	private ArrayList<ContactInfoModel> contactInfoModels;

	/**
	 * The dates are kept as the strings passed in. Nothing here parses or checks them, so their
	 * format is whatever the caller supplies.
	 */
	public ConferenceModel(String longName, String logoPath, String startDate, String endDate,
			String description, ArrayList<ContactInfoModel> contactInfoModels) {
		this.longName = longName;
		this.logoPath = logoPath;
		this.startDate = startDate;
		this.endDate = endDate;
		this.description = description;
		this.contactInfoModels = contactInfoModels;
	}

	public String getLongName() {
		return longName;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<ContactInfoModel> getContactInfoModels() {
		return contactInfoModels;
	}
}
