/*
 * Drives the congress catalogue end to end through AppHost, which launches the app, follows the
 * activities it starts and pumps the main looper, while the StandIn server answers the app's
 * requests over HTTP. Each test begins with a launch, through AppHost.launch or
 * AppHost.openCongress, and reads the screens the way a user would see them. Tests that change
 * what the server serves do it with a PUT through standIn and put the old answer back in a finally
 * block, so the server is not left changed. The private helpers read rows from the
 * CongressesWrapper tags on views or from a task fragment's data source. They also play gestures
 * that Robolectric cannot reach by drawing, such as popup menus and pull to refresh.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.CongressesSearch;
import pl.bramevex.myconf.activities.CongressesSeeAll;
import pl.bramevex.myconf.activities.DelB2MatchQuestionDialog;
import pl.bramevex.myconf.activities.NewAppVerQuestionDialog;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.fragments.CongressesListTaskFragment;
import pl.bramevex.myconf.fragments.CongressesListUiFragment.CongressesWrapper;
import pl.bramevex.myconf.navigationdrawer.NDItem;
import pl.bramevex.myconf.user.settings.LocalSettings;

import standin.StandIn;

/**
 * The congress catalogue's jobs from the launcher against the stand-in: browsing the cards, see
 * all, search, the info card, download and its refusals, switching, removal, metadata refresh, the
 * newer-app notification and the splash's routing. The private keyword of the dedicated build is
 * left to the start tests (DedicatedStartTest).
 */
@RunWith(AppTestRunner.class)
public class CatalogueJobsTest {

    /**
     * Server path of the catalogue's congress lists; the refusal test PUTs "unsigned" and then
     * "signed" to it.
     */
    private static final String LISTS = "/availableCon2/resources/entities.tcongresses";
    /**
     * Server path of the app version the server reports; the notification test reads it, replaces
     * it and restores it.
     */
    private static final String APP_VER = "/app_ver/and.html";

    /**
     * Checks each card by congress name: techconf is in the top card, medsummit is first in the
     * middle one, and geoforum is first in the bottom one, which does not hold techconf.
     */
    @Test
    public void catalogueCardsShowTheSignedListsAndTheInfoCard() {
        AppHost.launch();
        Activity catalogue = AppHost.follow(CongressManager.class, 30000);
        View top = catalogue.findViewById(R.id.top_card_view);
        View middle = catalogue.findViewById(R.id.middle_card_view);
        View bottom = catalogue.findViewById(R.id.bottom_card_view);
        // Waiting for the geoforum row makes sure the cards have loaded, because names reads them
        // once and does not wait.
        AppHost.congressRow(catalogue, "geoforum");
        assertTrue(names(top).contains("techconf"));
        assertEquals("medsummit", names(middle).get(0));
        assertEquals("geoforum", names(bottom).get(0));
        assertFalse(names(bottom).contains("techconf"));
        // Before any download, techconf's row hides its status switcher; the switching test sees
        // it visible once techconf is installed.
        assertEquals(View.GONE, AppHost.congressRow(catalogue, "techconf").findViewById(R.id.congress_status_switcher).getVisibility());

        popupItem(AppHost.congressRow(catalogue, "medsummit"), "Info");
        // The Info item shows a DialogFragment tagged info_dialog_fragment, and its texts are
        // searched in the dialog's own window, not the activity's.
        DialogFragment info = (DialogFragment) ((FragmentActivity) catalogue).getSupportFragmentManager().findFragmentByTag("info_dialog_fragment");
        assertTrue(info.getDialog().isShowing());
        assertNotNull(text(info.getDialog().getWindow().getDecorView(), "Stand-in Medical Summit"));
        assertNotNull(text(info.getDialog().getWindow().getDecorView(), "Gdansk"));
        info.dismiss();

        // Lists whose signature is missing are refused on a pull to refresh: each card says so.
        String problem = catalogue.getString(R.string.congresses_problem_text);
        // The finally puts the signed lists back even when the wait times out, so the server is
        // not left serving unsigned lists.
        try {
            standIn("PUT", LISTS, "unsigned");
            pullToRefresh(catalogue);
            AppHost.waitUntil("the cards to refuse the lists", 30000, () -> hint(top).equals(problem)
                    && hint(middle).equals(problem) && hint(bottom).equals(problem));
            // On refusal the top and bottom cards lose their rows as well as showing the problem
            // text.
            assertTrue(names(top).isEmpty() && names(bottom).isEmpty());
        } finally {
            standIn("PUT", LISTS, "signed");
        }
        // A second refresh after the restore shows that the cards recover from the refused state.
        pullToRefresh(catalogue);
        AppHost.waitUntil("the cards again", 30000, () -> names(top).contains("techconf") && names(bottom).contains("geoforum"));
    }

    /**
     * See all lists the past congresses, and search pages its results, ten at a time.
     */
    @Test
    public void seeAllAndSearchListTheCongressesPageByPage() {
        AppHost.launch();
        Activity catalogue = AppHost.follow(CongressManager.class, 30000);
        View bottom = catalogue.findViewById(R.id.bottom_card_view);
        AppHost.congressRow(catalogue, "geoforum");
        AppHost.find(bottom, v -> v.getId() == R.id.see_all_button).performClick();
        Activity seeAll = AppHost.follow(CongressesSeeAll.class, 10000);
        // listed reads the task fragment's data source, so the count of 8 includes rows that are
        // scrolled off screen.
        AppHost.waitUntil("the past congresses", 30000, () -> listed(seeAll, "SEE_ALL_FRAGMENT_TAG").size() == 8);
        assertEquals("geoforum", listed(seeAll, "SEE_ALL_FRAGMENT_TAG").get(0));
        assertTrue(listed(seeAll, "SEE_ALL_FRAGMENT_TAG").contains("archive6"));

        catalogue.findViewById(R.id.fab).performClick();
        Activity search = AppHost.follow(CongressesSearch.class, 10000);
        EditText query = search.findViewById(R.id.congresses_search_edit);
        query.setText("Stand-in");
        // The search runs only after a pause in typing, so the main looper's clock is moved past
        // it before the wait.
        debounce();
        // Eleven congresses match: a page of ten with a loading row, the eleventh after scrolling.
        AppHost.waitUntil("the first page", 30000, () -> listed(search, "SEARCH_FRAGMENT_TAG").size() == 10);
        RecyclerView list = search.findViewById(R.id.congresses_recyclerview);
        // Eleven items means ten results plus the loading row; after the second page the count is
        // again 11, which is eleven results and no loading row.
        assertEquals(11, list.getAdapter().getItemCount());
        // Scrolling to position 10, the loading row, makes the list ask for the next page.
        list.scrollToPosition(10);
        AppHost.waitUntil("the second page", 30000, () -> listed(search, "SEARCH_FRAGMENT_TAG").size() == 11);
        assertEquals(11, list.getAdapter().getItemCount());
        assertFalse(listed(search, "SEARCH_FRAGMENT_TAG").contains("boardretreat"));

        query.setText("Medical");
        debounce();
        AppHost.waitUntil("the medical summit", 30000, () -> listed(search, "SEARCH_FRAGMENT_TAG").equals(List.of("medsummit")));
        query.setText("no such congress");
        debounce();
        // When nothing matches, the search fragment shows congresses_no_items as its hint instead
        // of rows.
        AppHost.waitUntil("no results", 30000, () -> hint(search.findViewById(R.id.search_fragment)).equals(search.getString(R.string.congresses_no_items)));
    }

    /**
     * futurever needs a newer app, so a tap opens NewAppVerQuestionDialog and leaves it not
     * downloaded; brokenpkg downloads but is refused when installed.
     */
    @Test
    public void downloadIsRefusedForANewerAppVersionOrABrokenPackage() {
        Context ctx = AppHost.app();
        AppHost.launch();
        AppHost.follow(CongressManager.class, 30000).findViewById(R.id.fab).performClick();
        Activity search = AppHost.follow(CongressesSearch.class, 10000);
        EditText query = search.findViewById(R.id.congresses_search_edit);
        query.setText("Future Version");
        debounce();
        View future = AppHost.congressRow(search, "futurever");
        future.performClick();
        Activity question = AppHost.follow(NewAppVerQuestionDialog.class, 10000);
        assertFalse(LocalSettings.isCongressDownloaded(ctx, wrapper(future).getAvailableCongresses()));
        assertEquals(CongressesWrapper.STATUS_AVAILABLE, wrapper(AppHost.congressRow(search, "futurever")).getStatus());
        question.findViewById(R.id.new_app_ver_update_button).performClick();
        // The update button starts an intent with a market: URI and finishes the question screen.
        Intent market = shadowOf(question).getNextStartedActivity();
        assertEquals("market", market.getData().getScheme());
        assertTrue(question.isFinishing());

        // A package whose database lacks a table the app needs is refused, and nothing of it stays.
        query.setText("Broken Package");
        debounce();
        View broken = AppHost.congressRow(search, "brokenpkg");
        AvailableCongresses congress = wrapper(broken).getAvailableCongresses();
        broken.performClick();
        // The status is read right after the click, with no looper idle, so it shows that the tap
        // itself marks the row as downloading.
        assertEquals(CongressesWrapper.STATUS_DOWNLOADING, wrapper(broken).getStatus());
        // A return to the available status marks the end of the refused download; the row is
        // looked up again on each pass.
        AppHost.waitUntil("the download to end", 60000,
                () -> wrapper(AppHost.congressRow(search, "brokenpkg")).getStatus() == CongressesWrapper.STATUS_AVAILABLE);
        // The checks that follow show no trace of the refused package: no downloaded flag, no
        // delta version, no database file and no agenda started.
        assertFalse(LocalSettings.isCongressDownloaded(ctx, congress));
        assertNull(LocalSettings.getCongressDeltaVersion(ctx, "brokenpkg"));
        assertFalse(ctx.getDatabasePath("brokenpkg").exists());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void switchingFromTheMenuAndTheDrawerOpensTheOtherCongress() {
        Context ctx = AppHost.app();
        Activity techconf = AppHost.openCongress("techconf");
        // menuCongresses finishes the agenda and starts the catalogue.
        shadowOf(techconf).clickMenuItem(R.id.menuCongresses);
        assertTrue(techconf.isFinishing());
        Activity catalogue = AppHost.follow(CongressManager.class, 10000);
        View row = AppHost.congressRow(catalogue, "techconf");
        // Once techconf is installed, its row shows the status switcher.
        assertEquals(View.VISIBLE, row.findViewById(R.id.congress_status_switcher).getVisibility());
        AppHost.congressRow(catalogue, "geoforum").performClick();
        SherlockFragmentActivityMy geoforum = AppHost.follow(AgendaSherlockFragmentActivity.class, 120000);
        // The agenda is for congress id 103; the checks below read the stored settings by that id.
        assertEquals(103, geoforum.getCurrentCongress().getCongressId());
        // installed: the package at the stand-in's version, its images, all its conferences chosen
        assertEquals(standIn("GET", "/sqlites/geoforum/version", null).trim(), LocalSettings.getCongressDeltaVersion(ctx, "geoforum"));
        assertTrue(ctx.getDatabasePath("geoforum").isFile());
        assertTrue(ctx.getDir("geoforum_images", Context.MODE_PRIVATE).list().length > 0);
        // A non-null result from readUserConferencesTEMP for 103 is what this test takes as the
        // conferences having been chosen.
        assertNotNull(LocalSettings.readUserConferencesTEMP(ctx, 103));

        ListView drawer = geoforum.findViewById(R.id.left_drawer);
        // The loop scans the whole drawer and keeps the last item whose NDItem targets
        // CongressManager; the click then goes through the list, as a tap on that row would.
        int conferences = -1;
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            Object item = drawer.getAdapter().getItem(i);
            if (item instanceof NDItem && ((NDItem) item).getActivity() == CongressManager.class) conferences = i;
        }
        drawer.performItemClick(null, conferences, conferences);
        Activity again = AppHost.follow(CongressManager.class, 10000);
        View bottom = again.findViewById(R.id.bottom_card_view);
        AppHost.congressRow(again, "geoforum");
        // The offline filter label under the bottom card narrows it to the downloaded congresses,
        // techconf and then geoforum.
        text(bottom, again.getString(R.string.offline_filter_label)).performClick();
        AppHost.waitUntil("the downloaded congresses", 30000, () -> names(bottom).equals(List.of("techconf", "geoforum")));
        AppHost.congressRow(again, "techconf").performClick();
        SherlockFragmentActivityMy reopened = AppHost.follow(AgendaSherlockFragmentActivity.class, 10000);
        // techconf is already installed, so 10 s is allowed here instead of the 120 s a download
        // gets, and the agenda must be for id 101.
        assertEquals(101, reopened.getCurrentCongress().getCongressId());
    }

    @Test
    public void removingACongressAsksAboutItsB2matchMeetingsAndFreesItsCard() {
        Context ctx = AppHost.app();
        Activity agenda = AppHost.openCongress("techconf");
        // A b2match meeting of the congress is in the device calendar (event 77).
        LocalSettings.setB2matchAccount(ctx, "techconf", "anna42", true, "1");
        LocalSettings.addMeetingCalId(ctx, "techconf", "m1", 77L);
        shadowOf(agenda).clickMenuItem(R.id.menuCongresses);
        Activity catalogue = AppHost.follow(CongressManager.class, 10000);
        popupItem(AppHost.congressRow(catalogue, "techconf"), "Remove");
        Activity question = AppHost.follow(DelB2MatchQuestionDialog.class, 10000);
        // The question is confirmed through question_download_button, and the removal finishes in
        // the background, hence the wait below.
        question.findViewById(R.id.question_download_button).performClick();
        AppHost.waitUntil("the card to show it as not downloaded", 30000, () -> wrapper(AppHost.congressRow(catalogue, "techconf")).getStatus()
                == CongressesWrapper.STATUS_AVAILABLE && !LocalSettings.isB2MatchIdConfigured(ctx, "techconf"));
        assertEquals(View.GONE, AppHost.congressRow(catalogue, "techconf").findViewById(R.id.congress_status_switcher).getVisibility());
        // Deleting the meeting's event shows up in the shadow content resolver as a deleted URI
        // for calendar event 77.
        assertTrue(shadowOf(ctx.getContentResolver()).getDeletedUris().contains(
                android.content.ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, 77L)));
        assertTrue(LocalSettings.getB2matchMeetingsCalIds(ctx, "techconf").isEmpty());
        assertFalse(ctx.getDatabasePath("techconf").exists());
        assertNull(LocalSettings.getCongressDeltaVersion(ctx, "techconf"));
        // After its only downloaded congress is removed, the current congress reads back with id
        // -1 and no loaded congresses remain.
        assertEquals(-1, LocalSettings.readCurrentCongress(ctx).getCongressId());
        assertTrue(LocalSettings.readLoadedCongresses(ctx).isEmpty());
    }

    @Test
    public void catalogueRefreshesTheStoredMetadataOfADownloadedCongress() throws Exception {
        Context ctx = AppHost.app();
        Activity agenda = AppHost.openCongress("geoforum");
        // What the app stored is older than the stand-in's entry.
        AvailableCongresses stored = LocalSettings.readLoadedCongresses(ctx).get(103);
        // The stored JSON is rewritten with a longname and place that differ from the server's
        // entry, so a refresh shows when they change back.
        JSONObject old = stored.getJsonObject().put("longname", "Geoscience Forum (old)").put("place", "Porto");
        LocalSettings.updateLoadedCongress(ctx, stored, old.toString());
        shadowOf(agenda).clickMenuItem(R.id.menuCongresses);
        AppHost.follow(CongressManager.class, 10000);
        // Only opening the catalogue happens between the rewrite and the wait, so the catalogue is
        // what restores the server's longname and place.
        AppHost.waitUntil("the stored congress to be refreshed", 30000,
                () -> "Stand-in Geoscience Forum".equals(LocalSettings.readLoadedCongresses(ctx).get(103).getLongname()));
        assertEquals("Lisbon", LocalSettings.readLoadedCongresses(ctx).get(103).getPlace());
    }

    @Test
    public void splashNotifiesOfANewerAppVersion() {
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        AppHost.launch();
        AppHost.follow(CongressManager.class, 30000);
        // On the first start, while the server reports its own version, no notification with id 2
        // is posted.
        assertNull(shadowOf(nm).getNotification(2));
        // The server's version is kept so the finally can restore it, whether or not the second
        // launch succeeds.
        String version = standIn("GET", APP_VER, null).trim();
        try {
            // With 3.47 served, a second launch must post notification 2, which is checked after
            // the restore.
            standIn("PUT", APP_VER, "3.47");
            AppHost.launch();
            AppHost.follow(CongressManager.class, 30000);
        } finally {
            standIn("PUT", APP_VER, version);
        }
        Notification n = shadowOf(nm).getNotification(2);
        assertNotNull(n);
        // The notification's content intent carries a market: URI.
        assertEquals("market", shadowOf(n.contentIntent).getSavedIntent().getData().getScheme());
    }

    /**
     * After installing geoforum, a launch lands on the catalogue; after installing techconf, a
     * launch goes straight to techconf's agenda, id 101.
     */
    @Test
    public void splashOpensTheRunningCongressButTheCatalogueAfterAWeekPastItsEnd() {
        AppHost.openCongress("geoforum");
        // drain drops the intents queued by the earlier run, so the untyped follow below takes the
        // first activity that the new launch starts.
        drain();
        AppHost.launch();
        // The untyped follow starts whatever activity comes next, which is where the launcher
        // activity routes.
        Activity catalogue = AppHost.follow(30000);
        assertTrue(catalogue.getClass().getName(), catalogue instanceof CongressManager);
        AppHost.congressRow(catalogue, "techconf").performClick();
        AppHost.follow(AgendaSherlockFragmentActivity.class, 120000);
        drain();
        AppHost.launch();
        Activity next = AppHost.follow(30000);
        assertTrue(next.getClass().getName(), next instanceof AgendaSherlockFragmentActivity);
        assertEquals(101, ((SherlockFragmentActivityMy) next).getCurrentCongress().getCongressId());
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** Lets the search's typing pause pass. */
    private static void debounce() {
        // idleFor moves the main looper's clock on by 300 ms and runs the work that falls due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * Rows in the catalogue, see-all and search lists carry their CongressesWrapper as the view
     * tag.
     */
    private static CongressesWrapper wrapper(View row) {
        return (CongressesWrapper) row.getTag();
    }

    /** Names of the congress rows shown under root. */
    private static List<String> names(View root) {
        List<String> names = new ArrayList<>();
        // The predicate always returns false, so find visits every view and only the collected
        // names count. A row must sit directly in a RecyclerView and be shown, which skips the
        // rows of hidden cards.
        AppHost.find(root, v -> {
            if (v.getTag() instanceof CongressesWrapper && v.getParent() instanceof RecyclerView && v.isShown()) names.add(wrapper(v).getAvailableCongresses().getName());
            return false;
        });
        return names;
    }

    /** Names of the congresses the list of a see-all or search screen holds, shown or scrolled away. */
    private static List<String> listed(Activity screen, String tag) {
        List<String> names = new ArrayList<>();
        // The task fragment's tag is the screen's tag plus _task_fragment. If it is not there yet
        // or has no data, the list is empty, and the waits treat that as not ready.
        CongressesListTaskFragment task = (CongressesListTaskFragment) ((FragmentActivity) screen).getSupportFragmentManager()
                .findFragmentByTag(tag + "_task_fragment");
        if (task != null && task.getDatasource() != null) {
            for (CongressesWrapper w : task.getDatasource()) names.add(w.getAvailableCongresses().getName());
        }
        return names;
    }

    /** The hint a card shows instead of rows, or "". */
    private static String hint(View card) {
        TextView hint = card.findViewById(R.id.congresses_hint_text);
        // Returning "" for a missing or hidden hint lets callers compare it with equals and no
        // null check.
        return hint != null && hint.isShown() ? hint.getText().toString() : "";
    }

    private static View text(View root, String text) {
        // Unlike AppHost.find by text, which accepts a text that contains the given one, this
        // requires the whole text to be equal.
        return AppHost.find(root, v -> v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()));
    }

    /** Opens the card row's more popup and picks the item with the title. */
    private static void popupItem(View row, String title) {
        // The popup opens in its own window, not the activity's, so every window root known to
        // WindowManagerGlobal is searched for a shown ListView that holds the title.
        row.findViewById(R.id.congress_more_button).performClick();
        AppHost.idle();
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            View found = AppHost.find(window, v -> v instanceof ListView && v.isShown() && position(((ListView) v).getAdapter(), title) >= 0);
            if (found != null) {
                ListView menu = (ListView) found;
                int at = position(menu.getAdapter(), title);
                // The child index is the adapter position minus the first visible position, and
                // the click goes through the list so that the popup's item listener runs.
                menu.performItemClick(menu.getChildAt(at - menu.getFirstVisiblePosition()), at, menu.getAdapter().getItemId(at));
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static int position(ListAdapter adapter, String title) {
        // Items are matched by MenuItem title; a null adapter or no match gives -1, which the
        // search above treats as absent.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof MenuItem && title.contentEquals(((MenuItem) item).getTitle())) return i;
        }
        return -1;
    }

    /**
     * Pull to refresh: the listener the catalogue gives its SwipeRefreshLayout. (A pull calls it when
     * the spinner's animation ends, which needs real drawing, so it is called here directly.)
     */
    private static void pullToRefresh(Activity catalogue) {
        try {
            // mListener is a private field of SwipeRefreshLayout, read by reflection from the
            // catalogue's content_congress_manager layout.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(catalogue.findViewById(R.id.content_congress_manager))).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Drops the activities the app asked for that the test does not go on with. */
    private static void drain() {
        // getNextStartedActivity removes each intent it returns, so the loop ends when the queue
        // is empty.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
            // nothing
        }
    }

    /** A request to the stand-in; its answer's body. */
    private static String standIn(String method, String path, String body) {
        try {
            // The URL is StandIn.BASE plus the path, and any body is written as UTF-8 before the
            // response is read.
            HttpURLConnection c = (HttpURLConnection) new URL(StandIn.BASE + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the test, as does an IOException, which is rethrown
            // as an AssertionError.
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toString(StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
