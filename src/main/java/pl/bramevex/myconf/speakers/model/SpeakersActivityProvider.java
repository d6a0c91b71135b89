/*
 * Reads people from the conference SQLite database for the speaker screens. getPeople joins the
 * contact, person, role, image and session tables into one list and folds repeated rows for a
 * person into a single entry with merged roles. It then merges in rows from an attendees table
 * when that table exists. The other public methods look up a single speaker or attendee, check
 * whether a congress has people, and test whether a table exists. Each one opens a raw-query
 * cursor, logs the query and closes the cursor before returning.
 */
package pl.bramevex.myconf.speakers.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;

public class SpeakersActivityProvider {
	
	private static final String TAG = "SpeakersActivityProvider";
	
	public static ArrayList<PersonSearchModel> getPeople(Context context, SQLiteDatabase db) {
		
		ArrayList<PersonSearchModel> people = new ArrayList<PersonSearchModel>();

		 // The query produces one row for each combination of a person's event roles and sessions,
		 // so the same contactinfo_id can appear many times. Only people tied to an event or a
		 // session are kept.
		 String query = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.phone, ci.link, pr.id, pr.description, sp.session_id, ci.email from contactinfo ci join person p on (ci.id = p.contactinfo_id) left outer join event_person ep on (ep.person_id = p.id) left outer join personrole pr on (pr.id = ep.personrole_id) left outer join image_data i on (p.photo_id = i.id) left outer join session_person sp on (p.id = sp.person_id) where ep.event_id is not null or sp.session_id is not null order by ci.familyname asc";
		
		Log.d(TAG, "QUERY = " + query);
		
		Cursor cursor = db.rawQuery(query, new String[]{});
		// Returns null, not an empty list, when no rows match. In that case the attendees merge
		// below is never reached.
		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();
			do {
				if (cursor.isAfterLast()) {
					break;
				}
				
				String cp_familyname = "";
				String cp_name = "";
				
				if(!(cursor.getString(2) == null)){
					cp_name  = cursor.getString(2).trim();
				} 
				
				if(!(cursor.getString(3) == null)){
					cp_familyname  = cursor.getString(3).trim();
				}
				
				String email = cursor.getString(9);
				
				String phoneNumber = cursor.getString(4);
				// Only the part before the first "<br />" marker is kept, so "123<br />456"
				// becomes "123".
				if(phoneNumber != null && phoneNumber.length() > 0){
					int i = phoneNumber.indexOf("<br />");
					if(i > -1){
						phoneNumber = phoneNumber.substring(0, i);
					}
				} 
				
				// Column 5 (ci.link) goes into the attendee picture link slot, and the identifier
				// is null for these people.
				PersonSearchModel person = new PersonSearchModel(cursor.getInt(0), cp_name, cp_familyname, cursor.getString(1), email, phoneNumber, cursor.getString(5), null);
				boolean isNew = false;
				// The people list is kept sorted by contactInfoID through the insertions below.
				// That lets the binary search find a person seen in an earlier row, even though
				// the query orders by family name.
				int index = Collections.binarySearch(people, person, new PersonSearchModel.CompPeople());
				
				if(index < 0){
					isNew = true; 
					// A miss returns -(insertionPoint+1). For -3 this gives -2 and then 2, the
					// index where inserting keeps the id order.
					index = (index + 1);
					index = Math.abs(index);
				} else {
					//if person is in person list just add role to this person
					person = people.get(index);
				}
				// Personrole id 1 maps to the localized author label and id 2 to the speaker
				// label. Any other id uses the role description when it is not null.
				if(!cursor.isNull(6)){
					if(cursor.getInt(6) == 1){
						person.addRole(context.getResources().getString(R.string.event_description_label_author));
					} else if(cursor.getInt(6) == 2){
						person.addRole(context.getResources().getString(R.string.event_description_label_speaker));
					} else if(!cursor.isNull(7)){
						//any other role is taken from the personrole table
						person.addRole(cursor.getString(7));
					}
						
				}
				// A linked session adds the fixed label "Chair". The set keeps it only once across
				// several session rows.
				if(!cursor.isNull(8)){
					person.addRole("Chair"); //TODO move to strings xml
				}
				if(isNew){ 
					//if person is a new person add to list
					people.add(index, person);
				} 
				
			} while (cursor.moveToNext());
		}
		
		Log.d(TAG, "Got "+ people.size() + " people ");
		
		cursor.close();
		// From here on the list is re-sorted by email. The final order is therefore by email when
		// attendees exist and by contactInfoID otherwise.
		if(checkIfTableExists("attendees", db)){
			List<PersonSearchModel> ppl = getAttendees(db);
			if(ppl != null){
				Collections.sort(ppl, new PersonSearchModel.CompPeopleEmail());
				Collections.sort(people, new PersonSearchModel.CompPeopleEmail());
				for(PersonSearchModel pe : ppl){
					if(pe.getEmail() == null){
						people.add(pe);
						Collections.sort(people, new PersonSearchModel.CompPeopleEmail());
					} else {
						// An attendee whose email collates equal, ignoring case, to someone
						// already listed is dropped. Only emails with no match are inserted.
						int index = Collections.binarySearch(people, pe, new PersonSearchModel.CompPeopleEmail());
						if(index < 0){
							// abs(index)-1 equals -(index+1), so -3 gives 2. This keeps people
							// sorted by email for the next search.
							people.add(Math.abs(index)-1, pe);
						}
					}
				}
			}
		}
		return people;    
	}
	
	public static boolean havePeople(Context context, int congresId, SQLiteDatabase db) {
		Boolean people = false;
		
		// The query cross-joins congress with person. The result is therefore true when a congress
		// with that id exists and the person table has any row.
		String query = "select p.* from congress c, person p where c.id = ?";
		
		Log.d(TAG, "QUERY = " + query);
		
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(congresId)});
		if(cursor.getCount() > 0){
			people = true;
		}
		
		Log.d(TAG, "Got people "+ people.toString());
		
		cursor.close();
		return people;
    }
	
	private static List<PersonSearchModel> getAttendees(final SQLiteDatabase db) {
		String query = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.image_link, a.id from attendees a";
		
		Log.d(TAG, "QUERY = " + query);
		
		Cursor cursor = db.rawQuery(query, new String[]{});
		List<PersonSearchModel> attendees = null;
		// Returns null for an empty table. It also returns null when every row is skipped, because
		// the list is created only for the first attendee kept.
		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		if (!(cursor.getCount() == 0)) {
			cursor.moveToFirst();
			Log.d(TAG, "Got "+cursor.getCount() +" attendees");
			while (!cursor.isAfterLast()) {
				
				String email = cursor.getString(2);
				String name= cursor.getString(0);
				String familyName= cursor.getString(1);
				// A row missing either an email or a family name is skipped.
				if(email == null || familyName == null){
					//attendees without an email or family name are skipped
					cursor.moveToNext();
					continue;
				}
				String bio= cursor.getString(3);
				String affiliation= cursor.getString(4);
				if(bio != null){
					// The bio is appended after the affiliation with two line breaks between them,
					// or used alone when the affiliation is null. The combined text is then stored
					// in the phone slot.
					affiliation = (affiliation == null) ? bio : affiliation+"\n\n"+bio;
				}
				String picture = cursor.getString(5);
				String id = String.valueOf(cursor.getInt(6));
				// Every attendee gets contactInfoID 0, so CompPeople treats all attendees as
				// equal. The database id goes into the identifier as text.
				PersonSearchModel a = new PersonSearchModel(0, name, familyName, null, email, affiliation, picture, id);

				if(attendees == null){
					attendees = new ArrayList<PersonSearchModel>();
				}
				attendees.add(a);
				
				if(cursor.moveToNext()){
					continue;
				} else {
					break;
				}
			}
		}
		cursor.close();
		return attendees;    
	}

	/**
	 * Looks up an attendee by exact email and builds a model from the first matching row, merging
	 * bio and affiliation as getAttendees does. Returns null when no row matches.
	 */
	public static SpeakerModel getAttendeeInfo(String email, SQLiteDatabase db) {
		
		String query = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.image_link, a.id from attendees a where a.email = ?";
		
		Log.d(TAG, "QUERY = " + query);
		
		Cursor cursor = db.rawQuery(query, new String[]{email});
		SpeakerModel speaker = null;
		if(cursor.getCount() > 0){
			
			cursor.moveToFirst();
			
			String first_name= cursor.getString(0);
			String last_name = cursor.getString(1);

			String bio= cursor.getString(3);
			String affiliation= cursor.getString(4);
			if(bio != null){
				affiliation = (affiliation == null) ? bio : affiliation+"\n\n"+bio;
			}
			String picture = cursor.getString(5);
			
			String id = String.valueOf(cursor.getInt(6));

			speaker = new SpeakerModel(0, first_name, last_name, null, email, affiliation, picture, id);
		}
		cursor.close();
		return speaker;    
	}
	
	/**
	 * Works like getAttendeeInfo but is keyed by attendee id. The id argument, not column 6,
	 * becomes the identifier.
	 */
	public static SpeakerModel getAttendeeInfoById(String id, SQLiteDatabase db) {
		
		String query = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.image_link, a.id from attendees a where a.id = ?";
		
		Log.d(TAG, "QUERY = " + query);
		
		Cursor cursor = db.rawQuery(query, new String[]{id});
		SpeakerModel speaker = null;
		if(cursor.getCount() > 0){
			
			cursor.moveToFirst();
			
			String first_name= cursor.getString(0);
			String last_name = cursor.getString(1);
			String email = cursor.getString(2);

			String bio= cursor.getString(3);
			String affiliation= cursor.getString(4);
			if(bio != null){
				affiliation = (affiliation == null) ? bio : affiliation+"\n\n"+bio;
			}
			String picture = cursor.getString(5);
			
			speaker = new SpeakerModel(0, first_name, last_name, null, email, affiliation, picture, id);
		}
		cursor.close();
		return speaker;    
	}
	
	/**
	 * Fetches one person's contact record by contactinfo id and returns null when nothing matches.
	 * Column 6 (ci.link) is passed as the picture link, and the identifier is null.
	 */
	public static SpeakerModel getSpeakerInfo(int contactinfo_id, SQLiteDatabase db) {
		String query = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.email, ci.phone, ci.link from person p left outer join contactinfo ci on (p.contactinfo_id = ci.id) left outer join image_data i on (p.photo_id = i.id) where ci.id = ?";
		
		Log.d(TAG, "QUERY = " + query);
		
		Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(contactinfo_id)});
		SpeakerModel speaker = null;
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			speaker = new SpeakerModel(cursor.getInt(0), cursor.getString(2), cursor.getString(3), cursor.getString(1), cursor.getString(4), cursor.getString(5), cursor.getString(6), null);
		}
		cursor.close();
		return speaker;
	}
	
	/**
	 * Looks in sqlite_master for an entry whose tbl_name equals the given name and returns true if
	 * one is found.
	 */
	public static boolean checkIfTableExists(String tableName, SQLiteDatabase db) {
		Cursor c = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
	 	if(c!=null) {
	 		if(c.getCount()>0) {
	 			c.close();
	 			return true;
	 		}
	 	c.close();
	 	}
	 	return false;
	}
	
}
