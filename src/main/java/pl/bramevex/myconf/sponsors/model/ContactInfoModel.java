package pl.bramevex.myconf.sponsors.model;

/**
 * Contact person of a congress, conference, sponsor or stand. Any field may be null.
 */
public class ContactInfoModel {
	private String name;
	private String familyname;
	private String email;
	private String phone;
	private String link;

	public ContactInfoModel(String name, String familyname, String email, String phone, String link) {
		this.name = name;
		this.familyname = familyname;
		this.email = email;
		this.phone = phone;
		this.link = link;
	}

	public String getName() {
		return name;
	}

	public String getFamilyname() {
		return familyname;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getLink() {
		return link;
	}
}
