/*
 * Asks whether an event should go into the calendar and passes the answer back to the fragment
 * that opened the dialog. newInstance stores the caller in a field and as the target fragment, and
 * onCreate falls back to the target after re-creation. Each button first stores the choice as the
 * agenda preference if the checkbox is ticked. It then calls onAddClick or onDontAddClick on the
 * caller when the caller is an EventDescriptionFragment or a SessionEventListFragment.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.activities.Preferences;
import pl.bramevex.myconf.fragments.EventDescriptionFragment;
import pl.bramevex.myconf.fragments.SessionEventListFragment;

public class AddToCalendarDialogFragment extends DialogFragment {
	/**
	 * Caller to report back to; it is empty after re-creation, when only the target fragment
	 * reference is restored.
	 */
	private Fragment mSf;
	private Button addButton;
	private Button dontAddButton;
	private CheckBox decisionCheck;

	/**
	 * The target fragment is kept in a field and also set as the target fragment, so it can be
	 * found again after re-creation.
	 */
	public static AddToCalendarDialogFragment newInstance(Fragment sf) {
		AddToCalendarDialogFragment f = new AddToCalendarDialogFragment();
		f.mSf = sf;
		f.setTargetFragment(sf, 0);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set from the target fragment when newInstance did not fill the field, as after the
		// system re-creates the dialog.
		if (mSf == null)
			mSf = getTargetFragment();
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.add_to_calendar_question_dialog,
				container, false);
		decisionCheck = (CheckBox) root
				.findViewById(R.id.calendar_checkbox);
		dontAddButton = (Button) root
				.findViewById(R.id.calendar_dont_add_button);
		dontAddButton.setOnClickListener(dontAddClickListener);
		addButton = (Button) root
				.findViewById(R.id.calendar_add_button);
		addButton.setOnClickListener(addClickListener);
		return root;
	}

	private OnClickListener dontAddClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// A ticked checkbox saves R.string.two as the agenda preference; an unticked one
			// leaves the stored preference unchanged.
			if (decisionCheck.isChecked())
				Preferences.setMyAgendaPrefs(getActivity(),
						getString(R.string.two));
			try {
				// A caller of any other type gets no callback, and any Exception thrown by the
				// callback is caught and printed.
				if (mSf instanceof EventDescriptionFragment)
					((EventDescriptionFragment) mSf).onDontAddClick();
				else if (mSf instanceof SessionEventListFragment)
					((SessionEventListFragment) mSf).onDontAddClick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	private OnClickListener addClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Same flow as the other button, but it stores R.string.one.
			if (decisionCheck.isChecked())
				Preferences.setMyAgendaPrefs(getActivity(),
						getString(R.string.one));
			try {
				if (mSf instanceof EventDescriptionFragment)
					((EventDescriptionFragment) mSf).onAddClick();
				else if (mSf instanceof SessionEventListFragment)
					((SessionEventListFragment) mSf).onAddClick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
