/*
 * Decides whether the build ships a bundled congress in the assets folder "ca" and, when none has
 * been loaded yet, installs it. isCustomApp treats the app as custom when that folder lists
 * exactly two entries. It then parses metadata.json into an AvailableCongresses, passes it to
 * DataBaseHelper and Delta3DownloadCongressNew, and records it as the current congress.
 * isCustomAppPriv parses the metadata again on every call. All callers share one lazily created
 * instance.
 */
package pl.bramevex.myconf.dedicated;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.Delta3DownloadCongressNew;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public final class CustomAppManager {

	public static final String TAG = "CustomAppManager";

	private static CustomAppManager instance = null;

	private static final String CUSTOM_APP_METADATA_FILE_NAME = "metadata.json";

	private static final String CUSTOM_APP_DBFILE_EXT = ".zip";

	private static final String CUSTOM_APP_ASSETS_DIR = "ca"; // contains files: .zip and metadata descript

	private CustomAppManager() {

	}

	public static synchronized CustomAppManager getInstance() {
		if (instance == null) {
			instance = new CustomAppManager();
		}

		return instance;
	}

	public boolean isCustomApp(Context c) {
		boolean result = false;

		// Only this branch installs the bundled congress. It still returns true when the metadata
		// fails to parse and nothing is installed.
		if (isCustomConfigured(c) && LocalSettings.readLoadedCongresses(c).isEmpty()) {

			AvailableCongresses ac = loadCustomAppMetadata(c);

			if (ac != null) {
				loadCustomAppDatabase(c, ac);
				LocalSettings.setCurrentCongress(c, new CurrentCongress(ac.getId(), ac, true));
			}

			result = true;
		}
		else if (isCustomConfigured(c) && !LocalSettings.readLoadedCongresses(c).isEmpty()) {
			result = true;
		}

		return result;
	}

	public AvailableCongresses isCustomAppPriv(Context c) {
		AvailableCongresses ac = loadCustomAppMetadata(c);
		// Metadata is read before the configuration check, so a missing folder still causes an
		// open attempt that is logged and yields null. The priv value counts only when it equals
		// "true" ignoring case, so "TRUE" passes and "yes" does not.
		if (isCustomConfigured(c) && ac != null && ac.getPriv() != null
				&& ac.getPriv().toLowerCase().equals("true")) {
			return ac;
		}

		return null;
	}

	private boolean isCustomConfigured(Context c) {

		String[] list;
		try {
			list = c.getAssets().list(CUSTOM_APP_ASSETS_DIR);
			// Only the count is checked: exactly two entries, whatever their names. One or three
			// entries, or a listing error, mean not configured.
			if (list != null && list.length == 2) {
				return true;
			}
		} catch (IOException e) {
			return false;
		}

		return false;
	}

	private AvailableCongresses loadCustomAppMetadata(Context c) {
		// Pattern Z expects numeric offsets such as +0100. An unparsable date throws
		// ParseException before the object is built, so the method returns null.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
				Locale.ENGLISH);
		JSONObject congress = null;
		AvailableCongresses ac = null;
		BufferedReader br = null;

		try {
			br = new BufferedReader(new InputStreamReader(c.getAssets().open(
					CUSTOM_APP_ASSETS_DIR + "/" + CUSTOM_APP_METADATA_FILE_NAME)));
			StringBuilder sb = new StringBuilder();
			String line = "";
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			JSONObject json = new JSONObject(sb.toString());

			// Only the first element of tCongresses is used; a missing or empty array throws, and
			// the method returns null.
			congress = json.getJSONArray("tCongresses").getJSONObject(0);

			if (congress.has("ver") && congress.getJSONArray("ver").length() > 0) {
				ac = new AvailableCongresses(dateFormat.parse(congress.getString("startDate")),
						dateFormat.parse(congress.getString("endDate")), congress
								.getString("path"), congress.getInt("id"), congress
								.getInt("localId"), congress.getString("name"), congress
								.getString("longname"), congress.getString("place"), congress
								.getJSONArray("ver").getJSONObject(0).getString("version"));

			}
			else {
				ac = new AvailableCongresses(dateFormat.parse(congress.getString("startDate")),
						dateFormat.parse(congress.getString("endDate")), congress
								.getString("path"), congress.getInt("id"), congress
								.getInt("localId"), congress.getString("name"), congress
								.getString("longname"), congress.getString("place"));
			}

			ac.setJsonObject(congress);

			// Each and_p entry maps keyV to valV, and a repeated keyV keeps the last value. A
			// failure from here on is caught below, but the object built so far is still returned
			// without the remaining optional fields.
			if (congress.has("and_p") && congress.getJSONArray("and_p").length() > 0) {
				JSONArray ja = congress.getJSONArray("and_p");
				HashMap<String, String> andP = new HashMap<String, String>(ja.length());
				for (int i = 0; i < ja.length(); i++) {
					JSONObject obj = ja.getJSONObject(i);
					andP.put(obj.getString("keyV"), obj.getString("valV"));
				}

				ac.setAndP(andP);
			}

			if (congress.has("icon")) {
				ac.setIcon(congress.getString("icon"));
			}

			if (congress.has("banner")) {
				ac.setBanner(congress.getString("banner"));
			}

			if (congress.has("priv")) {
				ac.setPriv(congress.getString("priv"));
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}

		return ac;
	}

	/**
	 * Synchronized on the shared instance so two installs cannot overlap. A failure in
	 * setNewCongress is only logged, so isCustomApp still goes on to set the current congress.
	 */
	private synchronized void loadCustomAppDatabase(Context c, AvailableCongresses ac) {

		DataBaseHelper.getInstance(c, ac.getName()).createDataBase(c, ac.getName(),
				CUSTOM_APP_ASSETS_DIR);

		Delta3DownloadCongressNew ddcn = new Delta3DownloadCongressNew(c);

		try {
			ddcn.setNewCongress(ac);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}
}
