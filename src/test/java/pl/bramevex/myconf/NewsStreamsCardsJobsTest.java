package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.bramevex.myconf.activities.AgendaItemSearchCategories;
import pl.bramevex.myconf.activities.BcardsFragmentActivity;
import pl.bramevex.myconf.activities.NewsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.StreamsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;

/** The news, streams and business cards jobs, from the launcher against the stand-in. */
@RunWith(AppTestRunner.class)
public class NewsStreamsCardsJobsTest {

    @Test
    public void newsFromTheChannelAndTheHashtagFilteredRefreshedAndKeptOffline() {
        NewsSherlockFragmentActivity news = AppHost.drawer(AppHost.openTechconf(), NewsSherlockFragmentActivity.class);

        // the channel's and the hashtag's tweets, fetched over HTTPS
        ListView tweets = news.findViewById(R.id.newsexpandablelist);
        AppHost.await("the tweets", () -> listed(tweets, "Welcome to #techconf!") && listed(tweets, "Ewa"));

        // the hashtag switched off in the right drawer, and on again
        AppHost.tap(menuItem(news, R.id.social_menuitem_filter));
        AppHost.await("the sources drawer", () -> drawn(news) && news.getMainDrawerLayout().isDrawerOpen(news.getRightDrawerLayout()));
        View sources = news.getRightDrawerLayout();
        AppHost.shown(sources, "@techconf");
        AppHost.tap(AppHost.shown(sources, "#techconf"));
        AppHost.await("the hashtag's tweets to go", () -> listed(tweets, "Welcome to #techconf!") && !listed(tweets, "Ewa"));
        AppHost.tap(AppHost.shown(sources, "#techconf"));
        AppHost.await("the hashtag's tweets", () -> listed(tweets, "Ewa"));

        // pulled to refresh with no network: the kept tweets are shown
        shadowOf(news.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        SwipeRefreshLayout pull = news.findViewById(R.id.ptr_layout);
        pullDown(pull);
        assertTrue(pull.isRefreshing());
        // the pull ends in the refresh listener once the spinner's animation is over, which needs a real display
        ((SwipeRefreshLayout.OnRefreshListener) field(pull, "mListener")).onRefresh();
        AppHost.await("the refresh to end", () -> !pull.isRefreshing());
        assertTrue(tweets.isShown());
        assertTrue(listed(tweets, "Welcome to #techconf!"));
        assertTrue(listed(tweets, "Ewa"));
    }

    @Test
    public void streamsListedSearchedAndOpened() {
        StreamsSherlockFragmentActivity streams = AppHost.drawer(AppHost.openTechconf(), StreamsSherlockFragmentActivity.class);

        // the streams by agenda item, searched by item and by presenter
        AppHost.shown(streams, "Sessions");
        AppHost.shown(streams, "Opening keynote");
        String listed = streamTimes(streams, "Robots in practice");
        search(streams, "Robots", "");
        assertEquals(listed, streamTimes(streams, "Robots in practice"));
        assertNull(AppHost.find(streams, "Opening keynote"));
        search(streams, "", "Nowak");
        AppHost.shown(streams, "Machines that learn");
        assertNull(AppHost.find(streams, "Robots in practice"));
        search(streams, "", "");

        // an HLS stream plays in the app's player
        AppHost.tap(AppHost.shown(streams, "Opening keynote"));
        PlayerView player = streams.findViewById(R.id.session_stream_player);
        AppHost.await("the player", player::isShown);
        assertEquals(Uri.parse(AppHost.app().getResources().getStringArray(R.array.master_servers)[0] + "/hls/techconf_halla.m3u8"),
                player.getPlayer().getCurrentMediaItem().localConfiguration.uri);

        // any other stream is handed to another app
        streams.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        streams.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.tap(AppHost.shown(streams, "Robots in practice"));
        View placeholder = streams.findViewById(R.id.session_stream_placeholder);
        AppHost.await("the stream's placeholder", placeholder::isShown);
        assertFalse(streams.findViewById(R.id.session_stream_player).isShown());
        AppHost.tap(placeholder);
        Intent handedOver = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, handedOver.getAction());
        assertTrue(handedOver.getDataString().endsWith("/stream/techconf_hallb.html"));
    }

    @Test
    public void businessCardScannedKeptUsedAndDeletedAndANonCardRefused() {
        BcardsFragmentActivity cards = AppHost.drawer(AppHost.openTechconf(), BcardsFragmentActivity.class);
        noCards(cards);

        // a scanned vCard is kept
        scan(cards, "BEGIN:VCARD\nVERSION:3.0\nN:Kowal;Jan\nFN:Jan Kowal\nORG:Kowal Robotics\nTITLE:Engineer\n"
                + "TEL:+48 600 700 800\nEMAIL:jan@robotics.example\nEND:VCARD");
        AppHost.shown(cards, "Jan Kowal");
        cards = AppHost.drawer(AppHost.drawer(cards, VenueSherlockFragmentActivity.class), BcardsFragmentActivity.class);
        View card = AppHost.rowOf(AppHost.shown(cards, "Jan Kowal"));
        assertEquals("JK", ((TextView) card.findViewById(R.id.bcard_initials)).getText().toString());
        AppHost.shown(cards, "Kowal Robotics");

        // called, e-mailed, shared as a .vcf file
        AppHost.tap(card.findViewById(R.id.bcard_call));
        Intent call = AppHost.nextStarted();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+48 600 700 800", Uri.decode(call.getDataString()));
        AppHost.tap(card.findViewById(R.id.bcard_email));
        assertEquals("mailto:jan@robotics.example", AppHost.nextStarted().getDataString());
        AppHost.tap(card.findViewById(R.id.bcard_share));
        Intent share = AppHost.nextStarted();
        assertEquals("text/x-vcard", share.getType());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", share.getData().getScheme());
        assertTrue(share.getData().getPath().endsWith("/generated.vcf"));
        assertTrue(read(new File(cards.getExternalFilesDir(null), "generated.vcf")).contains("FN:Jan Kowal"));

        // deleted after the question
        AppHost.tap(card.findViewById(R.id.bcard_delete));
        AppHost.tap(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        noCards(cards);

        // a code that is not a vCard is refused and nothing is kept
        scan(cards, "https://example.org/not-a-card");
        assertEquals(cards.getString(R.string.bcard_cant_parse), ShadowToast.getTextOfLatestToast());
        noCards(cards);
    }

    private static void noCards(Activity cards) {
        AppHost.await("the empty list", () -> cards.findViewById(R.id.bcards_empty_list).isShown());
    }

    /** The streams' search dialog, filled in and sent. */
    private static void search(Activity streams, String item, String presenter) {
        AppHost.tap(streams.findViewById(R.id.agendaitem_search_button));
        Activity dialog = AppHost.follow(AgendaItemSearchCategories.class, 30000);
        ((TextView) dialog.findViewById(R.id.agendaitem_search_edit_cat_agendaitem_name)).setText(item);
        ((TextView) dialog.findViewById(R.id.agendaitem_search_edit_cat_presenter_name)).setText(presenter);
        AppHost.tap(dialog.findViewById(R.id.agendaitem_search_cat_button));
        assertTrue(dialog.isFinishing());
    }

    /** The times of the shown stream row of an agenda item. */
    private static String streamTimes(Activity streams, String title) {
        View row = AppHost.rowOf(AppHost.shown(streams, title));
        return ((TextView) row.findViewById(R.id.agendaitem_time)).getText() + " " + ((TextView) row.findViewById(R.id.agendaitem_day)).getText();
    }

    /** The scan button, and the scanner's answer as zxing gives it back to the screen that asked. */
    private static void scan(Activity cards, String contents) {
        AppHost.tap(cards.findViewById(R.id.fabScanVcard));
        AppHost.scanned(cards, contents);
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The action bar's view of a menu item. */
    private static View menuItem(Activity activity, int id) {
        View[] item = new View[1];
        AppHost.await("menu item", () -> (item[0] = AppHost.find(activity.getWindow().getDecorView(), v -> v instanceof MenuView.ItemView
                && ((MenuView.ItemView) v).getItemData() != null && ((MenuView.ItemView) v).getItemData().getItemId() == id)) != null);
        return item[0];
    }

    /** A user's pull from the top of the view down. */
    private static void pullDown(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 600; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, x, 600, 0));
        AppHost.idle();
    }

    private static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Draws the screen once, as a device's frames do; view animations and sliding drawers move on only while
     * being drawn, and nothing is drawn here otherwise.
     */
    private static boolean drawn(Activity activity) {
        activity.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Whether a row of the shown list (as its adapter makes it) has the text. */
    private static boolean listed(ListView list, String text) {
        for (int i = 0; list.isShown() && i < list.getAdapter().getCount(); i++) {
            if (AppHost.find(list.getAdapter().getView(i, null, list), v -> v instanceof TextView
                    && v.getVisibility() == View.VISIBLE && ((TextView) v).getText().toString().contains(text)) != null) return true;
        }
        return false;
    }

}
