package pl.bramevex.myconf.agenda.model;

import java.util.ArrayList;

import pl.bramevex.myconf.stand.model.PersonModel;

/**
 * Persons of an event that share one role other than speaker or author. The list is kept by
 * reference.
 */
public class OtherEventPersons {
	private int personroleId;
	private String personroleDescription;
	private ArrayList<PersonModel> eventPersons;

	public OtherEventPersons(int personroleId, String personroleDescription,
			ArrayList<PersonModel> eventPersons) {
		this.personroleId = personroleId;
		this.personroleDescription = personroleDescription;
		this.eventPersons = eventPersons;
	}

	public String getPersonroleDescription() {
		return personroleDescription;
	}

	public ArrayList<PersonModel> getEventPersons() {
		return eventPersons;
	}
}
