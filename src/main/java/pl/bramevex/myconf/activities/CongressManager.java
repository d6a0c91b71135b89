/*
 * Shows three cards of congress lists (today, upcoming, past plus offline), each hosted by a
 * CongressesListUiFragment that gets its filters from the cards map, with URLs built from today's
 * day boundaries in epoch seconds. Through the fragment listener interface, onEmptyContent and
 * onNonEmptyContent hide or show the card whose tag matches, and those visibility flags survive
 * recreation via onSaveInstanceState and the restore at the end of onCreate. App bar offset
 * changes turn swipe-to-refresh on only when the bar is fully expanded and fade a custom title in
 * once the collapsing toolbar is nearly collapsed. Pull-to-refresh is broadcast as a RefreshEvent
 * on the shared Otto bus, and a CloseOnStartMainAppEvent on that bus finishes the activity.
 */
package pl.bramevex.myconf.activities;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.util.HashMap;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.common.ui.ResourceUtils;
import pl.bramevex.myconf.congresses.CloseOnStartMainAppEvent;
import pl.bramevex.myconf.congresses.RefreshEvent;
import pl.bramevex.myconf.congressmanager.CongressesFragmentParam;
import pl.bramevex.myconf.fragments.CongressesListUiFragment;

public class CongressManager extends AppCompatActivity
        implements CongressesListUiFragment.OnFragmentInteractionListener, AppBarLayout.OnOffsetChangedListener {

    /**
     * Tags serve three roles at once: FragmentManager tags, keys into cards, and the tag handed to
     * each fragment so its empty or non-empty callbacks can be matched to a card.
     */
    private static final String TOP_FRAGMENT_TAG = "TOP_FRAGMENT_TAG";
    private static final String MIDDLE_FRAGMENT_TAG = "MIDDLE_FRAGMENT_TAG";
    private static final String BOTTOM_FRAGMENT_TAG = "BOTTOM_FRAGMENT_TAG";
    /**
     * Bundle keys for the per-card visibility flags written in onSaveInstanceState.
     */
    private static final String TOP_CARD_VISIBLE_PARAM = "TOP_CARD_VISIBLE_PARAM";
    private static final String MIDDLE_CARD_VISIBLE_PARAM = "MIDDLE_CARD_VISIBLE_PARAM";
    private static final String BOTTOM_CARD_VISIBLE_PARAM = "BOTTOM_CARD_VISIBLE_PARAM";

    private AppBarLayout appBarLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so onStartMainAppEvent can
     * fire for the whole life of the activity.
     */
    private Bus bus = BusProvider.getInstance();

    private CardView topCardView;
    private CardView middleCardView;
    private CardView bottomCardView;

    private FloatingActionButton fab;
    private CollapsingToolbarLayout toolBarLayout;
    private TextView toolbarTitle;

    /**
     * Filter sets per card tag; the array length decides in onEmptyContent whether a card may be
     * hidden.
     */
    private HashMap<String, CongressesFragmentParam[]> cards;

    /**
     * Mirrors whether swipe refresh is enabled, so setEnabled is called only when the state
     * actually flips.
     */
    private boolean strenabled = true;
    /**
     * Tracks the title's fade state so fades start only on a change, not on every offset event.
     */
    private boolean titleVisible = false;

    /**
     * Start true to match the layout; changed by the content callbacks, saved and restored across
     * recreation.
     */
    private boolean topCardVisible = true;
    private boolean middleCardVisible = true;
    private boolean bottomCardVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.actionbar_primaryDark));

        setContentView(R.layout.activity_congress_manager);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_custom_title);
        setSupportActionBar(toolbar);
        // The built-in title is off because toolbarTitle is shown and hidden by hand in
        // onOffsetChanged.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //set logo margins
        ImageView logo = findViewById(R.id.actionbar_image);

        // The logo gets the same margin on every side, with the status bar height added on top;
        // with a 70 px side margin and a 63 px status bar, the margins are 70, 133, 70, 70.
        int statusBarSize = ResourceUtils.getStatusBarSize(this);
        int sideMargin = (int) Utils.convertDpToPixel(35f, this);
        CollapsingToolbarLayout.LayoutParams collapsingParams =
                new CollapsingToolbarLayout.LayoutParams(CollapsingToolbarLayout.LayoutParams.MATCH_PARENT, CollapsingToolbarLayout.LayoutParams.MATCH_PARENT);
        collapsingParams.setMargins(sideMargin, statusBarSize + sideMargin, sideMargin, sideMargin);
        logo.setLayoutParams(collapsingParams);

        toolBarLayout = findViewById(R.id.toolbar_layout);

        int minimumHeight = ViewCompat.getMinimumHeight(toolBarLayout);
        int tbheight = toolBarLayout.getHeight();

        fab = findViewById(R.id.fab);
        // The floating button opens the search screen.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), CongressesSearch.class);
                startActivity(intent);
            }
        });

        appBarLayout = findViewById(R.id.app_bar);
        swipeRefreshLayout = findViewById(R.id.content_congress_manager);
        // Places the refresh spinner between 0 and the action bar height so it appears below the
        // toolbar.
        swipeRefreshLayout.setProgressViewOffset(true, 0, ResourceUtils.getActionBarSize(this));
        swipeRefreshLayout.setColorSchemeResources(R.color.actionbar_accent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared right after posting, so it never waits for any reload
                // triggered by the event.
                BusProvider.getInstance().post(new RefreshEvent());
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        topCardView = findViewById(R.id.top_card_view);
        middleCardView = findViewById(R.id.middle_card_view);
        bottomCardView = findViewById(R.id.bottom_card_view);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Today's start and end converted from milliseconds to epoch seconds, which the URLs below
        // use.
        long nowStart = Utils.getCurrentDay00Epoch().getTime() / 1000L;
        long nowEnd = Utils.getCurrentDay24Epoch().getTime() / 1000L;

        cards = new HashMap<>();
        // Top card: congresses dated between today's start and end.
        cards.put(TOP_FRAGMENT_TAG, new CongressesFragmentParam[]{
                new CongressesFragmentParam(getString(R.string.now_filter_label), false,
                        "/availableCon2/resources/entities.tcongresses/date/" + nowStart + "/" + nowEnd + "/")
        });
        // Middle card: from tomorrow's start (one day is 86400 s, so nowStart 1,000,000 gives
        // 1,086,400) up to 2147483647, the largest int, used as an open upper bound.
        cards.put(MIDDLE_FRAGMENT_TAG, new CongressesFragmentParam[]{
                new CongressesFragmentParam(getString(R.string.upcoming_filter_label), false,
                        "/availableCon2/resources/entities.tcongresses/dates-asc/" + (nowStart + 86400L) + "/2147483647/")
        });
        // Bottom card carries two filters: past congresses from 0 to one second before today's
        // start, and an offline filter with the flag set and no URL.
        cards.put(BOTTOM_FRAGMENT_TAG, new CongressesFragmentParam[]{
                new CongressesFragmentParam(getString(R.string.past_filter_label), false,
                        "/availableCon2/resources/entities.tcongresses/date/0/" + (nowStart - 1L) + "/"),
                new CongressesFragmentParam(getString(R.string.offline_filter_label), true,
                        null)
        });

        // After recreation the FragmentManager restores fragments under their tags, so only
        // missing ones are added; adding unconditionally would put a second fragment in the same
        // card.
        if (manager.findFragmentByTag(TOP_FRAGMENT_TAG) == null) {
            transaction.add(R.id.top_card_view, CongressesListUiFragment.newInstance(TOP_FRAGMENT_TAG,
                    cards.get(TOP_FRAGMENT_TAG)), TOP_FRAGMENT_TAG);
        }
        if (manager.findFragmentByTag(MIDDLE_FRAGMENT_TAG) == null) {
            transaction.add(R.id.middle_card_view, CongressesListUiFragment.newInstance(MIDDLE_FRAGMENT_TAG,
                    cards.get(MIDDLE_FRAGMENT_TAG)), MIDDLE_FRAGMENT_TAG);
        }
        if (manager.findFragmentByTag(BOTTOM_FRAGMENT_TAG) == null) {
            transaction.add(R.id.bottom_card_view, CongressesListUiFragment.newInstance(BOTTOM_FRAGMENT_TAG,
                    cards.get(BOTTOM_FRAGMENT_TAG)), BOTTOM_FRAGMENT_TAG);
        }
        // Commits the queued adds without throwing if the state has already been saved.
        transaction.commitAllowingStateLoss();

        bus.register(this);

        // Restores only keys that are present, otherwise keeping the true defaults.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TOP_CARD_VISIBLE_PARAM)) {
                topCardVisible = savedInstanceState.getBoolean(TOP_CARD_VISIBLE_PARAM);
                topCardView.setVisibility(topCardVisible ? View.VISIBLE : View.GONE);
            }
            if (savedInstanceState.containsKey(MIDDLE_CARD_VISIBLE_PARAM)) {
                middleCardVisible = savedInstanceState.getBoolean(MIDDLE_CARD_VISIBLE_PARAM);
                middleCardView.setVisibility(middleCardVisible ? View.VISIBLE : View.GONE);
            }
            if (savedInstanceState.containsKey(BOTTOM_CARD_VISIBLE_PARAM)) {
                bottomCardVisible = savedInstanceState.getBoolean(BOTTOM_CARD_VISIBLE_PARAM);
                bottomCardView.setVisibility(bottomCardVisible ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The offset listener is attached only between onResume and onPause, so toolbar and
        // refresh updates run only while the activity is in the foreground.
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bus.unregister(this);
    }

    /**
     * Hides a card only when the tag matches and its filter array has exactly one entry; the
     * bottom card has two, so it is never hidden here.
     */
    public void onEmptyContent(String tag) {
        if (TOP_FRAGMENT_TAG.equals(tag) && cards.get(TOP_FRAGMENT_TAG).length == 1) {
            topCardVisible = false;
            findViewById(R.id.top_card_view).setVisibility(View.GONE);
        }
        if (MIDDLE_FRAGMENT_TAG.equals(tag) && cards.get(MIDDLE_FRAGMENT_TAG).length == 1) {
            middleCardVisible = false;
            findViewById(R.id.middle_card_view).setVisibility(View.GONE);
        }
        if (BOTTOM_FRAGMENT_TAG.equals(tag) && cards.get(BOTTOM_FRAGMENT_TAG).length == 1) {
            bottomCardVisible = false;
            findViewById(R.id.bottom_card_view).setVisibility(View.GONE);
        }
    }

    /**
     * Shows the matching card unconditionally and records it so the state is saved.
     */
    public void onNonEmptyContent(String tag) {
        if (TOP_FRAGMENT_TAG.equals(tag)) {
            topCardVisible = true;
            findViewById(R.id.top_card_view).setVisibility(View.VISIBLE);
        }
        if (MIDDLE_FRAGMENT_TAG.equals(tag)) {
            middleCardVisible = true;
            findViewById(R.id.middle_card_view).setVisibility(View.VISIBLE);
        }
        if (BOTTOM_FRAGMENT_TAG.equals(tag)) {
            bottomCardVisible = true;
            findViewById(R.id.bottom_card_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Snackbars anchor to the floating button; null until onCreate has looked it up.
     */
    public View getViewForSnackbar() {
        if (fab != null) {
            return fab;
        } else {
            return null;
        }
    }

    @Subscribe
    public void onStartMainAppEvent(CloseOnStartMainAppEvent event) {
        finish();
    }

    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, int verticalOffset) {
        // An offset of 0 means the app bar is fully expanded; swipe refresh is enabled only in
        // that case and disabled for any scrolled position.
        if (verticalOffset == 0) {
            if (!strenabled) {
                strenabled = true;
                swipeRefreshLayout.setEnabled(true);
            }
        } else {
            if (strenabled) {
                strenabled = false;
                swipeRefreshLayout.setEnabled(false);
            }
        }
        // verticalOffset is zero or negative, so area is the still-visible toolbar height; with
        // height 600 and minimum 112 the barrier is 224, so offset -400 (area 200) shows the title
        // and -300 (area 300) hides it.
        int height = toolBarLayout.getHeight();
        int area = height + verticalOffset;
        int min = ViewCompat.getMinimumHeight(toolBarLayout);
        int barrier = min * 2;
        if (area < barrier) {
            if (!titleVisible) {
                titleVisible = true;
                // The view is made visible before fading in, because the fade-out leaves it GONE.
                toolbarTitle.setVisibility(View.VISIBLE);
                fadeInView(toolbarTitle);
            }
        } else {
            if (titleVisible) {
                titleVisible = false;
                fadeOutAndHideView(toolbarTitle);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TOP_CARD_VISIBLE_PARAM, topCardVisible);
        outState.putBoolean(MIDDLE_CARD_VISIBLE_PARAM, middleCardVisible);
        outState.putBoolean(BOTTOM_CARD_VISIBLE_PARAM, bottomCardVisible);
    }

    /**
     * Clearing the listener stops one left by fadeOutAndHideView from setting the view to GONE
     * when this fade-in ends.
     */
    private void fadeInView(final View view) {
        view.setAlpha(0f);
        view.animate()
                .setListener(null)
                .alpha(1f);
    }

    /**
     * Fades to transparent and only then sets GONE; the listener removes itself so later
     * animations on this view do not hide it again.
     */
    private void fadeOutAndHideView(final View view) {
        view.animate()
                .alpha(0f)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        view.animate().setListener(null);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }
}
