/*
 * Lets the user edit, save, delete and share one note attached to a session or event of the
 * current congress. newInstance packs the note type and id into the arguments, onCreate reads them
 * back, and onActivityCreated starts GetNoteAsyncTask, which loads the stored note (or builds an
 * empty one) plus its label off the UI thread, then fills the editor and action bar. The save,
 * delete and share items and the onStop hook all work on the shared note field, which stays null
 * until that load finishes, so before then none of them writes to storage.
 */
package pl.bramevex.myconf.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.EventModel;
import pl.bramevex.myconf.agenda.model.SessionModel;
import pl.bramevex.myconf.common.SherlockFragmentMy;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.gson.model.notes.Note;
import pl.bramevex.myconf.notes.NotesManager;
import pl.bramevex.myconf.update.LockMultiton;

public class NoteEditFragment extends SherlockFragmentMy {
    private String noteType;
    private int noteId;
    private Note note;
    private EditText noteEditText;

    /**
     * A null type or a zero id throws IllegalStateException; any other id, negative included, is
     * accepted. The options menu is switched on here so the save, delete and share items appear.
     */
    public static NoteEditFragment newInstance(String type, int id) throws IllegalStateException {
        if (type == null || id == 0) {
            throw new IllegalStateException("Can't create a note for null");
        }
        NoteEditFragment fragment = new NoteEditFragment();
        fragment.setHasOptionsMenu(true);

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putInt("id", id);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.note_edit_fragment, container, false);
        noteEditText = (EditText) view.findViewById(R.id.note_edittext);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.notes_menu, menu);

        MenuItem saveItem = menu.findItem(R.id.note_menu_save);
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String noteContent = noteEditText.getText().toString();
                // Returning false leaves the click unhandled, so the normal menu handling still
                // gets it.
                if (note != null && !noteContent.equals(note.getContent())) {
                    // The second test skips writes when both sides are empty: stored null and
                    // typed "" are not equal, but neither has text, so the method returns false
                    // and nothing is persisted.
                    if ((note.getContent() != null && !note.getContent().isEmpty()) || (noteContent != null && !noteContent.isEmpty())) {
                        note.setContent(noteEditText.getText().toString());
                        NotesManager manager = new NotesManager();
                        manager.persist(getContext(), currentCongress, note);
                        Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            // After saving, the screen closes as if Back were pressed; onStop then
                            // calls onBackKeyDownInFragment, which finds the text equal to the
                            // stored content and does not save again.
                            getActivity().onBackPressed();
                        }
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        });

        MenuItem deleteItem = menu.findItem(R.id.note_menu_delete);
        deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Asks for confirmation first; picking no removes nothing, yet the click still
                    // counts as handled.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getActivity().getString(R.string.notes_delete_note))
                            .setMessage(getString(R.string.notes_are_you_sure))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Clearing both the editor and the note's content makes the
                                    // later onStop check see equal empty text, so the deleted note
                                    // is not written back.
                                    noteEditText.setText("");
                                    NotesManager manager = new NotesManager();
                                    if (note != null) {
                                        manager.removeNote(getContext(), currentCongress, note);
                                        note.setContent("");
                                    }

                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        getActivity().onBackPressed();
                                    }
                                }})
                            .setNegativeButton(android.R.string.no, null).show();
                }

                return true;
            }
        });

        MenuItem shareItem = menu.findItem(R.id.note_menu_share);
        shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                String noteContent = noteEditText.getText().toString();
                // The share action is offered if either the stored or the typed content is
                // non-empty. The shared text comes from the editor, not from the note's stored
                // content.
                if (note != null && ((note.getContent() != null && !note.getContent().isEmpty()) || (noteContent != null && !noteContent.isEmpty()))) {
                    // The body is the label, two line breaks, then the typed text, e.g. label
                    // "Keynote" with text "bring slides" gives the title on its own line followed
                    // by the text.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TITLE, note.getLabel());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, note.getLabel() + "\n\n" + noteContent);
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Reads the values newInstance stored; without arguments noteType stays null and noteId stays
     * 0.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = this.getArguments();

        if (args != null && !args.isEmpty()) {
            if (args.containsKey("type")) {
                noteType = args.getString("type");
            }

            if (args.containsKey("id")) {
                noteId = args.getInt("id");
            }
        }
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A note already loaded by this instance is shown straight away instead of reading the
        // database again.
        if (note == null) {
            GetNoteAsyncTask task = new GetNoteAsyncTask();
            task.execute();
        } else {
            noteEditText.setText(note.getContent());
            // Puts the cursor after the last character.
            noteEditText.setSelection(noteEditText.getText().length());
            if (getActionbar() != null) {
                getActionbar().setTitle(getString(R.string.notes_note_for));
                getActionbar().setSubtitle(note.getLabel());
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on every stop keeps edits when the user leaves the screen without pressing save.
        onBackKeyDownInFragment();
    }

    /**
     * Same test as the save item, but it only writes and shows the toast; it does not close the
     * screen.
     */
    public void onBackKeyDownInFragment() {
        String noteContent = noteEditText.getText().toString();
        if (note != null && !noteContent.equals(note.getContent())) {
            if ((note.getContent() != null && !note.getContent().isEmpty()) || (noteContent != null && !noteContent.isEmpty())) {
                note.setContent(noteContent);
                NotesManager manager = new NotesManager();
                manager.persist(getContext(), currentCongress, note);
                Toast.makeText(getContext(), R.string.note_saved, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs the lookup off the UI thread and hands the note to onPostExecute on the UI thread.
     */
    private class GetNoteAsyncTask extends AsyncTask<Void, Void, Note> {

        @Override
        protected Note doInBackground(Void... params) {
            FragmentActivity activity = getActivity();

            // When detached there is no context, so null is returned and onPostExecute leaves the
            // editor as it is.
            if (activity == null) {
                return null;
            }

            currentCongress.getCongressId();
            currentCongress.getCongressObject().getLocalId();

            // The lock is fetched by congress name, so readers of the same congress share it while
            // a holder of its write lock blocks them; it stays held until after closeDatabase.
            ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
            readLock.lock();

            DataBaseHelper helper = DataBaseHelper.getInstance(activity, currentCongress.getCongressObject().getName());
            SQLiteDatabase database = helper.openDatabase();

            NotesManager manager = new NotesManager();
            Note note = manager.getNote(activity, noteType, noteId, currentCongress);

            // A note never stored is created with empty content, so the editor always has an
            // object to save into.
            if (note == null) {
                note = new Note(noteType, noteId, "");
            }

            // Types other than session and event get no label from the agenda here.
            if (note.getType().equals("session")) {
                SessionModel model = AgendaActivityProvider.getSessionInfo(activity, note.getId(), database);
                note.setLabel(model.getSessionName());
            } else if (note.getType().equals("event")) {
                EventModel model = AgendaActivityProvider.getEventInfo(activity, note.getId(), database);
                note.setLabel(model.getTitle());
            }

            helper.closeDatabase();
            readLock.unlock();

            return note;
        }

        @Override
        protected void onPostExecute(Note loadedNote) {
            // Only from this assignment on do the menu handlers and onStop see a note to work
            // with.
            note = loadedNote;
            if (note != null) {
                noteEditText.setText(note.getContent());
                noteEditText.setSelection(noteEditText.getText().length());
                if (getActionbar() != null) {
                    getActionbar().setTitle(getString(R.string.notes_note_for));
                    getActionbar().setSubtitle(note.getLabel());
                }
            }
        }
    }
}
