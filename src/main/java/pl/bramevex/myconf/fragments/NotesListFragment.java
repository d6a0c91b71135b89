/*
 * Lists the notes of the current congress that NotesManager returns, each with its label, a
 * friendly timestamp and up to three lines of content, and opens a note's screen when its row is
 * tapped. On each onStart, unless the database is blocked, GetNotesAsyncTask loads the notes off
 * the UI thread, fills their labels from the agenda, sorts them and stores them in the shared
 * notes field that EfficientAdapter reads. The instance is retained across activity recreation, so
 * the adapter and notes outlive a recreated view, which onCreateView binds to the same adapter.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.NotesFragmentActivity;
import pl.bramevex.myconf.agenda.model.AgendaActivityProvider;
import pl.bramevex.myconf.agenda.model.EventModel;
import pl.bramevex.myconf.agenda.model.SessionModel;
import pl.bramevex.myconf.common.SherlockFragmentActionTab;
import pl.bramevex.myconf.common.Utils;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.gson.model.notes.Note;
import pl.bramevex.myconf.notes.NotesManager;
import pl.bramevex.myconf.update.LockMultiton;

public class NotesListFragment extends SherlockFragmentActionTab {
    private ProgressBar prb;
    private TextView emptyTextView;
    private ListView lv;
    private List<Note> notes;
    private EfficientAdapter eAdapter;

    public NotesListFragment() {
        super();
        // A retained instance is not created again when the activity is recreated, so onCreate,
        // and with it the adapter, runs only once.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notes_list, container,
                false);

        lv = (ListView) view.findViewById(R.id.note_list);
        // The adapter exists already because onCreate runs before onCreateView.
        lv.setAdapter(eAdapter);
        prb = (ProgressBar) view.findViewById(R.id.note_particular_progress_large);
        emptyTextView = (TextView) view.findViewById(R.id.note_empty_list);

        return view;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eAdapter = new EfficientAdapter(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading on every start refreshes the list after a note was changed in the screen a row
        // opens.
        if (!isBlockDatabase()) {
            GetNotesAsyncTask notesAsyncTask = new GetNotesAsyncTask();
            notesAsyncTask.execute();
        }
    }

    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // notes is null until the first load finishes, so no rows show before then.
            if (notes != null) {
                return notes.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the note; rows read the note from notes directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated and its text views cached in a ViewHolder tag only when no
            // recycled row is passed in.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.note, parent, false);

                holder = new ViewHolder();
                holder.body = (TextView) convertView.findViewById(R.id.note_content);
                holder.timestamp = (TextView) convertView.findViewById(R.id.note_timestamp);
                holder.title = (TextView) convertView.findViewById(R.id.note_title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.body.setMaxLines(3);

            final Note note = notes.get(position);
            // A null entry leaves whatever texts the recycled row held.
            if (note != null) {
                Utils.PrettyDate prettyDate = new Utils.PrettyDate(new Date(note.getTimestamp()));
                holder.timestamp.setText(prettyDate.toString());
                holder.title.setText(String.format("%s %s", getString(R.string.notes_note_for), note.getLabel()));
                // Rows without content hide the body so only title and time remain; setting ""
                // also drops text left over from a recycled row.
                if (note.getContent() != null && !note.getContent().isEmpty()) {
                    holder.body.setText(note.getContent());
                    holder.body.setVisibility(View.VISIBLE);
                } else {
                    holder.body.setText("");
                    holder.body.setVisibility(View.GONE);
                }
            }

            // The listener is set again on each bind, so a recycled row opens the note now at its
            // position, passing its type and id as extras.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), NotesFragmentActivity.class);
                    intent.putExtra("type", note.getType());
                    intent.putExtra("id", note.getId());
                    intent.putExtra("fromDrawer", false);
                    startActivity(intent);
                }
            });

            return convertView;

        }
    }

    static class ViewHolder {
        TextView title, timestamp, body;
    }

    private class GetNotesAsyncTask extends AsyncTask<Void, Void, List<Note>> {

        @Override
        protected void onPreExecute() {
            // Hides both the list and the empty message while the progress bar shows.
            emptyTextView.setVisibility(View.GONE);
            lv.setVisibility(View.GONE);
            prb.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<Note> doInBackground(Void... params) {
            FragmentActivity activity = getActivity();

            if (activity == null) {
                return null;
            }

            currentCongress.getCongressId();
            currentCongress.getCongressObject().getLocalId();

            ReentrantReadWriteLock.ReadLock readLock = LockMultiton.getInstance(currentCongress.getCongressObject().getName()).readLock();
            readLock.lock();

            DataBaseHelper helper = DataBaseHelper.getInstance(activity, currentCongress.getCongressObject().getName());
            SQLiteDatabase database = helper.openDatabase();

            NotesManager manager = new NotesManager();
            List<Note> notes = manager.getNotes(activity, currentCongress);

            if (notes != null && !notes.isEmpty()) {
                for (Note note : notes) {
                    // Labels come from the agenda by type: a missing model or name gives the fixed
                    // label "Empty name", and other types keep the label they have.
                    if (note.getType().equals("session")) {
                        SessionModel model = AgendaActivityProvider.getSessionInfo(activity, note.getId(), database);
                        if (model != null && model.getSessionName() != null) {
                            note.setLabel(model.getSessionName());
                        } else {
                            note.setLabel("Empty name");
                        }
                    } else if (note.getType().equals("event")) {
                        EventModel model = AgendaActivityProvider.getEventInfo(activity, note.getId(), database);
                        if (model != null && model.getTitle() != null) {
                            note.setLabel(model.getTitle());
                        } else {
                            note.setLabel("Empty name");
                        }
                    }
                }

                // Orders by Note's own compareTo.
                Collections.sort(notes);
            }

            helper.closeDatabase();
            readLock.unlock();

            return notes;
        }

        @Override
        protected void onPostExecute(List<Note> loadedNotes) {
            notes = loadedNotes;

            // A null result, from a detached activity or from the manager, and an empty list both
            // show the empty message; only a non-empty list refreshes the adapter and shows the
            // list.
            if (notes == null || notes.size() == 0) {
                prb.setVisibility(View.GONE);
                lv.setVisibility(View.GONE);
                emptyTextView.setVisibility(View.VISIBLE);
            } else {
                eAdapter.notifyDataSetChanged();
                emptyTextView.setVisibility(View.GONE);
                prb.setVisibility(View.GONE);
                lv.setVisibility(View.VISIBLE);
            }
        }
    }
}
