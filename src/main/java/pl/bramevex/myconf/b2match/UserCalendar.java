package pl.bramevex.myconf.b2match;

/**
 * One calendar of the device (CalendarContract.Calendars row): its display name and its id. The
 * name is what a spinner of calendars shows.
 */
public class UserCalendar {

	private final String calendarName;
	private final String calendarId;

	public UserCalendar(String calendarName, String calendarId) {
		this.calendarName = calendarName;
		this.calendarId = calendarId;
	}

	public String getCalendarId() {
		return calendarId;
	}

	@Override
	public String toString() {
		return calendarName;
	}
}
