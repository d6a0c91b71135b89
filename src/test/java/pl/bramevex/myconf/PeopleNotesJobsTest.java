/*
 * Drives the people, person-page and notes screens from a congress agenda that AppHost opens. It
 * moves between screens through the left drawer, row taps and action-bar menu items, and reuses
 * the waiting, tapping and started-intent helpers of AgendaJobsTest. Before each action whose
 * outgoing intent is checked, the queue of started intents is drained, so that nextStarted returns
 * that action's intent. noteFrom and openFromDrawer follow the activity each step starts, so later
 * assertions act on the new screen.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.bramevex.myconf.AgendaJobsTest.await;
import static pl.bramevex.myconf.AgendaJobsTest.back;
import static pl.bramevex.myconf.AgendaJobsTest.drainStarted;
import static pl.bramevex.myconf.AgendaJobsTest.nextStarted;
import static pl.bramevex.myconf.AgendaJobsTest.rowTexts;
import static pl.bramevex.myconf.AgendaJobsTest.shown;
import static pl.bramevex.myconf.AgendaJobsTest.tapRow;
import static pl.bramevex.myconf.AgendaJobsTest.texts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.activities.SpeakersSherlockFragmentActivity;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.navigationdrawer.NDItem;

/** Jobs inside a congress: people and a person's page, notes. */
@RunWith(AppTestRunner.class)
public class PeopleNotesJobsTest {

    @Test
    public void peopleListFilterAndAPersonsPage() {
        Activity people = openFromDrawer(AppHost.openCongress("techconf"), "Speakers", SpeakersSherlockFragmentActivity.class);
        // await returns the screen's text once the given text is shown. Each name is checked with
        // a trailing newline, so it must end a line of that text and not only appear inside a
        // longer one.
        String all = await(people, "Marta Zielinska");
        for (String name : new String[] {"Lena Berg", "Jan Kowal", "Eva Lind", "Anna Nowak", "Piotr Wrona"}) {
            assertTrue(all, all.contains(name + "\n"));
        }

        // a person's role badges explain themselves
        ListView list = (ListView) AppHost.find(people.getWindow().getDecorView(), v -> v instanceof ListView && v.isShown() && v.getId() != R.id.left_drawer);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The adapter builds a fresh row for each position, and the badge container is clicked
            // only on the row whose text holds that name.
            if (rowTexts(row).contains("Marta Zielinska\n")) row.findViewById(R.id.speaker_list_icon_container).performClick();
        }
        // Advances the main looper by two seconds, so work posted by the click runs before the
        // window's text is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Each badge shows its first letter apart from the rest of the word, so "Chair" reads as
        // "C" then "hair" in the collected text.
        assertTrue(texts(people.getWindow().getDecorView()).contains("C\nhair\nA\nuthor\nS\npeaker\n"));

        // the filter: names from three letters
        MenuItem filter = Shadows.shadowOf(people).getOptionsMenu().findItem(R.id.menu_filter_people);
        filter.expandActionView();
        SearchView field = (SearchView) filter.getActionView();
        // Submits "ko", two letters, which is below the three-letter minimum, so only the toast
        // appears and the list is left as it was.
        field.setQuery("ko", true);
        AppHost.idle();
        assertEquals("Type at least 3 letters", ShadowToast.getTextOfLatestToast());
        field.setQuery("kowa", true);
        // The wait ends once a row drops out, after which exactly one name must remain.
        AppHost.waitUntil("the filtered list", 15000, () -> !texts(list).contains("Anna Nowak"));
        assertEquals("Jan Kowal\n", texts(list));
        // Collapsing the search field restores the unfiltered list.
        filter.collapseActionView();
        AppHost.waitUntil("the whole list", 15000, () -> texts(list).contains("Anna Nowak"));

        // a person's page left before it has loaded drops its late answer
        AppHost.whileUpdating("techconf", () -> {
            // Opening a page and leaving it at once while the congress updates checks that the
            // late answer does not break the screen that follows.
            tapRow(people, "Anna Nowak");
            back(people);
        });

        // a person's page: e-mail (shown, as the congress says), her presentations and sessions
        drainStarted();
        // Started intents were drained just before this, so the chooser read below is the one from
        // the e-mail tap.
        tapRow(people, "Anna Nowak");
        String page = await(people, "Evaluating models");
        assertTrue(page, page.contains("Anna Nowak\n") && page.contains("E-mail\n") && page.contains("As author\nEvaluating models\n"
                + "As speaker\nMachines that learn\nAs discussant\nHome robots\nSessions\nClosing panel\n"));
        people.findViewById(R.id.presenter_description_email).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent, which carries the address as a one-element
        // array.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"anna.nowak@uni.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        shown(people, "Closing panel").performClick();
        AppHost.idle();
        await(people, "Panel: the next decade");
    }

    @Test
    public void aCongressThatHidesEmailsAndBusinessCardsShowsNeither() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("medsummit");
        ListView drawer = agenda.findViewById(R.id.left_drawer);
        // Index 0 is skipped, as in openFromDrawer; no other drawer entry may be the business
        // cards item for this congress.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            assertFalse("Business cards".equals(((NDItem) drawer.getAdapter().getItem(i)).getTitle()));
        }
        Activity people = openFromDrawer(agenda, "Speakers", SpeakersSherlockFragmentActivity.class);
        tapRow(people, "Lena Berg");
        String page = await(people, "Low dose imaging");
        assertFalse(page, page.contains("E-mail"));
        // The e-mail view must be hidden, not just empty, for this congress.
        assertFalse(people.findViewById(R.id.presenter_description_email).isShown());
    }

    @Test
    public void notesOnASessionAndAPresentationAreWrittenEditedSharedListedAndDeleted() {
        SherlockFragmentActivityMy agenda = AppHost.openCongress("techconf");
        tapRow(agenda, "Opening keynote");
        await(agenda, "Machines that learn");
        Activity note = noteFrom(agenda);
        // The editor's subtitle names the session the note belongs to.
        assertEquals("Opening keynote", ((AppCompatActivity) note).getSupportActionBar().getSubtitle());
        type(note, "Ask about datasets");
        AppHost.menu(note, R.id.note_menu_save);
        assertEquals("Note saved.", ShadowToast.getTextOfLatestToast());
        // Saving both shows the toast and finishes the editor.
        assertTrue(note.isFinishing());

        // opened again it holds the text: shared, then edited and kept on Back
        Activity again = noteFrom(agenda);
        // The stored text loads asynchronously, so the test waits for it before sharing or
        // retyping.
        AppHost.waitUntil("the stored note", 15000, () -> "Ask about datasets".equals(editor(again).getText().toString()));
        drainStarted();
        AppHost.menu(again, R.id.note_menu_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Shared text is the subtitle, a blank line, then the note, for example "Opening
        // keynote\n\nAsk about datasets".
        assertEquals("Opening keynote\n\nAsk about datasets", share.getStringExtra(Intent.EXTRA_TEXT));
        type(again, "Ask about datasets and code");
        // Back without Save still keeps the edit, which the notes list checks later by showing
        // "and code".
        back(again);
        assertTrue(again.isFinishing());

        tapRow(agenda, "Machines that learn");
        await(agenda, "KEYNOTE SLIDES");
        Activity presentationNote = noteFrom(agenda);
        assertEquals("Machines that learn", ((AppCompatActivity) presentationNote).getSupportActionBar().getSubtitle());
        type(presentationNote, "Slides are online");
        drainStarted();
        AppHost.menu(presentationNote, R.id.note_menu_share);
        assertEquals("Machines that learn\n\nSlides are online", nextStarted().getStringExtra(Intent.EXTRA_TEXT));
        // This note is never saved from the menu, yet the list below shows it, so Back stores it.
        back(presentationNote);

        // the notes list (drawer) shows both; a note deleted from its editor leaves it
        Activity list = openFromDrawer(agenda, "Notes", NotesFragmentActivity.class);
        String notes = await(list, "Slides are online");
        assertTrue(notes, notes.contains("Note for Opening keynote\n") && notes.contains("Ask about datasets and code\n")
                && notes.contains("Note for Machines that learn\n"));
        tapRow(list, "Note for Machines that learn");
        // Tapping a list row starts a new editor for that note.
        Activity edit = AppHost.follow(NotesFragmentActivity.class, 15000);
        AppHost.waitUntil("the stored note", 15000, () -> "Slides are online".equals(editor(edit).getText().toString()));
        AppHost.menu(edit, R.id.note_menu_delete);
        AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
        // The delete confirmation's positive button removes the note and finishes the editor.
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(edit.isFinishing());
        // A new list activity is started so the notes are read afresh after the deletion.
        String left = await(AppHost.start(new Intent(AppHost.app(), NotesFragmentActivity.class)), "Note for Opening keynote");
        assertFalse(left, left.contains("Machines that learn"));
    }

    /** The notes item of a session's or presentation's menu, and the editor it opens. */
    private static Activity noteFrom(SherlockFragmentActivityMy screen) {
        // Clears earlier started intents so that the intent followed next comes from this menu
        // tap.
        drainStarted();
        AppHost.menu(screen, R.id.event_menu_notes);
        Activity note = AppHost.follow(NotesFragmentActivity.class, 15000);
        // A non-null subtitle marks the note's owner as loaded, and the callers rely on it before
        // reading or typing.
        AppHost.waitUntil("the note to load", 15000,
                () -> ((AppCompatActivity) note).getSupportActionBar().getSubtitle() != null);
        return note;
    }

    private static EditText editor(Activity note) {
        return note.findViewById(R.id.note_edittext);
    }

    private static void type(Activity note, String text) {
        editor(note).setText(text);
    }

    /** Opens a screen from the drawer of a congress screen, as the user picks it. */
    static <T extends Activity> T openFromDrawer(Activity screen, String title, Class<T> type) {
        ListView drawer = screen.findViewById(R.id.left_drawer);
        // performItemClick receives the row, its position and the same value as id, as a user's
        // pick would.
        for (int i = 1; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            if (title.equals(((TextView) row.findViewById(R.id.list_nav_title)).getText().toString())) {
                drawer.performItemClick(row, i, i);
                return AppHost.follow(type, 15000);
            }
        }
        // Fails the test when no drawer row has that exact title.
        throw new AssertionError("no drawer item " + title);
    }
}
