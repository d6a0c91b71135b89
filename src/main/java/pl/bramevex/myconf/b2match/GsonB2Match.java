package pl.bramevex.myconf.b2match;

import android.content.Context;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.gson.model.b2match.B2MatchResponse;
import pl.bramevex.myconf.gson.model.b2match.Meeting;
import pl.bramevex.myconf.gson.model.b2match.Session;
import pl.bramevex.myconf.gson.model.b2match.SessionGroup;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

class GsonB2Match {
	
	/**
	 * The 'Z' is a literal, so the zone comes from setTimeZone, which calculateUTCTime resets on
	 * every call.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	public GsonB2Match() {
	}
	/**
	 * Updates b2match data in the app. It saves downloaded b2match data in filesystem
	 * and synchronizes meetings with Personal Calendar if required.
	 *
	 * @param ctx
	 * @param cName Congress name
	 * @param b2matchUserId ID assigned to user by b2match service.
	 * @param b2matchSync Is Personal Calendar synchronization enabled
	 * @param b2mathUserCalId ID of a Personal Calendar associated with a given app configuration
	 * @param currentCongress Congress configuration set in the app
	 *
     */
	public void updateB2match(Context ctx, String cName, String b2matchUserId, Boolean b2matchSync, String b2mathUserCalId, CurrentCongress currentCongress) {
		// Without a user id, nothing is fetched and the stored JSON and calendar stay as they are.
		if(b2matchUserId==null)
			return;
		String json = getB2matchJson(ctx, b2matchUserId, currentCongress);
		if(json==null)
			return;
		Gson gson = new Gson();
		B2MatchResponse response = gson.fromJson(json, B2MatchResponse.class);

		// Integer.parseInt throws on a non-numeric calendar id. That exception reaches the caller
		// before the JSON is saved.
		if(b2matchSync!=null && b2matchSync && b2mathUserCalId!=null) {
			synchronizeCalendar(ctx, Integer.parseInt(b2mathUserCalId), cName, response);
		}
		// The JSON is saved only after the calendar sync, so an exception there keeps the previous
		// file.
		B2matchFileAccess.getInstance().saveJsonToFile(ctx, cName, json);
	}
	
	/**
	 * Retrieves JSON data from the b2match URL configured for the congress.
	 * 
	 * @param currentCongress
	 * @return Data received from b2match. Null in case of failure.
	 */
	private String getB2matchJson(Context ctx, String b2matchUserId, CurrentCongress currentCongress) {
		AvailableCongresses availableCongressObject = currentCongress.getCongressObject();
		if(availableCongressObject.getAndP()!=null && availableCongressObject.getAndP().containsKey("b2match_url")) {
			// The user id is appended directly to the configured b2match_url. Null when the key is
			// missing or the request returns nothing.
			String json = HttpConnector.tryToGetContentAsString(availableCongressObject.getAndP().get("b2match_url")+b2matchUserId, null);
			if(json!=null) {
				return json;
			}
		}
		return null;
	}

	/**
	 * Synchronizes Personal Calendar with b2match data available in {@link B2MatchResponse}
	 *
	 * @param ctx
   * @param calendarId Personal Calendar identification required by Content Provider API.
	 * @param cName Congress name
	 * @param response b2match data. Such data is parsed version of a JSON file from b2match service.
     */
	private void synchronizeCalendar(Context ctx, int calendarId, String cName, B2MatchResponse response) {
		if(response==null)
			return;
		// Used as a set of the meeting ids present in this response.
		HashMap<String, String> meetingIds = new HashMap();

		Map<String, SessionGroup> session_groups = response.getSession_groups();
		if(session_groups!=null) {
			for(String session_group : session_groups.keySet()) {
				Session[] sessions = session_groups.get(session_group).getSessions();
				if(sessions==null)
					continue;
				for(Session session : sessions) {
					Meeting[] meetings = session.getMeetings();
					if(meetings==null)
						continue;
					for(Meeting meeting : meetings) {
						String timeZone = null;
						try {
                            // NOTE: in the meeting object there is no time zone value
                            // we need to retrieve it from begin string.
							String begin = meeting.getBegin();
							// The zone is the text between 'Z' and the first space, for example
							// "...ZAsia/Yerevan rest" gives "Asia/Yerevan". With no space or no
							// 'Z', an exception leaves timeZone null.
							timeZone = begin.substring(begin.indexOf('Z')+1, begin.indexOf(' '));
						} catch(Exception e) {
						}

						// -1 means no calendar event is stored for this meeting.
						long eventId = LocalSettings.getMeetingCalId(ctx, cName, meeting.getId());
						if(eventId!=-1) {
							updateMeetingInCalendar(ctx, eventId, meeting, session.getTitle(), timeZone);
						} else {
							addMeetingToCalendar(ctx, calendarId, meeting, session.getTitle(), timeZone, cName);
						}
						// Every meeting is recorded, even one skipped for lacking a zone, so its
						// stored event is not deleted below.
						meetingIds.put(meeting.getId(), null);
					}
				}
			}
		}

		Map<String, Long> storedMeetingIds = LocalSettings.getB2matchMeetingsCalIds(ctx, cName);
		ArrayList<String> meetingsToRemoveFromStorage = new ArrayList<String>();
		if(storedMeetingIds!=null) {
			for(String storedMeetingId : storedMeetingIds.keySet()) {
				// Meetings stored earlier but missing from this response are removed from the
				// calendar and from storage.
				if(!meetingIds.containsKey(storedMeetingId)) {
					CalendarUtils.deleteMeetingFromPersonalCalendar(ctx, storedMeetingIds.get(storedMeetingId));
					meetingsToRemoveFromStorage.add(storedMeetingId);
				}
			}
			// Storage entries are removed only after the loop over stored ids has finished.
			for(String meetingId : meetingsToRemoveFromStorage) {
				LocalSettings.removeMeetingCalId(ctx, cName, meetingId);
			}
		}
	}
	
	/**
	 * Adds meeting to Personal Calendar
	 * 
	 * @param ctx 
	 * @param calendarId Personal Calendar identification required by Content Provider API.
	 * @param meeting
	 * @param sessionTitle 
	 * @param timeZone 
	 */
	private void addMeetingToCalendar(Context ctx, int calendarId, Meeting meeting, String sessionTitle, String timeZone, String cName) {
		// With no zone, nothing is added and no id is stored, so the next sync tries again.
		if(timeZone==null)
			return;
		Long begin = calculateUTCTime(meeting.getBegin(), timeZone);
		Long end = calculateUTCTime(meeting.getEnd(), timeZone);
		String title = ctx.getString(R.string.meeting_with_)+meeting.getPartner().getName();
		String description = sessionTitle+"\n"+meeting.getPartner().getName()+" ("+meeting.getPartner().getOrganisation()+")\n"+meeting.getType()+"\n\n"+ctx.getString(R.string.from_b2match);
		// Location and table are joined with no separator, and null parts become empty.
		String location = (meeting.getLocation()!=null ? meeting.getLocation() : "")+(meeting.getTable()!=null ? meeting.getTable() : "");

		// Times are already UTC milliseconds, hence the "UTC" event zone.
		Long addedUriLastId = CalendarUtils.addMeetingToPersonalCalendar(ctx, calendarId, begin, end, title, location, description, "UTC");
		// The event id is stored only if the insert produced one.
		if(addedUriLastId!=null)
			LocalSettings.addMeetingCalId(ctx, cName, meeting.getId(), addedUriLastId);
	}
	
	/**
	 * 
	 * @param ctx
	 * @param eventId Event ID assigned to the meeting by the Personal Calendar.
	 * @param meeting
	 * @param sessionTitle Name of the session which includes the meeting
	 * @param timeZone 
	 */
	private void updateMeetingInCalendar(Context ctx, long eventId, Meeting meeting, String sessionTitle, String timeZone) {
		if(timeZone==null)
			return;
		Long begin = calculateUTCTime(meeting.getBegin(), timeZone);
		Long end = calculateUTCTime(meeting.getEnd(), timeZone);
		if(begin==null || end==null)
			return;
		String title = ctx.getString(R.string.meeting_with_)+meeting.getPartner().getName();
		String description = sessionTitle+"\n"+meeting.getPartner().getName()+" ("+meeting.getPartner().getOrganisation()+")\n"+meeting.getType()+"\n\n"+ctx.getString(R.string.from_b2match);
		String location = (meeting.getLocation()!=null ? meeting.getLocation() : "")+(meeting.getTable()!=null ? meeting.getTable() : "");

		CalendarUtils.updateMeetingInPersonalCalendar(ctx, eventId, begin, end, title, location, description, "UTC");
	}
		
	/**
	 * 
	 * @param time Time in b2match specific format
	 * @param timeZone For instance: Asia/Yerevan. Such values are included in the begin
	 * time of each meeting.
	 * @return Time in UTC
	 */
	private Long calculateUTCTime(String time, String timeZone) {
		try {
			// Keeps the text up to and including 'Z' and reads it as wall time in timeZone. For a
			// zone at UTC+2, 09:00:00 becomes 07:00:00 UTC.
			String utcTime = time.substring(0,time.indexOf('Z')+1);
			// An unknown zone id gives GMT, not an error.
			formatter.setTimeZone(TimeZone.getTimeZone(timeZone));
			Date parsedDate = formatter.parse(utcTime);
			return parsedDate.getTime();
		} catch(Exception ex) {
			// Null when 'Z' is missing (the substring is then empty) or parsing fails.
			return null;
		}
	}
}
