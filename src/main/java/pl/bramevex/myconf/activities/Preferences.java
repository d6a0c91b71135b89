/*
 * Shows the settings screen for the selected congress, built from a preference XML resource, and
 * offers static helpers that read and write the app's default shared preferences. On creation it
 * resolves the congress, taking the intent extra first and the stored id second. It then shows or
 * removes the b2match, statistics and chat entries according to string flags in that congress's
 * getAndP map, and wires the time-zone switch. The statistics entry opens a dialog for a result,
 * and onActivityResult refreshes the entry's summary afterwards. The static getters need only a
 * Context, so other screens can call them without this screen being open.
 */
package pl.bramevex.myconf.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;

import java.util.Hashtable;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class Preferences extends PreferenceActivity implements CongressViewer {
	/**
	 * Request code passed to startActivityForResult for the statistics dialog; onActivityResult
	 * matches on it to know it should redraw the summary.
	 */
	private static final int STATS_ACTIVITY_REQEST_CODE = 1;

	private final String B2MATCH_PREFERENCE_KEY = "b2match_preference";
	private final String STATS_PREFERENCE_KEY = "stats_preference";
	private final String CHAT_PREFERENCE_KEY = "chat_nickname_preference";
	private final String TIMEZONE_PREFERENCE_KEY = "change_time_zone";

	private AvailableCongresses availableCongresses;

	/**
	 * Cache of congresses keyed by id. It is read from LocalSettings on the first
	 * getCurrentCongress call and reused on later calls.
	 */
	private Hashtable<Integer, AvailableCongresses> loadedCongresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferencesmyconf);
		// The congress is resolved once here, and every click listener and onActivityResult below
		// reuse this object instead of resolving it again.
		availableCongresses = getCurrentCongress().getCongressObject();
		// b2match enable setup
		try {

			Preference b2matchPref = findPreference(B2MATCH_PREFERENCE_KEY);

			// The entry stays only when the flag map exists and holds "b2match" equal to "true". A
			// null map, a missing key or any other value such as "false" falls to the removal
			// branch.
			if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("b2match") && availableCongresses.getAndP().get("b2match").equals("true")) {

				b2matchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplicationContext(), B2MatchAccountDialog.class);
						intent.putExtra("cName", availableCongresses.getName());
						// Forwards the congress id so the dialog works on the same congress this
						// screen was opened for.
						intent.putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
						startActivity(intent);
						return true;
					}
				});
			}
			else {
				// When the feature is off, the entry is removed from the synchronize category
				// rather than disabled, so it is not shown at all.
				PreferenceGroup preferenceCat = (PreferenceGroup) findPreference("synchronize_cat_key");
				preferenceCat.removePreference(b2matchPref);
			}
		} catch (Exception e) {
		}

		// statistics enabling
		try {

			Preference statsPref = findPreference(STATS_PREFERENCE_KEY);

			// Statistics expect the value "on" rather than "true", so a flag of "true" here
			// removes the entry.
			if (availableCongresses.getAndP() != null && availableCongresses.getAndP().containsKey("stats") && availableCongresses.getAndP().get("stats").equals("on")) {

				try {
					// The summary shows the stored per-congress choice, looked up by congress
					// name.
					if (LocalSettings.isStatsEnabled(getApplicationContext(), availableCongresses.getName()))
						statsPref.setSummary(R.string.stats_enabled_label);
					else
						statsPref.setSummary(R.string.stats_disabled_label);
				} catch (Exception e) {

				}

				statsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(getApplicationContext(), StatsQuestionDialog.class);
						intent.putExtra("cName", availableCongresses.getName());

						// Started for a result so that onActivityResult can redraw the summary
						// once the user has answered.
						startActivityForResult(intent, STATS_ACTIVITY_REQEST_CODE);
						return true;
					}
				});
			}
			else {
				PreferenceGroup preferenceCat = (PreferenceGroup) findPreference("synchronize_cat_key");
				preferenceCat.removePreference(statsPref);
			}

		} catch (Exception e) {

		}

		// chat enabling
		try {

			Preference chatPref = findPreference(CHAT_PREFERENCE_KEY);

			// Chat is offered when either "s_chat" or "p_chat" is "true". It is hidden only when
			// neither key holds "true" or the map is null.
			if (availableCongresses.getAndP() != null && ((availableCongresses.getAndP().containsKey("s_chat") && availableCongresses.getAndP().get("s_chat").equals("true"))
					|| (availableCongresses.getAndP().containsKey("p_chat") && availableCongresses.getAndP().get("p_chat").equals("true")))) {

				chatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					public boolean onPreferenceClick(Preference preference) {

						Intent intent = new Intent(getApplicationContext(), ChatAccountDialog.class);

						startActivity(intent);
						return true;
					}
				});
			} else {
				PreferenceGroup preferenceCat = (PreferenceGroup) findPreference("chat_cat_key");
				preferenceCat.removePreference(chatPref);
				// Chat has its own category, so the category left empty is also removed from the
				// screen.
				this.getPreferenceScreen().removePreference(preferenceCat);
			}

		} catch (Exception e) {

		}
		// change time zones
        try {
            Preference timePref = findPreference(TIMEZONE_PREFERENCE_KEY);
            timePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                public boolean onPreferenceClick(Preference preference) {
                    // A switch toggles its checked state before the click listener runs, so
                    // isChecked is the new value. That value is written to the "change_time_zone"
                    // key that getTimeZonePrefs reads.
                    if (((SwitchPreference)preference).isChecked()){
                        Preferences.setTimeZonePrefs(getApplicationContext(),true);
                    }
                    else{
                        Preferences.setTimeZonePrefs(getApplicationContext(),false);
                    }

                    return true;
                }
            });

        }
        catch(Exception e){

        }



	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The summary is re-read whatever the result code. After a cancelled dialog it simply
		// shows the unchanged stored value.
		if (requestCode == STATS_ACTIVITY_REQEST_CODE) {
			try {
				Preference statsPref = findPreference(STATS_PREFERENCE_KEY);
				if (LocalSettings.isStatsEnabled(getApplicationContext(), availableCongresses.getName()))
					statsPref.setSummary(R.string.stats_enabled_label);
				else
					statsPref.setSummary(R.string.stats_disabled_label);
			} catch (Exception e) {
			}
		}
	}

	public static boolean getAutoUpdatePrefs(Context context) {

		SharedPreferences sharedPref;
		boolean toReturn = true;

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key defaults to true, so auto update is on until the user turns it off.
		toReturn = sharedPref.getBoolean("auto_update", true);

		return toReturn;
	}

	public static String getMyAgendaPrefs(Context context) {
		SharedPreferences sharedPref;
		String toReturn = "0";

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns "0" when nothing has been stored.
		toReturn = sharedPref.getString("add_to_cal", "0");

		return toReturn;
	}

	public static boolean setMyAgendaPrefs(Context context, String what) {

		SharedPreferences sharedPref;
		boolean toReturn = true;

		try {
			sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

			// commit writes synchronously. The method returns false only when an exception is
			// thrown in this block.
			sharedPref.edit().putString(context.getString(R.string.my_agenda_key_prefs), what).commit();
		} catch (Exception e) {
			e.printStackTrace();
			toReturn = false;
		}

		return toReturn;
	}

    public static Boolean getTimeZonePrefs(Context context){
        Boolean returnable = false;
        SharedPreferences sharedPref;

        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false when the key has never been written.
        returnable = sharedPref.getBoolean("change_time_zone", false);

        return returnable;
    }

    public static void setTimeZonePrefs(Context context, Boolean  what){
        SharedPreferences sharedPref;
        try{
            sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            sharedPref.edit().putBoolean("change_time_zone", what).commit();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

	public static String getCredentialEmail(Context context) {
		SharedPreferences sharedPref;
		String toReturn = null;

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns null when no email has been stored, so callers must handle a missing credential.
		toReturn = sharedPref.getString("email", null);

		return toReturn;
	}

	public static int getAppTheme(Context context) {

		int toReturn = R.style.Theme_Sherlock_Light;

		SharedPreferences sharedPref;

		sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// The stored values "0" and "1", and any other value, all give the same light theme.
		String value = sharedPref.getString("theme_key_prefs", "0");
		if (value.equals("0")) {
			toReturn = R.style.Theme_Sherlock_Light;
		}
		else if (value.equals("1")) {
			toReturn = R.style.Theme_Sherlock_Light;
		}

		return toReturn;
	}

	@Override
	public CurrentCongress getCurrentCongress() {
		// The id stored in the "current_congress" file is only a fallback, and -1 is used when it
		// is absent.
		SharedPreferences settings = getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
		int congress = -1;
		if (settings != null)
			congress = settings.getInt("congressId", -1);

		if (loadedCongresses == null) {
			loadedCongresses = LocalSettings.readLoadedCongresses(this.getApplicationContext());
		}

		// An id passed in the intent wins over the stored one. For example, an extra of 7 with a
		// stored 3 selects congress 7, and no extra with nothing stored looks up -1.
		int currentCongressId = this.getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, congress);

		AvailableCongresses availableCongresses = loadedCongresses.get(currentCongressId);

		// Builds a new CurrentCongress on each call and fills it with the id and object taken from
		// the cache.
		CurrentCongress currentCongress = new CurrentCongress();
		currentCongress.setCongressId(availableCongresses.getId());
		currentCongress.setCongressObject(availableCongresses);

		return currentCongress;
	}

}
