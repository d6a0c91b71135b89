/*
 * Checks that notes are stored under a congress, an item type and an item id. A second persist
 * under the same key replaces the note. Notes for the same item in another congress stay separate.
 * Removal needs only the type and id. A fresh NotesManager reads what another instance wrote, so
 * the notes live in storage reached through the context, not in the instance.
 */
package pl.bramevex.myconf.notes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import pl.bramevex.myconf.AppHost;
import pl.bramevex.myconf.AppTestRunner;
import pl.bramevex.myconf.gson.model.notes.Note;
import pl.bramevex.myconf.user.settings.CurrentCongress;

/** The user's notes: kept per congress and item, replaced, listed and removed. */
@RunWith(AppTestRunner.class)
public class NotesManagerTest {

    @Test
    public void notesAreKeptPerCongressAndItem() {
        Context ctx = AppHost.app();
        CurrentCongress tech = new CurrentCongress(101, null);
        CurrentCongress med = new CurrentCongress(102, null);
        NotesManager notes = new NotesManager();

        // The third call has the same key as the first and replaces its content. The fourth uses
        // the same key under the other congress.
        notes.persist(ctx, tech, new Note("session", 12, "bring slides"));
        notes.persist(ctx, tech, new Note("event", 12, "ask about RAM"));
        notes.persist(ctx, tech, new Note("session", 12, "bring the slides"));
        notes.persist(ctx, med, new Note("session", 12, "other congress"));

        assertEquals("bring the slides", new NotesManager().getNote(ctx, "session", 12, tech).getContent());
        assertEquals("ask about RAM", notes.getNote(ctx, "event", 12, tech).getContent());
        assertNull(notes.getNote(ctx, "session", 13, tech));
        List<Note> all = notes.getNotes(ctx, tech);
        assertEquals(2, all.size());
        // Congress 101 holds two notes, and the session note is listed first.
        assertEquals("session", all.get(0).getType());
        assertEquals(1, notes.getNotes(ctx, med).size());

        // The content is null because removal matches on type and id alone. The note for congress
        // 102 with the same key survives.
        notes.removeNote(ctx, tech, new Note("session", 12, null));
        assertNull(notes.getNote(ctx, "session", 12, tech));
        assertEquals(1, notes.getNotes(ctx, tech).size());
        assertEquals("other congress", notes.getNote(ctx, "session", 12, med).getContent());
        notes.removeNote(ctx, tech, new Note("event", 12, null));
        assertTrue(notes.getNotes(ctx, tech).isEmpty());
    }
}
