/*
 * Robolectric tests that drive the screens of one congress as a user would and check what they
 * show, start or store. Each test opens the techconf congress through AppHost, acts on drawer
 * items, list rows, tabs, menus, links and dialogs, then reads the whole screen back as one
 * newline-joined string built by texts and rowTexts. Several tests first write the congress's
 * SQLite database directly (session times, planner rows, extra events) so the screens render a
 * known state. Intents the app starts are taken from Robolectric's shadow application queue, so
 * drainStarted empties it before a step whose started intent is checked with nextStarted. The two
 * time-zone tests change the process-wide default zone and put it back in a finally block.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import pl.bramevex.myconf.abshelper.FragmentSwitcher;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.ConferenceDescriptionView;
import pl.bramevex.myconf.activities.CongressDescriptionListView;
import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.fragments.AgendaDaysPagerFragment;
import pl.bramevex.myconf.fragments.SessionEventListFragment;
import pl.bramevex.myconf.navigationdrawer.NDItem;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

/** Jobs inside a congress: drawer, agenda by day, sessions, presentations, My Agenda, calendar, time zone, search, Now. */
@RunWith(AppTestRunner.class)
public class AgendaJobsTest {

    /**
     * Walks the drawer: waits for its late item, checks the full title order, then follows every
     * item from the screen that is currently in front.
     */
    @Test
    public void drawerShowsTheCongressItemsAndEachOpensItsScreen() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        ListView drawer = agenda.findViewById(R.id.left_drawer);
        // the surveys item joins once the congress's surveys are downloaded
        AppHost.waitUntil("the surveys item", 15000, () -> drawerTitles(drawer).contains("Surveys"));
        // drawerTitles skips index 0, the header, so this is the exact order of titled items once
        // Surveys is present; any added, removed or reordered drawer entry changes the list.
        assertEquals(Arrays.asList("Search", "Agenda", "Info", "Venue", "Floor plans", "Hotels", "Inbox", "Notes",
                "Speakers", "Partners", "News", "Live streams", "Exhibition", "Business cards", "Surveys", "Conferences"), drawerTitles(drawer));

        // the header opens the congress description
        drawer.performItemClick(drawer.getAdapter().getView(0, null, drawer), 0, 0);
        await(AppHost.follow(CongressDescriptionListView.class, 15000), "Stand-in Technology Congress");

        // each item starts its screen in place of this one
        Activity screen = agenda;
        // Starts at 1 to skip the header, and each click goes to the drawer of the screen now in
        // front, because the screen before it finished on the previous click.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            Class<? extends Activity> target = ((NDItem) drawer.getAdapter().getItem(i)).getActivity().asSubclass(Activity.class);
            // An item whose activity is the class already in front is skipped, so each pass checks
            // a move to a different screen that follow can wait for.
            if (target == screen.getClass()) continue;
            ListView list = screen.findViewById(R.id.left_drawer);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            // The old screen must be finishing right after the click: items replace the current
            // screen rather than stacking a new one on it.
            assertTrue(screen.isFinishing());
            screen = AppHost.follow(target, 15000);
            // The target's class name is the assertion message, so a failure names the screen that
            // finished early.
            assertFalse(target.getSimpleName(), screen.isFinishing());
        }
    }

    @Test
    public void agendaShowsEachDayWithItsConferencesSessionsAndTrackColours() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        await(agenda, "Opening keynote");
        ViewPager pager = agenda.findViewById(R.id.pager);
        // The techconf agenda spans three days, one pager page per day.
        assertEquals(3, pager.getAdapter().getCount());
        String day0 = dayTexts(agenda, 0);
        // Day 0 read line by line: the conference group (AI), then for each session its start,
        // end, title, an optional name line and the hall; Robots in practice has no name line, so
        // its title is followed directly by Hall B.
        assertEquals("AI\n09:00\n10:30\nOpening keynote\nMarta Zielinska\nHall A\n11:00\n12:30\nRobots in practice\nHall B\n", day0);
        pager.setCurrentItem(1);
        AppHost.idle();
        await(agenda, "Sensor networks");
        // Day 1 lists two groups, AI before NET, each followed by its own sessions with their
        // times and halls.
        assertEquals("AI\n11:00\n12:30\nLearning systems\nHall A\nNET\n09:00\n10:30\nSensor networks\nEva Lind\nHall A\n", dayTexts(agenda, 1));
        pager.setCurrentItem(2);
        AppHost.idle();
        await(agenda, "Closing panel");

        // a session's track colour: the palette entry of its track (track 1 for the keynote, 2 for the robots)
        TypedArray colors = agenda.getResources().obtainTypedArray(R.array.colors);
        // Back on day 0, whose page view dayView finds among the pager fragment's child fragments
        // by its page argument.
        pager.setCurrentItem(0);
        AppHost.idle();
        View day = dayView(agenda, 0);
        ExpandableListView elv = (ExpandableListView) AppHost.find(day, v -> v instanceof ExpandableListView);
        // Flat position 0 is the AI group, so 1 is the keynote and 2 the robots session; the
        // palette index is the track number modulo the palette length, e.g. a palette of 5 colours
        // would map track 7 to entry 2.
        assertEquals(colors.getColor(1 % colors.length(), 0), trackColour(elv, 1));
        assertEquals(colors.getColor(2 % colors.length(), 0), trackColour(elv, 2));
        // a session's time: white on its box, which a repeated slot's time matches to hide
        TextView time = elv.getAdapter().getView(1, null, elv).findViewById(R.id.sess_start_time);
        // getView with a null convertView builds a fresh row, so the colours checked are those the
        // adapter sets for this row and not any left from a recycled view.
        assertEquals(agenda.getColor(R.color.white), time.getCurrentTextColor());
        assertEquals(agenda.getColor(R.color.new_holo_background), ((ColorDrawable) time.getBackground()).getColor());

        // the info mark of a conference opens its description
        View group = elv.getExpandableListAdapter().getGroupView(0, true, null, elv);
        // Group 0 is the AI conference; getGroupView with isExpanded true builds its header row,
        // and the info mark inside it is clicked directly.
        group.findViewById(R.id.agenda_days_conf_group_info).performClick();
        Activity conference = AppHost.follow(ConferenceDescriptionView.class, 15000);
        // The description body is awaited first, then the same screen text must also hold the
        // conference's full name.
        String shown = await(conference, "Talks on learning machines and robots.");
        assertTrue(shown, shown.contains("AI and Robotics Conference"));
    }

    @Test
    public void sessionAndPresentationShowTheirDetailsLinksDocumentsAndStreams() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        // Clears intents started while the congress opened, so nextStarted below returns only the
        // stream and document views started by the taps.
        drainStarted();

        // a session with a web stream: the placeholder hands the stream to another app
        tapRow(agenda, "Robots in practice");
        await(agenda, "Home robots");
        View placeholder = agenda.findViewById(R.id.session_stream_placeholder);
        assertTrue(placeholder.isShown());
        placeholder.performClick();
        assertView(nextStarted(), "http://127.0.0.1:8765/stream/techconf_hallb.html");
        // Back returns from the session to the agenda list, so the next tapRow finds the keynote
        // row there.
        back(agenda);

        // a session with a native stream: details, chairs, its presentations, the player
        tapRow(agenda, "Opening keynote");
        String session = await(agenda, "Machines that learn");
        // The checks need the chairs heading, the chair, the place and the add button as
        // consecutive lines of the keynote's screen.
        assertTrue(session, session.contains("Opening keynote\n") && session.contains("Chairs\nMarta Zielinska\nPlace: Hall A\nAdd to My agenda\n"));
        assertTrue(agenda.findViewById(R.id.session_stream_player).isShown());

        // a presentation: session, authors and speakers as links, documents
        tapRow(agenda, "Machines that learn");
        // Awaiting the document title makes sure the presentation screen has filled its documents
        // section before the line order is checked.
        String presentation = await(agenda, "KEYNOTE SLIDES");
        assertTrue(presentation, presentation.contains("Session\nOpening keynote\nAuthors\nMarta Zielinska\nSpeakers\nAnna Nowak\nDocuments\nKEYNOTE SLIDES\n"));
        shown(agenda, "KEYNOTE SLIDES").performClick();
        assertView(nextStarted(), "http://127.0.0.1:8765/docs/techconf_keynote.html");

        // a speaker's link opens the person, with her presentations
        tapLink((TextView) agenda.findViewById(R.id.event_description_speakers), "Anna Nowak");
        String person = await(agenda, "Evaluating models");
        // The person screen must list both the speaker's name and the presentation just left,
        // besides Evaluating models.
        assertTrue(person, person.contains("Anna Nowak") && person.contains("Machines that learn"));
    }

    @Test
    public void myAgendaHoldsAddedSessionsAndPresentationsOnTheirDaysWithB2matchMeetings() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        // the b2match invitation the agenda opens: the user gives the account and the meetings sync
        Activity b2match = AppHost.follow(B2MatchAccountDialog.class, 15000);
        ((TextView) b2match.findViewById(R.id.b2match_user_id)).setText("anna42");
        // The OK button takes the typed account id; waitUntil then checks until readJsonFromFile
        // returns non-null meetings for techconf.
        b2match.findViewById(R.id.b2match_ok_button).performClick();
        AppHost.waitUntil("the b2match meetings", 15000,
                () -> B2matchFileAccess.getInstance().readJsonFromFile(AppHost.app(), "techconf") != null);

        tapRow(agenda, "Opening keynote");
        addOrRemove(agenda, R.id.session_info_add_del_planner, "Add to My agenda");
        // Don't add closes the calendar dialog without a calendar intent; await then checks that
        // the button label turned to Remove.
        dialogButton(agenda, R.id.calendar_dont_add_button);
        await(agenda, "Remove from My agenda");
        back(agenda);
        // Sensor networks is on day 1; tapping its presentation Tiny sensors opens a presentation
        // screen, whose add button has a different id from the session's.
        tapRow(agenda, "Sensor networks");
        tapRow(agenda, "Tiny sensors");
        addOrRemove(agenda, R.id.event_description_add_del_planner, "Add to My agenda");
        dialogButton(agenda, R.id.calendar_dont_add_button);

        // Tab 1 is My Agenda; it shows two day pages here, the keynote's day and the day of Tiny
        // sensors, each holding b2match meetings too.
        agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(1));
        AppHost.idle();
        String day0 = await(agenda, "Opening keynote");
        // one time-zone switch and one set of menu items, the activity's
        assertEquals(1, count(agenda.getWindow().getDecorView(), R.id.timezoneSwitchForActionBar));
        // Exactly one visible switch and eight menu items: a page adding its own switch or menu
        // items would raise these counts.
        assertEquals(8, shadowOf(agenda).getOptionsMenu().size());
        // The b2match meetings are merged into the same day as the congress's own items, under
        // their own titles.
        assertTrue(day0, day0.contains("Matchmaking morning (b2match)") && day0.contains("Meeting with Jan Kowal"));
        ViewPager pager = agenda.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        AppHost.idle();
        String day1 = await(agenda, "Tiny sensors");
        assertTrue(day1, day1.contains("Meeting with Eva Lind"));

        // removing them from their pages empties My Agenda of them
        tapRow(agenda, "Tiny sensors");
        addOrRemove(agenda, R.id.event_description_add_del_planner, "Remove from My agenda");
        back(agenda);
        // The pager is looked up again after Back instead of reusing the earlier reference, as the
        // My Agenda views may have been rebuilt.
        pager = agenda.findViewById(R.id.pager);
        pager.setCurrentItem(0);
        tapRow(agenda, "Opening keynote");
        addOrRemove(agenda, R.id.session_info_add_del_planner, "Remove from My agenda");
        back(agenda);
        // The meetings stay after both removals, so day 0 is still there to read and must lack
        // both removed items.
        String left = await(agenda, "Meeting with Jan Kowal");
        assertFalse(left, left.contains("Opening keynote") || left.contains("Tiny sensors"));

        // My Agenda left before it has loaded, while its database holds a planner row of a session
        // that is gone: the row is pruned, and the late answer is dropped
        String techconf = agenda.getDatabasePath("techconf").getPath();
        // The row is written straight into the congress database and the handle closed before the
        // app reads it again.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(techconf, null, SQLiteDatabase.OPEN_READWRITE)) {
            db.execSQL("insert into planner_session values (99)");
        }
        // Switching to My Agenda (tab 1) and straight back to tab 0 inside whileUpdating is what
        // leaves the page before its load answers.
        AppHost.whileUpdating("techconf", () -> {
            agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(0));
            AppHost.idle();
            agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(1));
            AppHost.idle();
            agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(0));
            AppHost.idle();
        });
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(techconf, null, SQLiteDatabase.OPEN_READONLY)) {
            // No planner_session rows remain: the removals above emptied the table and the stray
            // row 99 was pruned.
            assertEquals(0, DatabaseUtils.queryNumEntries(db, "planner_session"));
        }
    }

    @Test
    public void aSessionOutsideTheUsersConferencesCannotBeAdded() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        UserConference ai = new UserConference();
        ai.setConferenceId(1);
        ai.setConferenceName("AI");
        // Only AI, conference 1, is stored as the user's conference; the 101 passed here is the
        // same value checkSessionInPlanner is asked about below.
        LocalSettings.setUserConferences(AppHost.app(), new ArrayList<>(Collections.singletonList(ai)), 101);
        // "Sensor networks" belongs to NET only; a link to it opens it as the app's links do
        ((FragmentSwitcher) agenda).switchFragment(R.id.agenda_days_fragment,
                SessionEventListFragment.newInstance(3, R.id.agenda_days_fragment), 0, "Child");
        // Session 3 is Sensor networks; its presentation Tiny sensors appearing marks the session
        // screen as loaded.
        await(agenda, "Tiny sensors");
        TextView button = agenda.findViewById(R.id.session_info_add_del_planner);
        assertEquals("Registered participants only", button.getText().toString());
        // The button is disabled and labelled for registered participants; the click below must
        // leave session 3 out of the planner.
        assertFalse(button.isEnabled());
        button.performClick();
        assertFalse(PlannerActivityProvider.checkSessionInPlanner(AppHost.app(), 3, 101));
    }

    @Test
    public void addingToMyAgendaHandsTheCalendarAppTheRememberedChoice() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        drainStarted();
        // choice 0 (the default) asks; "remember" + Add stores 1 and hands the session over
        tapRow(agenda, "Opening keynote");
        addOrRemove(agenda, R.id.session_info_add_del_planner, "Add to My agenda");
        DialogFragment dialog = (DialogFragment) agenda.getSupportFragmentManager().findFragmentByTag("Dialog");
        ((CheckBox) dialog.getView().findViewById(R.id.calendar_checkbox)).setChecked(true);
        dialogButton(agenda, R.id.calendar_add_button);
        // Checking the remember box before Add stores choice 1 in the My Agenda preference.
        assertEquals("1", Preferences.getMyAgendaPrefs(agenda));
        Intent session = nextStarted();
        // Day 0 is today for venueMillis, so the keynote's 09:00 to 10:30 Warsaw times are
        // compared as epoch millis on the current date.
        assertCalendar(session, "Opening keynote", "Hall A", 0, "09:00", "10:30");
        assertTrue(session.getStringExtra(CalendarContract.Events.DESCRIPTION).startsWith("Event time: "));

        // choice 1 hands a presentation over at once, with its own times and its session's place
        tapRow(agenda, "Machines that learn");
        addOrRemove(agenda, R.id.event_description_add_del_planner, "Add to My agenda");
        // No dialog this time: with choice 1 the calendar intent is started at once.
        assertNull(agenda.getSupportFragmentManager().findFragmentByTag("Dialog"));
        // The presentation keeps its own 09:15 to 10:15, inside the keynote's 09:00 to 10:30, but
        // takes the session's Hall A.
        assertCalendar(nextStarted(), "Machines that learn", "Hall A", 0, "09:15", "10:15");

        // choice 2 adds to My Agenda only
        Preferences.setMyAgendaPrefs(agenda, "2");
        // Two Backs leave the presentation and then the keynote for the agenda list.
        back(agenda);
        back(agenda);
        tapRow(agenda, "Robots in practice");
        addOrRemove(agenda, R.id.session_info_add_del_planner, "Add to My agenda");
        await(agenda, "Remove from My agenda");
        assertNull(agenda.getSupportFragmentManager().findFragmentByTag("Dialog"));
        // With choice 2 no activity at all was started by the add.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void theTimeZoneSwitchShowsLocalTimesFromTheUtcColumns() {
        // The default zone is process-wide, so it is saved here and restored in finally for the
        // tests that follow.
        TimeZone before = TimeZone.getDefault();
        // the device is in New York, six hours behind the venue (Warsaw)
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
            // With the switch off, the keynote shows the venue's own times as stored.
            assertTrue(await(agenda, "Opening keynote").contains("09:00\n10:30\nOpening keynote"));
            CompoundButton local = agenda.findViewById(R.id.timezoneSwitchForActionBar);
            assertTrue(local.isShown());
            // Checking the switch stores the preference and moves times to the device zone: 09:00
            // in Warsaw is 03:00 in New York, six hours back.
            local.setChecked(true);
            AppHost.idle();
            assertTrue(Preferences.getTimeZonePrefs(agenda));
            await(agenda, "03:00\n04:30\nOpening keynote");
            tapRow(agenda, "Opening keynote");
            // The session screen follows the same zone; its date line ends with ", 03:00 -" and
            // the end time goes on the next line.
            assertTrue(await(agenda, "Machines that learn").contains(", 03:00 -\n04:30\n"));
            back(agenda);
            ((CompoundButton) agenda.findViewById(R.id.timezoneSwitchForActionBar)).setChecked(false);
            // Unchecking the switch brings the venue times back on the same list.
            AppHost.idle();
            await(agenda, "09:00\n10:30\nOpening keynote");
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void aHalfHourTimeZoneKeepsItsMinutesInTheAgendaMyAgendaAndNow() {
        TimeZone before = TimeZone.getDefault();
        // the device is in India, UTC+5:30
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
            await(agenda, "Opening keynote");
            // the keynote moves to 18:35-18:55 UTC on its day, 00:05-00:25 on the next day in India;
            // the learning systems session runs from 20 minutes ago for 25 minutes more
            DateTimeFormatter sql = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            // now is taken in UTC to match the _utc columns, which hold yyyy-MM-dd HH:mm:ss text.
            ZonedDateTime now = Instant.now().atZone(ZoneOffset.UTC);
            String day;
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                    agenda.getDatabasePath("techconf").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
                // date(start_time_utc) keeps the keynote's day and replaces only the time: 18:35
                // UTC plus 5:30 is 00:05 the next day in Kolkata, and 18:55 gives 00:25.
                db.execSQL("update tsession set start_time_utc = date(start_time_utc) || ' 18:35:00', "
                        + "end_time_utc = date(start_time_utc) || ' 18:55:00' where id = 1");
                // Session 4 spans 20 minutes before now to 25 minutes after, so it is running
                // while the Now tab is checked.
                db.execSQL("update tsession set start_time_utc = ?, end_time_utc = ? where id = 4",
                        new Object[] {sql.format(now.minusMinutes(20)), sql.format(now.plusMinutes(25))});
                // SQLite's date(x, '1 day') gives the keynote's UTC day plus one, the Kolkata day
                // it now falls on.
                day = DatabaseUtils.stringForQuery(db, "select date(start_time_utc, '1 day') from tsession where id = 1", null);
            }
            ((CompoundButton) agenda.findViewById(R.id.timezoneSwitchForActionBar)).setChecked(true);
            AppHost.idle();
            ViewPager pager = agenda.findViewById(R.id.pager);
            // Page 1 is the next day of the agenda, where the moved keynote now sits with Sensor
            // networks.
            pager.setCurrentItem(1);
            AppHost.idle();
            await(agenda, "Sensor networks");
            assertTrue(dayTexts(agenda, 1).contains("00:05\n00:25\nOpening keynote"));

            tapRow(agenda, "Opening keynote");
            addOrRemove(agenda, R.id.session_info_add_del_planner, "Add to My agenda");
            dialogButton(agenda, R.id.calendar_dont_add_button);
            back(agenda);
            agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(1));
            AppHost.idle();
            // My Agenda shows the keynote at the same shifted 00:05 to 00:25.
            assertTrue(await(agenda, "Opening keynote").contains("00:05\n00:25\n"));
            pager = agenda.findViewById(R.id.pager);
            // java.sql.Date.valueOf reads the day as local midnight, and formatting it as EEE d
            // MMM must match the title of My Agenda's only page.
            assertEquals(new SimpleDateFormat("EEE d MMM").format(java.sql.Date.valueOf(day)), pager.getAdapter().getPageTitle(0));

            // Tab 2 is Now, and Learning systems is session 4, running per the times written
            // above.
            agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(2));
            AppHost.idle();
            await(agenda, "Learning systems");
        } finally {
            TimeZone.setDefault(before);
        }
    }

    @Test
    public void searchFindsSessionsPresentationsAndPeopleFromThreeLetters() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        await(agenda, "Opening keynote");
        drainStarted();
        // 55 posters in the first presentation's session: more than one page of 50
        List<String> posters = new ArrayList<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                agenda.getDatabasePath("techconf").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Each poster copies event 1's session and times under id 1001 to 1055 with sort_index
            // n, so the posters sort as Poster 1 to Poster 55.
            for (int n = 1; n <= 55; n++) {
                posters.add("Poster " + n);
                db.execSQL("insert into event (id, session_id, title, start_time, end_time, sort_index, start_time_utc, end_time_utc)"
                        + " select ?, session_id, ?, start_time, end_time, ?, start_time_utc, end_time_utc from event where id = 1",
                        new Object[] {1000 + n, "Poster " + n, n});
            }
        }
        // the agenda's search field (in the overflow on a narrow screen)
        MenuItem filter = shadowOf(agenda).getOptionsMenu().findItem(R.id.menu_filter_agenda);
        // expandActionView opens the search field whether it sits in the action bar or in the
        // overflow menu.
        filter.expandActionView();
        SearchView field = (SearchView) filter.getActionView();
        // Submitting two letters only shows the minimum-length toast; the assertNull below
        // confirms no search activity was started.
        field.setQuery("ro", true);
        AppHost.idle();
        assertEquals("Type at least 3 letters", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
        field.setQuery("robot", true);
        // robot passes the three-letter minimum, so the submit starts the search activity that
        // follow waits for.
        Activity search = AppHost.follow(SearchSherlockFragmentActivity.class, 15000);

        String found = await(search, "Piotr Wrona");
        assertTrue(found, found.contains("Sessions\n") && found.contains("Robots in practice\n")
                && found.contains("Presentations\n") && found.contains("Robot arms at work\n") && found.contains("Home robots\n")
                && found.contains("People\n"));
        // Opening keynote contains no form of robot, so it must be absent from all three sections.
        assertFalse(found, found.contains("Opening keynote"));

        // two letters do not search: the results stay
        ((TextView) search.findViewById(R.id.searchet)).setText("ke");
        // The search screen's own field and button apply the same three-letter rule as the
        // action-bar field.
        search.findViewById(R.id.searchbt).performClick();
        AppHost.idle();
        assertEquals("Type at least 3 letters", ShadowToast.getTextOfLatestToast());
        // The earlier results are still listed after the rejected query.
        assertTrue(await(search, "Home robots").contains("Robot arms at work"));

        tapRow(search, "Home robots");
        // The presentation's detail screen lists its discussant and its authors.
        String presentation = await(search, "Discussant\nAnna Nowak");
        assertTrue(presentation, presentation.contains("Authors\nJan Kowal"));

        // paged: the list fetches the pages after the first by itself, each poster once
        back(search);
        ((TextView) search.findViewById(R.id.searchet)).setText("Poster");
        search.findViewById(R.id.searchbt).performClick();
        List<String> listed = new ArrayList<>();
        // Every Poster line is collected in screen order; equality with the 1 to 55 list catches
        // both a page that was never fetched and a poster listed twice across pages.
        for (String line : await(search, "Poster 55\n").split("\n")) if (line.startsWith("Poster ")) listed.add(line);
        assertEquals(posters, listed);
    }

    @Test
    public void theNowTabListsTheSessionsRunningNow() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        // a session running now: the downloaded package moves the robots session to half an hour ago .. an hour from now
        Instant now = Instant.now();
        DateTimeFormatter sql = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        ZoneId venue = ZoneId.of("Europe/Warsaw");
        // The session runs from 1800 s before now to 5400 s after, i.e. 30 minutes ago to 90
        // minutes ahead.
        Instant start = now.minusSeconds(1800), end = now.plusSeconds(5400);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
                agenda.getDatabasePath("techconf").getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Both local and UTC columns are written, local in Warsaw time and UTC at offset zero,
            // so either pair names the same instants.
            db.execSQL("update tsession set start_time = ?, end_time = ?, start_time_utc = ?, end_time_utc = ? where id = 2",
                    new Object[] {sql.format(start.atZone(venue)), sql.format(end.atZone(venue)),
                            sql.format(start.atZone(ZoneOffset.UTC)), sql.format(end.atZone(ZoneOffset.UTC))});
        }
        agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(2));
        // The third tab's label is Now.
        assertEquals("Now", agenda.getSupportActionBar().getTabAt(2).getText());
        String running = await(agenda, "Robots in practice");
        // A running session shows under its conference with its hall and a remaining-time text
        // ending in " left".
        assertTrue(running, running.contains("AI\nRobots in practice\n") && running.contains("Hall B") && running.contains(" left"));
        // The closing panel is not running now, so it must not be listed.
        assertFalse(running, running.contains("Closing panel"));
        tapRow(agenda, "Robots in practice");
        await(agenda, "Home robots");
    }

    /** The calendar app's insert intent for an item of the stand-in's congress (times in Europe/Warsaw, days from today). */
    private static void assertCalendar(Intent intent, String title, String place, int day, String start, String end) {
        // The begin and end extras are compared as epoch millis from venueMillis, so times read in
        // the wrong zone fail by whole hours.
        assertEquals(Intent.ACTION_INSERT, intent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, intent.getData());
        assertEquals(title, intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(place, intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(venueMillis(day, start), intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(venueMillis(day, end), intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    }

    /**
     * Today's date plus day, at the given time, read in Europe/Warsaw: e.g. day 0 and 09:00 gives
     * today at 09:00 Warsaw time as an instant.
     */
    private static long venueMillis(int day, String time) {
        return LocalDate.now().plusDays(day).atTime(LocalTime.parse(time))
                .atZone(ZoneId.of("Europe/Warsaw")).toInstant().toEpochMilli();
    }

    private static int trackColour(ExpandableListView elv, int flatPosition) {
        // A fresh row from getView(flatPosition, null); the track view's background must be a
        // ColorDrawable or the cast fails.
        View row = elv.getAdapter().getView(flatPosition, null, elv);
        return ((ColorDrawable) row.findViewById(R.id.sess_track).getBackground()).getColor();
    }

    private static List<String> drawerTitles(ListView drawer) {
        List<String> titles = new ArrayList<>();
        // Index 0, the header, is left out, so the list holds only the titles of NDItem rows.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) titles.add(((NDItem) drawer.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    /** The page of the agenda's pager for day index i. */
    private static View dayView(SherlockFragmentActivityMy agenda, int page) {
        // Looks through the top-level fragments for the pager fragment, then its child fragments
        // for one whose page argument matches and whose view exists.
        for (Fragment f : agenda.getSupportFragmentManager().getFragments()) {
            if (f instanceof AgendaDaysPagerFragment) {
                for (Fragment d : f.getChildFragmentManager().getFragments()) {
                    if (d.getArguments() != null && d.getArguments().getInt("page") == page && d.getView() != null) return d.getView();
                }
            }
        }
        // No matching page with a view means the page has not been created or given its view yet.
        throw new AssertionError("no page " + page);
    }

    private static String dayTexts(SherlockFragmentActivityMy agenda, int page) {
        // The first AdapterView inside the page, the day's list, is read through texts.
        return texts(AppHost.find(dayView(agenda, page), v -> v instanceof AdapterView));
    }

    // ---- screen helpers

    /** The texts the screen shows, a list's rows included (as its adapter gives them), one a line. */
    static String texts(View v) {
        StringBuilder b = new StringBuilder();
        // A view that is not shown adds nothing, and neither do its children.
        if (!v.isShown()) return "";
        if (v instanceof TextView && ((TextView) v).length() > 0) b.append(((TextView) v).getText()).append('\n');
        // An AdapterView is read through its adapter and not its child views, so rows outside the
        // visible area are included; each row comes from a fresh getView.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) b.append(rowTexts(list.getAdapter().getView(i, null, list)));
        } else if (v instanceof ViewGroup) {
            // Other view groups are read child by child, in layout order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return b.toString();
    }

    static String rowTexts(View v) {
        // Adapter rows built by getView are not attached, so isShown would be false; visibility is
        // checked instead, and a row or child that is not VISIBLE adds nothing.
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).length() > 0) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(rowTexts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** Waits until the screen shows this text and returns all it shows. */
    static String await(Activity a, String text) {
        // A one-element array lets the lambda keep the last screen text it read.
        String[] t = new String[1];
        try {
            // Each check stores the screen text before testing it, so the returned string is the
            // one that matched.
            AppHost.waitUntil("'" + text + "' on screen", 15000, () -> (t[0] = texts(a.getWindow().getDecorView())).contains(text));
        } catch (AssertionError e) {
            // On timeout the last screen text is added to the message, showing what was on screen
            // instead.
            throw new AssertionError(e.getMessage() + " in:\n" + t[0]);
        }
        return t[0];
    }

    /** Taps the row of a shown list whose views show this text, as a finger would. */
    static void tapRow(Activity a, String text) {
        // hit holds the list and row index found inside the lambda, as the lambda cannot assign
        // locals.
        Object[] hit = new Object[2];
        AppHost.waitUntil("a row '" + text + "'", 15000, () -> AppHost.find(a.getWindow().getDecorView(), v -> {
            if (!(v instanceof AdapterView) || !v.isShown() || ((AdapterView<?>) v).getAdapter() == null) return false;
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // The text must end a line, e.g. Tiny sensors does not match a row reading Tiny
                // sensors workshop.
                if (rowTexts(list.getAdapter().getView(i, null, list)).contains(text + "\n")) {
                    hit[0] = list;
                    hit[1] = i;
                    return true;
                }
            }
            return false;
        }) != null);
        AdapterView<?> list = (AdapterView<?>) hit[0];
        int pos = (Integer) hit[1];
        View row = list.getAdapter().getView(pos, null, list);
        // The list's item-click path is tried first; if no item-click listener handles it, the row
        // view's own click is used.
        if (!list.performItemClick(row, pos, list.getItemIdAtPosition(pos))) row.performClick();
        AppHost.idle();
    }

    /** How many shown views have this id. */
    static int count(View v, int id) {
        // Counts this view if it has the id and is shown, plus matching views among its
        // descendants.
        int n = v.getId() == id && v.isShown() ? 1 : 0;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), id);
        return n;
    }

    /** The shown text view with exactly this text. */
    static TextView shown(Activity a, String text) {
        // Only a shown TextView whose whole text equals the given text matches, not one merely
        // containing it.
        View v = AppHost.find(a.getWindow().getDecorView(), x -> x instanceof TextView && x.isShown()
                && text.equals(((TextView) x).getText().toString()));
        if (v == null) throw new AssertionError("no '" + text + "' shown");
        return (TextView) v;
    }

    /** The Back key, as the user presses it. */
    static void back(Activity a) {
        // Down then up, so the activity receives a complete key press.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
    }

    /** Forgets the activities started so far (dialogs the app opens on its own at start). */
    static void drainStarted() {
        // Each call removes one started intent; the loop ends once the queue is empty.
        while (shadowOf(AppHost.app()).getNextStartedActivity() != null) {
        }
    }

    static Intent nextStarted() {
        Intent next = shadowOf(AppHost.app()).getNextStartedActivity();
        // Fails when the queue is empty instead of returning null.
        if (next == null) throw new AssertionError("nothing started");
        return next;
    }

    private static void assertView(Intent intent, String url) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(url, intent.getDataString());
    }

    /** Taps the My Agenda button of a session or presentation, which shows this text. */
    static void addOrRemove(Activity a, int buttonId, String label) {
        // Waits until the button exists, is shown and carries the expected label, so a button
        // still showing the old label is not tapped.
        AppHost.waitUntil("the My Agenda button", 15000, () -> {
            TextView b = a.findViewById(buttonId);
            return b != null && b.isShown() && label.equals(b.getText().toString());
        });
        a.findViewById(buttonId).performClick();
        AppHost.idle();
    }

    /** Taps a button of the add-to-calendar dialog that is showing. */
    static void dialogButton(SherlockFragmentActivityMy a, int buttonId) {
        // The dialog is found by its fragment tag Dialog; its view must exist before a button
        // inside it can be clicked.
        DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Dialog");
        if (dialog == null || dialog.getView() == null) throw new AssertionError("no add-to-calendar dialog");
        dialog.getView().findViewById(buttonId).performClick();
        AppHost.idle();
    }

    /** Taps the link with this text in a text view. */
    static void tapLink(TextView t, String name) {
        // The text must be a Spanned; the first ClickableSpan whose covered text equals the name
        // is clicked, and the test fails if none does.
        Spanned s = (Spanned) t.getText();
        for (ClickableSpan c : s.getSpans(0, s.length(), ClickableSpan.class)) {
            if (s.subSequence(s.getSpanStart(c), s.getSpanEnd(c)).toString().equals(name)) {
                c.onClick(t);
                AppHost.idle();
                return;
            }
        }
        throw new AssertionError("no link " + name + " in " + s);
    }
}
