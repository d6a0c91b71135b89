/*
 * Lists congresses for a filter set passed in the launching Intent under FILTERS_PARAM, hosted in
 * a single CongressesListUiFragment. onCreate copies the parcelled filters into a typed array and
 * adds the fragment only when no fragment with the tag already exists. The home button navigates
 * up to CongressManager, and a CloseOnStartMainAppEvent on the shared bus finishes the activity.
 */
package pl.bramevex.myconf.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.congresses.CloseOnStartMainAppEvent;
import pl.bramevex.myconf.congressmanager.CongressesFragmentParam;
import pl.bramevex.myconf.fragments.CongressesListUiFragment;

public class CongressesSeeAll extends AppCompatActivity
        implements CongressesListUiFragment.OnFragmentInteractionListener {

    private static final String SEEALL_FRAGMENT_TAG = "SEE_ALL_FRAGMENT_TAG";
    /**
     * Intent extra key for the filters; callers must put a Parcelable array whose elements are all
     * CongressesFragmentParam.
     */
    public static final String FILTERS_PARAM = "filters";

    private Bus bus = BusProvider.getInstance();
    private View fragmentContainer;
    private CongressesFragmentParam[] congressesFilters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));

        setContentView(R.layout.activity_congresses_see_all);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        fragmentContainer = findViewById(R.id.seeall_fragment);

        // Extras and the array must be present: a null bundle or a missing key throws when
        // dereferenced below.
        Bundle extras = getIntent().getExtras();
        Parcelable[] tmp = extras.getParcelableArray(FILTERS_PARAM);
        // A Parcelable[] cannot be cast to CongressesFragmentParam[], so the elements are copied
        // into a new array of that type; any element of another type throws ArrayStoreException.
        congressesFilters = Arrays.copyOf(tmp, tmp.length, CongressesFragmentParam[].class);

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A fragment restored under the tag after recreation is kept, so the list is not added a
        // second time.
        CongressesListUiFragment fragment = (CongressesListUiFragment) manager.findFragmentByTag(SEEALL_FRAGMENT_TAG);
        if (fragment == null) {
            transaction.add(R.id.seeall_fragment, CongressesListUiFragment.newInstance(SEEALL_FRAGMENT_TAG,
                            congressesFilters, 2, 3),
                    SEEALL_FRAGMENT_TAG);
        }
        transaction.commitAllowingStateLoss();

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
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * No-ops: this screen shows its single list whether or not it has content.
     */
    public void onEmptyContent(String tag) {

    }

    public void onNonEmptyContent(String tag) {

    }

    /**
     * Snackbars anchor to the fragment container; null before onCreate looks it up.
     */
    public View getViewForSnackbar() {
        if (fragmentContainer != null) {
            return fragmentContainer;
        } else {
            return null;
        }
    }

    @Subscribe
    public void onStartMainAppEvent(CloseOnStartMainAppEvent event) {
        finish();
    }


}
