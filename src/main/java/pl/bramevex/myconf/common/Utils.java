/*
 * Static helpers: PrettyDate turns the time between a stored date and now into a relative phrase
 * built from string resources read through C4meApp, two methods convert between dp and pixels by
 * screen density, and two more give the first and last millisecond of today in the default
 * calendar.
 */
package pl.bramevex.myconf.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.util.Calendar;
import java.util.Date;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.app.C4meApp;

public class Utils {

	/**
	 * Class displays pretty date.
	 */
	public static class PrettyDate {

		/**
		 * Compared with the clock on each toString call, so the same object yields newer text
		 * later.
		 */
		private Date	date;

		/**
		 * Default constructor, using current date.
		 */
		public PrettyDate() {
			this(new Date());
		}

		/**
		 * Default constructor.
		 * 
		 * @param date
		 *            given date.
		 */
		public PrettyDate(final Date date) {
			this.date = date;
		}

		public String toString() {
			String prettyCount = "";

			// Timeframe in seconds.
			Date currentDate = new Date();
			// Integer division truncates; a future date gives a negative span, which falls to the
			// seconds branch and returns the "now" text.
			long timeframeSec = (currentDate.getTime() - date.getTime()) / 1000;

			// Calculate pretty count and unit.
			String countUnit = null;
			int pr = 0;

			// Year, month and week are taken as 365, 30 and 7 days; comparisons are strict, so
			// exactly 60 seconds stays in the seconds branch.
			if (timeframeSec > 31536000) {
				pr = (int) (timeframeSec / 31536000);
				countUnit = C4meApp.getRes().getString(R.string.time_year);
			} else if (timeframeSec > 2592000) {
				pr = (int) (timeframeSec / 2592000);
				countUnit = C4meApp.getRes().getString(R.string.time_month);
			} else if (timeframeSec > 604800) {
				pr = (int) (timeframeSec / 604800);
				countUnit = C4meApp.getRes().getString(R.string.time_week);
			} else if (timeframeSec > (24 * 60 * 60)) {
				pr = (int) (timeframeSec / 86400);
				countUnit = C4meApp.getRes().getString(R.string.time_day);
			} else if (timeframeSec > (60 * 60)) {
				pr = (int) (timeframeSec / 3600);
				countUnit = C4meApp.getRes().getString(R.string.time_hour);
			} else if (timeframeSec > 60) {
				pr = (int) (timeframeSec / 60);
				countUnit = C4meApp.getRes().getString(R.string.time_minute);
			} else {
				pr = (int) timeframeSec;
				countUnit = C4meApp.getRes().getString(R.string.time_second);

				if (pr < 6) {
					return C4meApp.getRes().getString(R.string.time_now);
				}
			}

			// Any day count maps to the yesterday text, e.g. 3 days (259200 s) too, and week,
			// month and year drop pr from the text.
			if (countUnit
					.equals(C4meApp.getRes().getString(R.string.time_day))) {
				prettyCount = C4meApp.getRes().getString(
						R.string.time_yesterday);
			} else if (countUnit.equals(C4meApp.getRes().getString(
					R.string.time_week))
					|| countUnit.equals(C4meApp.getRes().getString(
							R.string.time_month))
					|| countUnit.equals(C4meApp.getRes().getString(
							R.string.time_year))) {
				prettyCount = "Last " + countUnit;
			} else {
				String strago = C4meApp.getRes().getString(R.string.time_ago);
				// For example, 150 s gives pr 2 with the minute unit, then the ago text.
				prettyCount = pr + " " + countUnit + " " + strago;
			}

			return prettyCount;
		}

	}

	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the base density; at 320 dpi, 10 dp gives 20 px.
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	/**
	 * @return date with day time corresponding to 00:00 time.
	 */
	public static Date getCurrentDay00Epoch() {
		// Calendar.getInstance uses the default time zone, so this is local midnight.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime();
	}

	/**
	 * @return date with day time corresponding to 23:59:59.999 time.
	 */
	public static Date getCurrentDay24Epoch() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		// Paired with getCurrentDay00Epoch, this bounds today as an inclusive range.
		calendar.set(Calendar.MILLISECOND, 999);

		return calendar.getTime();
	}

}
