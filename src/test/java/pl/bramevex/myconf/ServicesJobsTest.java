/*
 * Drives the app's screens through Robolectric against the StandIn server, one test per feature,
 * followed by private helpers that find views, tap rows and wait. Each test opens a congress
 * through AppHost.openCongress, acts on views with click, tapListRow or menu items, and waits with
 * AppHost.waitUntil or waitFor while the main looper runs. Network state is faked by network(),
 * time on the main looper is moved on by tenMinutes(), and the server side is checked over plain
 * HTTP with http(), recorded() and standInVotes(). Some tests change shared state, namely the
 * hidden-ratings flag, the default time zone and the package version the server offers, and put it
 * back in finally blocks.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.CalendarContract;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.bramevex.myconf.activities.AboutView;
import pl.bramevex.myconf.activities.B2MatchAccountDialog;
import pl.bramevex.myconf.activities.ChatAccountDialog;
import pl.bramevex.myconf.activities.ExternalSurveysActivity;
import pl.bramevex.myconf.activities.InboxSherlockFragmentActivity;
import pl.bramevex.myconf.activities.MyProgressDialog;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.activities.SearchSherlockFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.activities.StatsQuestionDialog;
import pl.bramevex.myconf.activities.StreamsSherlockFragmentActivity;
import pl.bramevex.myconf.activities.UpdateQuestionDialog;
import pl.bramevex.myconf.chat.ChatCommon;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.firebase.service.C4MFirebaseMessagingService;
import pl.bramevex.myconf.fragments.ChatFragment;
import pl.bramevex.myconf.fragments.EventDescriptionFragment;
import pl.bramevex.myconf.fragments.InboxDetailsFragment;
import pl.bramevex.myconf.fragments.SessionEventListFragment;
import pl.bramevex.myconf.fragments.dialogs.ChatAccountDialogFragment;
import pl.bramevex.myconf.fragments.dialogs.RateDialog;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.push.PushHistory;
import pl.bramevex.myconf.ratings.Ratings;
import pl.bramevex.myconf.stats.SendDownloadStatTask;
import pl.bramevex.myconf.surveys.external.SurveyStorageHelper;
import pl.bramevex.myconf.user.settings.LocalSettings;

import standin.StandIn;

/**
 * The services' jobs from the launcher against the stand-in: ratings, chat, push and inbox,
 * b2match, external surveys, data updates, preferences, usage statistics, about; then the rules
 * they rest on.
 */
@RunWith(AppTestRunner.class)
public class ServicesJobsTest {

    /**
     * Catalogue id of techconf where an int id is passed; push data and URLs repeat it as the text
     * 101.
     */
    private static final int TECHCONF = 101;

    // ---- ratings --------------------------------------------------------------------------------

    @Test
    public void ratingASessionAndAPresentationReachesTheStandIn() throws Exception {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        // Both static flags must be true before the session and paper rate buttons are used;
        // waitUntil fails after 10 s otherwise.
        AppHost.waitUntil("the rating flags", 10000, () -> Ratings.forSessions && Ratings.forPapers);
        SessionEventListFragment session = openSession(agenda, "Opening keynote");

        // Offline, the rate button only says so.
        network(null);
        // With no active network the button only shows the offline toast, and no fragment tagged
        // rateDialog is added.
        click(agenda, R.id.session_info_rate_button);
        assertEquals(agenda.getString(R.string.session_event_list_view_offline_mode), ShadowToast.getTextOfLatestToast());
        assertNull(session.getChildFragmentManager().findFragmentByTag("rateDialog"));
        // Restores a connected mobile network for the rest of the test.
        network(ConnectivityManager.TYPE_MOBILE);

        click(agenda, R.id.session_info_rate_button);
        // The dialog is a child fragment of the session page, so it is looked up in the page's
        // child manager, not the activity's.
        RateDialog dialog = (RateDialog) session.getChildFragmentManager().findFragmentByTag("rateDialog");
        // No stars yet: nothing to send.
        assertFalse(dialog.getDialog().findViewById(R.id.rate_dialog_rate_button).isEnabled());
        // A comment over 300 characters is refused and nothing is sent.
        rate(dialog, 4, new String(new char[301]).replace('\0', 'x'));
        assertEquals(agenda.getString(R.string.rating_dialog_edit_comment_too_long), ShadowToast.getTextOfLatestToast());
        // clicked stays false, so the refused submit was not counted as sent.
        assertFalse(dialog.clicked);
        rate(dialog, 4, "Clear and short.");
        String nov = shownStats(agenda, R.id.session_info_stats_view, R.id.session_info_stats_nov);
        // The vote count shown after sending must equal the one the server holds for session 1,
        // read straight from its stats.
        assertEquals(standInVotes("session", 1), nov);
        // After voting, the rate button is GONE so the same session cannot be rated twice.
        assertEquals(View.GONE, agenda.findViewById(R.id.session_info_rate_button).getVisibility());

        tapListRow(agenda, "Machines that learn");
        // isShown is true only when the button and every ancestor are visible, so the presentation
        // page has to be fully on screen.
        AppHost.waitUntil("the presentation", 10000, () -> fragment(agenda, EventDescriptionFragment.class) != null
                && agenda.findViewById(R.id.event_description_rate_button) != null
                && agenda.findViewById(R.id.event_description_rate_button).isShown());
        click(agenda, R.id.event_description_rate_button);
        EventDescriptionFragment presentation = fragment(agenda, EventDescriptionFragment.class);
        // Five stars and an empty comment; this dialog is a child fragment of the presentation
        // page.
        rate((RateDialog) presentation.getChildFragmentManager().findFragmentByTag("rateDialog"), 5, "");
        nov = shownStats(agenda, R.id.event_description_stats_view, R.id.event_description_stats_nov);
        assertEquals(standInVotes("paper", 1), nov);

        // Back on the session, its vote is remembered: results, no second vote.
        back(agenda);
        AppHost.waitUntil("the session again", 10000, () -> agenda.findViewById(R.id.session_info_stats_view) != null
                && agenda.findViewById(R.id.session_info_stats_view).isShown());
        // isShown is false for a GONE button or a hidden ancestor, so either way no second vote is
        // offered.
        assertFalse(agenda.findViewById(R.id.session_info_rate_button).isShown());
    }

    @Test
    public void hiddenRatingResultsOnlySayVoted() throws Exception {
        // try/finally puts Ratings.hideRatings back even when an assertion fails.
        try {
            SherlockFragmentActivityMy agenda = AppHost.openCongress("geoforum");
            // Only paper ratings are used in geoforum here, so only forPapers is awaited.
            AppHost.waitUntil("the rating flags", 10000, () -> Ratings.forPapers);
            openSession(agenda, "Ocean currents");
            tapListRow(agenda, "Drifting buoys");
            AppHost.waitUntil("the presentation", 10000, () -> agenda.findViewById(R.id.event_description_rate_button) != null
                    && agenda.findViewById(R.id.event_description_rate_button).isShown());
            click(agenda, R.id.event_description_rate_button);
            rate((RateDialog) fragment(agenda, EventDescriptionFragment.class).getChildFragmentManager().findFragmentByTag("rateDialog"), 3, "");
            // With results hidden, the votes field shows a thank-you text instead of a count and
            // the rate field shows Voted.
            assertEquals("Thank you!", shownStats(agenda, R.id.event_description_stats_view, R.id.event_description_stats_nov));
            assertEquals("Voted", ((TextView) agenda.findViewById(R.id.event_description_stats_rate)).getText().toString());
        } finally {
            // The app keeps this flag in a static field, which outlives a Robolectric test.
            Ratings.hideRatings = false;
        }
    }

    // ---- chat ------------------------------------------------------------------------------------

    @Test
    public void chatOfASessionAndAPresentationLoadsTheirRooms() throws Exception {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        openSession(agenda, "Opening keynote");

        // No nickname yet: the chat asks for one; a too-short one is refused.
        AppHost.menu(agenda, R.id.event_menu_chat);
        // fragment() searches the whole fragment tree, child managers included, so the dialog is
        // found wherever it is attached.
        ChatAccountDialogFragment ask = fragment(agenda, ChatAccountDialogFragment.class);
        assertNotNull("the nickname dialog", ask);
        EditText nick = ask.getDialog().findViewById(R.id.chat_user_login);
        View ok = ask.getDialog().findViewById(R.id.chat_ok_button);
        assertFalse(ok.isEnabled());
        // A two-letter nickname leaves OK disabled and the three-letter one below enables it.
        nick.setText("Ew");
        assertFalse(ok.isEnabled());
        nick.setText("Ewa");
        assertTrue(ok.isEnabled());
        ok.performClick();
        // Runs pending main-looper work so the chat opened after OK is attached before it is
        // checked.
        AppHost.idle();
        // Room 1 of type session, opened with the nickname just entered.
        assertRoom(agenda, "session", 1, "Ewa");

        // the nickname from the settings is the one the next chat uses.
        shadowOf(agenda).clickMenuItem(R.id.menuSettings);
        // follow returns the Preferences activity the menu tap started, waiting up to 10 s for it.
        Preferences settings = AppHost.follow(Preferences.class, 10000);
        tapPreference(settings, "chat_nickname_preference");
        ChatAccountDialog nickname = AppHost.follow(ChatAccountDialog.class, 10000);
        EditText field = nickname.findViewById(R.id.chat_user_login);
        // The settings dialog shows the nickname saved through the chat's own dialog.
        assertEquals("Ewa", field.getText().toString());
        // A leading apostrophe keeps OK disabled; the following "Ewa K" shows a space is accepted.
        field.setText("'A");
        assertFalse(nickname.findViewById(R.id.chat_ok_button).isEnabled());
        field.setText("Ewa K");
        nickname.findViewById(R.id.chat_ok_button).performClick();
        // OK closes the dialog activity, so isFinishing is already true.
        assertTrue(nickname.isFinishing());

        back(agenda);
        tapListRow(agenda, "Machines that learn");
        AppHost.waitUntil("the presentation", 10000, () -> fragment(agenda, EventDescriptionFragment.class) != null);
        AppHost.menu(agenda, R.id.event_menu_chat);
        // The presentation's chat carries the nickname changed in the settings, so both places use
        // the same stored value.
        assertRoom(agenda, "presentation", 1, "Ewa K");
    }

    @Test
    public void chatOpensFromEveryScreenThatOffersIt() throws Exception {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        // With a nickname saved up front, none of the screens below asks for one.
        ChatCommon.saveUserNickname(AppHost.app(), "Ewa");

        // Search, started as the agenda's search field starts it.
        SearchSherlockFragmentActivity search = (SearchSherlockFragmentActivity) AppHost.start(
                new Intent(agenda, SearchSherlockFragmentActivity.class).putExtra("textToSearch", "keynote"));
        tapListRow(search, "Opening keynote");
        // Each screen hosts the session page in its own fragment manager, so fragment() is called
        // on that screen.
        AppHost.waitUntil("the session page", 10000, () -> fragment(search, SessionEventListFragment.class) != null);
        AppHost.menu(search, R.id.event_menu_chat);
        assertRoom(search, "session", 1, "Ewa");

        // People: a chair's page links to the session.
        SpeakersSherlockFragmentActivity people = fromDrawer(search, R.string.agenda_tabs_view_button_speakers, SpeakersSherlockFragmentActivity.class);
        tapListRow(people, "Marta Zielinska");
        // waitShown returns the link's view once it is on screen, and that view is clicked
        // directly.
        waitShown(people, "Opening keynote").performClick();
        AppHost.waitUntil("the session page", 10000, () -> fragment(people, SessionEventListFragment.class) != null);
        AppHost.menu(people, R.id.event_menu_chat);
        assertRoom(people, "session", 1, "Ewa");

        // Streams: the presentation with a stream.
        StreamsSherlockFragmentActivity streams = fromDrawer(people, R.string.main_app_tabs_view_button_streams, StreamsSherlockFragmentActivity.class);
        tapListRow(streams, "Machines that learn");
        // The streams screen opens the presentation page, not a session page, so its chat room
        // type is presentation.
        AppHost.waitUntil("the presentation", 10000, () -> fragment(streams, EventDescriptionFragment.class) != null);
        AppHost.menu(streams, R.id.event_menu_chat);
        assertRoom(streams, "presentation", 1, "Ewa");
    }

    // ---- push and inbox -----------------------------------------------------------------------

    @Test
    public void pushMessageIsStoredNotifiedAndReadInTheInbox() throws Exception {
        AppHost.openCongress("techconf");
        // setupService creates the messaging service so onMessageReceived can be called directly
        // with a built message.
        C4MFirebaseMessagingService service = Robolectric.setupService(C4MFirebaseMessagingService.class);
        long sent = System.currentTimeMillis();
        // A push for congress 101, the open congress, with a timestamp, the inbox action and a
        // matching topic.
        service.onMessageReceived(push(sent, "Room change", "The keynote moves to Hall B.", "c4me_open_inbox", "C4ME101", "101"));

        Notification n = shadowOf(notifications()).getNotification(20);
        assertNotNull("the push is notified", n);
        assertEquals("Room change", n.extras.getString(Notification.EXTRA_TITLE));
        // The notification's channel id must resolve to a registered channel, which Android 8 and
        // later require for a notification to be shown.
        assertNotNull(notifications().getNotificationChannel(n.getChannelId()));
        // Sending the content intent opens the inbox as a tap on the notification would.
        n.contentIntent.send();
        InboxSherlockFragmentActivity inbox = AppHost.follow(InboxSherlockFragmentActivity.class, 10000);
        AppHost.waitUntil("the message in the inbox", 10000, () -> shown(inbox, "The keynote moves to Hall B.") != null);
        // Tapping the row opens the details fragment, which must show title and body together.
        tapListRow(inbox, "The keynote moves to Hall B.");
        AppHost.waitUntil("the message on its own", 10000, () -> fragment(inbox, InboxDetailsFragment.class) != null
                && shown(inbox, "Room change") != null && shown(inbox, "The keynote moves to Hall B.") != null);

        // A push for another congress is kept but not notified; one without its timestamp is dropped.
        notifications().cancelAll();
        // Congress 102 is not the open congress: its push is stored in its own history but not
        // notified.
        service.onMessageReceived(push(sent + 1, "Programme", "Online now.", "c4me_open_inbox", "C4ME102", "102"));
        // A null timestamp leaves the key out, so this push is dropped and congress 101 still has
        // one message.
        service.onMessageReceived(push(null, "Broken", "No time.", "c4me_open_inbox", "C4ME101", "101"));
        // cancelAll cleared the first notification, so a count of 0 means neither push was
        // notified.
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(1, PushHistory.INSTANCE.getMessages(AppHost.app(), 102).size());
        assertEquals(1, PushHistory.INSTANCE.getMessages(AppHost.app(), TECHCONF).size());
    }

    // ---- b2match --------------------------------------------------------------------------------

    @Test
    public void b2matchMeetingsGoToTheChosenCalendarAndMyAgenda() {
        // The device has two calendars and the user allows the app to use them.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // A fake calendars cursor with two rows; the second, id "7", is the one that spinner
        // position 1 picks below.
        RoboCursor calendars = new RoboCursor();
        calendars.setColumnNames(Arrays.asList("_id", "calendar_displayName"));
        calendars.setResults(new Object[][] {{"1", "Personal"}, {"7", "Work"}});
        ShadowContentResolver resolver = shadowOf(AppHost.app().getContentResolver());
        // Queries on the calendars URI return this cursor, so the app's calendar choices come from
        // it.
        resolver.setCursor(Uri.parse("content://com.android.calendar/calendars"), calendars);

        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        // Opening techconf brings up the b2match account dialog, whose activity is followed here.
        B2MatchAccountDialog account = AppHost.follow(B2MatchAccountDialog.class, 10000);
        EditText id = account.findViewById(R.id.b2match_user_id);
        View ok = account.findViewById(R.id.b2match_ok_button);
        id.setText("anna-42");
        assertFalse("an id with other characters is refused", ok.isEnabled());
        id.setText("anna42");
        ((CheckBox) account.findViewById(R.id.b2match_add_to_cal)).setChecked(true);
        ((Spinner) account.findViewById(R.id.b2match_user_calendar)).setSelection(1);
        // OK with add-to-calendar checked and the second calendar picked makes the app insert each
        // meeting into calendar 7.
        ok.performClick();

        // events() keeps only the resolver's recorded inserts into the events URI; the first
        // account has two meetings.
        AppHost.waitUntil("the meetings in the calendar", 20000, () -> events(resolver).size() == 2);
        ContentValues first = events(resolver).get(0);
        assertEquals(7, (int) first.getAsInteger(CalendarContract.Events.CALENDAR_ID));
        assertEquals("Meeting with Jan Kowal", first.getAsString(CalendarContract.Events.TITLE));
        // DTSTART is epoch millis of today at 11:00 in Europe/Warsaw, matching the meeting's begin
        // time read with its zone.
        assertEquals(LocalDate.now().atTime(11, 0).atZone(ZoneId.of("Europe/Warsaw")).toInstant().toEpochMilli(),
                (long) first.getAsLong(CalendarContract.Events.DTSTART));

        // The second tab of the action bar must list the meeting too.
        agenda.getSupportActionBar().selectTab(agenda.getSupportActionBar().getTabAt(1));
        waitShown(agenda, "Meeting with Jan Kowal");

        // Another account from the settings: its meetings replace the first one's in the calendar.
        shadowOf(agenda).clickMenuItem(R.id.menuSettings);
        tapPreference(AppHost.follow(Preferences.class, 10000), "b2match_preference");
        account = AppHost.follow(B2MatchAccountDialog.class, 10000);
        ((EditText) account.findViewById(R.id.b2match_user_id)).setText("piotr7");
        account.findViewById(R.id.b2match_ok_button).performClick();
        // Three inserts in total and two delete statements recorded: the first account's entries
        // are removed and the second account's meeting is added.
        AppHost.waitUntil("the second account's meeting", 20000, () -> events(resolver).size() == 3
                && resolver.getDeleteStatements().size() == 2);
        // The third insert is the second account's meeting.
        assertEquals("Meeting with Anna Nowak", events(resolver).get(2).getAsString(CalendarContract.Events.TITLE));
    }

    // ---- external surveys -----------------------------------------------------------------------

    @Test
    public void surveysFromTheStandInAreNotifiedListedAndOpened() throws Exception {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        Notification[] n = new Notification[1];
        // Assigns inside the condition so the notification found is kept for the steps below.
        AppHost.waitUntil("the surveys notification", 20000,
                () -> (n[0] = shadowOf(notifications()).getNotification(SurveyStorageHelper.SURVEYS_NOTIFICATION_ID)) != null);
        assertNotNull(notifications().getNotificationChannel(n[0].getChannelId()));
        ListView drawer = agenda.findViewById(R.id.left_drawer);
        // listHas renders every adapter row of the drawer to look for the surveys entry, so rows
        // scrolled out of view count too.
        AppHost.waitUntil("the drawer's surveys item", 10000, () -> listHas(drawer, agenda.getString(R.string.main_app_tabs_view_button_surveys)));

        // Clears the started-activities queue so getNextStartedActivity below returns the browser
        // intent and not an earlier one.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        n[0].contentIntent.send();
        ExternalSurveysActivity surveys = AppHost.follow(ExternalSurveysActivity.class, 10000);
        View title = waitShown(surveys, "Opening day feedback");
        // Surveys not started yet or not active are not listed.
        assertNull("not started yet", shown(surveys, "Final survey"));
        assertNull("not active", shown(surveys, "Next year topics"));
        // Only survey id 1 is marked notified; every other survey of techconf stays unnotified.
        for (Survey survey : SurveyStorageHelper.newInstance().get(AppHost.app(), TECHCONF)) {
            assertEquals(survey.getTitle(), survey.getId() == 1, survey.isNotified());
        }

        ((View) title.getParent().getParent()).findViewById(R.id.extsurvey_button_go).performClick();
        // The go button starts a VIEW intent for the survey's URL, which is fetched to confirm it
        // serves that survey.
        Intent browser = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(http("GET", browser.getDataString(), null).contains("Opening day feedback"));
    }

    // ---- data updates ---------------------------------------------------------------------------

    @Test
    public void menuCheckFindsInstallsAndShowsANewerVersion() throws Exception {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        try {
            // The server now offers techconf with this SQL applied, and the returned version is
            // the one expected after install.
            String newer = newerVersion("UPDATE tsession SET name = 'Opening keynote in Hall B' WHERE id = 1;");
            shadowOf(AppHost.app()).clearNextStartedActivities();
            shadowOf(agenda).clickMenuItem(R.id.menuCheckUpdate);
            assertEquals(agenda.getString(R.string.update_checking_updates), ShadowToast.getTextOfLatestToast());
            // Waits for the progress dialog, the stored delta version to equal the new one, and
            // the dialog to close.
            awaitInstalled(newer);
            tapListRow(agenda, "Opening keynote");
            // The renamed session shows the new package's data is what the screen reads.
            waitShown(agenda, "Opening keynote in Hall B");

            // Nothing newer: the check says so.
            shadowOf(agenda).clickMenuItem(R.id.menuCheckUpdate);
            // A second check finds nothing newer and reports it in a toast.
            AppHost.waitUntil("the newest-data message", 10000,
                    () -> agenda.getString(R.string.update_got_newest).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Serves the plain package again even on failure, so later tests do not see the
            // changed data.
            newerVersion("");
        }
    }

    @Test
    public void automaticCheckNotifiesOffWifiAndDownloadsOnWifi() throws Exception {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        try {
            String newer = newerVersion("UPDATE tsession SET name = 'Sensor networks 2' WHERE id = 3;");
            // Moving the looper on ten minutes lets the agenda's periodic work run once more.
            tenMinutes();
            Notification[] n = new Notification[1];
            AppHost.waitUntil("the update notification", 20000, () -> (n[0] = shadowOf(notifications()).getNotification(10)) != null);
            // At this point only the notification exists; the new version is not installed yet.
            assertFalse(newer.equals(LocalSettings.getCongressDeltaVersion(AppHost.app(), "techconf")));
            assertNotNull(notifications().getNotificationChannel(n[0].getChannelId()));
            shadowOf(AppHost.app()).clearNextStartedActivities();
            n[0].contentIntent.send();
            UpdateQuestionDialog question = AppHost.follow(UpdateQuestionDialog.class, 10000);
            AppHost.shown(question, agenda.getString(R.string.update_question));
            AppHost.tap(question.findViewById(R.id.question_download_button));
            // The dialog's result is passed back to the agenda by hand, so the download it asked
            // for starts.
            shadowOf(agenda).receiveResult(question.getIntent(), shadowOf(question).getResultCode(), shadowOf(question).getResultIntent());
            awaitInstalled(newer);

            String newest = newerVersion("UPDATE tsession SET name = 'Sensor networks 3' WHERE id = 3;");
            // On Wi-Fi the next periodic run installs the newer version without a notification or
            // question.
            network(ConnectivityManager.TYPE_WIFI);
            tenMinutes();
            awaitInstalled(newest);
        } finally {
            newerVersion("");
        }
    }

    // ---- preferences ----------------------------------------------------------------------------

    @Test
    public void preferencesChangeWhatTheScreensDo() throws Exception {
        // Saves the default zone so finally can restore it; the default is JVM-wide and would
        // outlive the test.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        try {
            shadowOf(agenda).clickMenuItem(R.id.menuSettings);
            Preferences settings = AppHost.follow(Preferences.class, 10000);
            // Taps auto_update, change_time_zone and add_to_cal in turn; the dialog opened by the
            // last one gets item 1 picked.
            tapPreference(settings, "auto_update");
            tapPreference(settings, "change_time_zone");
            tapPreference(settings, "add_to_cal");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            AppHost.idle();

            // Automatic update off: a newer version is not even looked for.
            String newer = newerVersion("UPDATE tsession SET name = 'Closing panel 2' WHERE id = 5;");
            tenMinutes();
            // settle gives background work time to act before asserting that nothing happened.
            settle();
            assertNull(shadowOf(notifications()).getNotification(10));
            assertFalse(newer.equals(LocalSettings.getCongressDeltaVersion(AppHost.app(), "techconf")));

            // Times in the device's zone: 09:00 in Poznan.
            openSession(agenda, "Opening keynote");
            // Expected text: 09:00 Warsaw time today converted to UTC, which gives "07:00" in
            // summer and "08:00" in winter.
            String local = LocalDate.now().atTime(9, 0).atZone(ZoneId.of("Europe/Warsaw"))
                    .withZoneSameInstant(ZoneId.of("UTC")).toLocalTime().toString();
            AppHost.waitUntil("the session's time in UTC", 10000, () -> textShownContaining(agenda, local));

            // Always add to the calendar: no question, the calendar app is asked at once.
            shadowOf(AppHost.app()).clearNextStartedActivities();
            // With add-to-calendar set to always, the button starts an ACTION_INSERT calendar
            // intent at once and no dialog tagged Dialog appears.
            click(agenda, R.id.session_info_add_del_planner);
            Intent calendar = shadowOf(AppHost.app()).getNextStartedActivity();
            assertEquals(Intent.ACTION_INSERT, calendar.getAction());
            assertEquals("Opening keynote", calendar.getStringExtra(CalendarContract.Events.TITLE));
            assertNull(agenda.getSupportFragmentManager().findFragmentByTag("Dialog"));
        } finally {
            TimeZone.setDefault(zone);
            newerVersion("");
        }
    }

    // ---- usage statistics -----------------------------------------------------------------------

    @Test
    public void usageStatisticsReachTheStandInAndWaitWhileOffline() throws Exception {
        // One second of slack so records made as the test starts still count.
        long start = System.currentTimeMillis() - 1000;
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        // The stats info dialog is up after opening the congress; resumed() finds it among the
        // resumed activities.
        StatsInfoDialog info = resumed(StatsInfoDialog.class);
        info.findViewById(R.id.stats_ok_button).performClick();
        assertTrue(info.isFinishing());
        // The recorded body must carry congress 101 as a JSON field.
        AppHost.waitUntil("the download stat", 20000, () -> recorded("/stats/download", start, "\"congress\":101"));

        // A session added to My Agenda is logged; offline the log waits, online it is sent.
        String uuid = LocalSettings.getStatsUUID(AppHost.app(), "techconf");
        openSession(agenda, "Opening keynote");
        network(null);
        click(agenda, R.id.session_info_add_del_planner);
        // While offline the log stays in the queue file.
        AppHost.waitUntil("the queued log", 10000, () -> queuedLogs().contains("101;ses;1;1;"));
        // The periodic run happens while still offline, so it cannot send.
        tenMinutes();
        settle();
        network(ConnectivityManager.TYPE_MOBILE);
        // Nothing with this stats id has reached the server yet.
        assertFalse(recorded("/stats/logs", start, uuid));
        // Back online, the next periodic run sends the queue and empties it.
        tenMinutes();
        AppHost.waitUntil("the log at the stand-in", 20000, () -> recorded("/stats/logs", start, "101;ses;1;1;") && recorded("/stats/logs", start, uuid));
        AppHost.waitUntil("the queue emptied", 10000, () -> queuedLogs().isEmpty());

        // A download stat that cannot be sent is queued and goes at the next start.
        network(null);
        // The server field carries a marker unique to this run, so the stat can be told apart
        // among recorded downloads.
        String marker = "queued-" + uuid;
        new SendDownloadStatTask(AppHost.app(), TECHCONF).execute(new Gson().toJson(new DownloadStatsEntry.StatsBuilder(AppHost.app(),
                agenda.getCurrentCongress()).action("download").congress(TECHCONF).server(marker).build()));
        AppHost.waitUntil("the queued download stat", 10000, () -> !LocalSettings.getAllPendingDownloadsStats(AppHost.app()).isEmpty());
        network(ConnectivityManager.TYPE_MOBILE);
        // Relaunching the app is what sends the queued download stat.
        AppHost.launch();
        AppHost.waitUntil("the queued stat sent", 20000, () -> recorded("/stats/download", start, marker)
                && LocalSettings.getAllPendingDownloadsStats(AppHost.app()).isEmpty());
    }

    @Test
    public void withoutConsentNoStatisticsAreKeptOrSent() throws Exception {
        long start = System.currentTimeMillis() - 1000;
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        shadowOf(agenda).clickMenuItem(R.id.menuSettings);
        tapPreference(AppHost.follow(Preferences.class, 10000), "stats_preference");
        StatsQuestionDialog question = AppHost.follow(StatsQuestionDialog.class, 10000);
        // Declining in the stats question turns stats off for techconf.
        question.findViewById(R.id.question_disable_button).performClick();
        assertFalse(LocalSettings.isStatsEnabled(AppHost.app(), "techconf"));

        String uuid = LocalSettings.getStatsUUID(AppHost.app(), "techconf");
        openSession(agenda, "Opening keynote");
        click(agenda, R.id.session_info_add_del_planner);
        // Even a direct send must neither reach the server nor be queued while stats are off.
        new SendDownloadStatTask(AppHost.app(), TECHCONF).execute(new Gson().toJson(new DownloadStatsEntry.StatsBuilder(AppHost.app(),
                agenda.getCurrentCongress()).action("download").congress(TECHCONF).server("refused-" + uuid).build()));
        tenMinutes();
        settle();
        // An empty string means the queue file is missing or empty.
        assertEquals("", queuedLogs());
        assertTrue(LocalSettings.getAllPendingDownloadsStats(AppHost.app()).isEmpty());
        assertFalse(recorded("/stats/logs", start, uuid));
        assertFalse(recorded("/stats/download", start, "refused-" + uuid));
    }

    // ---- about, licences, rate the app -----------------------------------------------------------

    @Test
    public void aboutLicencesAndRateTheApp() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        shadowOf(AppHost.app()).clearNextStartedActivities();

        shadowOf(agenda).clickMenuItem(R.id.menuAbout);
        AboutView about = AppHost.follow(AboutView.class, 10000);
        about.findViewById(R.id.about_cas_logo).performClick();
        Intent link = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The logo opens a VIEW intent for the URL in the about_cas_url string.
        assertEquals(about.getString(R.string.about_cas_url), link.getDataString());

        shadowOf(agenda).clickMenuItem(R.id.menuLicences);
        Activity licences = AppHost.follow(10000);
        // The licences screen is checked by its activity's class name.
        assertEquals("com.mikepenz.aboutlibraries.ui.LibsActivity", licences.getClass().getName());

        shadowOf(agenda).clickMenuItem(R.id.menuRateApp);
        Intent store = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Rate the app opens a VIEW intent for the store URL from the strings.
        assertEquals(agenda.getString(R.string.google_play_store_c4me_url), store.getDataString());
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static RemoteMessage push(Long timestamp, String title, String body, String action, String topic, String congressId) {
        // Builds a data-only message; a null timestamp leaves that key out, and the message is
        // addressed to "/topics/" plus the topic.
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        if (timestamp != null) data.put("timestamp", String.valueOf(timestamp));
        data.put("action", action);
        data.put("topic", topic);
        data.put("congressId", congressId);
        return new RemoteMessage.Builder("/topics/" + topic).setData(data).build();
    }

    private static NotificationManager notifications() {
        return AppHost.app().getSystemService(NotificationManager.class);
    }

    private static boolean hasText(View v, String text) {
        // The whole text must match exactly; a view whose text is null never matches.
        return v instanceof TextView && ((TextView) v).getText() != null && ((TextView) v).getText().toString().equals(text);
    }

    /** A view on screen showing exactly this text, or null. */
    private static View shown(Activity a, String text) {
        // AppHost.find walks the view tree and returns the first view the predicate accepts.
        return AppHost.find(a.getWindow().getDecorView(), v -> v.isShown() && hasText(v, text));
    }

    /** Taps the list row showing the text, scrolling the lists on screen down to it. */
    private static void tapListRow(Activity a, String text) {
        View[] found = new View[1];
        // Each poll either finds the text or moves every shown list that has rows below its last
        // visible one down by one row, then polls again until waitFor times out.
        waitFor(a, "\"" + text + "\" in a list", () -> {
            if ((found[0] = shown(a, text)) != null) return true;
            AppHost.find(a.getWindow().getDecorView(), v -> {
                // With 12 rows and row 7 the last visible, setSelection(8) brings row 8 into view.
                if (v instanceof AbsListView && v.isShown() && ((AbsListView) v).getLastVisiblePosition() < ((AbsListView) v).getCount() - 1) {
                    ((AbsListView) v).setSelection(((AbsListView) v).getLastVisiblePosition() + 1);
                }
                // Returning false keeps the walk going over every view.
                return false;
            });
            return false;
        });
        // found[0] was set by the poll that returned true.
        tapRow(found[0]);
    }

    /** Taps the list row (of a ListView or ExpandableListView) that holds the view. */
    private static void tapRow(View inRow) {
        View row = inRow;
        while (!(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
        AdapterView<?> list = (AdapterView<?>) row.getParent();
        int position = list.getPositionForView(row);
        // performItemClick with the row's position and id runs the list's item click listener as a
        // tap would.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        AppHost.idle();
    }

    /** Taps a session in the agenda's day list and waits for its page. */
    private static SessionEventListFragment openSession(SherlockFragmentActivityMy agenda, String name) {
        // Clears started activities so callers can read the next one the session page starts.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        tapListRow(agenda, name);
        // Both the fragment and the session's name on screen are required before the page is
        // returned.
        AppHost.waitUntil("the session page", 10000, () -> fragment(agenda, SessionEventListFragment.class) != null
                && shown(agenda, name) != null);
        return fragment(agenda, SessionEventListFragment.class);
    }

    private static View waitShown(Activity a, String text) {
        View[] found = new View[1];
        // Assigns inside the condition so the view found is returned.
        waitFor(a, "\"" + text + "\" on screen", () -> (found[0] = shown(a, text)) != null);
        return found[0];
    }

    /** Waits up to 20 s; on time-out tells what the screen shows. */
    private static void waitFor(Activity a, String what, BooleanSupplier condition) {
        try {
            AppHost.waitUntil(what, 20000, condition);
        } catch (AssertionError e) {
            // On time-out, collects every shown text and each list's height and row count,
            // separated by " | ", then rethrows with the original message.
            StringBuilder b = new StringBuilder();
            AppHost.find(a.getWindow().getDecorView(), v -> {
                if (v instanceof TextView && v.isShown()) b.append(" | ").append(((TextView) v).getText());
                if (v instanceof AdapterView) b.append(" [list ").append(v.getHeight()).append(" rows ").append(((AdapterView<?>) v).getCount()).append("]");
                return false;
            });
            throw new AssertionError(e.getMessage() + "; on screen:" + b);
        }
    }

    private static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // Fails with the view's resource name when it is missing or hidden, instead of a null
        // pointer.
        assertTrue(a.getResources().getResourceEntryName(id) + " shown", v != null && v.isShown());
        v.performClick();
        AppHost.idle();
    }

    /** Picks the stars and comment in the rate dialog and submits. */
    private static void rate(RateDialog dialog, int stars, String comment) {
        assertNotNull("the rate dialog", dialog);
        ((RatingBar) dialog.getDialog().findViewById(R.id.rate_dialog_ratingbar)).setRating(stars);
        ((EditText) dialog.getDialog().findViewById(R.id.rate_dialog_comment)).setText(comment);
        dialog.getDialog().findViewById(R.id.rate_dialog_rate_button).performClick();
        AppHost.idle();
    }

    /** Waits for the rating results of the page and returns the number of votes shown. */
    private static String shownStats(Activity a, int statsView, int novView) {
        AppHost.waitUntil("the rating results", 20000, () -> a.findViewById(statsView) != null && a.findViewById(statsView).isShown());
        // Returns the field as displayed, which is either a count or a message such as "Thank
        // you!".
        return ((TextView) a.findViewById(novView)).getText().toString();
    }

    /** The number of votes the stand-in holds for an item of techconf. */
    private static String standInVotes(String type, int id) throws Exception {
        // Stats of every item of the given type for congress 101, read from the ratings service.
        String stats = http("GET", "https://ratings.example/RatingProxy/resources/rating/stats?congressId=101&type=" + type, null);
        // Captures nov from the object with this id: {"id":1,"avg":4.0,"nov":3} gives "3"; [^}]*
        // keeps the match inside that one object.
        Matcher m = Pattern.compile("\\{\"id\":" + id + ",[^}]*\"nov\":(\\d+)").matcher(stats);
        assertTrue(stats, m.find());
        return m.group(1);
    }

    private static void back(Activity a) {
        // A key down followed by a key up, as a real Back press sends them.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
    }

    /** Taps the row of a preference on the settings screen. */
    private static void tapPreference(PreferenceActivity settings, String key) {
        Preference pref = settings.findPreference(key);
        assertNotNull(key, pref);
        // Preference rows are positions in the root adapter, so the preference's index there is
        // the position to click.
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == pref) {
                settings.getListView().performItemClick(null, i, adapter.getItemId(i));
                AppHost.idle();
                return;
            }
        }
        // Reached only when the preference exists but has no row on this screen.
        throw new AssertionError(key + " not on the settings screen");
    }

    /** The chat on screen loads the stand-in's page of the room, which it initialises with the nickname. */
    private static void assertRoom(FragmentActivity a, String type, int room, String nickname) throws Exception {
        AppHost.waitUntil("the chat", 10000, () -> fragment(a, ChatFragment.class) != null && fragment(a, ChatFragment.class).getView() != null);
        ChatFragment chat = fragment(a, ChatFragment.class);
        // The WebView's last loaded URL names the chat room.
        String url = shadowOf((WebView) chat.getView().findViewById(R.id.chat_webview)).getLastLoadedUrl();
        // The room URL carries congress 101, the type and the room number, followed by a query
        // string.
        assertTrue(url, url.startsWith("https://chat.event-app.example/chat/openchat/101/" + type + "/" + room + "?"));
        // Loading the URL from the test checks that the server serves that room's page.
        String page = http("GET", url, null);
        assertTrue(page, page.contains("Chat " + type + " " + room) && page.contains("function initChatroom"));
        // The nickname is read from the fragment's arguments.
        assertEquals(nickname, chat.getArguments().getString("nickname"));
    }

    /** The activity of the type the app has started and that is up now. */
    private static <T extends Activity> T resumed(Class<T> type) {
        // Only resumed activities count, so one that is finishing or paused is not returned.
        for (Activity a : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            if (type.isInstance(a)) return type.cast(a);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on screen");
    }

    private static List<ContentValues> events(ShadowContentResolver resolver) {
        List<ContentValues> events = new ArrayList<>();
        // Only inserts into the calendar events URI count; other inserts are skipped.
        for (ShadowContentResolver.InsertStatement insert : resolver.getInsertStatements()) {
            if (insert.getUri().equals(CalendarContract.Events.CONTENT_URI)) events.add(insert.getContentValues());
        }
        return events;
    }

    private static boolean listHas(ListView list, String text) {
        return listRow(list, text) >= 0;
    }

    /** The position of the list's row showing the text, or -1. */
    private static int listRow(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        // A list without an adapter gives -1; each row is built fresh with no convertView, so rows
        // off screen are checked too.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (AppHost.find(adapter.getView(i, null, list), v -> hasText(v, text)) != null) return i;
        }
        return -1;
    }

    /** Picks the screen in the drawer of a screen and returns the screen that opens. */
    private static <T extends Activity> T fromDrawer(Activity from, int title, Class<T> type) {
        ListView drawer = from.findViewById(R.id.left_drawer);
        int position = listRow(drawer, from.getString(title));
        assertTrue(from.getString(title) + " in the drawer", position >= 0);
        shadowOf(AppHost.app()).clearNextStartedActivities();
        // Clicks the drawer row by its position and id, then follows the activity it starts.
        drawer.performItemClick(null, position, drawer.getAdapter().getItemId(position));
        return AppHost.follow(type, 10000);
    }

    private static boolean textShownContaining(Activity a, String text) {
        // Substring match, unlike shown(), so a time can be found inside a longer text.
        return AppHost.find(a.getWindow().getDecorView(), v -> v.isShown() && v instanceof TextView
                && ((TextView) v).getText().toString().contains(text)) != null;
    }

    /**
     * Makes the stand-in serve techconf with the SQL applied as a newer package version, and
     * returns that version; an empty SQL serves the package of its data again.
     */
    private static String newerVersion(String sql) throws Exception {
        // PUT with the SQL as body; the answer is the version, trimmed of surrounding whitespace
        // such as a newline.
        return http("PUT", StandIn.BASE + "/sqlites/techconf/version", sql).trim();
    }

    /** The update's progress dialog comes up, the version gets installed and the dialog closes. */
    private static void awaitInstalled(String version) {
        MyProgressDialog progress = AppHost.follow(MyProgressDialog.class, 30000);
        // Both must hold: the stored version equals the expected one and the progress dialog is
        // finishing.
        AppHost.waitUntil("version " + version + " installed", 30000,
                () -> version.equals(LocalSettings.getCongressDeltaVersion(AppHost.app(), "techconf")) && progress.isFinishing());
    }

    /** Lets ten minutes pass on the main looper, so the agenda's periodic work runs once more. */
    private static void tenMinutes() {
        // idleFor moves the looper's clock on and runs every task that falls due within those ten
        // minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
    }

    /** Runs the main looper for a second while background tasks finish. */
    private static void settle() {
        // 1500 ms of wall time, waited with a 5 s ceiling.
        long end = System.currentTimeMillis() + 1500;
        AppHost.waitUntil("a second", 5000, () -> System.currentTimeMillis() > end);
    }

    /** Whether the stand-in recorded, under path and since the time, a call whose body holds the text. */
    private static boolean recorded(String path, long since, String text) {
        try {
            String records = http("GET", StandIn.BASE + path, null);
            // Each match is one record's JSON-escaped body and its time; the group skips escaped
            // quotes inside the body.
            Matcher m = Pattern.compile("\"body\":\"((?:[^\"\\\\]|\\\\.)*)\",\"time\":(\\d+)").matcher(records);
            while (m.find()) {
                // Only records at or after since count; escaped quotes are undone so the text can
                // hold plain quotes such as "congress":101.
                if (Long.parseLong(m.group(2)) >= since && m.group(1).replace("\\\"", "\"").contains(text)) return true;
            }
            return false;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app's queue of usage logs of techconf not yet sent. */
    private static String queuedLogs() {
        File f = new File(AppHost.app().getFilesDir(), "stats_techconf");
        try {
            // A missing queue file reads as an empty string.
            return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static <T extends Fragment> T fragment(FragmentActivity a, Class<T> type) {
        return find(a.getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // Depth-first: the fragment itself if it is of the type and added, then its children,
            // returning the first match.
            if (type.isInstance(f) && f.isAdded()) return type.cast(f);
            T inner = find(f.getChildFragmentManager().getFragments(), type);
            if (inner != null) return inner;
        }
        return null;
    }

    private static void network(Integer type) {
        ConnectivityManager cm = AppHost.app().getSystemService(ConnectivityManager.class);
        // null means no active network; otherwise a connected network of the given type, such as
        // TYPE_MOBILE or TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String http(String method, String url, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        // A body is written only when given, which switches the connection to output mode first.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status other than 200 fails with the URL as the message.
        assertEquals(url, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // transferTo copies the whole response, which is then decoded as UTF-8.
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }
}
