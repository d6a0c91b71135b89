/*
 * Shows a notes screen for one event, identified by the id and name in its arguments. newInstance
 * stores only a positive id and a non-null name, and onCreate reads back whichever keys exist.
 * onCreateView inflates the layout and starts AnimationManager animations on the scroll view and
 * the progress bar. onActivityCreated then shows the event name, the note field and the button,
 * and hides the progress bar.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AnimationManager;
import pl.bramevex.myconf.common.SherlockFragmentMy;

public class EventNotesFragment extends SherlockFragmentMy {
	private static final String D_ID = "event_id";
	private static final String D_NAME = "event_name";

	private int eventId;
	private String eventName;

	private ProgressBar prb;
	private Button eventNoteAdd;
	private EditText eventNote;
	private TextView eventNameTV;
	private ScrollView scrv;

	public static EventNotesFragment newInstance(int eventId, String eventName) {
		EventNotesFragment eventNoteFrag = new EventNotesFragment();
		Bundle args = new Bundle();
		// Ids of zero or below are not stored, so onCreate leaves eventId at 0.
		if (eventId > 0) {
			args.putInt(D_ID, eventId);
		}
		// A null name is left out, so eventName stays null and the name view shows no text.
		if (eventName != null) {
			args.putString(D_NAME, eventName);
		}
		eventNoteFrag.setArguments(args);
		return eventNoteFrag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.note_view, container, false);

		eventNoteAdd = (Button) v.findViewById(R.id.event_note_add);
		eventNote = (EditText) v.findViewById(R.id.event_note);
		eventNameTV = (TextView) v.findViewById(R.id.event_note_name);
		scrv = (ScrollView) v.findViewById(R.id.event_note_scrollview);
		prb = (ProgressBar) v.findViewById(R.id.event_note_progress_large);
		// Both views get their animation here, before onActivityCreated changes their visibility.
		AnimationManager.setAnimationOnObject(scrv, 1,
				100);
		AnimationManager.setAnimationOnObject(prb, 2,
				50);
		eventNoteAdd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null && !args.isEmpty()) {
			if (args.containsKey(D_ID)) {
				eventId = args.getInt(D_ID);
			}
			if (args.containsKey(D_NAME)) {
				eventName = args.getString(D_NAME);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so every view field is set; the visibility changes swap the
		// progress bar for the content.
		eventNameTV.setText(eventName);
		eventNoteAdd.setVisibility(View.VISIBLE);
		eventNote.setVisibility(View.VISIBLE);
		eventNameTV.setVisibility(View.VISIBLE);
		scrv.setVisibility(View.VISIBLE);
		prb.setVisibility(View.GONE);

	}
}
