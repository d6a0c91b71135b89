/*
 * Wraps the Android Calendar content provider. It lists the user's calendars and inserts, updates
 * and deletes events in them. GsonB2Match keeps the event id returned by the add method and later
 * passes it to update and delete. Failures are reported only as a null result or are silently
 * ignored.
 */
package pl.bramevex.myconf.b2match;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import androidx.core.content.ContextCompat;

public class CalendarUtils {

	/**
	 * Returns one UserCalendar per row of the calendars table, pairing display name with _id, both
	 * as strings. The result is null on a null or empty cursor or on an exception before the array
	 * is created.
	 */
	public static UserCalendar[] getUserCalendars(Context ctx) {
		UserCalendar[] userCalendars = null;
		Cursor managedCursor = null;
		try {
			String[] projection = new String[] { 
					"_id", 
					"calendar_displayName" 
			};
			Uri calendars = Uri.parse("content://com.android.calendar/calendars");

      ContentResolver contentResolver = ctx.getContentResolver();
      managedCursor = contentResolver.query(calendars, projection, null, null, null);

			if (managedCursor != null && managedCursor.moveToFirst()) {
                // The array is sized from the row count, and iter fills it in cursor order.
                userCalendars = new UserCalendar[managedCursor.getCount()];
				int nameColumn = managedCursor.getColumnIndex(projection[1]); 
				int idColumn = managedCursor.getColumnIndex(projection[0]);
		    int iter = 0;
				do {
					String calName = managedCursor.getString(nameColumn);
					String calID = managedCursor.getString(idColumn);
					userCalendars[iter] = new UserCalendar(calName, calID);
          iter++;
				} while (managedCursor.moveToNext());
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (managedCursor != null) {
				managedCursor.close();
			}
		}
		return userCalendars;
	}

  /**
   * Takes begin and end as epoch milliseconds, and end may be null. Returns the new event id, or
   * null if WRITE_CALENDAR is not granted or the insert fails.
   */
  public static Long addMeetingToPersonalCalendar(Context ctx,
                                                  int calendar_id,
                                                  long begin,
                                                  Long end,
                                                  String title,
                                                  String location,
                                                  String description,
                                                  String tz) {
    Long eventId=null;
		if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			return eventId;
		}
		try {
      ContentResolver contentResolver = ctx.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Events.DTSTART, begin);
			if(end!=null)
				values.put(Events.DTEND, end);
			values.put(Events.TITLE, title);
			if(location!=null)
				values.put(Events.EVENT_LOCATION, location);
			values.put(Events.DESCRIPTION, description);
			values.put(Events.CALENDAR_ID, calendar_id);
			// GsonB2Match passes "UTC" here, because it has already converted the times to UTC.
			values.put(Events.EVENT_TIMEZONE, tz);
			Uri uri = contentResolver.insert(Events.CONTENT_URI, values);

			// The id comes from the last path segment of the inserted URI, so an event URI ending
			// in /42 yields 42. A null URI throws here, the exception is caught, and the method
			// returns null.
			eventId = Long.parseLong(uri.getLastPathSegment());

			ContentValues reminders = new ContentValues();
			// Adds a 15-minute reminder with the default method. If this insert fails, the event
			// still exists and its id is still returned.
			reminders.put(Reminders.MINUTES, 15);
			reminders.put(Reminders.EVENT_ID, eventId);
			reminders.put(Reminders.METHOD, Reminders.METHOD_DEFAULT);
      contentResolver.insert(Reminders.CONTENT_URI, reminders);

		} catch (Exception e){
		}
    return eventId;
	}

	/**
	 * Overwrites the times, title, description and timezone of an existing event by id. A null
	 * location leaves the stored location unchanged. There is no permission check, and errors are
	 * swallowed.
	 */
	public static void updateMeetingInPersonalCalendar(Context ctx,
                                                     long eventId,
                                                     long begin,
                                                     long end,
                                                     String title,
                                                     String location,
                                                     String description,
                                                     String tz) {
		try {
      ContentResolver contentResolver = ctx.getContentResolver();
			ContentValues values = new ContentValues();
			values.put(Events.DTSTART, begin);
			values.put(Events.DTEND, end);
			values.put(Events.TITLE, title);
      if(location!=null)
        values.put(Events.EVENT_LOCATION, location);
			values.put(Events.DESCRIPTION, description);
			values.put(Events.EVENT_TIMEZONE, tz);
			Uri updateUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
      contentResolver.update(updateUri, values, null, null);
		} catch (Exception e){

		}
	}
	
	/**
	 * Deletes the event with this id. Any failure is swallowed, so callers cannot tell whether the
	 * event was removed.
	 */
	public static void deleteMeetingFromPersonalCalendar(Context ctx,
                                                       long eventId) {
		try {
      ContentResolver contentResolver = ctx.getContentResolver();
			Uri deleteUri = ContentUris.withAppendedId(Events.CONTENT_URI, eventId);
      contentResolver.delete(deleteUri, null, null);
		} catch (Exception e){		
		}
	}

}
