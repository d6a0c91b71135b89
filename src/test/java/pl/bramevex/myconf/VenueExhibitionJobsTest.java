/*
 * Drives the app through Robolectric, starting mostly from the agenda of congress techconf and
 * reaching each screen through the drawer with AppHost. The tests cover the info, venue, hotels
 * and partners screens, the paged floor plans, the exhibition's three tabs with search and visited
 * marks, QR scanning, voting, and screens started straight from an intent. Private helpers wrap
 * the touch events, dialog lookups and waits the app needs before a check can hold. Some tests
 * rely on state the app keeps between steps, such as the stand visibility in LocalSettings, a
 * visited mark and a vote that locks the exhibition.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.BarcodeResultView;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.FloorplansGalleryBrowserActivity;
import pl.bramevex.myconf.activities.FloorplansGallerySherlockActivity;
import pl.bramevex.myconf.activities.HotelsFragmentActivity;
import pl.bramevex.myconf.activities.InfoFragmentActivity;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.ExhibitionVisitedFragment;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * The info, venue, hotels, partners, floor plans and exhibition jobs, and the screens no screen
 * starts, from the launcher against the stand-in.
 */
@RunWith(AppTestRunner.class)
public class VenueExhibitionJobsTest {

    @Test
    public void infoVenueHotelsAndPartnersFromTheDrawer() {
        // Each drawer call opens the next screen from the one before, so the screens are visited
        // in this order.
        Activity agenda = AppHost.openTechconf();

        // the info types of the congress, one opened with its entries
        Activity info = AppHost.drawer(agenda, InfoFragmentActivity.class);
        AppHost.tap(AppHost.shown(info, "Transport"));
        AppHost.shown(info, "Airport bus");

        // the venue with its web link and its maps
        Activity venue = AppHost.drawer(info, VenueSherlockFragmentActivity.class);
        AppHost.shown(venue, "Poznan Congress Centre");
        AppHost.tap(venue.findViewById(R.id.venue_info_maps));
        // nextStarted gives the intent the venue screen started, and its data string must be the
        // venue's web link.
        assertEquals("http://techconf.example/venue", AppHost.nextStarted().getDataString());
        AppHost.tap(venue.findViewById(R.id.venue_info_plans));
        AppHost.shown(venue, "Expo area");

        // the hotels with their links and maps
        Activity hotels = AppHost.drawer(venue, HotelsFragmentActivity.class);
        // rowOf lifts the hotel's name label to its list row, so the map button found next belongs
        // to that hotel and not to another row.
        View row = AppHost.rowOf(AppHost.shown(hotels, "Hotel Park"));
        AppHost.tap(row.findViewById(R.id.venu_extra_info_map));
        assertEquals("https://maps.example/?q=hotel+park", AppHost.nextStarted().getDataString());

        // the partners, a sponsor's page
        Activity partners = AppHost.drawer(hotels, SponsorsSherlockFragmentActivity.class);
        // The short label in the partners list opens the sponsor's page, where both the full name
        // and its text must appear.
        AppHost.tap(AppHost.shown(partners, "SENS"));
        AppHost.shown(partners, "Nordic Sensors");
        AppHost.shown(partners, "Ask for a test kit.");
    }

    @Test
    public void floorPlansPagedWithStandsShownAndARegionsStands() {
        FloorplansGalleryBrowserActivity plans = AppHost.drawer(AppHost.openTechconf(), FloorplansGalleryBrowserActivity.class);
        ViewPager2 pager = plans.findViewById(R.id.maps_pager);
        RecyclerView thumbnails = plans.findViewById(R.id.maps_indicator_recycler);
        assertEquals(3, pager.getAdapter().getItemCount());
        // The progress bar is only checked after page 0 holds its loaded map, because it may still
        // show while the first map loads.
        loadedPage(pager, 0);
        assertEquals(View.GONE, plans.findViewById(R.id.maps_progressBar).getVisibility());

        // the maps paged from their thumbnails
        AppHost.tap(thumbnails.getChildAt(1).findViewById(R.id.imageIndicator));
        assertEquals(1, pager.getCurrentItem());
        AppHost.shown(plans, "Hall A");
        loadedPage(pager, 1);
        AppHost.tap(thumbnails.getChildAt(0).findViewById(R.id.imageIndicator));
        assertEquals(0, pager.getCurrentItem());

        // the stands drawn on the map and hidden again, the choice kept
        Switch stands = plans.getWindow().getDecorView().findViewById(R.id.switchForActionBar);
        assertTrue(stands.isShown());
        // Only bitmap identity is compared: turning stands on or off must replace the page's
        // bitmap, and the setting in LocalSettings must follow the switch each time.
        Bitmap plain = ((BitmapDrawable) loadedPage(pager, 0).getDrawable()).getBitmap();
        AppHost.tap(stands);
        assertTrue(LocalSettings.getStandsVisibility(plans));
        Bitmap marked = ((BitmapDrawable) loadedPage(pager, 0).getDrawable()).getBitmap();
        assertNotSame(plain, marked);
        AppHost.tap(stands);
        assertFalse(LocalSettings.getStandsVisibility(plans));
        PhotoView expo = loadedPage(pager, 0);
        assertNotSame(marked, ((BitmapDrawable) expo.getDrawable()).getBitmap());

        // tapping a stand's region lists its stands; one opens
        tapImage(expo, 320, 400);
        AppHost.tap(AppHost.shown(dialog(plans, "FloorplansStands"), "Kowal Robotics"));
        AppHost.shown(dialog(plans, "DialogStandDescription"), "Live robot demos.");
    }

    @Test
    public void screensNothingStartsWorkWithTheirExtras() {
        Activity agenda = AppHost.openTechconf();

        // the floor plans gallery: the venue's maps, a stand's region tapped lists its stands
        Intent gallery = new Intent(agenda, FloorplansGallerySherlockActivity.class)
                .putExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, 101);
        FragmentActivity plans = (FragmentActivity) AppHost.start(gallery);
        AppHost.shown(plans, "Expo area");
        ImageView map = plans.findViewById(R.id.floorplans_wv);
        // The intrinsic width of 800 is what tells the loaded map apart from any earlier drawable
        // in the view.
        AppHost.await("the map", () -> map.getDrawable() instanceof BitmapDrawable && map.getDrawable().getIntrinsicWidth() == 800);
        tapImage(map, 320, 400);
        AppHost.shown(dialog(plans, "FloorplansStands"), "Kowal Robotics");
    }

    /** The page's photo once its map has been loaded into it. */
    private static PhotoView loadedPage(ViewPager2 pager, int position) {
        // A one-element array lets the await lambda store the page it finds, because a lambda
        // can't assign a local; the last match is returned.
        PhotoView[] page = new PhotoView[1];
        // Pages carry the tag "View" plus their position, so page 1 is "View1"; findViewWithTag
        // only finds pages the pager has attached.
        AppHost.await("map " + position, () -> (page[0] = pager.findViewWithTag("View" + position)) != null
                && page[0].getDrawable() instanceof BitmapDrawable && page[0].getDrawable().getIntrinsicWidth() == 800);
        return page[0];
    }

    /** A single tap on an image view at a point of its image (in the image's own pixels). */
    private static void tapImage(ImageView view, float x, float y) {
        float[] point = {x, y};
        // The image matrix turns image pixels into view coordinates and takes the current zoom and
        // pan into account. Padding is added after that, so with an identity matrix and 8 px of
        // padding, (320, 400) becomes (328, 408).
        view.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        float px = point[0] + view.getPaddingLeft(), py = point[1] + view.getPaddingTop();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        // Idling past the double-tap timeout plus 100 ms lets a gesture detector that waits to
        // rule out a second tap deliver the single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 100));
    }

    @Test
    public void exhibitionStandsSearchVisitedAndAStandsPage() {
        ExhibitionSherlockFragmentActivity exhibition = AppHost.drawer(AppHost.openTechconf(), ExhibitionSherlockFragmentActivity.class);
        ActionBar bar = exhibition.getSupportActionBar();
        // The tabs only appear once the exhibition's data has loaded, so the test waits for all
        // three before selecting any; tab 0 is the info, tab 1 the stands and tab 2 the visited
        // stands.
        AppHost.waitUntil("the stands tab", 30000, () -> bar.getNavigationItemCount() == 3);

        // the info tab, then the stands tab with its search by name and by number
        bar.getTabAt(0).select();
        AppHost.shown(exhibition, "TECHNOLOGY EXPO");
        bar.getTabAt(1).select();
        AppHost.shown(exhibition, "Nordic Sensors");
        // search always sets both fields, so each call replaces the previous filter: a name part,
        // then a stand number, then both empty, which lists every stand again.
        search(exhibition, "Robot", "");
        AppHost.shown(exhibition, "Kowal Robotics");
        // AppHost.find returns null when no shown view has the text, which is how a stand filtered
        // out is checked.
        assertNull(AppHost.find(exhibition, "Nordic Sensors"));
        search(exhibition, "", "B1");
        AppHost.shown(exhibition, "Stand-in University");
        assertNull(AppHost.find(exhibition, "Kowal Robotics"));
        search(exhibition, "", "");
        AppHost.shown(exhibition, "Kowal Robotics");

        // with nothing visited the visited tab ends its loading; a stand marked visited is
        // listed there, and unmarked there
        bar.getTabAt(2).select();
        // The visited fragment carries no tag the test knows, so all fragments are scanned for a
        // resumed one whose large progress bar is gone.
        AppHost.waitUntil("the empty visited tab to stop loading", 30000, () -> exhibition.getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof ExhibitionVisitedFragment && f.isResumed()
                        && f.getView().findViewById(R.id.stands_progress_large).getVisibility() == View.GONE));
        bar.getTabAt(1).select();
        CheckBox mark = AppHost.rowOf(AppHost.shown(exhibition, "Nordic Sensors")).findViewById(R.id.stand_add_button);
        AppHost.tap(mark);
        assertTrue(mark.isChecked());
        bar.getTabAt(2).select();
        CheckBox visited = AppHost.rowOf(AppHost.shown(exhibition, "Nordic Sensors")).findViewById(R.id.stand_add_button);
        // Only the stand just marked may show in the visited tab.
        assertNull(AppHost.find(exhibition, "Kowal Robotics"));
        assertTrue(visited.isChecked());
        AppHost.tap(visited);
        // Unmarking in the visited tab removes the row later rather than at once, so the test
        // waits for it to go.
        AppHost.waitUntil("the stand to leave the visited list", 30000, () -> AppHost.find(exhibition, "Nordic Sensors") == null);
        bar.getTabAt(1).select();
        // The mark removed in the visited tab must also be cleared on the same stand's row in the
        // stands tab.
        assertFalse(((CheckBox) AppHost.rowOf(AppHost.shown(exhibition, "Nordic Sensors")).findViewById(R.id.stand_add_button)).isChecked());

        // a stand's page left before it has loaded drops its late answer
        AppHost.whileUpdating("techconf", () -> {
            AppHost.tap(AppHost.shown(exhibition, "Nordic Sensors"));
            exhibition.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        });

        // a stand's page, its map region opened full screen
        AppHost.tap(AppHost.shown(exhibition, "Kowal Robotics"));
        // The page title joins the stand number and name with a colon.
        AppHost.shown(exhibition, "A2: Kowal Robotics");
        AppHost.shown(exhibition, "Jan Kowal");
        View map = exhibition.findViewById(R.id.new_stand_description_map);
        AppHost.waitUntil("the stand's map", 30000, map::isShown);
        AppHost.tap(map);
        Intent region = AppHost.nextStarted();
        assertEquals(MapRegionActivity.class.getName(), region.getComponent().getClassName());
        // The map tap must pass the stand's region as a list holding the single string "320,400".
        assertEquals(Arrays.asList("320,400"), region.getStringArrayListExtra(MapRegionActivity.REGIONS_KEY));
        // Robolectric doesn't launch started activities by itself, so the region screen is started
        // by hand from the same intent and must not finish on those extras.
        Activity regionScreen = AppHost.start(region);
        assertFalse(regionScreen.isFinishing());
        assertNotNull(((ImageView) regionScreen.findViewById(R.id.map_region_image)).getDrawable());
    }

    @Test
    public void scanningAStandsCodeListsItAsVisited() {
        ExhibitionSherlockFragmentActivity exhibition = AppHost.drawer(AppHost.openTechconf(), ExhibitionSherlockFragmentActivity.class);
        ActionBar bar = exhibition.getSupportActionBar();
        AppHost.waitUntil("the stands tab", 30000, () -> bar.getNavigationItemCount() == 3);

        // the menu's scan starts the QR scanner; its result opens the stand's page, whose
        // "visited" is handed back to the exhibition, which lists the stand as visited
        visit(exhibition);
        // The first scan of a stand gives the "added" toast, and the visited tab then lists it.
        assertEquals(exhibition.getString(R.string.barcode_added), ShadowToast.getTextOfLatestToast());
        bar.getTabAt(2).select();
        AppHost.shown(exhibition, "Kowal Robotics");

        // a second scan of that stand says it is already visited, and it is still listed once
        visit(exhibition);
        assertEquals(exhibition.getString(R.string.barcode_already_added), ShadowToast.getTextOfLatestToast());
        int[] listed = {0};
        // The visitor returns false, so find walks the whole window instead of stopping early.
        // Every shown label holding the stand's name is counted, and a second scan must not have
        // added the stand a second time.
        AppHost.find(exhibition.getWindow().getDecorView(), v -> {
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains("Kowal Robotics")) listed[0]++;
            return false;
        });
        assertEquals(1, listed[0]);

        // a code that is no stand's is refused, and an unknown stand can't be marked
        scan(exhibition, "https://techconf.example/");
        assertEquals(exhibition.getString(R.string.qr_unsupported), ShadowToast.getTextOfLatestToast());
        // A stand id of eleven digits, larger than any Java int, is refused with the same
        // unsupported toast.
        scan(exhibition, "<congressId>101</congressId><standId>12345678901</standId>");
        assertEquals(exhibition.getString(R.string.qr_unsupported), ShadowToast.getTextOfLatestToast());
        // A well-formed code for stand 99, which the exhibition lacks, opens the result screen
        // with the undefined-stand text and its add button disabled.
        scan(exhibition, "<congressId>101</congressId><standId>99</standId>");
        Activity unknown = AppHost.follow(BarcodeResultView.class, 30000);
        AppHost.shown(unknown, exhibition.getString(R.string.qr_undefined_stand_number));
        assertFalse(unknown.findViewById(R.id.barcode_result_add_visited_button).isEnabled());
    }

    /** Scans stand A2's code and accepts it as visited; the stand's page answers the exhibition. */
    private static void visit(Activity exhibition) {
        // The code names congress 101 and stand 2, with A2 in its info.
        scan(exhibition, "<congressId>101</congressId><standId>2</standId><info>A2</info>");
        Activity result = AppHost.follow(BarcodeResultView.class, 30000);
        AppHost.shown(result, "Live robot demos.");
        AppHost.tap(result.findViewById(R.id.barcode_result_add_visited_button));
        assertTrue(result.isFinishing());
        // Robolectric doesn't return results between activities, so the result screen's code and
        // intent are handed to the exhibition by hand, as its onActivityResult would get them.
        shadowOf(exhibition).receiveResult(result.getIntent(), shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
    }

    /** The menu's scan of a QR code, and the scanner's answer as zxing gives it back to the screen that asked. */
    private static void scan(Activity screen, String contents) {
        AppHost.menu(screen, R.id.menuScan);
        // AppHost.scanned returns the scanner intent the screen started and answers it with the
        // given contents; that intent must ask for QR codes.
        assertEquals(IntentIntegrator.QR_CODE, AppHost.scanned(screen, contents).getStringExtra(Intents.Scan.FORMATS));
    }

    @Test
    public void voteForAStandOnceWithTheB2matchIdAskedFirst() {
        ExhibitionSherlockFragmentActivity exhibition = AppHost.drawer(AppHost.openTechconf(), ExhibitionSherlockFragmentActivity.class);
        AppHost.tap(AppHost.shown(exhibition, "Kowal Robotics"));
        RatingBar vote = exhibition.findViewById(R.id.new_stand_description_vote);
        // The bar is only tapped once it is both shown and enabled.
        AppHost.waitUntil("the vote bar", 30000, () -> vote.isShown() && vote.isEnabled());

        // b2match is on and no id is set, so the id is asked for first
        rate(vote);
        // With no account id set, the first tap opens the account dialog, which must say the user
        // may vote.
        Activity account = AppHost.follow(B2MatchAccountDialog.class, 30000);
        assertTrue(account.getIntent().getBooleanExtra(B2MatchAccountDialog.USER_CAN_VOTE, false));
        ((TextView) account.findViewById(R.id.b2match_user_id)).setText("piotr7");
        AppHost.tap(account.findViewById(R.id.b2match_ok_button));
        // Giving the id counts no vote yet: the rating stays 0.
        assertEquals(0f, vote.getRating(), 0f);

        rate(vote);
        Activity question = AppHost.follow(QuestionDialog.class, 30000);
        // The second tap opens the question dialog, which carries the id that was just entered.
        assertEquals("piotr7", question.getIntent().getStringExtra(QuestionDialog.B2MATCH_ID_MSG));
        AppHost.tap(question.findViewById(R.id.question_download_button));
        // Confirming counts the vote: the bar shows 1, is disabled and a thank-you toast is shown.
        AppHost.waitUntil("the vote to be counted", 30000, () -> vote.getRating() == 1f);
        assertFalse(vote.isEnabled());
        assertEquals(exhibition.getString(R.string.exhibition_thank_you_for_your_vote), ShadowToast.getTextOfLatestToast());

        // once: no other stand of the exhibition can be voted for now
        exhibition.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHost.tap(AppHost.shown(exhibition, "Nordic Sensors"));
        AppHost.shown(exhibition, "A1: Nordic Sensors");
        RatingBar other = exhibition.findViewById(R.id.new_stand_description_vote);
        assertTrue(other.isShown());
        assertFalse(other.isEnabled());
        assertTrue(other.isIndicator());
        // The other stand's bar is shown but disabled, is an indicator and reads 0, because one
        // vote spent locks every stand of the exhibition.
        assertEquals(0f, other.getRating(), 0f);
    }

    @Test
    public void noVoteWhereTheExhibitionIsNotVotable() {
        Activity agenda = AppHost.openCongress("medsummit");
        ExhibitionSherlockFragmentActivity exhibition = AppHost.drawer(agenda, ExhibitionSherlockFragmentActivity.class);
        AppHost.tap(AppHost.shown(exhibition, "Stand-in Pharma"));
        AppHost.shown(exhibition, "F1: Stand-in Pharma");
        // In this congress's exhibition, a stand's page doesn't show the vote bar at all.
        assertFalse(exhibition.findViewById(R.id.new_stand_description_vote).isShown());
    }

    /** A user's tap at the end of the rating bar. */
    private static void rate(RatingBar bar) {
        long now = SystemClock.uptimeMillis();
        // The touch lands on the bar's last pixel, which on a rating bar picks its highest rating,
        // in the vertical middle.
        float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the main-looper work the tap queued before the caller checks the result.
        AppHost.idle();
    }

    /** The stands tab's search dialog, filled in and sent. */
    private static void search(Activity exhibition, String name, String number) {
        AppHost.tap(exhibition.findViewById(R.id.exhibition_search_button));
        // The search button opens the criteria screen as its own activity, which must finish once
        // sent.
        Activity dialog = AppHost.follow(ExhibitionSearchCategories.class, 30000);
        ((TextView) dialog.findViewById(R.id.exhibition_search_edit_cat_stand_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.exhibition_search_edit_cat_stand_no)).setText(number);
        AppHost.tap(dialog.findViewById(R.id.exhibition_search_cat_button));
        assertTrue(dialog.isFinishing());
    }

    // ---- helpers ----------------------------------------------------------------------------

    /** The window of a dialog fragment the activity shows, waited for. */
    private static View dialog(FragmentActivity activity, String tag) {
        DialogFragment[] shown = new DialogFragment[1];
        // The same array trick keeps the fragment found; the dialog must be showing, not only
        // added.
        AppHost.await("dialog " + tag, () -> (shown[0] = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(tag)) != null && shown[0].getDialog() != null && shown[0].getDialog().isShowing());
        // A dialog's window isn't part of the activity's view tree, so its decor view is returned
        // for text lookups.
        return shown[0].getDialog().getWindow().getDecorView();
    }

}
