/*
 * Reads the installed app version and fetches the version on offer from the server. It compares
 * the two part by part, opens the store listing for the app, and posts a notification that leads
 * to that listing.
 */
package pl.bramevex.myconf.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.math.BigInteger;

import androidx.core.app.NotificationCompat;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.update.ApiCompatHelper;

public class AppInfo {

	/**
	 * Relative path handed to HttpConnector together with the caller's levels.
	 */
	private final static String MARKET_APP_VER_URL = "/app_ver/and.html";
	
	public static String getAppVersion(Context ctx) {
		try {
			PackageInfo pinfo = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			return pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Reached only when the package manager does not know this package.
		return null;
	}
	
	/**
	 * Returns whatever HttpConnector yields for the version path, possibly null; the text is not
	 * parsed here.
	 */
	public static String getMarketAppVersion(String[] levels) {

		String version = HttpConnector.tryToGetContentAsString(
				MARKET_APP_VER_URL, levels, null);

		Log.v("AppInfo", "getMarketAppVersion: " + version);

		return version;
	}

	public static boolean needNewerAppVersion(Context ctx, String cur, String market) {
		if(cur == null || market == null) return false;
		// Commas become dots, so a server value of "1,3" compares as "1.3".
		market = market.replaceAll(",", ".");
		
		// Dot-separated parts compare numerically: "1.2" against "1.3" is true, equal versions are false.
		if(compareVersions(cur.trim(), market.trim()) < 0){
			return true;
		}
		return false;

	}

	/**
	 * Returns negative, zero or positive like compareTo. A missing part counts as "0", so "1.2"
	 * equals "1.2.0". All-digit parts compare through BigInteger, so "1.10" is newer than "1.9"
	 * and long numbers cannot overflow. Any other pair of parts compares as plain strings, e.g.
	 * "2a" before "2b".
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i].trim() : "0";
			String y = i < pb.length ? pb[i].trim() : "0";
			int c;
			if (x.matches("\\d+") && y.matches("\\d+")) {
				c = new BigInteger(x).compareTo(new BigInteger(y));
			} else {
				c = x.compareTo(y);
			}
			// The first differing part decides, so "2.0" beats "1.99.99" at index 0.
			if (c != 0) return c;
		}
		return 0;
	}

	public static void showAppInMarket(Context ctx) {
		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		if (isKindleFire())
			goToMarket.setData(Uri.parse("amzn://apps/android?p="
					+ ctx.getPackageName()));
		else
			goToMarket.setData(Uri.parse("market://details?id="
					+ ctx.getPackageName()));
		ctx.startActivity(goToMarket);
	}
	
	public static void showNotification(String title, String text,
			String longText, int iconResId, int notId, Context ctx,
			NotificationManager nm) {

		Intent goToMarket = new Intent(Intent.ACTION_VIEW);
		if (isKindleFire())
			goToMarket.setData(Uri.parse("amzn://apps/android?p="
					+ ctx.getPackageName()));
		else
			goToMarket.setData(Uri.parse("market://details?id="
					+ ctx.getPackageName()));
		// Request code 0 plus FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent and
		// refresh its intent. FLAG_IMMUTABLE is mandatory from Android 12 when targeting it.
		PendingIntent pi = PendingIntent.getActivity(ctx, 0, goToMarket,
				PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);

		// The builder and the created channel must share this id, or on Android 8+ the
		// notification would not be shown.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "c4me-channel-1");
		// Channels exist only from API 26; re-creating an existing channel id does not duplicate
		// it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			nm.createNotificationChannel(ApiCompatHelper.createNotificationChannel("c4me-channel-1", ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		}
		Notification n = builder.setContentIntent(pi).setSmallIcon(iconResId)
				.setTicker(longText).setWhen(System.currentTimeMillis())
				.setAutoCancel(true).setContentTitle(title)
				.setContentText(text).build();

		nm.notify(notId, n);
	}

	private static boolean isKindleFire() {
		// Detected by manufacturer "Amazon" and a model named "Kindle Fire" or starting with "KF".
		return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL
				.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF")));
	}

}
