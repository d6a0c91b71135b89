/*
 * Provides a search dialog for exhibition stands, with autocomplete on the stand name and stand
 * number fields. onCreate starts a worker thread that reads stand names, stand numbers and
 * institution names from the current congress database under that congress's read lock. It then
 * messages a UI-thread Handler, which attaches the dropdown adapters. The search button sends an
 * in-app broadcast "search_stand" with the trimmed inputs, or "search_cancelled" when both fields
 * are blank, and the back key also sends "search_cancelled". The congress comes from an intent
 * extra, falling back to the id saved in shared preferences.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.exhibition.model.ExhibitionActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class ExhibitionSearchCategories extends Activity implements
		CongressViewer {

	/**
	 * Congresses keyed by id, read from LocalSettings on the first getCurrentCongress call and
	 * reused afterwards.
	 */
	private Hashtable<Integer, AvailableCongresses> loadedCongresses;

	private AutoCompleteTextView acCatStandName;
	private AutoCompleteTextView acCatStandNo;
	private Button searchButton;
	
	private String standNameInput;
	private String standNoInput;
	String institutionNameInput;
	
	private ArrayList<String> standsName;
	private ArrayList<String> standsNo;
	private ArrayList<String> institutionName;

	/**
	 * Message code the worker thread sends once the stand lists are loaded.
	 */
	private final int DB_PREPARED_HANDLER = 1;

	private Context cont;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The handler uses the application context to build the adapters.
		cont = getApplicationContext();

		requestWindow();
		setContentView(R.layout.exhibition_search_categories);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = LinearLayout.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(lp);

		acCatStandName = (AutoCompleteTextView) findViewById(R.id.exhibition_search_edit_cat_stand_name);
		acCatStandNo = (AutoCompleteTextView) findViewById(R.id.exhibition_search_edit_cat_stand_no);
		searchButton = (Button) findViewById(R.id.exhibition_search_cat_button);

		searchButton.setOnClickListener(searchButtonClick);

		// The database is read off the UI thread, so the fields have no suggestions until the
		// handler runs.
		new Thread(getDataFromDB).start();
	}

	// Dialog without a title bar; must be called before the content is set
	private void requestWindow() {
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	}

	private View.OnClickListener searchButtonClick = new View.OnClickListener() {
		public void onClick(View v) {
			standNameInput = acCatStandName.getText().toString();
			standNoInput = acCatStandNo.getText().toString();
			// Empty or whitespace-only fields count as cancel, since both extras are added
			// only after trim().
			if ((standNameInput == null || standNameInput.trim().length() == 0)&& (standNoInput == null  || standNoInput.trim().length() == 0)) {
				Intent i = new Intent();
				i.setPackage(getPackageName());
				i.setAction("search_cancelled");
				sendBroadcast(i);
				finish();
			} else {
				Intent i = new Intent();
				// Each extra is added only when its field is non-blank. For example, name " A12 "
				// with a blank number yields just standName="A12".
				if (standNameInput != null
						&& standNameInput.trim().length() > 0)
					i.putExtra("standName", standNameInput.trim());
				if (standNoInput != null && standNoInput.trim().length() > 0)
					i.putExtra("standNo", standNoInput.trim());
				// Restricting the broadcast to this package keeps the search result inside the
				// app.
				i.setPackage(getPackageName());
				i.setAction("search_stand");
				sendBroadcast(i);
				finish();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent i = new Intent();
			i.setAction("search_cancelled");
			i.setPackage(getPackageName());
			sendBroadcast(i);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private Runnable getDataFromDB = new Runnable() {
		public void run() {
			CurrentCongress cc = getCurrentCongress();
			AvailableCongresses ac = cc.getCongressObject();
			String congressName = ac.getName();

			// The read lock is shared with other readers of the same congress but excludes a
			// holder of its write lock while the lists are read.
			ReentrantReadWriteLock.ReadLock readLock = LockMultiton
					.getInstance(congressName).readLock();
			readLock.lock();

			DataBaseHelper dbHelper = DataBaseHelper.getInstance(
                    ExhibitionSearchCategories.this, congressName);
			SQLiteDatabase db = dbHelper.openDatabase();

			Context context = getApplicationContext();
			standsName = ExhibitionActivityProvider
					.getAllStanName(context, db);
			standsNo = ExhibitionActivityProvider
					.getAllStanNo(context, db);
			institutionName = ExhibitionActivityProvider.getAllInstitutionLongname(context, db);

			// The database is closed before the lock is released, so no writer gets in while it is
			// still open.
			dbHelper.closeDatabase();
			readLock.unlock();

			// The lists were assigned on the worker thread. The UI reads them only after this
			// message arrives.
			Message msg = activityUIHandler.obtainMessage();
			msg.what = DB_PREPARED_HANDLER;
			activityUIHandler.sendMessage(msg);
		}
	};

	/**
	 * The Handler is created with the activity on the main thread, so handleMessage runs there and
	 * may touch the views.
	 */
	private Handler activityUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == DB_PREPARED_HANDLER) {
				// Each adapter is set only if its list was loaded. The institution names are not
				// attached to any field.
				if (standsName != null) {

					ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(
							cont, R.layout.c4me_dropdown_elem, standsName);

					acCatStandName.setAdapter(adapter1);
				}
				if (standsNo != null) {

					ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(
							cont, R.layout.c4me_dropdown_elem, standsNo);

					acCatStandNo.setAdapter(adapter2);
				}
			}
		}
	};

	@Override
	public CurrentCongress getCurrentCongress() {
		CurrentCongress currentCongress;
		SharedPreferences shp = getApplicationContext().getSharedPreferences(
				"current_congress", MODE_PRIVATE);
		// Stays -1 when no congress id has been stored.
		int currentCongressId = -1;
		if (shp != null)
			currentCongressId = shp.getInt("congressId", -1);
		if (loadedCongresses == null) {
			loadedCongresses = LocalSettings
					.readLoadedCongresses(getApplicationContext());
		}

		Intent intent = getIntent();
		// An id passed in the intent wins over the stored one. For example, with no extra and
		// stored id 5, congress 5 is looked up.
		int passedCongressId = intent.getIntExtra(
				SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY,
				currentCongressId);

		AvailableCongresses currentAC = loadedCongresses.get(passedCongressId);
		currentCongress = new CurrentCongress();
		currentCongress.setCongressId(currentAC.getId());
		currentCongress.setCongressObject(currentAC);
		return currentCongress;
	}
}
