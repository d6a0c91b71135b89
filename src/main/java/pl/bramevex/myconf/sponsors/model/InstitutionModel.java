package pl.bramevex.myconf.sponsors.model;

/**
 * Sponsor institution as listed: its name and the path of its logo, which may be null
 */
public class InstitutionModel {
	private String institutionName;
	private String institutionImage;

	public InstitutionModel(String institutionName, String institutionImage) {
		this.institutionName = institutionName;
		this.institutionImage = institutionImage;
	}

	public String getInstitutionName() {
		return institutionName;
	}

	public String getInstitutionImage() {
		return institutionImage;
	}
}
