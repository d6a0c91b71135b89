/*
 * Searches congresses by name as the user types: each edit restarts a 250 ms timer, and when it
 * fires the trimmed text is URL-encoded into a name-search path. Empty text makes the results
 * container invisible. Otherwise the first search adds a CongressesListUiFragment built with that
 * path, or picks up one already registered under SEARCH_FRAGMENT_TAG, and later searches pass the
 * new filter to that fragment through getCongressesForFilter. The home button navigates up to
 * CongressManager, and a CloseOnStartMainAppEvent on the shared bus finishes the activity.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congresses.CloseOnStartMainAppEvent;
import pl.bramevex.myconf.congressmanager.CongressesFragmentParam;
import pl.bramevex.myconf.fragments.CongressesListUiFragment;

public class CongressesSearch extends AppCompatActivity
        implements CongressesListUiFragment.OnFragmentInteractionListener {

    private static final String SEARCH_FRAGMENT_TAG = "SEARCH_FRAGMENT_TAG";

    private Bus bus = BusProvider.getInstance();

    private EditText editText;
    /**
     * Runs the delayed search; every text change clears its pending callbacks before posting a new
     * one.
     */
    private Handler handler = new Handler();
    /**
     * Null until the first non-empty search; after that it receives each new filter directly.
     */
    private CongressesListUiFragment fragment;
    private View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));

        setContentView(R.layout.activity_congresses_search);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);

        editText = findViewById(R.id.congresses_search_edit);
        editText.addTextChangedListener(new MyTextWatcher());
        editText.requestFocus();
        // Opens the keyboard with the field already focused so typing can start at once.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        fragmentContainer = findViewById(R.id.search_fragment);

        bus.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // CLEAR_TOP makes navigateUpTo return to an existing CongressManager instead of stacking a
        // new one.
        if (id == android.R.id.home) {
            Intent upIntent = new Intent(getApplicationContext(), CongressManager.class);
            upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            NavUtils.navigateUpTo(this, upIntent);
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty: the results container's visibility depends only on whether the query is empty.
     */
    public void onEmptyContent(String tag) {

    }

    public void onNonEmptyContent(String tag) {

    }

    /**
     * Snackbars anchor to the search field; null before onCreate assigns it.
     */
    public View getViewForSnackbar() {
        if (editText != null) {
            return editText;
        } else {
            return null;
        }
    }

    @Subscribe
    public void onStartMainAppEvent(CloseOnStartMainAppEvent event) {
        finish();
    }

    private class MyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // debounce: run the search only after typing pauses
            handler.removeCallbacksAndMessages(null);
            // Typing "ab" fast: "a" schedules a run at t+250, "b" at t+100 clears it and schedules
            // t+350, so only one search for "ab" runs.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (editText != null) {
                        // Trimming makes a whitespace-only query count as empty and hide the
                        // results.
                        String filter = editText.getText().toString().trim();
                        if (filter.length() == 0) {
                            fragmentContainer.setVisibility(View.INVISIBLE);
                        } else {
                            fragmentContainer.setVisibility(View.VISIBLE);
                            // Uri.encode percent-encodes the query so it fits in one path segment,
                            // for example "big data" becomes "big%20data".
                            String formattedSearchUrl = String.format("/availableCon2/resources/entities.tcongresses/pname/%s/",
                                    Uri.encode(filter));
                            // Builds the fragment only when none is cached; the transaction is
                            // committed even when a restored fragment was found and nothing was
                            // added.
                            if (fragment == null) {
                                FragmentManager manager = getSupportFragmentManager();
                                FragmentTransaction transaction = manager.beginTransaction();
                                fragment = (CongressesListUiFragment) manager.findFragmentByTag(SEARCH_FRAGMENT_TAG);
                                if (fragment == null) {
                                    fragment = CongressesListUiFragment.newInstance(SEARCH_FRAGMENT_TAG,
                                            new CongressesFragmentParam[]{
                                                    new CongressesFragmentParam("Results:", false,
                                                            formattedSearchUrl)
                                            },
                                            2, 1);
                                    transaction.add(R.id.search_fragment, fragment, SEARCH_FRAGMENT_TAG);
                                }
                                transaction.commitAllowingStateLoss();
                            } else {
                                // Later searches reuse the fragment and hand it the new URL
                                // instead of replacing it.
                                fragment.getCongressesForFilter(new CongressesFragmentParam("Results:", false,
                                        formattedSearchUrl));
                            }
                        }
                    }
                }
            }, 250);
        }
    }
}
