package pl.bramevex.myconf.notes;

import android.content.Context;

import java.util.List;

import pl.bramevex.myconf.gson.model.notes.Note;
import pl.bramevex.myconf.user.settings.CurrentCongress;

/**
 * Keeps the user's notes of a congress in the OfflineStorage file "notes_" + congress id, one
 * note per agenda item under the key type + "_" + id (e.g. "session_12").
 */
public class NotesManager {

    private static final String NOTES_FILENAME_PREFIX = "notes_";

    /**
     * Stores the note, replacing the earlier note of the same item.
     */
    public void persist(Context ctx, CurrentCongress currentCongress, Note note) {
        OfflineStorage.put(ctx, getNotesFilename(currentCongress), getKey(note.getType(), note.getId()), note,
                Note.class);
    }

    public void removeNote(Context ctx, CurrentCongress currentCongress, Note note) {
        OfflineStorage.remove(ctx, getNotesFilename(currentCongress), getKey(note.getType(), note.getId()));
    }

    /**
     * The stored note of the item, or null when the item has none.
     */
    public Note getNote(Context ctx, String noteType, int noteId, CurrentCongress currentCongress) {
        return OfflineStorage.get(ctx, getNotesFilename(currentCongress), getKey(noteType, noteId), Note.class);
    }

    /**
     * All notes of the congress, in the order they were first stored; empty when there are none.
     */
    public List<Note> getNotes(Context ctx, CurrentCongress currentCongress) {
        return OfflineStorage.getAll(ctx, getNotesFilename(currentCongress), Note.class);
    }

    private String getNotesFilename(CurrentCongress currentCongress) {
        return NOTES_FILENAME_PREFIX + currentCongress.getCongressId();
    }

    private String getKey(String noteType, int noteId) {
        return noteType + "_" + noteId;
    }
}
