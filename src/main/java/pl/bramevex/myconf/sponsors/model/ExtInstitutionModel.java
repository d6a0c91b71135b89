/*
 * Holds the details of one sponsor institution, set once in the constructor; the info list and
 * contact are stored as the very references passed in, so later changes to that list show through
 * getInfoList.
 */
package pl.bramevex.myconf.sponsors.model;

import java.util.ArrayList;

/**
 * Sponsor institution with its details. The info list and the contact may be null.
 */
public class ExtInstitutionModel {
	private String logoPath;
	private String longName;
	private String description;
	private String link;
	private ArrayList<InfoModel> infoList;
	private ContactInfoModel contact;

	/**
	 * No argument is checked, so any field may end up null.
	 */
	public ExtInstitutionModel(String logoPath, String longName, String description, String link,
			ArrayList<InfoModel> infoList, ContactInfoModel contact) {
		this.logoPath = logoPath;
		this.longName = longName;
		this.description = description;
		this.link = link;
		this.infoList = infoList;
		this.contact = contact;
	}

	public String getLogoPath() {
		return logoPath;
	}

	public String getLongName() {
		return longName;
	}

	public String getDescription() {
		return description;
	}

	public String getLink() {
		return link;
	}

	public ArrayList<InfoModel> getInfoList() {
		return infoList;
	}

	public ContactInfoModel getContact() {
		return contact;
	}
}
