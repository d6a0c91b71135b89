/*
 * Dialog-style search form with two autocomplete fields, one for an agenda item name and one for a
 * presenter name. On creation a background thread resolves the current congress, holds that
 * congress's read lock while the database is opened and closed, and takes the suggestion lists
 * from the launching intent; a Handler then attaches them as dropdown adapters on the UI thread.
 * Searching or pressing Back sends a broadcast limited to this app's package and finishes the
 * activity: one action carries the trimmed inputs as extras, the other signals cancellation.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.CongressViewer;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

@SuppressWarnings("ALL")
public class AgendaItemSearchCategories extends Activity implements CongressViewer {

  private AutoCompleteTextView acCatAgendaItemName;
  private AutoCompleteTextView acCatPresenterName;
  private Button searchButton;

  /**
   * Message code the worker thread posts once the suggestion lists are ready.
   */
  private final int DB_PREPARED_HANDLER = 1;

  private String agendaItemNameInput;
  private String presenterNameInput;

  /**
   * Written by the worker thread and read by the UI Handler after its message arrives.
   */
  private ArrayList<String> presentersNames;
  private ArrayList<String> streamsItemsNames;
  private Context cont;

  /**
   * Congress table cached by getCurrentCongress on first use.
   */
  private Hashtable<Integer, AvailableCongresses> loadedCongresses;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    cont = this.getApplicationContext();
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.setContentView(R.layout.agendaitem_search_categories);

    final WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(lp);

    acCatAgendaItemName = (AutoCompleteTextView) findViewById(R.id.agendaitem_search_edit_cat_agendaitem_name);
    acCatPresenterName = (AutoCompleteTextView) findViewById(R.id.agendaitem_search_edit_cat_presenter_name);

    searchButton = (Button) findViewById(R.id.agendaitem_search_cat_button);
    searchButton.setOnClickListener(searchButtonClick);

    // Database and lock work runs off the UI thread; results come back through activityUIHandler.
    Thread thread = new Thread(getDataFromDB);
    thread.start();
  }

  private View.OnClickListener searchButtonClick = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      agendaItemNameInput = acCatAgendaItemName.getText().toString();
      presenterNameInput = acCatPresenterName.getText().toString();
      // Empty or whitespace-only fields count as no input, since each extra is added only when
      // its trimmed text is non-empty.
      if ((agendaItemNameInput == null || agendaItemNameInput.trim().length() == 0)
          && (presenterNameInput == null || presenterNameInput.trim().length() == 0)) {
        // With nothing to search for, listeners are told the search was cancelled instead.
        Intent intent = new Intent();
        // Restricts delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.setAction("agendaitem_search_cancelled");
        sendBroadcast(intent);
        finish();
        return;
      }
      Intent intent = new Intent();
      // Trimmed before sending, so "  Smith " goes out as "Smith".
      if (agendaItemNameInput != null && agendaItemNameInput.trim().length() > 0) {
        intent.putExtra("agendaitemname", agendaItemNameInput.trim());
      }
      if (presenterNameInput != null && presenterNameInput.trim().length() > 0) {
        intent.putExtra("presentername", presenterNameInput.trim());
      }
      intent.setAction("agendaitem_search_streams");
      intent.setPackage(getPackageName());
      sendBroadcast(intent);
      finish();
    }
  };

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back also sends the cancellation broadcast and finishes, then the key still goes on to the
    // default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      final Intent intent = new Intent();
      intent.setAction("agendaitem_search_cancelled");
      intent.setPackage(getPackageName());
      sendBroadcast(intent);
      finish();
    }
    return super.onKeyDown(keyCode, event);
  }

  private Runnable getDataFromDB = new Runnable() {

    @Override
    public void run() {
      AvailableCongresses congress = getCurrentCongress().getCongressObject();
      // One lock per congress name; the read lock is held for the whole time the database is open.
      ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(congress.getName()).readLock();
      readLock.lock();
      DataBaseHelper myDbHelper = DataBaseHelper.getInstance(AgendaItemSearchCategories.this, congress.getName());
      myDbHelper.openDatabase();
      Context cont = getApplicationContext();
      // Suggestion lists come from the launching intent's extras under these two keys; either may
      // be null.
      streamsItemsNames = getIntent().getStringArrayListExtra("streamsItemsNames");
      presentersNames = getIntent().getStringArrayListExtra("presenterItemsNames");
      myDbHelper.closeDatabase();
      readLock.unlock();
      // The worker thread must not touch views, so it signals the UI Handler instead.
      Message msg = activityUIHandler.obtainMessage();
      msg.what = DB_PREPARED_HANDLER;
      activityUIHandler.sendMessage(msg);
    }
  };

  /**
   * Created during field initialisation on the thread building the activity, so messages are
   * handled on that thread's Looper.
   */
  private Handler activityUIHandler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      if (msg.what == DB_PREPARED_HANDLER) {
        // A list missing from the intent leaves that field without suggestions.
        if (streamsItemsNames != null) {
          ArrayAdapter<String> adapterA = new ArrayAdapter<String>(cont, R.layout.c4me_dropdown_elem,
              streamsItemsNames);
          acCatAgendaItemName.setAdapter(adapterA);
        }
        if (presentersNames != null) {
          ArrayAdapter<String> adapterN = new ArrayAdapter<String>(cont, R.layout.c4me_dropdown_elem,
              presentersNames);
          acCatPresenterName.setAdapter(adapterN);
        }
      }
    }
  };

  /**
   * Resolves the congress id in order: the saved congressId preference, defaulting to -1, then the
   * intent's CURRENT_CONGRESS_ID_KEY extra overrides it. Example: preference 7 and no extra gives
   * 7; an extra of 3 gives 3. The id is then looked up in the cached congress table.
   */
  @Override
  public CurrentCongress getCurrentCongress() {
    SharedPreferences currentCongressPreferences = getApplicationContext()
        .getSharedPreferences("current_congress",
            Context.MODE_PRIVATE);
    int confId = -1;
    if (currentCongressPreferences != null) {
      confId = currentCongressPreferences.getInt("congressId", -1);
    }

    if (loadedCongresses == null) {
      loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
    }

    confId = getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, confId);
    AvailableCongresses congressObj = loadedCongresses.get(confId);
    CurrentCongress currentCongress = new CurrentCongress();
    currentCongress.setCongressId(congressObj.getId());
    currentCongress.setCongressObject(congressObj);
    return currentCongress;
  }
}
