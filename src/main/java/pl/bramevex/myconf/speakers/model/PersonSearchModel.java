/*
 * Holds a person found in the speaker or attendee lists, adding a set of role labels to the base
 * contact data, and offers three orderings over such people. Roles build up through addRole as the
 * provider meets further rows for the same person, and the copy constructor gives the copy its own
 * set. The comparators let lists be sorted and binary-searched by contact id, by email with an id
 * fallback, or by family name under the default-locale collator.
 */
package pl.bramevex.myconf.speakers.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

public class PersonSearchModel extends SpeakerModel {
	/**
	 * A HashSet keeps each role label once, even when the same role arrives from several rows.
	 */
	private HashSet<String> personRoles;

	public PersonSearchModel(int contactInfoID, String name, String familyName, String imagePath, String email,  String phone, String attendeeImageLink, String id){
		super(contactInfoID, name, familyName, imagePath, email , phone, attendeeImageLink, id);
		personRoles = new HashSet<String>();
	}
	
	public PersonSearchModel(PersonSearchModel person){
		super(person);
		this.personRoles = new HashSet<String>(person.personRoles);
	}
	
	public void addRole(String role){
		this.personRoles.add(role);		
	}

	/**
	 * Returns the live set, so changes the caller makes show up in this object.
	 */
	public HashSet<String> getPersonRoles() {
		return personRoles;
	}

	public void setPersonRoles(HashSet<String> personRoles) {
		this.personRoles = personRoles;
	}
	
	public static class CompPeopleFamilyname implements Comparator<PersonSearchModel>{
		private Collator c = Collator.getInstance(Locale.getDefault());
		
		@Override
		public int compare(PersonSearchModel obj1, PersonSearchModel obj2) {
			if(obj1 != null && obj1.getFamilyName() != null && obj2 != null && obj2.getFamilyName() != null){
				return c.compare(obj1.getFamilyName(), obj2.getFamilyName());	
			}
			return -1;
		}
	}
	
	public static class CompPeopleEmail implements Comparator<PersonSearchModel>{
		private Collator c = Collator.getInstance(Locale.getDefault());
		
		@Override
		public int compare(PersonSearchModel obj1, PersonSearchModel obj2) {
			// When both emails are present, they are lower-cased and then collated. Otherwise a
			// person without an email sorts before one with an email, and a null person sorts
			// before a non-null one. Two people without emails fall back to contact id, so ids 3
			// and 7 give -1.
			if(obj1 != null && obj1.getEmail() != null && obj2 != null && obj2.getEmail() != null){
				return c.compare(obj1.getEmail().toLowerCase(), obj2.getEmail().toLowerCase());	
			}
			boolean has1 = obj1 != null && obj1.getEmail() != null;
			boolean has2 = obj2 != null && obj2.getEmail() != null;
			if(has1 != has2) return has1 ? 1 : -1;
			if(obj1 == null || obj2 == null) return obj1 == obj2 ? 0 : (obj1 == null ? -1 : 1);
			return new CompPeople().compare(obj1, obj2);
		}
	}
	
	public static class CompPeople implements Comparator<PersonSearchModel>{
		@Override
		public int compare(PersonSearchModel obj1, PersonSearchModel obj2) {
			int cID1 = obj1.getContactInfoID();
			int cID2 = obj2.getContactInfoID();
			 
			if(cID1 == cID2){
				return 0;
			} 
			else if(cID1 < cID2){
				return -1;
			}
			else return 1;
		}
	}
}
