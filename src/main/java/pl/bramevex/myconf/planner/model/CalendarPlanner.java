package pl.bramevex.myconf.planner.model;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import pl.bramevex.myconf.common.Log;

/**
 * Hands an event to the device calendar app, which shows its own insert screen filled in.
 */
public class CalendarPlanner {
	private static final String TAG = "CalendarPlanner";

	/**
	 * Opens the calendar's new-event screen with the given fields. A null begin or end time is
	 * left out, so the calendar app picks its own default for it.
	 */
	public static void addCalendarEventByIntent(String title, String description, String location,
			Long beginMillis, Long endMillis, Activity activity) {
		Intent intent = new Intent(Intent.ACTION_INSERT)
				.setData(CalendarContract.Events.CONTENT_URI)
				.putExtra(CalendarContract.Events.TITLE, title)
				.putExtra(CalendarContract.Events.DESCRIPTION, description)
				.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
		if (beginMillis != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginMillis.longValue());
		}
		if (endMillis != null) {
			intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endMillis.longValue());
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No calendar app to add the event");
		}
	}
}
