package pl.bramevex.myconf.data;

/**
 * Class that represents sponsor table
 *
 */
class Sponsor {
	/**
	 * Primary key
	 */
	private int id;
	/**
	 * Type of sponsor
	 */
	private String sposorType;
	/**
	 * Relation to object of class Institution
	 */
	private Institution institutionId;
	/**
	 * Description and organization of sponsor list
	 */
	private String sortOrder;
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Sponsor type and sort order are kept as text with no parsing or validation.
	 */
	public String getSposorType() {
		return sposorType;
	}
	public void setSposorType(String sposorType) {
		this.sposorType = sposorType;
	}
	/**
	 * Institution object itself, not a key.
	 */
	public Institution getInstitutionId() {
		return institutionId;
	}
	public void setInstitutionId(Institution institutionId) {
		this.institutionId = institutionId;
	}
	public String getSortOrder() {
		return sortOrder;
	}
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
