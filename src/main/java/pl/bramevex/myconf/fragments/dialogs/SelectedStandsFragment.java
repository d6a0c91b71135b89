/*
 * Shows a dialog that lists stands, each entry arriving as a string that packs an exhibition id, a
 * stand id and a display name. newInstance puts the list in the arguments, onCreate reads it into
 * a field and builds the adapter, and onCreateView attaches that adapter, so the adapter must
 * exist before the view is made. The adapter and the click listener read the same list field.
 * Tapping an entry parses its two ids and opens StandDescriptionFragment, or shows a toast when
 * the entry cannot be parsed.
 */
package pl.bramevex.myconf.fragments.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import pl.bramevex.myconf.R;

public class SelectedStandsFragment extends DialogFragment
{

	private ListView selectedStandsLV;
	private SelectedStandsListAdapter selectedStandsListAdapter;
	/**
	 * Each entry is "exhibitionId,standId;name"; e.g. "4,17;Stand A" gives exhibition 4 and stand
	 * 17, and the row shows "Stand A". Stays null when no list was passed.
	 */
	private ArrayList<String> selectedStandsAL; // N,2;Stand XYZ

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View LView = inflater.inflate(R.layout.selected_stands, container);

		selectedStandsLV = LView.findViewById(R.id.selected_stand_lv);
		selectedStandsLV.setAdapter(selectedStandsListAdapter);
		selectedStandsLV.setOnItemClickListener(listItemOnClickListener);

		return LView;
	}


	public static SelectedStandsFragment newInstance(ArrayList<String> selectedStandsNames)
	{
		SelectedStandsFragment f = new SelectedStandsFragment();
		Bundle args = new Bundle();
		// A null list stores no key, so onCreate leaves the field null and the adapter reports
		// zero rows.
		if (selectedStandsNames != null) {
			args.putStringArrayList("stands", selectedStandsNames);
		}
		f.setArguments(args);
		return f;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_CustomDialog);
		Bundle args = getArguments();
		if (args != null && !args.isEmpty() && args.containsKey("stands")) {
			selectedStandsAL = args.getStringArrayList("stands");
		}
		// Built here rather than in onCreateView because onCreateView hands it straight to the
		// list view.
		selectedStandsListAdapter = new SelectedStandsListAdapter(getActivity());
	}

	private AdapterView.OnItemClickListener listItemOnClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View v, int pos, long id)
		{
			int stand_id, exhibition_id;
			try {
				// Example "4,17;Stand A": the text before the first comma gives 4, and the text
				// between that comma and the first semicolon gives 17. A missing comma or
				// semicolon makes indexOf return -1 and substring throw, and a non-numeric part
				// makes parseInt throw; both end in the toast below.
				String standDataString = selectedStandsAL.get(pos), standID_string, exhibitionID_string;
				exhibitionID_string = standDataString.substring(0,standDataString.indexOf(","));
				exhibition_id = Integer.parseInt(exhibitionID_string);
				standID_string = standDataString.substring(standDataString.indexOf(",")+1,standDataString.indexOf(";"));
				stand_id = Integer.parseInt(standID_string);
				StandDescriptionFragment.newInstance(stand_id,exhibition_id).show(getFragmentManager(), "DialogStandDescription");
			}catch (Exception e){
				Toast.makeText(getActivity(), R.string.there_is_no_more_information, Toast.LENGTH_SHORT).show();
			}

		}

	};


	/**
	 * Adapter
	 */
	private class SelectedStandsListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public SelectedStandsListAdapter(Context c)
		{
			mInflater = LayoutInflater.from(c);
		}

		public int getCount()
		{
			if (selectedStandsAL != null) {
				return selectedStandsAL.size();
			} else {
				return 0;
			}
		}



		public Object getItem(int arg0)
		{
			return selectedStandsAL.get(arg0);
		}



		public long getItemId(int arg0)
		{
			// The row id is simply the position.
			return arg0;
		}



		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.selected_stands_list_elem, parent, false);
			}

			TextView tv = convertView.findViewById(R.id.selected_stands_name);

			String name;
			try {
				name = selectedStandsAL.get(position);
				// Only the text after the first semicolon is shown; with no semicolon indexOf
				// gives -1, so the whole entry is shown.
				tv.setText(name.substring(selectedStandsAL.get(position).indexOf(";") + 1)); //marking only stand name
			} catch (Exception e) {

			}

			return convertView;
		}
	}

}
