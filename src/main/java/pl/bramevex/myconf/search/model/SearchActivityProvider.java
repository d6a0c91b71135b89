package pl.bramevex.myconf.search.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.TrackModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.current.model.CurrentActivityProvider;
import pl.bramevex.myconf.current.model.CurrentEvent;
import pl.bramevex.myconf.current.model.CurrentSession;
import pl.bramevex.myconf.speakers.model.PersonSearchModel;
import pl.bramevex.myconf.speakers.model.SpeakersActivityProvider;
import pl.bramevex.myconf.stand.model.PersonModel;

/**
 * Core class for searching people, sessions and events by a text string (given by user in text field)
 * Search by field name, description etc.
 */
public class SearchActivityProvider {

	private final static String TAG = "SearchActivityProvider";
	/**
	 * Lower-cases the concatenated search columns and folds each listed accented letter to its
	 * plain base letter, so "Łódź" becomes "lodz" before LIKE runs. Only the column side is
	 * folded, and the pattern bound to ? is used exactly as the caller built it. The leading and
	 * trailing spaces are needed because the fragment is spliced directly between "where"/"and"
	 * and "LIKE".
	 */
	private final static String REPLACE_LINE = " replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(lower(colstosearch), 'ź','z'), 'ż','z'), 'ł','l'), 'ń','n'), 'ó','o'), 'ę','e'), 'ć','c'), 'ą','a'), 'ś','s'), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c'), 'ö','o'), 'ä','a'), 'ü','u') ";

	// METHOD FOR SEARCHING SESSIONS
	public static ArrayList<CurrentSession> searchSessions(final Context context, final int congressId, final String text, final int offset, final int limit, final SQLiteDatabase db) {

		ArrayList<CurrentSession> returnList = new ArrayList<>();
		String sessionStartTimeSQL = "", sessionEndTimeSQL = "";
		// DEFINE STRING ARRAYS FOR SELECTING QUERIES FILTERING
		String filter[] = {"%" + text + "%", String.valueOf(congressId)};
		String filter2[] = {String.valueOf(congressId)};

		// Decides both the SELECT list and which row-reading branch runs. Cursor columns 4 and 5
		// exist only when this is true.
		boolean tSessionUtcExists = AgendaActivityProvider.checkIfColumnExists(context, db, "tsession", "start_time_utc");

		if (tSessionUtcExists) {
			sessionStartTimeSQL = ", s.start_time_utc";
			sessionEndTimeSQL = ", s.end_time_utc ";
		}

		// COMPOSE STRING QUERY
		final String queryCurrentSessions = "select distinct s.id, s.name, s.start_time, s.end_time " + sessionStartTimeSQL + sessionEndTimeSQL + ", (COALESCE(s.name,'') || \" \" || COALESCE(s.description, '') || \" \" || COALESCE(s.abstract, '') || \" \" || COALESCE(p.name, '')) as colstosearch from tsession s join agenda a on (s.id = a.session_id) left outer join place p on (p.id = s.place_id) join conference c on (c.id = a.conference_id) where" + REPLACE_LINE + "LIKE ? and c.congress_id = ? order by s.start_time limit " + limit + " offset " + offset;

		Log.d(TAG, "QUERY = " + queryCurrentSessions);

		// EXECUTE THE QUERY
		Cursor cursorCurrentSessions = db.rawQuery(queryCurrentSessions, filter);

		// NO RECORDS RETURNED
		if (cursorCurrentSessions.getCount() == 0) {
			cursorCurrentSessions.close();
		}
		// AT LEAST ONE RECORD RETURNED THEN CREATE THE CurrentSession MODEL OBJECTS
		if (cursorCurrentSessions.getCount() != 0) {
			cursorCurrentSessions.moveToFirst();

			// CURRENT SESSION INFORMATION , OLD OR NEW SCHEMA WITH UTC REFERENCE
			if (tSessionUtcExists) {
				while (!cursorCurrentSessions.isAfterLast()) {
					// CREATE CurrentSession OBJECT
					returnList.add(new CurrentSession(cursorCurrentSessions.getInt(0), -1, cursorCurrentSessions.getString(1), null, cursorCurrentSessions.getString(2), cursorCurrentSessions.getString(3), CurrentActivityProvider.getSessionPlace(context, cursorCurrentSessions.getInt(0), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>(), cursorCurrentSessions.getString(4), cursorCurrentSessions.getString(5)));

					if (!cursorCurrentSessions.moveToNext()) {
						break;
					}
				}
			} else {
				while (!cursorCurrentSessions.isAfterLast()) {
					// CREATE CurrentSession OBJECT
					returnList.add(new CurrentSession(cursorCurrentSessions.getInt(0), -1, cursorCurrentSessions.getString(1), null, cursorCurrentSessions.getString(2), cursorCurrentSessions.getString(3), CurrentActivityProvider.getSessionPlace(context, cursorCurrentSessions.getInt(0), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>()));

					if (!cursorCurrentSessions.moveToNext()) {
						break;
					}
				}
			}
		}

		Log.d(TAG, "Got " + returnList.size() + " current sessions ");

		cursorCurrentSessions.close();

		// GET ADDITIONAL DETAILS ABOUT CONFERENCE SESSIONS FOR EVERY CALLED CurrentSession OBJECT

		for (CurrentSession currentSession : returnList) {

			Cursor cursorCurrentSessionPersons, cursorCurrentSessionTracks, cursorCurrentConferenceName;

			// ADDING A LIST OF PEOPLE FOR CURRENT SESSION
			filter2[0] = String.valueOf(currentSession.getSessionId());
			final String queryCurrentSessionPersons = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ORDER BY sp.sort_index ASC";
			Log.d(TAG, "QUERY 2 = " + queryCurrentSessionPersons);
			cursorCurrentSessionPersons = db.rawQuery(queryCurrentSessionPersons, filter2);

			// NO RECORDS RETURNED
			if (cursorCurrentSessionPersons.getCount() == 0) {
				cursorCurrentSessionPersons.close();
				// A session with no people gets a null list rather than an empty one, so readers
				// of getSessionPersons must handle null.
				currentSession.setSessionPersons(null);
			}
			// AT LEAST ONE RECORD RETURNED THEN ADD THIS PERSON TO THE LIST
			if (cursorCurrentSessionPersons.getCount() != 0) {
				cursorCurrentSessionPersons.moveToFirst();
				while (!cursorCurrentSessionPersons.isAfterLast()) {
					// ADD NEW PersonModel TO LIST OF PEOPLE ASSIGNED TO CURRENT SESSION
					currentSession.getSessionPersons().add(new PersonModel(cursorCurrentSessionPersons.getString(0), cursorCurrentSessionPersons.getString(1)));

					if (!cursorCurrentSessionPersons.moveToNext()) {
						break;
					}
				}
			}
			cursorCurrentSessionPersons.close();

			// ADDING A LIST OF ASSIGNED TRACKS FOR CURRENT SESSION
			final String queryCurrentSessionTracks = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
			Log.d(TAG, "QUERY 3 = " + queryCurrentSessionTracks);
			cursorCurrentSessionTracks = db.rawQuery(queryCurrentSessionTracks, filter2);

			// NO RECORDS RETURNED
			if (cursorCurrentSessionTracks.getCount() == 0) {
				cursorCurrentSessionTracks.close();
				// Likewise, a session with no tracks gets a null track list.
				currentSession.setTrackList(null);
			}
			// AT LEAST ONE RECORD RETURNED THEN ADD THIS TRACK TO THE LIST
			if (cursorCurrentSessionTracks.getCount() != 0) {
				cursorCurrentSessionTracks.moveToFirst();
				while (!cursorCurrentSessionTracks.isAfterLast()) {
					// ADD NEW TrackModel TO LIST OF TRACKS ASSIGNED TO CURRENT SESSION
					currentSession.getTrackList().add(new TrackModel(cursorCurrentSessionTracks.getInt(0), cursorCurrentSessionTracks.getString(1)));

					if (!cursorCurrentSessionTracks.moveToNext()) {
						break;
					}
				}
			}
			cursorCurrentSessionTracks.close();

			// GET SESSION CONFERENCE NAME
			final String queryCurrentConferenceName = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
			Log.d(TAG, "QUERY 4 = " + queryCurrentConferenceName);
			cursorCurrentConferenceName = db.rawQuery(queryCurrentConferenceName, filter2);

			if (cursorCurrentConferenceName.getCount() != 0) {
				cursorCurrentConferenceName.moveToFirst();
				String name = "";
				while (!cursorCurrentConferenceName.isAfterLast()) {
					if (!cursorCurrentConferenceName.isNull(0))
						name += cursorCurrentConferenceName.getString(0) + ", ";

					if (!cursorCurrentConferenceName.moveToNext()) {
						break;
					}
				}
				if (name != null && name.length() > 2) {
					name = name.substring(0, name.length() - 2);
					currentSession.setConferenceName(name);
				}
			}
			cursorCurrentConferenceName.close();

		} // end for (CurrentSession currentSession : returnList)

		// Sorting happens after limit and offset, so it only reorders the current page by the
		// natural ordering of CurrentSession.
		Collections.sort(returnList);
		return returnList;
	}

	// METHOD FOR SEARCHING EVENTS
	public static ArrayList<CurrentEvent> searchEvents(final Context context, final int congressId, final String text, final int offset, final int limit, final SQLiteDatabase db) {

		ArrayList<CurrentEvent> returnList = new ArrayList<>();
		String sessionStartTimeSQL = "", sessionEndTimeSQL = "", eventStartTimeSQL = "", eventEndTimeSQL = "";
		// DEFINE STRING ARRAYS FOR SELECTING QUERIES FILTERING
		String filter[] = {"%" + text + "%", String.valueOf(congressId)};
		String filter2[] = {String.valueOf(congressId)};

		boolean tSessionUtcExists = AgendaActivityProvider.checkIfColumnExists(context, db, "tsession", "start_time_utc");

		if (tSessionUtcExists) {
			sessionStartTimeSQL = ", s.start_time_utc";
			sessionEndTimeSQL = ", s.end_time_utc ";
		}

		boolean eventUtcExists = AgendaActivityProvider.checkIfColumnExists(context, db, "event", "start_time_utc");

		if (eventUtcExists) {
			eventStartTimeSQL = ", e.start_time_utc";
			eventEndTimeSQL = ", e.end_time_utc ";
		}

		// COMPOSE STRING QUERY
		final String queryCurrentEvents = "select distinct e.id, s.id, e.title, e.start_time, e.end_time, s.start_time, s.end_time, s.name" + sessionStartTimeSQL + sessionEndTimeSQL + eventStartTimeSQL + eventEndTimeSQL + ", (COALESCE(e.title,'') || \" \" || COALESCE(e.abstract, '')) as colstosearch from event e join tsession s on (e.session_id = s.id) join agenda a on (s.id = a.session_id) join conference c on (c.id = a.conference_id) where" + REPLACE_LINE + "LIKE ? and c.congress_id = ? order by e.start_time, s.start_time, s.name, sort_index asc limit " + limit + " offset " + offset;


		Log.d(TAG, "QUERY = " + queryCurrentEvents);

		// EXECUTE THE QUERY
		Cursor cursorCurrentEvents = db.rawQuery(queryCurrentEvents, filter);

		// NO RECORDS RETURNED
		if (cursorCurrentEvents.getCount() == 0) {
			cursorCurrentEvents.close();
		}
		// AT LEAST ONE RECORD RETURNED THEN CREATE THE CurrentEvent MODEL OBJECTS
		if (cursorCurrentEvents.getCount() != 0) {
			cursorCurrentEvents.moveToFirst();

			// CURRENT EVENT INFORMATION , OLD OR NEW SCHEMA WITH UTC REFERENCE
			if (eventUtcExists) {
				while (!cursorCurrentEvents.isAfterLast()) {
					String eventStart = cursorCurrentEvents.getString(3);
					String eventEnd = cursorCurrentEvents.getString(4);
					String sessionStart = cursorCurrentEvents.getString(5);
					String sessionEnd = cursorCurrentEvents.getString(6);
					String sessionStartUTC, sessionEndUTC, eventStartUTC, eventEndUTC;
					// Column positions depend on which UTC columns were selected. With session UTC
					// columns present, 8 and 9 are session UTC and 10 and 11 are event UTC.
					// Without them, 8 and 9 already hold the event UTC values.
					sessionStartUTC = cursorCurrentEvents.getString(8);
					sessionEndUTC = cursorCurrentEvents.getString(9);

					if (tSessionUtcExists) {
						eventStartUTC = cursorCurrentEvents.getString(10);
						// The UTC times passed on prefer the session's value and fall back to the
						// event's. The display times below do the opposite.
						if (sessionStartUTC == null) {
							sessionStartUTC = eventStartUTC;
						}

						eventEndUTC = cursorCurrentEvents.getString(11);
						if (sessionEndUTC == null) {
							sessionEndUTC = eventEndUTC;
						}
					}

					String eventStartDisplay, eventEndDisplay;

					// An event with no start or end time of its own is shown with its session's
					// time.
					if (eventStart == null) {
						eventStartDisplay = sessionStart;
					} else {
						eventStartDisplay = eventStart;
					}

					if (eventEnd == null) {
						eventEndDisplay = sessionEnd;
					} else {
						eventEndDisplay = eventEnd;
					}

					// CREATE CurrentEvent OBJECT


					returnList.add(new CurrentEvent(cursorCurrentEvents.getInt(0), cursorCurrentEvents.getInt(1), -1, cursorCurrentEvents.getString(2), null, eventStartDisplay, eventEndDisplay, CurrentActivityProvider.getSessionPlace(context, cursorCurrentEvents.getInt(1), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>(), cursorCurrentEvents.getString(7), sessionStartUTC, sessionEndUTC));

					if (!cursorCurrentEvents.moveToNext()) {
						break;
					}
				}
			} else {
				while (!cursorCurrentEvents.isAfterLast()) {
					String eventStart = cursorCurrentEvents.getString(3);
					String eventEnd = cursorCurrentEvents.getString(4);
					String sessionStart = cursorCurrentEvents.getString(5);
					String sessionEnd = cursorCurrentEvents.getString(6);
					String eventStartDisplay, eventEndDisplay;

					if (eventStart == null) {
						eventStartDisplay = sessionStart;
					} else {
						eventStartDisplay = eventStart;
					}

					if (eventEnd == null) {
						eventEndDisplay = sessionEnd;
					} else {
						eventEndDisplay = eventEnd;
					}

					// CREATE CurrentEvent OBJECT


					returnList.add(new CurrentEvent(cursorCurrentEvents.getInt(0), cursorCurrentEvents.getInt(1), -1, cursorCurrentEvents.getString(2), null, eventStartDisplay, eventEndDisplay, CurrentActivityProvider.getSessionPlace(context, cursorCurrentEvents.getInt(1), db), new ArrayList<PersonModel>(), new ArrayList<TrackModel>(), cursorCurrentEvents.getString(7)));
					if (!cursorCurrentEvents.moveToNext()) {
						break;
					}
				}
			}
		}

		cursorCurrentEvents.close();

		// GET ADDITIONAL DETAILS ABOUT CONFERENCE SESSIONS FOR EVERY CALLED CurrentEvent OBJECT

		for (CurrentSession currentSession : returnList) {
			Cursor cursorCurrentSessionPersons, cursorCurrentSessionTracks, cursorCurrentConferenceName;

			// ADDING A LIST OF PEOPLE FOR CURRENT SESSION
			filter2[0] = String.valueOf(currentSession.getSessionId());
			final String queryCurrentSessionPersons = "select ci.name, ci.familyname from contactinfo ci join person p on (ci.id = p.contactinfo_id) join session_person sp on (sp.person_id = p.id) where sp.session_id = ? ORDER BY sp.sort_index ASC";
			Log.d(TAG, "QUERY 2 = " + queryCurrentSessionPersons);
			cursorCurrentSessionPersons = db.rawQuery(queryCurrentSessionPersons, filter2);

			// NO RECORDS RETURNED
			if (cursorCurrentSessionPersons.getCount() == 0) {
				cursorCurrentSessionPersons.close();
				currentSession.setSessionPersons(null);
			}
			// AT LEAST ONE RECORD RETURNED THEN ADD THIS PERSON TO THE LIST
			if (cursorCurrentSessionPersons.getCount() != 0) {
				cursorCurrentSessionPersons.moveToFirst();
				while (!cursorCurrentSessionPersons.isAfterLast()) {
					// ADD NEW PersonModel TO LIST OF PEOPLE ASSIGNED TO CURRENT SESSION
					currentSession.getSessionPersons().add(new PersonModel(cursorCurrentSessionPersons.getString(0), cursorCurrentSessionPersons.getString(1)));

					if (!cursorCurrentSessionPersons.moveToNext()) {
						break;
					}
				}
			}
			cursorCurrentSessionPersons.close();

			// ADDING A LIST OF ASSIGNED TRACKS FOR CURRENT SESSION
			final String queryCurrentSessionTracks = "select t.id, t.description from track t join session_track st on (t.id = st.track_id) where st.session_id = ? ";
			Log.d(TAG, "QUERY 3 = " + queryCurrentSessionTracks);
			cursorCurrentSessionTracks = db.rawQuery(queryCurrentSessionTracks, filter2);

			// NO RECORDS RETURNED
			if (cursorCurrentSessionTracks.getCount() == 0) {
				cursorCurrentSessionTracks.close();
				currentSession.setTrackList(null);
			}
			// AT LEAST ONE RECORD RETURNED THEN ADD THIS TRACK TO THE LIST
			if (cursorCurrentSessionTracks.getCount() != 0) {
				cursorCurrentSessionTracks.moveToFirst();
				while (!cursorCurrentSessionTracks.isAfterLast()) {
					// ADD NEW TrackModel TO LIST OF TRACKS ASSIGNED TO CURRENT SESSION
					currentSession.getTrackList().add(new TrackModel(cursorCurrentSessionTracks.getInt(0), cursorCurrentSessionTracks.getString(1)));

					if (!cursorCurrentSessionTracks.moveToNext()) {
						break;
					}
				}
			}
			cursorCurrentSessionTracks.close();

			// GET SESSION CONFERENCE NAME
			final String queryCurrentConferenceName = "select ce.name from conference c left outer join cedescription ce on (c.cedescription_id = ce.id) join agenda a on (c.id = a.conference_id) where a.session_id = ? ";
			Log.d(TAG, "QUERY 4 = " + queryCurrentConferenceName);
			cursorCurrentConferenceName = db.rawQuery(queryCurrentConferenceName, filter2);

			if (cursorCurrentConferenceName.getCount() != 0) {
				cursorCurrentConferenceName.moveToFirst();
				String name = "";
				while (!cursorCurrentConferenceName.isAfterLast()) {
					if (!cursorCurrentConferenceName.isNull(0))
						name += cursorCurrentConferenceName.getString(0) + ", ";

					if (!cursorCurrentConferenceName.moveToNext()) {
						break;
					}
				}
				if (name != null && name.length() > 2) {
					name = name.substring(0, name.length() - 2);
					currentSession.setConferenceName(name);
				}
			}
			cursorCurrentConferenceName.close();

		} // end for (CurrentSession currentSession : returnList)

		Collections.sort(returnList);
		return returnList;
	}

	// METHOD FOR SEARCHING PEOPLE
	public static ArrayList<PersonSearchModel> getPeople(final Context context, final SQLiteDatabase db, final String searchText) {

		ArrayList<PersonSearchModel> tempPeopleList = new ArrayList<>();
		// DEFINE STRING ARRAYS FOR SELECTING QUERIES FILTERING
		String filter[] = {"%" + searchText + "%"};

		// COMPOSE PART OF THE QUERY
		final String queryPeople = "select p.contactinfo_id,  i.image_location, ci.name, ci.familyname, ci.phone, ci.link, pr.id, pr.description, sp.session_id, (COALESCE(ci.name,'')||' '||COALESCE(ci.familyname, '')||' '||COALESCE(ci.phone, '')) as colstosearch, ci.email from contactinfo ci join person p on (ci.id = p.contactinfo_id) left outer join event_person ep on (ep.person_id = p.id) left outer join personrole pr on (pr.id = ep.personrole_id) left outer join image_data i on (p.photo_id = i.id) left outer join session_person sp on (p.id = sp.person_id) where (ep.event_id is not null or sp.session_id is not null) and" + REPLACE_LINE + "LIKE ? order by ci.familyname asc";
		Log.d(TAG, "QUERY = " + queryPeople);

		// EXECUTE QUERY
		Cursor cursorPeople = db.rawQuery(queryPeople, filter);

		// FILL IN THE LIST WITH THE DATA
		String contactName, contactFamilyname, contactPhone, contactMail;

		// NO RECORDS RETURNED
		if (cursorPeople.getCount() <= 0) {
			cursorPeople.close();
		}
		// AT LEAST ONE RECORD RETURNED
		if (cursorPeople.getCount() != 0) {
			cursorPeople.moveToFirst();

			while (!cursorPeople.isAfterLast()) {
				contactName = "";
				contactFamilyname = "";


				if (cursorPeople.getString(2) != null)
					contactName = cursorPeople.getString(2).trim();
				if (cursorPeople.getString(3) != null)
					contactFamilyname = cursorPeople.getString(3).trim();
				contactPhone = cursorPeople.getString(4);
				// Email is read from index 10 because colstosearch occupies 9.
				contactMail = cursorPeople.getString(10);

				if (contactPhone != null && contactPhone.length() > 0) {
					// KEEP ONLY THE FIRST LINE OF THE PHONE FIELD
					int temp = contactPhone.indexOf("<br />");
					if (temp > -1)
						contactPhone = contactPhone.substring(0, temp);
				}

				// CREATE PersonSearchModel OBJECT
				PersonSearchModel person = new PersonSearchModel(cursorPeople.getInt(0), contactName, contactFamilyname, cursorPeople.getString(1), contactMail, contactPhone, cursorPeople.getString(5), null);

				boolean addToList = true;
				// GET ADDITIONAL INFORMATION ABOUT THE PERSON ROLE, IF NOT PRESENT IT'S NEW PERSON IN LIST THEN ADD IT TO LIST
				int index = Collections.binarySearch(tempPeopleList, person, new PersonSearchModel.CompPeople());

				if (index < 0) {
					// binarySearch returns -(insertionPoint) - 1 when absent, and these two steps
					// recover the insertion point: -3 becomes -2, then 2. Inserting there keeps
					// tempPeopleList sorted by CompPeople, which the next binarySearch relies on.
					index++;
					index = Math.abs(index);
				} else {
					addToList = false;
					// Reuse the entry already in the list, so the roles from this row are added to
					// the existing person instead of a duplicate.
					person = tempPeopleList.get(index);
				}

				// GET PERSON ROLE FOR EVENT
				if (!cursorPeople.isNull(6)) {
					// PERSON IS AUTHOR = 1
					if (cursorPeople.getInt(6) == 1) {
						person.addRole(context.getResources().getString(R.string.event_description_label_author));
					}
					// PERSON IS SPEAKER = 2
					else if (cursorPeople.getInt(6) == 2) {
						person.addRole(context.getResources().getString(R.string.event_description_label_speaker));
					} else {  // OTHER PERSON ROLE , TYPE OF ROLE IN DESCRIPTION FIELD
						if (!cursorPeople.isNull(7)) {
							person.addRole(cursorPeople.getString(7));
						}
					}
				}

				// GET PERSON ROLE FOR SESSION AS THE CHAIR PERSON
				if (!cursorPeople.isNull(8)) {
					// Any session_person link counts as chairing that session.
					person.addRole("Chair");
				}

				if (addToList)
					tempPeopleList.add(index, person);

				if (!cursorPeople.moveToNext())
					break;
			}
		}

		Log.d(TAG, "Got " + tempPeopleList.size() + " people ");

		cursorPeople.close();

		// Attendees are searched only when the attendees table exists in this database.
		if (SpeakersActivityProvider.checkIfTableExists("attendees", db)) {
			// Attendees are matched on name, affiliation and bio, not on phone.
			final String queryAttendees = "select a.first_name, a.last_name, a.email, a.bio, a.affiliation, a.id, a.image_link, (COALESCE(a.first_name,'')||' '||COALESCE(a.last_name, '')||' '||COALESCE(a.affiliation, '')||' '||COALESCE(a.bio, '')) as colstosearch from attendees a where" + REPLACE_LINE + "LIKE ? order by a.last_name asc";
			Log.d(TAG, "QUERY = " + queryAttendees);

			// EXECUTE QUERY
			Cursor cursorAttendees = db.rawQuery(queryAttendees, filter);

			// FILL IN THE LIST WITH THE DATA
			String attendeeBio, contactId, imageLink;

			// NO RECORDS RETURNED
			if (cursorAttendees.getCount() <= 0) {
				cursorAttendees.close();
			}
			// AT LEAST ONE RECORD RETURNED
			if (cursorAttendees.getCount() > 0) {
				cursorAttendees.moveToFirst();

				while (!cursorAttendees.isAfterLast()) {
					contactMail = cursorAttendees.getString(2);
					contactName = cursorAttendees.getString(0);
					contactFamilyname = cursorAttendees.getString(1);
					attendeeBio = cursorAttendees.getString(3);
					contactPhone = cursorAttendees.getString(4);
					contactId = String.valueOf(cursorAttendees.getInt(5));
					imageLink = cursorAttendees.getString(6);

					if (attendeeBio != null) {
						// Column 4 is the attendee's affiliation, carried in the phone slot. The
						// bio is appended after a blank line.
						contactPhone = (contactPhone != null ? contactPhone + "\n" + "\n" : "") + attendeeBio;
					}

					// Attendees are appended without merging against people already found. They
					// use contact info id 0 and carry their own id as a string.
					tempPeopleList.add(new PersonSearchModel(0, contactName, contactFamilyname, null, contactMail, contactPhone, imageLink, contactId));
					if (!cursorAttendees.moveToNext())
						break;
				}
			}


			// The cursor is already closed when no attendee matched.
			if (!cursorAttendees.isClosed())
				cursorAttendees.close();
		}

		// Both sources are merged into one list ordered by family name. This replaces the
		// CompPeople order used for merging above.
		Collections.sort(tempPeopleList, new PersonSearchModel.CompPeopleFamilyname());

		return tempPeopleList;
	}
}
