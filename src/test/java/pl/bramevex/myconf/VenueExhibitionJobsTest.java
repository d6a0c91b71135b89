package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.ExhibitionSearchCategories;
import pl.bramevex.myconf.activities.ExhibitionSherlockFragmentActivity;
import pl.bramevex.myconf.activities.HotelsFragmentActivity;
import pl.bramevex.myconf.activities.InfoFragmentActivity;
import pl.bramevex.myconf.activities.MapRegionActivity;
import pl.bramevex.myconf.activities.QuestionDialog;
import pl.bramevex.myconf.activities.SponsorsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.VenueSherlockFragmentActivity;
import pl.bramevex.myconf.navigationdrawer.NDItem;

/** Jobs J27-J31 and J34-J37 of the congress screens, from the launcher against the stand-in. */
@RunWith(AppTestRunner.class)
public class VenueExhibitionJobsTest {

    @Test
    public void infoVenueHotelsAndPartnersFromTheDrawer() {
        Activity agenda = open();

        // J27: the info types of the congress, one opened with its entries
        Activity info = drawer(agenda, InfoFragmentActivity.class);
        tap(shown(info, "Transport"));
        shown(info, "Airport bus");

        // J28: the venue with its web link and its maps
        Activity venue = drawer(info, VenueSherlockFragmentActivity.class);
        shown(venue, "Poznan Congress Centre");
        tap(venue.findViewById(R.id.venue_info_maps));
        assertEquals("http://techconf.example/venue", nextStarted().getDataString());
        tap(venue.findViewById(R.id.venue_info_plans));
        shown(venue, "Expo area");

        // J30: the hotels with their links and maps
        Activity hotels = drawer(venue, HotelsFragmentActivity.class);
        View row = rowOf(shown(hotels, "Hotel Park"));
        tap(row.findViewById(R.id.venu_extra_info_map));
        assertEquals("https://maps.example/?q=hotel+park", nextStarted().getDataString());

        // J31: the partners, a sponsor's page
        Activity partners = drawer(hotels, SponsorsSherlockFragmentActivity.class);
        tap(shown(partners, "SENS"));
        shown(partners, "Nordic Sensors");
        shown(partners, "Ask for a test kit.");
    }

    @Test
    public void exhibitionStandsSearchVisitedAndAStandsPage() {
        ExhibitionSherlockFragmentActivity exhibition = drawer(open(), ExhibitionSherlockFragmentActivity.class);
        ActionBar bar = exhibition.getSupportActionBar();
        AppHost.waitUntil("the stands tab", 30000, () -> bar.getNavigationItemCount() == 3);

        // J34: the info tab, then the stands tab with its search by name and by number
        bar.getTabAt(0).select();
        shown(exhibition, "TECHNOLOGY EXPO");
        bar.getTabAt(1).select();
        shown(exhibition, "Nordic Sensors");
        search(exhibition, "Robot", "");
        shown(exhibition, "Kowal Robotics");
        assertNull(find(exhibition, "Nordic Sensors"));
        search(exhibition, "", "B1");
        shown(exhibition, "Stand-in University");
        assertNull(find(exhibition, "Kowal Robotics"));
        search(exhibition, "", "");
        shown(exhibition, "Kowal Robotics");

        // J35: a stand marked visited is listed in the visited tab, and unmarked there
        CheckBox mark = rowOf(shown(exhibition, "Nordic Sensors")).findViewById(R.id.stand_add_button);
        tap(mark);
        assertTrue(mark.isChecked());
        bar.getTabAt(2).select();
        CheckBox visited = rowOf(shown(exhibition, "Nordic Sensors")).findViewById(R.id.stand_add_button);
        assertNull(find(exhibition, "Kowal Robotics"));
        assertTrue(visited.isChecked());
        tap(visited);
        AppHost.waitUntil("the stand to leave the visited list", 30000, () -> find(exhibition, "Nordic Sensors") == null);
        bar.getTabAt(1).select();
        assertFalse(((CheckBox) rowOf(shown(exhibition, "Nordic Sensors")).findViewById(R.id.stand_add_button)).isChecked());

        // J36: a stand's page, its map region opened full screen
        tap(shown(exhibition, "Kowal Robotics"));
        shown(exhibition, "A2: Kowal Robotics");
        shown(exhibition, "Jan Kowal");
        View map = exhibition.findViewById(R.id.new_stand_description_map);
        AppHost.waitUntil("the stand's map", 30000, map::isShown);
        tap(map);
        Intent region = nextStarted();
        assertEquals(MapRegionActivity.class.getName(), region.getComponent().getClassName());
        assertEquals(Arrays.asList("320,400"), region.getStringArrayListExtra(MapRegionActivity.REGIONS_KEY));
        Activity regionScreen = AppHost.start(region);
        assertFalse(regionScreen.isFinishing());
        assertNotNull(((ImageView) regionScreen.findViewById(R.id.map_region_image)).getDrawable());
    }

    @Test
    public void voteForAStandOnceWithTheB2matchIdAskedFirst() {
        ExhibitionSherlockFragmentActivity exhibition = drawer(open(), ExhibitionSherlockFragmentActivity.class);
        tap(shown(exhibition, "Kowal Robotics"));
        RatingBar vote = exhibition.findViewById(R.id.new_stand_description_vote);
        AppHost.waitUntil("the vote bar", 30000, () -> vote.isShown() && vote.isEnabled());

        // J37: b2match is on and no id is set, so the id is asked for first
        rate(vote);
        Activity account = AppHost.follow(B2MatchAccountDialog.class, 30000);
        assertTrue(account.getIntent().getBooleanExtra(B2MatchAccountDialog.USER_CAN_VOTE, false));
        ((TextView) account.findViewById(R.id.b2match_user_id)).setText("piotr7");
        tap(account.findViewById(R.id.b2match_ok_button));
        assertEquals(0f, vote.getRating(), 0f);

        rate(vote);
        Activity question = AppHost.follow(QuestionDialog.class, 30000);
        assertEquals("piotr7", question.getIntent().getStringExtra(QuestionDialog.B2MATCH_ID_MSG));
        tap(question.findViewById(R.id.question_download_button));
        AppHost.waitUntil("the vote to be counted", 30000, () -> vote.getRating() == 1f);
        assertFalse(vote.isEnabled());
        assertEquals(exhibition.getString(R.string.exhibition_thank_you_for_your_vote), ShadowToast.getTextOfLatestToast());

        // once: no other stand of the exhibition can be voted for now
        exhibition.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tap(shown(exhibition, "Nordic Sensors"));
        shown(exhibition, "A1: Nordic Sensors");
        RatingBar other = exhibition.findViewById(R.id.new_stand_description_vote);
        assertTrue(other.isShown());
        assertFalse(other.isEnabled());
        assertTrue(other.isIndicator());
        assertEquals(0f, other.getRating(), 0f);
    }

    /** A user's tap at the end of the rating bar. */
    private static void rate(RatingBar bar) {
        long now = SystemClock.uptimeMillis();
        float x = bar.getWidth() - 1, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.idle();
    }

    /** The stands tab's search dialog, filled in and sent. */
    private static void search(Activity exhibition, String name, String number) {
        tap(exhibition.findViewById(R.id.exhibition_search_button));
        Activity dialog = AppHost.follow(ExhibitionSearchCategories.class, 30000);
        ((TextView) dialog.findViewById(R.id.exhibition_search_edit_cat_stand_name)).setText(name);
        ((TextView) dialog.findViewById(R.id.exhibition_search_edit_cat_stand_no)).setText(number);
        tap(dialog.findViewById(R.id.exhibition_search_cat_button));
        assertTrue(dialog.isFinishing());
    }

    // ---- helpers ----------------------------------------------------------------------------

    private static Activity open() {
        Activity agenda = AppHost.openCongress("techconf");
        // the agenda asks for the b2match id (J40) at start; that dialog is not part of these jobs
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) ;
        return agenda;
    }

    /** Opens the left drawer's item of the screen, as the user does, and returns the screen it starts. */
    private static <T extends Activity> T drawer(Activity from, Class<T> screen) {
        ListView list = from.findViewById(R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NDItem && ((NDItem) item).getActivity() == screen) {
                list.performItemClick(null, i, i);
                return AppHost.follow(screen, 30000);
            }
        }
        throw new AssertionError("no drawer item for " + screen.getSimpleName());
    }

    /** The shown text view whose text contains the given text, waited for. */
    private static TextView shown(Activity activity, String text) {
        TextView[] found = new TextView[1];
        try {
            AppHost.waitUntil("\"" + text + "\"", 30000, () -> (found[0] = (TextView) AppHost.find(activity.getWindow().getDecorView(),
                    v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text))) != null);
        } catch (AssertionError e) {
            StringBuilder texts = new StringBuilder();
            AppHost.find(activity.getWindow().getDecorView(), v -> {
                if (v instanceof TextView && v.isShown()) texts.append(" |").append(((TextView) v).getText());
                return false;
            });
            throw new AssertionError(e.getMessage() + " on " + activity.getClass().getSimpleName() + ", shown:" + texts);
        }
        return found[0];
    }

    /** The shown text view whose text contains the given text, or null. */
    private static View find(Activity activity, String text) {
        AppHost.idle();
        return AppHost.find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(text));
    }

    /** The row of a list that holds the view. */
    private static View rowOf(View view) {
        View row = view;
        while (!(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** A tap: a list row is clicked through its list, any other view directly. */
    private static void tap(View view) {
        ViewParent parent = view.getParent();
        View row = view;
        while (parent instanceof View && !(parent instanceof AdapterView) && !view.hasOnClickListeners()) {
            row = (View) parent;
            parent = parent.getParent();
        }
        if (parent instanceof AdapterView && !view.hasOnClickListeners()) {
            AdapterView<?> list = (AdapterView<?>) parent;
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            assertTrue(view.performClick());
        }
        AppHost.idle();
    }

    private static Intent nextStarted() {
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        assertNotNull("no activity started", next);
        return next;
    }
}
