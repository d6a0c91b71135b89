/*
 * Lists the running surveys of the current congress, loaded by LocalRunningSurveysLoader, in a
 * RecyclerView, or shows empty-state text when there are none. When opened with a "notifiedList"
 * extra, it first flags those surveys as notified and stores them through SurveyStorageHelper,
 * then starts the loader. The adapter is created once in onCreate around an empty list and gets
 * new data from each non-empty load result. Back leaves for the agenda screen, and the options
 * menu opens the app's other screens.
 */
package pl.bramevex.myconf.activities;

import android.app.LoaderManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.aboutlibraries.Libs;
import com.mikepenz.aboutlibraries.LibsBuilder;

import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.surveys.external.LocalRunningSurveysLoader;
import pl.bramevex.myconf.surveys.external.SurveyListAdapter;
import pl.bramevex.myconf.surveys.external.SurveyStorageHelper;

public class ExternalSurveysActivity extends SherlockFragmentActivityMy implements LoaderManager.LoaderCallbacks<List<Survey>> {

    private static final int LOADER_ID = 1;
    private TextView emptyView;
    private ProgressBar progressBar;
    private Menu globalMenu;
    /**
     * Menu resource last inflated, chosen in onCreateOptionsMenu by scanner availability.
     */
    private int usedMenuType = R.menu.main_app_menu;
    private RecyclerView surveyRecyclerView;
    private SurveyListAdapter surveyListAdapter;
    /**
     * List handed to the adapter at creation; each non-empty load result replaces it.
     */
    private List<Survey> surveys = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.external_surveys_view);

        surveyRecyclerView = findViewById(R.id.extsurvey_recycler_view);
        emptyView = findViewById(R.id.extsurvey_empty_view);
        progressBar = findViewById(R.id.extsurvey_activity_progress);

        super.setupDrawerNavigation(getString(R.string.main_app_tabs_view_button_surveys),
                R.drawable.survey_toolbar_icon_merge);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
        surveyRecyclerView.setLayoutManager(linearLayoutManager);
        surveyListAdapter = new SurveyListAdapter(getApplicationContext(), surveys);
        surveyRecyclerView.setAdapter(surveyListAdapter);

        mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Clears the survey notification posted under this id, if the notification service is
        // available.
        if (mNM != null) {
            mNM.cancel(7879397);
        }

        Intent intent = getIntent();
        // The extra is present only when the screen is opened with a list of notified surveys.
        // Those surveys are flagged notified and written back for the current congress before the
        // loader is started below.
        if (intent != null && intent.hasExtra("notifiedList")) {

            //FIXME: maybe put in a homogenous way with Notification
            ArrayList<Survey> surveys = intent.getParcelableArrayListExtra("notifiedList");
            for (Survey s : surveys) {
                s.setNotified(true);
            }

            SurveyStorageHelper.newInstance().update(getApplicationContext(), getCurrentCongress().getCongressId(), surveys);
        }

        // Starts the loader, or reconnects to it after a configuration change; results arrive in
        // onLoadFinished.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<List<Survey>> onCreateLoader(int i, Bundle bundle) {
        return new LocalRunningSurveysLoader(this, getCurrentCongress().getCongressId());
    }

    @Override
    public void onLoadFinished(Loader<List<Survey>> loader, List<Survey> data) {
        // A null or empty result hides the list and shows the empty text, while the adapter keeps
        // whatever surveys it held. In both cases the progress bar is hidden once a result
        // arrives.
        if (data == null || data.isEmpty()) {
            hideList();
        } else {
            surveys = data;
            surveyListAdapter.setSurveys(data);
            surveyListAdapter.notifyDataSetChanged();
            showList();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Survey>> loader) {
        // On reset the adapter is given a new empty list, dropping its reference to the loader's
        // data.
        surveyListAdapter.setSurveys(new ArrayList<Survey>());
    }

    private void hideList() {
        surveyRecyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void showList() {
        surveyRecyclerView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With the drawer open, back only closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mDrawerLayout != null && mDrawerMenu != null & mDrawerLayout.isDrawerOpen(mDrawerMenu)) {
                mDrawerLayout.closeDrawer(mDrawerMenu);
                return true;
            }

            // With no fragment on the back stack, the agenda for the same congress is started,
            // clearing any activities above it if it is already in the task, and this one
            // finishes.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                // Intercept back button
                final Intent intent = new Intent(getApplicationContext(), AgendaSherlockFragmentActivity.class);
                intent.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
            }

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        globalMenu = menu;

        // The menu with the scan item is used only when scanning is enabled and the device has a
        // rear camera; otherwise the variant without it is inflated.
        if (showScanner && hasRearCamera) {
            usedMenuType = R.menu.main_app_menu;
        } else {
            usedMenuType = R.menu.main_app_menu_no_scan;
        }
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(usedMenuType, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        super.onOptionsItemSelected(item);
        // True is returned for every item, including ids that fall to default.
        switch (item.getItemId()) {
            // Going to the congress list marks this screen finished, cancels all notifications and
            // closes it.
            case R.id.menuCongresses:
                final Intent intentCongress = new Intent(getApplicationContext(), CongressManager.class);
                startActivity(intentCongress);
                finished = true;
                mNM.cancelAll();
                finish();
                break;
            case R.id.menuSettings:
                Intent intentPreferencesActivity = new Intent(getApplicationContext(), Preferences.class);
                intentPreferencesActivity.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intentPreferencesActivity);
                break;
            case R.id.menuAbout:
                Intent intent = new Intent(getApplicationContext(), AboutView.class);
                startActivity(intent);
                break;
            case R.id.menuCongressInfo:
                Intent intentCongressDescription = new Intent(getApplicationContext(), CongressDescriptionListView.class);
                intentCongressDescription.putExtra(CURRENT_CONGRESS_ID_KEY, getCurrentCongress().getCongressId());
                startActivity(intentCongressDescription);
                break;
            case R.id.menuCheckUpdate:
                Toast.makeText(getApplicationContext(), getString(R.string.update_checking_updates), Toast.LENGTH_SHORT).show();
                goGetUpdate();
                break;
            case R.id.menuLicences:
                new LibsBuilder()
                        .withAboutIconShown(true)
                        .withAboutVersionShown(true)
                        .withActivityStyle(Libs.ActivityStyle.LIGHT_DARK_TOOLBAR)
                        .withFields(R.string.class.getFields())
                        .start(this);
                break;
            default:
                break;
        }

        return true;
    }
}
