/*
 * Pairs a numeric role id with its description text, and both values can be changed through
 * setters.
 */
package pl.bramevex.myconf.agenda.model;

/**
 * Model class of a role of other event person
 */
class OtherEventPersonrole {
	/**
	 * No range check is made here, so any int is accepted as the id.
	 */
	private int personroleId;
	private String personroleDescription;
	
	public OtherEventPersonrole(int personroleId, String personroleDescription) {
		super();
		this.personroleId = personroleId;
		this.personroleDescription = personroleDescription;
	}

	public int getPersonroleId() {
		return personroleId;
	}

	public void setPersonroleId(int personroleId) {
		this.personroleId = personroleId;
	}

	public String getPersonroleDescription() {
		return personroleDescription;
	}

	public void setPersonroleDescription(String personroleDescription) {
		this.personroleDescription = personroleDescription;
	}	
}
