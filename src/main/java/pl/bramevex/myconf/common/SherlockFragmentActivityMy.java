/*
 * Serves as a shared base activity for the conference screens. onCreate reads feature flags from
 * the current congress's database under a read lock, and setupDrawerNavigation turns those flags
 * into navigation drawer entries whose taps start other activities. Update checks run from
 * goGetUpdate through listener callbacks that post numbered messages to activityUIHandler, which
 * shows toasts, a progress dialog and a rate-the-app crouton. A receiver registered in onCreate
 * and removed in onDestroy reacts to update and survey broadcasts, and QR stand codes come back
 * through onActivityResult. getCurrentCongress picks the congress from intent extras over saved
 * preferences, and many other methods call it.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.integration.android.IntentIntegrator;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.BcardsFragmentActivity;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.ExternalSurveysActivity;
import pl.bramevex.myconf.activities.FloorplansGalleryBrowserActivity;
import pl.bramevex.myconf.activities.HotelsFragmentActivity;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.InfoFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.StreamsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.activities.UpdateQuestionDialog;
import pl.bramevex.myconf.bcards.BCardsManager;
import pl.bramevex.myconf.common.ui.RobotoBoldTextView;
import pl.bramevex.myconf.congress.model.NavigationDrawerProvider;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.exhibition.model.ExhibitionActivityProvider;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.ExhibitionsInfoFragment;
import pl.bramevex.myconf.fragments.HotelsListFragment;
import pl.bramevex.myconf.fragments.NewsFragment;
import pl.bramevex.myconf.fragments.SpeakersListFragment;
import pl.bramevex.myconf.fragments.SponsorsFragment;
import pl.bramevex.myconf.fragments.VenueInfoFragment;
import pl.bramevex.myconf.fragments.VenueOthersFragment;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.navigationdrawer.NDAdapter;
import pl.bramevex.myconf.navigationdrawer.NDHeader;
import pl.bramevex.myconf.navigationdrawer.NDItem;
import pl.bramevex.myconf.news.CustomTwitterProvider;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.speakers.model.SpeakersActivityProvider;
import pl.bramevex.myconf.sponsors.model.SponsorsActivityProvider;
import pl.bramevex.myconf.streaming.model.StreamingActivityProvider;
import pl.bramevex.myconf.surveys.external.OnSurveyMetadataUpdateListener;
import pl.bramevex.myconf.surveys.external.SurveyExtNotifierAT;
import pl.bramevex.myconf.surveys.external.SurveyStorageHelper;
import pl.bramevex.myconf.update.BackgroundUpdate;
import pl.bramevex.myconf.update.CheckUpdateAT;
import pl.bramevex.myconf.update.Delta3UpdateDownloader;
import pl.bramevex.myconf.update.Delta3UpdateDownloaderInterface;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.update.UpdateCongressAT;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;

/**
 * Implements CongressViewer through getCurrentCongress and OnSurveyMetadataUpdateListener through
 * onSuccess and onErrorOrEmpty, and those two callbacks turn the external-surveys drawer entry on
 * or off.
 */
public class SherlockFragmentActivityMy extends AppCompatActivity implements CongressViewer, OnSurveyMetadataUpdateListener {

    /**
     * Used as the log tag in onErrorOrEmpty.
     */
    private static final String TAG = "SherlockFragmentActivityMy";

    /**
     * Handler message code; its case in activityUIHandler does nothing, so posting it has no
     * effect here.
     */
    public static final int TWEETS_MARQUEE_UPDATED = 14;

    public static final int SHOW_STAND_DESCRIPTION = 15;

    /*messaging between surveys managers */
    public static String SURVEYS_ALERT = "pl.bramevex.myconf.SURVEYS_ALERT";

    /**
     * Both this action and SURVEYS_ALERT make UpdateNotificationReceiver open
     * ExternalSurveysActivity and forward the "notifiedList" parcelable list extra.
     */
    public static String EXT_SURVEYS_ALERT = "pl.bramevex.myconf.EXT_SURVEYS_ALERT";

    /**
     * Registered with the receiver in onCreate, but onReceive has no branch for this action or for
     * INTENT_GENERAL_INFO, so those broadcasts arrive and are dropped.
     */
    public static String SOCIAL_MEETINGS_ALERT = "pl.bramevex.myconf.SOCIAL_MEETINGS_ALERT";

    /*general info alert */
    public static String INTENT_GENERAL_INFO = "pl.bramevex.myconf.GENERAL_INFO";

    /* AUTO CHECKING UPDATES */
    public static final int UPDATE_AUTO_SCHEDULE_NEXT_UPDATE_CHECKING = 9;

    /**
     * Intent extra key for the congress id. getCurrentCongress reads it first and falls back to
     * the saved "congressId" preference. The description, scan-result and survey intents pass it
     * on.
     */
    public static String CURRENT_CONGRESS_ID_KEY = "CURRENT_CONGRESS_KEY";

    /**
     * Boolean extra for the dedicated flag, read the same way: it wins over the saved "dedicated"
     * preference when present.
     */
    public static String CURRENT_CONGRESS_CUSTOM_KEY = "CURRENT_CONGRESS_CUSTOM_KEY";

    /**
     * Handler code that shows the update notification, but only while finished is false and
     * visible is true.
     */
    protected final static int UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION = 10;

    /**
     * Private broadcast action. When it arrives, the receiver opens UpdateQuestionDialog. It is
     * also passed as the last string argument to BackgroundUpdate.showNotification.
     */
    private static String UPDATE_NOTIFICATION = "pl.bramevex.myconf.UPDATE_NOTIFICATION";

    /**
     * Sent when an update run reports progress -1; the handler then opens MyProgressDialog.
     */
    protected final static int UPDATE_AUTO_RELOAD_UPDATES = 11;

    /**
     * Support action bar captured in onCreate and handed out by
     * getActionBarForCustomizationFromFragment.
     */
    private ActionBar ab;
    /**
     * Id of the dialog that shows the scanned barcode result.
     */
    private static final int DIALOG_SCANNER_RESULT = 111;
    /**
     * Barcode scanner
     */
    private static final int SCANNER_RESULT = 112;
    /**
     * Barcode scanner result view
     */
    private static final int BARCODE_RESULT = 113;
    /**
     * Request code for UpdateQuestionDialog; RESULT_OK starts the delta download in
     * onActivityResult.
     */
    private static final int UPDATE_QUESTION_RESULT = 114;
    /**
     * Posted from onSuccess so the surveys entry is added to the drawer inside the handler rather
     * than in the callback.
     */
    private static final int REFRESH_DRAWER = 16;

    /**
     * True if this activity is currently shown to the user.
     */
    protected boolean visible;

    protected boolean closeApp = false;

    public boolean isShowingDialog = false;

    /**
     * Notification service fetched in onCreate and passed both to
     * BackgroundUpdate.showNotification and to SurveyExtNotifierAT.
     */
    protected NotificationManager mNM;
    /**
     * Result that was scanned by barcode scanner if there was one.
     */
    private static String scannerResultString = "";

    /**
     * Together with visible, gates UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION: the notification is
     * posted only when finished is false and visible is true.
     */
    protected boolean finished = false;

    protected boolean showScanner = false;

    /**
     * Set in onCreate from PackageManager.FEATURE_CAMERA, the back-facing camera feature; it holds
     * true until then.
     */
    protected boolean hasRearCamera = true;
    /**
     * Decides whether the drawer shows the surveys entry. onCreate sets it from stored surveys,
     * onSuccess sets it true, and onErrorOrEmpty sets it false.
     */
    private boolean hasExternalSurveys = false;

    /**
     * Loaded once in onCreate. The message is passed as both the first and third argument to
     * BackgroundUpdate.showNotification.
     */
    private String updateNotificationTitle;
    private String updateNotificationMessage;

    /**
     * Every message code from 1 to 18 feeds the single switch in activityUIHandler, so the values
     * used as case labels must stay distinct compile-time constants. These two follow an update
     * run's progress values -3 and -2.
     */
    protected final static int UPDATE_SQL_STATEMENTS_OK_HANDLER = 12;
    protected final static int UPDATE_SQL_STATEMENTS_ERROR_HANDLER = 13;
    /**
     * Posted by checkUpdateOnCheckListener when an update is available; the handler then starts
     * the download at once.
     */
    private final int UPDATE_SIZE_HANDLER = 1;
    /**
     * Posted when the congress is already current; the handler shows a toast and possibly the
     * custom rate crouton.
     */
    private final int UPDATE_NEWEST_HANDLER = 2;
    private final int UPDATE_ERROR_HANDLER = 3;

    /**
     * Posted when starting a download throws Delta3Exception or when the download is cancelled;
     * the handler shows the generic update error toast.
     */
    private final int UPDATE_DOWNLOAD_ERROR_HANDLER = 4;
    private final int UPDATE_DOWNLOADED = 5;
    private final int UPDATE_SERVER_BUSY = 6;
    protected final int UPDATE_WRONG_ID = 7;
    private final int UPDATE_NO_INTERNET_CONN = 8;

    /**
     * Recomputed from BCardsManager each time setupDrawerNavigation builds the drawer.
     */
    protected boolean hasBusinessCards = false;

    /**
     * Last custom rate crouton, kept so its close icon can hide it. It stays null until
     * UPDATE_NEWEST_HANDLER builds one.
     */
    private Crouton rateCrouton;

    /**
     * Message codes whose handler cases are empty.
     */
    protected final static int LOAD_SURVEY_LIST = 17;
    protected final static int LOAD_SURVEY_ERROR = 18;

    /**
     * Filled by findViewById in setupDrawerNavigation. mDrawerMenu is the panel that selectItem
     * closes after a choice.
     */
    protected DrawerLayout mDrawerLayout;
    protected RelativeLayout rDrawerMenu;
    protected RelativeLayout mDrawerMenu;
    private NDAdapter ndAdapter;
    private ListView mDrawerListView;
    /**
     * Drawer entries without the top row. The click listener handles adapter row 0 itself, so row
     * n maps to index n - 1 here.
     */
    private ArrayList<NDItem> navigationDrawer;
    /**
     * Assigned only in setupDrawerNavigation, so it stays null until then. onPostCreate,
     * onConfigurationChanged and onOptionsItemSelected swallow the exception this causes.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * Feature flags. onCreate overwrites every one of them from the congress database, and
     * setupDrawerNavigation adds an entry only for those that are true. The initial values only
     * count if the drawer is built before onCreate runs.
     */
    private boolean hasStreams;
    private boolean hasExhibitions;
    private boolean hasFloorplans = true;
    private boolean hasPartners = true;
    private boolean hasPeople = true;
    private boolean hasNews = true;
    private boolean hasInfo = true;
    private boolean hasHotels = false;
    /**
     * Category key passed to VenueActivityProvider.haveHotels.
     */
    private static final String HOTELS = "hotel";


    private UpdateNotificationReceiver updateNotificationReceiver;
    /**
     * Filled on the first getCurrentCongress call and reused afterwards, so this instance does not
     * see later changes to the stored congress list.
     */
    private Hashtable<Integer, AvailableCongresses> loadedCongresses;

    /**
     * Runs on a new thread each time checkRatings is called, so getCurrentCongress is resolved off
     * the UI thread.
     */
    private Runnable runRatings = new Runnable() {
        @Override
        public void run() {
            Ratings.checkRatings(getApplicationContext(), getCurrentCongress());
        }
    };

    public SubMenu usedSubMenu;

    /**
     * Finish callback for update downloads. A successful finish does nothing here, since the
     * success UI comes from progress value -3. A cancel is turned into
     * UPDATE_DOWNLOAD_ERROR_HANDLER.
     */
    private UpdateCongressAT.OnFinishListener autoUpdateOnFinishListener = new UpdateCongressAT.OnFinishListener() {

        @Override
        public void onFinish(boolean isSuccess, Date updateDate, AvailableCongresses cong) {
        }

        @Override
        public void onCancel(AvailableCongresses cong) {
            Message msg = activityUIHandler.obtainMessage();
            msg.what = UPDATE_DOWNLOAD_ERROR_HANDLER;
            activityUIHandler.sendMessage(msg);
        }

    };

    /**
     * Maps an update run's progress codes to handler messages: -1 to the progress dialog, -3 to
     * the success path and -2 to the error path. Any other value obtains a message but never sends
     * it.
     */
    private UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener = new UpdateCongressAT.OnProgressUpdateListener() {

        @Override
        public void onProgressUpdate(int progress, AvailableCongresses cong) {
            Message msg = activityUIHandler.obtainMessage();
            switch (progress) {
                case -1:
                    msg.what = UPDATE_AUTO_RELOAD_UPDATES;
                    activityUIHandler.sendMessage(msg);
                    break;
                case -3:
                    msg.what = UPDATE_SQL_STATEMENTS_OK_HANDLER;
                    activityUIHandler.sendMessage(msg);
                    break;
                case -2:
                    msg.what = UPDATE_SQL_STATEMENTS_ERROR_HANDLER;
                    activityUIHandler.sendMessage(msg);
                    break;
            }
        }

    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity.
     * Listener callbacks that may arrive on other threads therefore reach the UI only through
     * these messages.
     */
    protected Handler activityUIHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Cases with an empty body accept the code and drop it.
                case UPDATE_AUTO_SCHEDULE_NEXT_UPDATE_CHECKING:
                    break;
                case UPDATE_DOWNLOADED:
                // Both codes open MyProgressDialog with the database-updating message. The success
                // and error cases below then send the "dismiss_my_dialog" broadcast, which
                // setPackage limits to this app.
                case UPDATE_AUTO_RELOAD_UPDATES:
                    Intent intent = new Intent(getApplicationContext(), MyProgressDialog.class);
                    intent.setPackage(getPackageName());
                    intent.putExtra("message", getString(R.string.congress_updating_db));
                    startActivity(intent);
                    break;
                case UPDATE_SQL_STATEMENTS_OK_HANDLER:
                    Context c = getApplicationContext();
                    // Raises the static update flag of each listed fragment class after the
                    // congress database has been replaced.
                    SponsorsFragment.update = true;
                    NewsFragment.update = true;
                    VenueInfoFragment.update = true;
                    VenueOthersFragment.update = true;
                    HotelsListFragment.update = true;
                    ExhibitionsInfoFragment.update = true;
                    AgendaDaysPagerFragment.update = true;
                    SpeakersListFragment.update = true;
                    Intent dismissMyDialog = new Intent();
                    dismissMyDialog.setPackage(getPackageName());
                    dismissMyDialog.setAction("dismiss_my_dialog");
                    SherlockFragmentActivityMy.this.sendBroadcast(dismissMyDialog);
                    Toast.makeText(c, getString(R.string.update_downloaded), Toast.LENGTH_SHORT).show();

                    // The plain rate crouton shows for 3000 ms unless a rate crouton was already
                    // tapped. Tapping it opens the store page through rateAppCroutonClickListener.
                    if (!LocalSettings.wasRateCroutonClicked(getApplicationContext())) {
                        Configuration conf = new Configuration.Builder().setDuration(3000).build();
                        Crouton.makeText(SherlockFragmentActivityMy.this,
                                getString(R.string.crouton_rate_app), Style.INFO)
                                .setConfiguration(conf).setOnClickListener(rateAppCroutonClickListener).show();
                    }
                    break;
                case UPDATE_SQL_STATEMENTS_ERROR_HANDLER:
                    Intent dismissMyDialog2 = new Intent();
                    dismissMyDialog2.setPackage(getPackageName());
                    dismissMyDialog2.setAction("dismiss_my_dialog");
                    SherlockFragmentActivityMy.this.sendBroadcast(dismissMyDialog2);
                    break;
                case UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION:
                    // The notification is skipped if the activity has finished or is not shown.
                    if (!finished && visible) {
                        BackgroundUpdate.showNotification(updateNotificationMessage, updateNotificationTitle,
                                updateNotificationMessage, R.drawable.c4me_512, SherlockFragmentActivityMy.class,
                                UPDATE_AUTO_SHOW_UPDATE_NOTIFICATION, getApplicationContext(), mNM,
                                UPDATE_NOTIFICATION, null, null, null, null);
                    }
                    break;
                case LOAD_SURVEY_LIST:
                    break;
                case LOAD_SURVEY_ERROR:
                    break;
                case REFRESH_DRAWER:
                    // Adds the surveys entry once. The null checks cover a drawer that is not
                    // built yet, and the binary search skips the add when an equal item is
                    // present. Sorting after the add keeps the list in NDItem's natural order,
                    // which binarySearch needs.
                    if (ndAdapter != null && navigationDrawer != null && hasExternalSurveys) {
                        NDItem r = new NDItem(getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge, ExternalSurveysActivity.class, 15);
                        if (!isCurrentlyAddedToDrawer(r)) {
                            navigationDrawer.add(r);
                            Collections.sort(navigationDrawer);
                            ndAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case UPDATE_SIZE_HANDLER:
                    // A new downloader starts the full update at once with the same two listeners
                    // that onActivityResult uses. A Delta3Exception thrown while starting becomes
                    // the download-error toast.
                    Delta3UpdateDownloader delta3 = getDelta3UpdateDownloader();
                    try {
                        delta3.updateCongressToLastVersion(getApplicationContext(), onProgressUpdateListener, autoUpdateOnFinishListener, null, false);
                    } catch (Delta3UpdateDownloaderInterface.Delta3Exception ex) {
                        ex.printStackTrace();
                        Message msg2 = activityUIHandler.obtainMessage();
                        msg2.what = UPDATE_DOWNLOAD_ERROR_HANDLER;
                        activityUIHandler.sendMessage(msg2);
                    }
                    break;
                case UPDATE_NEWEST_HANDLER:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_got_newest), Toast.LENGTH_SHORT).show();

                    // Dedicated congresses never get this crouton. The custom view from
                    // prepareRateCrouton adds a close icon, and the crouton is stored so that icon
                    // can hide it.
                    if (!LocalSettings.wasRateCroutonClicked(getApplicationContext()) &&
                            !getCurrentCongress().isDedicated()) {
                        Configuration conf1 = new Configuration.Builder().setDuration(3000).build();

                        Crouton c1 = Crouton.make(SherlockFragmentActivityMy.this, prepareRateCrouton());
                        c1.setConfiguration(conf1);
                        c1.setOnClickListener(rateAppCroutonClickListener);

                        rateCrouton = c1;
                        rateCrouton.show();

                    }
                    break;
                case UPDATE_ERROR_HANDLER:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_DOWNLOAD_ERROR_HANDLER:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_error), Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_NO_INTERNET_CONN:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_no_internet_conn), Toast.LENGTH_SHORT).show();
                    break;
                case UPDATE_SERVER_BUSY:
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.update_busy_server), Toast.LENGTH_SHORT).show();
                    break;
                case TWEETS_MARQUEE_UPDATED:
                    break;
                default:
                    break;
            }

        }

    };

    /**
     * Inflates the rate crouton layout without a parent. Tapping the text opens the store. Tapping
     * the close icon records the crouton as clicked, so later wasRateCroutonClicked checks
     * suppress it, and hides rateCrouton when it is set.
     */
    private View prepareRateCrouton() {
        //inflate layout with the image and the title
        View v = getLayoutInflater().inflate(R.layout.rate_crouton, null);
        ImageView close = (ImageView) v.findViewById(R.id.rate_crouton_close);
        TextView text = (TextView) v.findViewById(R.id.rate_crouton_text);
        text.setOnClickListener(rateAppCroutonClickListener);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalSettings.setRateCroutonClicked(getApplicationContext());
                if (rateCrouton != null) {
                    Crouton.hide(rateCrouton);
                }
            }
        });

        return v;
    }

    /**
     * Records the click before launching, so the crouton stays suppressed even when no app can
     * open the store link; ActivityNotFoundException is only printed.
     */
    private View.OnClickListener rateAppCroutonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View crouton) {
            try {
                LocalSettings.setRateCroutonClicked(getApplicationContext());
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_store_c4me_url)));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }
        }

    };

    /**
     * Turns the availability check into UPDATE_SIZE_HANDLER or UPDATE_NEWEST_HANDLER and hands it
     * to the UI handler.
     */
    private CheckUpdateAT.OnCheckListener checkUpdateOnCheckListener = new CheckUpdateAT.OnCheckListener() {
        @Override
        public void onCheck(CheckUpdateAT.UpdateResult result) {
            Message msg = activityUIHandler.obtainMessage();
            if (result.isAvailable()) {
                msg.what = UPDATE_SIZE_HANDLER;
            } else {
                msg.what = UPDATE_NEWEST_HANDLER;
            }
            activityUIHandler.sendMessage(msg);
        }
    };

    /**
     * Resolves the congress on every call from the "current_congress" preferences, the intent
     * extras and the cached congress table, and returns a new CurrentCongress each time, so
     * callers share no instance.
     */
    @Override
    public CurrentCongress getCurrentCongress() {
        Context c = getApplicationContext();
        SharedPreferences prefs = c.getSharedPreferences("current_congress", c.MODE_PRIVATE);

        int defaultVal = -1;
        int customDefaultVal = -1;
        if (prefs != null) {
            defaultVal = prefs.getInt("congressId", -1);
            // The dedicated boolean is stored as 1 or 0 here and turned back into a boolean
            // default for the intent extra.
            customDefaultVal = prefs.getBoolean("dedicated", false) ? 1 : 0;
        }

        if (loadedCongresses == null) {
            loadedCongresses = LocalSettings.readLoadedCongresses(getApplicationContext());
        }

        // Intent extras win over preferences. Example: preferences hold congressId 5 and dedicated
        // true. An intent without extras gives id 5, dedicated true. An intent carrying id 8 gives
        // id 8 with dedicated still true unless the boolean extra is also present.
        int id = getIntent().getIntExtra(CURRENT_CONGRESS_ID_KEY, defaultVal);
        boolean isCustom = getIntent().getBooleanExtra(CURRENT_CONGRESS_CUSTOM_KEY, customDefaultVal == 1) ? true : false;

        AvailableCongresses cong = loadedCongresses.get(id);
        CurrentCongress currentCongress = new CurrentCongress();
        currentCongress.setCongressId(cong.getId());
        currentCongress.setCongressObject(cong);
        currentCongress.setDedicated(isCustom);
        return currentCongress;
    }

    /**
     * Relies on the toggle that setupDrawerNavigation creates; when that has not run, the null
     * toggle's exception is swallowed.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        try {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mActionBarDrawerToggle.syncState();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Pass any configuration change to the drawer toggls
            mActionBarDrawerToggle.onConfigurationChanged(newConfig);
        } catch (Exception ignored) {

        }

    }

    /**
     * Builds the drawer entries in a fixed order from the flags that onCreate computes, so it must
     * run after onCreate and after the content view supplies drawer_layout, left_drawer and
     * drawer_menu. Search, Agenda, Venue, Inbox and Notes are added unconditionally, the others
     * depend on flags, and Conferences is added only for non-dedicated congresses. Any exception
     * ends the build silently, leaving the later steps undone.
     */
    protected void setupDrawerNavigation(String title, int drawableId) {
        try {
            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerListView = (ListView) findViewById(R.id.left_drawer);
            mDrawerMenu = (RelativeLayout) findViewById(R.id.drawer_menu);

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);


            navigationDrawer = new ArrayList<NDItem>();
            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_search), R.drawable.search_toolbar_icon_merge, SearchSherlockFragmentActivity.class, 0));
            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_agenda), R.drawable.agenda_toolbar_icon_merge, AgendaSherlockFragmentActivity.class, 1));

            if (hasInfo) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_info), R.drawable.info_toolbar_icon_merge, InfoFragmentActivity.class, 2));
            }

            navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_venue), R.drawable.venue_toolbar_icon_merge, VenueSherlockFragmentActivity.class, 3));

            if (hasFloorplans) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_floorplans), R.drawable.ic_floorplans, FloorplansGalleryBrowserActivity.class, 4));
            }

            if (hasHotels) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_hotels), R.drawable.accommodation_toolbar_icon_merge, HotelsFragmentActivity.class, 5));
            }

            navigationDrawer.add(new NDItem(getString(R.string.agenda_tabs_view_button_inbox), R.drawable.inbox_toolbar_icon_merge, InboxSherlockFragmentActivity.class, 6));

            navigationDrawer.add(new NDItem(getString(R.string.agenda_tabs_view_button_notes), R.drawable.ic_notes, NotesFragmentActivity.class, 7));

            if (hasPeople) {
                navigationDrawer.add(new NDItem(getString(R.string.agenda_tabs_view_button_speakers), R.drawable.people_toolbar_icon_merge, SpeakersSherlockFragmentActivity.class, 8));
            }

            if (hasPartners) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_partners), R.drawable.partners_toolbar_icon_merge, SponsorsSherlockFragmentActivity.class, 9));
            }

            if (hasNews) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_news), R.drawable.news_toolbar_icon_merge, NewsSherlockFragmentActivity.class, 10));
            }

            if (hasStreams) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_streams), R.drawable.livestreams_toolbar_icon_merge, StreamsSherlockFragmentActivity.class, 11));
            }

            if (hasExhibitions) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_exhibition), R.drawable.exhibition_toolbar_icon_merge, ExhibitionSherlockFragmentActivity.class, 12));
            }

            // Unlike the other flags, this one is read here rather than in onCreate, so it
            // reflects BCardsManager at the time the drawer is built.
            hasBusinessCards = BCardsManager.isBusinessCardsEnabled(getApplicationContext(), getCurrentCongress());
            if (hasBusinessCards) {
                navigationDrawer.add(new NDItem(getString(R.string.main_app_tabs_view_button_bcards), R.drawable.ic_business_cards, BcardsFragmentActivity.class, 13));
            }

            if (hasExternalSurveys) {
                navigationDrawer.add(new NDItem(getResources().getString(R.string.main_app_tabs_view_button_surveys), R.drawable.survey_toolbar_icon_merge, ExternalSurveysActivity.class, 15));
            }

            if (!getCurrentCongress().isDedicated()) {
                navigationDrawer.add(new NDItem(getString(R.string.conferences), R.drawable.conferences_toolbar_icon_merge, CongressManager.class, 17));
            }

            // Reading the header takes the congress database read lock through getNDHeader.
            NDHeader header = getNDHeader();

            ndAdapter = new NDAdapter(getLayoutInflater(), navigationDrawer, header, getApplicationContext());
            mDrawerListView.setAdapter(ndAdapter);
            mDrawerListView.setOnItemClickListener(new DrawerItemClickListener());

            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            // ActionBarDrawerToggle ties together the the proper interactions
            // between the sliding drawer and the action bar app icon
            getSupportActionBar().setIcon(drawableId);
            setTitle(title);
            // The custom toggle clears this activity's croutons whenever the drawer changes state.
            // Registering it as the drawer listener is what lets it see those changes.
            mActionBarDrawerToggle = new CroutonHiderActionBarDrawerToggle(
                    this,                  /* host Activity */
                    mDrawerLayout,         /* DrawerLayout object */
                    R.drawable.ic_drawer,  /* nav drawer image (not used by the toggle) */
                    R.string.drawer_toggle_open,  /* "open drawer" description for accessibility */
                    R.string.drawer_toggle_close  /* "close drawer" description for accessibility */
            );
            mDrawerLayout.setDrawerListener(mActionBarDrawerToggle);
        } catch (Exception e) {

        }
    }

    /**
     * Takes the per-congress read lock from LockMultiton, keyed by the congress name, around
     * opening the database, reading the header model and closing it, in that order, the same
     * sequence onCreate uses.
     */
    private NDHeader getNDHeader() {
        Context c = getApplicationContext();
        int id = getCurrentCongress().getCongressObject().getLocalId();
        ReentrantReadWriteLock lock = LockMultiton.getInstance(getCurrentCongress().getCongressObject().getName());
        ReadLock readLock = lock.readLock();
        readLock.lock();
        DataBaseHelper base = DataBaseHelper.getInstance(this, getCurrentCongress().getCongressObject().getName());
        SQLiteDatabase db = base.openDatabase();
        NDHeader h = NavigationDrawerProvider.getCongressModel(c, id, db);
        base.closeDatabase();
        readLock.unlock();
        return h;
    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {

                // Row 0 opens the congress description for the current congress id. Row n selects
                // drawer item n - 1, so row 1 is the Search entry at index 0.
                if (position == 0) {
                    Intent intent = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                    intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                    startActivity(intent);
                } else {
                    selectItem(position - 1);
                }
            } catch (Exception e) {
                Log.e(this.getClass().getCanonicalName(), e.getMessage());
            }
        }
    }

    /**
     * Marks the row, sets the icon and title, and closes the drawer. When the chosen entry's
     * activity is this instance's runtime class nothing more happens. Otherwise it starts that
     * activity without animation, passing the index as "listElemId", and finishes this one, so
     * drawer moves replace screens instead of stacking them.
     */
    private void selectItem(final int position) {
        // update selected item and title, then close the drawer
        mDrawerListView.setItemChecked(position, true);
        getSupportActionBar().setIcon(navigationDrawer.get(position).getImageRes());
        setTitle(navigationDrawer.get(position).getTitle());
        mDrawerLayout.closeDrawer(mDrawerMenu);
        if (getClass() != navigationDrawer.get(position).getActivity()) {
            Intent newIntent = new Intent(getApplicationContext(), navigationDrawer.get(position).getActivity());
            newIntent.putExtra("listElemId", position);
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(newIntent);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuScan) {
            // The scanned stand code comes back to onActivityResult as SCANNER_RESULT.
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
            integrator.setRequestCode(SCANNER_RESULT);
            integrator.initiateScan();
            return true;
        }
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.


        try {
            // Lets the drawer toggle consume home/up; every other item, and a missing toggle, ends
            // in false.
            if (mActionBarDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Fills the scan-result dialog from the static scannerResultString that onActivityResult
     * stores. It shows "congressId standId info" when getQR accepts the text and the unsupported
     * message when it does not.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case SherlockFragmentActivityMy.DIALOG_SCANNER_RESULT:
                QRResult res = getQR(scannerResultString);
                if (res != null) {
                    ((AlertDialog) dialog).setMessage(res.congressId + " " + res.standId + " " + res.info);
                } else {
                    ((AlertDialog) dialog).setMessage(getString(R.string.qr_unsupported));
                }
                break;
        }
    }

    /**
     * Starts a new thread for each call; the ratings check never runs on the calling thread.
     */
    protected void checkRatings() {
        new Thread(runRatings).start();
    }

    /**
     * Menu row model. The four-argument constructor upper-cases the title, so that title must not
     * be null; the empty constructor leaves every field at its default.
     */
    public class AbMenu {
        public AbMenu() {
        }

        public int icon;
        public String title;
        public int id;
        public Class activity;

        public AbMenu(int icon, String title, int id, Class clazz) {
            super();
            this.icon = icon;
            this.title = title.toUpperCase();
            this.id = id;
            this.activity = clazz;
        }
    }

    /**
     * Adds the stand to the planner for the current congress id. onActivityResult reads true as
     * newly added and false as already present.
     */
    private boolean addToPlanner(int standId) {
        return PlannerActivityProvider.addStandToPlanner(getCurrentCongress().getCongressId(), standId, getApplicationContext());
    }

    /**
     * Parsed QR content: both ids are required by getQR, and info stays null when its tag is
     * absent.
     */
    public class QRResult {
        public int congressId;
        public int standId;
        public String info;
    }

    /**
     * Pulls three tagged values out of the scanned text with separate regexes. Example:
     * "<congressId>12</congressId><standId>34</standId><info>Hall A</info>" gives congressId 12,
     * standId 34 and info "Hall A". A missing or non-numeric congressId or standId returns null.
     */
    private QRResult getQR(String input) {
        QRResult out = new QRResult();
        Pattern pattern;
        Matcher matcher;
        // DOTALL lets . cross line breaks, so tags may sit on separate lines, and the surrounding
        // .* lets matches() accept any text before and after the tag.
        String REGEX = ".*<congressId>([0-9]+)</congressId>.*";
        pattern = Pattern.compile(REGEX, Pattern.DOTALL);
        matcher = pattern.matcher(input);

        if (matcher.matches()) {
            // Only digits can reach parseInt. A digit run too large for an int is treated as
            // unsupported and gives null.
            try {
                out.congressId = Integer.parseInt(input.substring(matcher.start(1), matcher.end(1)));
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }

        REGEX = ".*<standId>([0-9]+)</standId>.*";
        pattern = Pattern.compile(REGEX, Pattern.DOTALL);
        matcher = pattern.matcher(input);

        if (matcher.matches()) {
            try {
                out.standId = Integer.parseInt(input.substring(matcher.start(1), matcher.end(1)));
            } catch (NumberFormatException e) {
                return null;
            }
        } else {
            return null;
        }

        // info is optional: without a non-empty info tag the result keeps info null. The greedy .+
        // runs to the last </info> in the text.
        REGEX = ".*<info>(.+)</info>.*";
        pattern = Pattern.compile(REGEX, Pattern.DOTALL);
        matcher = pattern.matcher(input);

        if (matcher.matches()) {
            out.info = input.substring(matcher.start(1), matcher.end(1));
        }

        return out;
    }

    /**
     * Sets the status bar colour, registers the broadcast receiver, and reads every feature flag
     * from the congress database. setupDrawerNavigation and the notification code depend on the
     * flags and strings set here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = getWindow();
        w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        w.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));

        ab = getSupportActionBar();

        Context c = getApplicationContext();
        PackageManager pm = c.getPackageManager();

        // Stores this.getClass(), the runtime subclass, so the receiver can tell whether it is
        // running inside ExternalSurveysActivity.
        updateNotificationReceiver = new UpdateNotificationReceiver(this.getClass());
        /**
         * Registering broadcast listener for notification when the new update will be found
         */
        if (Build.VERSION.SDK_INT >= 33) {
            // Context.RECEIVER_NOT_EXPORTED exists from API 33, so older versions use the
            // two-argument form. The flag limits these actions to broadcasts from this app. The
            // same receiver is registered once per action, and the single unregisterReceiver in
            // onDestroy removes every one of those filters.
            registerReceiver(updateNotificationReceiver, new IntentFilter(UPDATE_NOTIFICATION), Context.RECEIVER_NOT_EXPORTED);
            registerReceiver(updateNotificationReceiver, new IntentFilter(SURVEYS_ALERT), Context.RECEIVER_NOT_EXPORTED);

            registerReceiver(updateNotificationReceiver, new IntentFilter(EXT_SURVEYS_ALERT), Context.RECEIVER_NOT_EXPORTED);

            registerReceiver(updateNotificationReceiver, new IntentFilter(SOCIAL_MEETINGS_ALERT), Context.RECEIVER_NOT_EXPORTED);

            registerReceiver(updateNotificationReceiver, new IntentFilter(INTENT_GENERAL_INFO), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateNotificationReceiver, new IntentFilter(UPDATE_NOTIFICATION));

            registerReceiver(updateNotificationReceiver, new IntentFilter(SURVEYS_ALERT));

            registerReceiver(updateNotificationReceiver, new IntentFilter(EXT_SURVEYS_ALERT));

            registerReceiver(updateNotificationReceiver, new IntentFilter(SOCIAL_MEETINGS_ALERT));

            registerReceiver(updateNotificationReceiver, new IntentFilter(INTENT_GENERAL_INFO));
        }
        updateNotificationTitle = getString(R.string.update_notification_title);
        updateNotificationMessage = getString(R.string.update_notification_message);

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Every flag is read between taking and releasing the read lock, with the database opened
        // and closed inside it. The order lock, open, read, close, unlock must be kept.
        ReentrantReadWriteLock lock = LockMultiton.getInstance(getCurrentCongress().getCongressObject().getName());
        ReadLock readLock = lock.readLock();
        readLock.lock();
        DataBaseHelper base = DataBaseHelper.getInstance(c, getCurrentCongress().getCongressObject().getName());
        SQLiteDatabase db = base.openDatabase();
        hasStreams = StreamingActivityProvider.haveStreams(c, db);
        hasExhibitions = ExhibitionActivityProvider.haveExhibitions(c, getCurrentCongress().getCongressObject().getLocalId(), db);
        hasFloorplans = VenueActivityProvider.haveMaps(c, getCurrentCongress().getCongressObject().getLocalId(), db);
        hasPartners = SponsorsActivityProvider.havePartners(c, getCurrentCongress().getCongressObject().getLocalId(), db);
        hasPeople = SpeakersActivityProvider.havePeople(c, getCurrentCongress().getCongressObject().getLocalId(), db);
        // News counts as present when either Twitter metadata exists or an official channel is
        // found.
        hasNews = CustomTwitterProvider.haveMetadata(c, getCurrentCongress().getCongressObject().getLocalId(), db) ||
                CustomTwitterProvider.getInstance().getOfficialChannel(c, getCurrentCongress().getCongressObject().getLocalId(), db) != null;
        hasInfo = VenueActivityProvider.haveInfo(c, getCurrentCongress().getCongressObject().getLocalId(), db);
        hasHotels = VenueActivityProvider.haveHotels(c, HOTELS, getCurrentCongress().getCongressObject().getLocalId(), db);

        hasRearCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        int congressId = getCurrentCongress().getCongressId();
        // Surveys saved by onSuccess in an earlier session decide the surveys entry before any new
        // metadata arrives.
        List<Survey> intSurveys = SurveyStorageHelper.newInstance().get(getApplicationContext(), congressId);

        hasExternalSurveys = (intSurveys != null && !intSurveys.isEmpty());
        base.closeDatabase();
        readLock.unlock();
    }

    /**
     * Collections.binarySearch returns a non-negative index only when an item comparing equal is
     * found, and its result holds only for a list sorted in NDItem's natural order.
     */
    private boolean isCurrentlyAddedToDrawer(NDItem r) {
        return Collections.binarySearch(navigationDrawer, r) >= 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Scanner result. A code that getQR accepts opens BarcodeResultView for its stand, and
        // that screen's answer comes back as BARCODE_RESULT; any other code shows the unsupported
        // toast.
        if (requestCode == SCANNER_RESULT) { // Handle scan intent
            if (resultCode == RESULT_OK) {
                // Handle successful scan
                scannerResultString = intent.getStringExtra("SCAN_RESULT");
                String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
                QRResult res = getQR(scannerResultString);
                if (res != null) {

                    Intent i = new Intent(getApplicationContext(), BarcodeResultView.class);
                    i.putExtra("stand_id", res.standId);
                    i.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                    startActivityForResult(i, BARCODE_RESULT);
                } else {
                    Toast.makeText(this, getString(R.string.qr_unsupported), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_CANCELED) {
                //Handle cancel
                Log.i("AgendaSherlockFragmentActivity", "Handle cancel");
            }


        }
        // A stand_id of -1 means the result carried no stand. Otherwise the planner add decides
        // which of the two toasts is shown.
        if (requestCode == BARCODE_RESULT && resultCode == RESULT_OK) {
            int standId = intent.getIntExtra("stand_id", -1);
            if (standId != -1) {
                if (addToPlanner(standId)) {
                    Toast.makeText(this, getString(R.string.barcode_added), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.barcode_already_added), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // An accepted update question starts the same full download as UPDATE_SIZE_HANDLER, with
        // the same error fallback.
        if (requestCode == UPDATE_QUESTION_RESULT && resultCode == RESULT_OK) {

            Delta3UpdateDownloader delta3 = getDelta3UpdateDownloader();
            try {
                delta3.updateCongressToLastVersion(getApplicationContext(), onProgressUpdateListener, autoUpdateOnFinishListener, null, false);
            } catch (Delta3UpdateDownloaderInterface.Delta3Exception ex) {

                ex.printStackTrace();
                Message msg2 = activityUIHandler.obtainMessage();
                msg2.what = UPDATE_DOWNLOAD_ERROR_HANDLER;
                activityUIHandler.sendMessage(msg2);

            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Clears croutons still tied to this activity and unregisters the receiver from onCreate
     * before the framework teardown.
     */
    @Override
    protected void onDestroy() {
        Crouton.clearCroutonsForActivity(this);
        if (updateNotificationReceiver != null) {
            unregisterReceiver(updateNotificationReceiver);
        }
        super.onDestroy();
    }

    /**
     * Special broadcast listener for executing auto update checking in background.
     *
     */
    private class UpdateNotificationReceiver extends BroadcastReceiver {

        private Class derivedClass;

        public UpdateNotificationReceiver(Class clazz) {
            derivedClass = clazz;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(UPDATE_NOTIFICATION)) {
                    // The tap asks first; an accepted question downloads in onActivityResult. The
                    // size is not known here, and the key alone picks the update question.
                    startActivityForResult(new Intent(getApplicationContext(), UpdateQuestionDialog.class)
                            .putExtra("update_size", 0), UPDATE_QUESTION_RESULT);

                } else if (action.equals(SURVEYS_ALERT) || action.equals(EXT_SURVEYS_ALERT)) {
                    /**
                     * Started from all activities excluding ExternalSurveysActivity and surveys screen
                     * is shown then launch actitivity.
                     */
                    if (!derivedClass.equals(ExternalSurveysActivity.class)) {
                        // Forwards the notified surveys and the congress id, then finishes this
                        // activity so the surveys screen replaces it.
                        Intent newIntent = new Intent(getApplicationContext(), ExternalSurveysActivity.class);
                        newIntent.putParcelableArrayListExtra("notifiedList",
                                intent.getParcelableArrayListExtra("notifiedList"));
                        newIntent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(newIntent);
                        finish();
                    }
                }
            }
        }

    }

    /**
     * Builds a new downloader on each call from the current congress object and the delta3_servers
     * string array.
     */
    protected Delta3UpdateDownloader getDelta3UpdateDownloader() {
        String[] delta3Servers = getApplicationContext().getResources().getStringArray(R.array.delta3_servers);
        return new Delta3UpdateDownloader(getCurrentCongress().getCongressObject(), delta3Servers);
    }

    /**
     * Starts the update flow. isUpdateAvailable reports through checkUpdateOnCheckListener, which
     * posts UPDATE_SIZE_HANDLER to begin the download or UPDATE_NEWEST_HANDLER. A
     * Delta3VersionException becomes the update-error toast.
     */
    protected void goGetUpdate() {
        Delta3UpdateDownloader delta3 = getDelta3UpdateDownloader();
        try {
            delta3.isUpdateAvailable(getApplicationContext(), checkUpdateOnCheckListener);
        } catch (Delta3UpdateDownloaderInterface.Delta3VersionException ex) {

            ex.printStackTrace();
            Message msg = activityUIHandler.obtainMessage();
            msg.what = UPDATE_ERROR_HANDLER;
            activityUIHandler.sendMessage(msg);

        }

    }

    /**
     * Stores the fetched surveys under the current congress id and runs SurveyExtNotifierAT with
     * the notification service. The drawer entry is then added through REFRESH_DRAWER.
     */
    @Override
    public void onSuccess(List<Survey> surveys) {
        //change the app menu
        hasExternalSurveys = true;
        int congressId = getCurrentCongress().getCongressId();

        SurveyStorageHelper.newInstance().save(getApplicationContext(), congressId, surveys);
        SurveyExtNotifierAT.newInstance(congressId, getApplicationContext(), mNM).execute();

        // The drawer is changed by the handler, not here. Without a built drawer only the flag and
        // storage change, and the entry appears the next time setupDrawerNavigation runs.
        if (navigationDrawer != null && ndAdapter != null) {
            try {
                Message.obtain(activityUIHandler, REFRESH_DRAWER).sendToTarget();
            } catch (NullPointerException e) {
                Log.e(getClass().getSimpleName(), e.getMessage());
            }
        }

    }

    /**
     * Only the flag is cleared; the drawer picks it up the next time setupDrawerNavigation builds
     * the list.
     */
    @Override
    public void onErrorOrEmpty() {
        Log.i(TAG, "There are no ext-surveys for this conference");
        hasExternalSurveys = false;
    }

    // Drawer toggle that clears all croutons of the activity whenever the drawer state changes
    public static class CroutonHiderActionBarDrawerToggle extends ActionBarDrawerToggle {
        Activity mActivity;

        public CroutonHiderActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
            mActivity = activity;
        }

        /**
         * Clears croutons on every drawer state change, including the start of a drag, so croutons
         * disappear as soon as the drawer begins to move.
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            if (mActivity != null) {
                Crouton.clearCroutonsForActivity(mActivity);
            }
        }


    }

    /**
     * Returns the action bar captured in onCreate; it is null if called before onCreate.
     */
    public ActionBar getActionBarForCustomizationFromFragment() {
        return ab;
    }

    /**
     * Adapter for AbMenu rows. A ViewHolder stored in each row's tag lets recycled rows skip
     * findViewById.
     */
    public class AbMenuAdapter extends BaseAdapter {
        ArrayList<AbMenu> data;
        LayoutInflater inflater;
        Context context;
        int layoutResourceId;

        public AbMenuAdapter(Context context, int layoutResourceId, ArrayList<AbMenu> data) {
            this.data = data;
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.row_menu, null);
                holder = new ViewHolder();

                holder.username = (RobotoBoldTextView) convertView.findViewById(R.id.list_nav_title);
                holder.image = (ImageView) convertView.findViewById(R.id.list_nav_avatar);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            AbMenu menuItem = data.get(position);
            // The row whose id is 7 is drawn highlighted with white text; every other row gets the
            // regular background and black text. Both colours are set on each bind because a
            // recycled view keeps the colours of the row it last showed.
            if (menuItem.id == 7) {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.tab_bg_blue_active));
                holder.username.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                convertView.setBackgroundColor(context.getResources().getColor(R.color.new_event_session_background));
                holder.username.setTextColor(context.getResources().getColor(R.color.black));
            }
            if (menuItem != null) {
                holder.username.setText(menuItem.title);
                holder.image.setImageResource(menuItem.icon);
                holder.id = menuItem.id;
            }

            return convertView;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from AbMenu.id rather than from the position.
            return data.get(position).id;
        }
    }

    /**
     * Holds the views found once per inflated row, plus the id of the AbMenu it shows.
     */
    public static class ViewHolder {
        public ImageView image;

        public TextView username;

        public int id;
    }

}
