/*
 * Shows a full-width, untitled dialog where the user types or scans a letters-and-digits account
 * id for one congress and can pick a device calendar to sync into. onCreate reads the congress
 * name from the intent and wires the views. It fills the calendar spinner only once calendar
 * permission is held, and it loads earlier values into userIdPref, syncPref and userCalIdPref.
 * Those three fields are the shared state: onPause and onSaveInstanceState copy the views into
 * them, a scan result writes the id into them, and onResume copies them back into the views.
 * Confirming stores any changed settings, clears the last sync time and the cached file, and
 * starts an update task.
 */
package pl.bramevex.myconf.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Hashtable;
import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.b2match.B2MatchUpdateAsyncTask;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.b2match.CalendarUtils;
import pl.bramevex.myconf.b2match.UserCalendar;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Dialog in which user can enter B2MATCH account data
 */

public class B2MatchAccountDialog extends Activity implements CongressViewer {

	public static final String DIALOG_TITLE = "dialog_title";
	/**
	 * Intent extra keys; without the congress name the activity calls finish, and the vote flag is
	 * read only when the name is present.
	 */
	public static final String CONGRESS_NAME_KEY = "cName";
	public static final String USER_CAN_VOTE = "can_vote";
	public static final int SCANNER_RESULT = 1;
	/**
	 * Request code checked again in onRequestPermissionsResult.
	 */
	public static final int CALENDAR_PERMISSION_REQUEST = 2;
	private CheckBox b2matchAddToCal;
	private Spinner b2matchUserCalendar;
	private EditText b2matchUserId;
	private ImageButton b2matchUserIdScan;
	private Button b2matchOkButton, b2matchCancelButton, b2matchCancelDontAskAgainButton;
	/**
	 * Decides only whether the voting toast appears after OK.
	 */
	private boolean userCanVote = false;
	private String cName;
	private Context cont;
	/**
	 * Stays null until showCalendars runs and finds calendars; the OK handler treats null as
	 * "store sync off with no calendar id".
	 */
	private UserCalendar[] calendars;

	/**
	 * Bundle keys for saved instance state, separate from the preference keys "user_id", "sync"
	 * and "user_cal_id".
	 */
	private static final String SYNC_KEY = "SYNC";
	private static final String USER_ID_KEY = "USER_ID";
	private static final String USER_CALL_ID_KEY = "USER_CAL_ID";

	/**
	 * Values waiting to be put into the views by onResume, so edits and scan results survive
	 * pause, rotation and the scanner activity.
	 */
	private String userIdPref;
	private boolean syncPref;
	private String userCalIdPref;

	/**
	 * The whole string must be one or more ASCII letters or digits: "ab12" matches, while "ab-12"
	 * and the empty string do not.
	 */
	private final String ID_PATTERN = "[a-zA-Z0-9]+";
	private Pattern pattern;
	/**
	 * Filled lazily on the first getCurrentCongress call.
	 */
	private Hashtable<Integer, AvailableCongresses> loadedCongresses;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		cont = getApplicationContext();
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.b2match_account);

		// Widens the dialog window to the full screen width.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(lp);

		pattern = Pattern.compile(ID_PATTERN);

		Intent i = getIntent();
		i.setPackage(getPackageName());

		if (i.hasExtra(CONGRESS_NAME_KEY)) {
			this.cName = i.getStringExtra(CONGRESS_NAME_KEY);
			if(i.hasExtra(USER_CAN_VOTE)) {
				userCanVote = i.getBooleanExtra(USER_CAN_VOTE, false);
			}
		} else finish();

		b2matchUserId = findViewById(R.id.b2match_user_id);
		b2matchUserId.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				try {
					// matches() tests the whole text, so any bad character disables OK; this also
					// runs when onResume sets restored text.
					if(b2matchUserId == null || b2matchUserId.getText() == null || !pattern.matcher(b2matchUserId.getText()).matches()) {
						b2matchOkButton.setEnabled(false);
					} else {
						b2matchOkButton.setEnabled(true);
					}
				} catch (Exception e) {
				}
			}
		});

		b2matchUserIdScan = findViewById(R.id.b2match_user_id_scan);

		b2matchUserIdScan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					// Limited to one-dimensional barcodes; the result comes back through
					// onActivityResult.
					IntentIntegrator integrator = new IntentIntegrator(B2MatchAccountDialog.this.getActivity());
					integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES);
					integrator.setPrompt(getString(R.string.scan_a_code));
					integrator.initiateScan();
				} catch (Exception e) {
				}
			}
		});

		b2matchAddToCal = findViewById(R.id.b2match_add_to_cal);
		b2matchAddToCal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					b2matchUserCalendar.setVisibility(View.VISIBLE);
				} else {
					b2matchUserCalendar.setVisibility(View.GONE);
				}
			}
		});

		b2matchUserCalendar = findViewById(R.id.b2match_user_calendar);
		// Holding READ_CALENDAR fills the spinner at once; otherwise read and write access are
		// both requested and the spinner waits for the permission result.
		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{
					Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR},
					CALENDAR_PERMISSION_REQUEST);
		} else {
			showCalendars();
		}

		b2matchOkButton = findViewById(R.id.b2match_ok_button);
		b2matchOkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Context context = getApplicationContext();

				// Stored values are read first so that nothing is rewritten or resynced when the
				// user changes nothing.
				SharedPreferences sp = LocalSettings.getB2matchAccountConfig(context, cName);

				// read before value
				String userId = null;
				String userCalId = null;
				boolean sync = false;

				if (sp != null) {
					userId = sp.getString("user_id", null);
					sync = sp.getBoolean("sync", false);
					userCalId = sp.getString("user_cal_id", null);
				}

				// save new value
				String newUserId = b2matchUserId.getText().toString();
				// Saves when there is no stored id, the id or sync flag differs, or a stored
				// calendar id differs from the selected one. For example, stored "abc", sync on,
				// calendar "3", with calendar "5" now picked, saves. With no stored calendar id,
				// changing only the calendar does not save.
				if (userId == null || !userId.equals(newUserId) || sync != b2matchAddToCal.isChecked() || (userCalId != null && !userCalId.equals(((UserCalendar) b2matchUserCalendar.getSelectedItem()).getCalendarId()))) {

					if (calendars != null) {
						LocalSettings.setB2matchAccount(context, cName, newUserId, b2matchAddToCal.isChecked(), ((UserCalendar) b2matchUserCalendar.getSelectedItem()).getCalendarId());
					} else {
						// With no calendar list, sync is stored as off and no calendar id is
						// stored.
						LocalSettings.setB2matchAccount(context, cName, newUserId, false, null);
					}

					// Resetting the sync time and deleting the cached JSON makes the update task
					// fetch the new account's data from scratch.
					LocalSettings.setB2matchLastSyncTime(context, cName, 0);

					B2matchFileAccess fa = B2matchFileAccess.getInstance();
					// remove B2MATCH file for this congress
					fa.deleteFileWithJson(context, cName);

					// schedule B2MATCH update
					B2MatchUpdateAsyncTask task = new B2MatchUpdateAsyncTask(getCurrentCongress(), cName, context);
					task.execute();
				}

				// getText().toString() never yields null, so only the length check matters here.
				if (userCanVote && newUserId != null && newUserId.length() > 0) {
					Toast.makeText(getApplicationContext(), R.string.b2match_now_you_can_vote, Toast.LENGTH_SHORT).show();
				}

				finish();
			}
		});

		b2matchCancelButton = findViewById(R.id.b2match_cancel_button);
		b2matchCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LocalSettings.setB2matchDontAskAgain(cont, cName);
				Toast.makeText(cont, R.string.b2match_settings_toast, Toast.LENGTH_LONG).show();
				finish();
			}
		});

		b2matchCancelDontAskAgainButton = findViewById(R.id.b2match_cancel_dont_ask);
		// The don't-ask-again choice is offered only while no account is configured for this
		// congress.
		if (LocalSettings.isB2matchAccountConfigured(cont, cName)) {
			b2matchCancelDontAskAgainButton.setVisibility(View.GONE);
		} else {
			b2matchCancelDontAskAgainButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					LocalSettings.setB2matchDontAskAgain(cont, cName);
					Toast.makeText(cont, R.string.b2match_settings_toast, Toast.LENGTH_LONG).show();
					finish();
				}
			});
		}

		SharedPreferences sp = LocalSettings.getB2matchAccountConfig(cont, cName);

		// Each restored key takes precedence over stored preferences; a key missing from the
		// bundle falls back to its preference value.
		if(savedInstanceState != null) {
			if (savedInstanceState.containsKey(USER_ID_KEY)) {
				userIdPref = savedInstanceState.getString(USER_ID_KEY);
			} else {
				userIdPref = sp.getString("user_id", null);
			}
			if (savedInstanceState.containsKey(SYNC_KEY)) {
				syncPref = savedInstanceState.getBoolean(SYNC_KEY);
			} else {
				syncPref = sp.getBoolean("sync", false);
			}
			if (savedInstanceState.containsKey(USER_CALL_ID_KEY)) {
				userCalIdPref = savedInstanceState.getString(USER_CALL_ID_KEY);
			} else {
				userCalIdPref = sp.getString("user_cal_id", null);
			}
		} else {
			if (sp != null) {
				userIdPref = sp.getString("user_id", null);
				syncPref = sp.getBoolean("sync", false);
				userCalIdPref = sp.getString("user_cal_id", null);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs after onActivityResult too, which is how a scanned id reaches the text field.
		if(userIdPref != null) {
			b2matchUserId.setText(userIdPref);
		}
		b2matchAddToCal.setChecked(syncPref);
		if (userCalIdPref != null) {
			// Selects nothing while the spinner has no adapter, for example while permission is
			// still pending.
			selectSpinnerItemByValue(b2matchUserCalendar, userCalIdPref);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		keepFieldValues();
	}

	private void keepFieldValues() {
		// Captured on pause so that the next onResume does not overwrite the user's edits with
		// older values; the calendar id is kept when nothing is selected.
		userIdPref = b2matchUserId.getText().toString();
		syncPref = b2matchAddToCal.isChecked();
		Object selected = b2matchUserCalendar.getSelectedItem();
		if (selected != null) {
			userCalIdPref = ((UserCalendar) selected).getCalendarId();
		}
	}

	private void showCalendars() {
		calendars = CalendarUtils.getUserCalendars(cont);
		if(calendars != null) {
			// ArrayAdapter labels each row with the item's toString().
			ArrayAdapter<UserCalendar> adapter = new ArrayAdapter<UserCalendar>(cont, R.layout.custom_spinner_item, calendars);
			b2matchUserCalendar.setAdapter(adapter);
		} else {
			// Without calendars, both the sync checkbox and the spinner are hidden.
			b2matchAddToCal.setVisibility(View.GONE);
			b2matchUserCalendar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
		if(requestCode == CALENDAR_PERMISSION_REQUEST) {
			// Only the first result, READ_CALENDAR, is checked; if it is denied, calendars stays
			// null and the spinner stays empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showCalendars();
			}
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		// parseActivityResult returns null for results that did not come from the scanner.
		IntentResult res = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if(res != null && resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			// A scan must be under 50 characters and match ID_PATTERN; "AB12CD" is stored in
			// userIdPref, while "AB-12" shows an error toast.
			if (contents != null && contents.length() < 50) {
				if (!pattern.matcher(contents).matches()) {
					Toast.makeText(cont, R.string.b2match_invalid_id_format, Toast.LENGTH_SHORT).show();
					return;
				}
				if (b2matchUserId != null) {
					userIdPref = contents;
				}
			} else if (resultCode == RESULT_CANCELED) {
				// Handle cancel
				Log.i("B2MatchAccountDialog", "Handle barcode cancel");
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Refreshes the fields from the views so the bundle holds what is on screen.
		keepFieldValues();
		outState.putString(USER_ID_KEY, userIdPref);
		outState.putBoolean(SYNC_KEY, syncPref);
		outState.putString(USER_CALL_ID_KEY, userCalIdPref);
	}

	private void selectSpinnerItemByValue(Spinner spinner, String value) {
		// Assumes the adapter set in showCalendars; the first calendar with an equal id is
		// selected, and if none matches the selection stays as it was.
		ArrayAdapter<UserCalendar> adapter = (ArrayAdapter<UserCalendar>) spinner.getAdapter();
		if (adapter != null) {
			for (int position = 0; position < adapter.getCount(); position++) {
				if (adapter.getItem(position).getCalendarId().equals(value)) {
					spinner.setSelection(position);
					return;
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// Back closes the dialog without storing anything.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private Activity getActivity() {
		return this;
	}

	@Override
	public CurrentCongress getCurrentCongress() {
		// The congress id comes from the intent extra if present, else from the "current_congress"
		// preference, else -1. With no extra and a stored 7, congress 7 is looked up in the loaded
		// congresses.
		SharedPreferences currentCongressPrefs = this.getApplicationContext().getSharedPreferences("current_congress", Context.MODE_PRIVATE);
		int currentCongressId = -1;
		if (currentCongressPrefs != null) {
			currentCongressId = currentCongressPrefs.getInt("congressId", -1);
		}
		if (loadedCongresses == null) {
			loadedCongresses = LocalSettings.readLoadedCongresses(this.getApplicationContext());
		}
		Intent i = getIntent();
		int intentCongressId = i.getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, currentCongressId);

		AvailableCongresses congress = loadedCongresses.get(Integer.valueOf(intentCongressId));

		CurrentCongress cc = new CurrentCongress();
		cc.setCongressId(congress.getId());
		cc.setCongressObject(congress);

		return cc;
	}
}
