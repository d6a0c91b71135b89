/*
 * Shows the details of one B2match meeting: the partner, start and end time, and room, table and
 * type. newInstance packs eight strings into the argument bundle under short keys, and onCreate
 * reads them back by the same keys, so the two sets of keys must match. onCreateView inflates the
 * layout, finds the text views and calls populateView, which builds HTML snippets from the stored
 * strings.
 */
package pl.bramevex.myconf.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;

public class B2matchMeetingDescriptionFragment extends Fragment
{
	private static final String TAG = "B2matchMeetingDescriptionFragment";

	private TextView eventDescriptionTitle;
	private TextView eventDescriptionTitleLabel;
	private TextView eventLocation;
	private TextView eventDescriptionStartDate;
	private TextView eventDescriptionEndDate;
	private DateFormat formatter;

	private String b2mSessionTitle;
	private String table;
	private String begin;
	private String end;
	private String location;
	private String type;
	private String partnerName;
	private String partnerOrganisation;

	public Context ctx;

	/**
	 * The Bundle keys written here are the ones onCreate reads. Renaming one means renaming both.
	 */
	public static B2matchMeetingDescriptionFragment newInstance(String b2mSessionTitle, String begin, String end, String table, String location,
			String type, String partnerName, String partnerOrganisation)
	{

		B2matchMeetingDescriptionFragment f = new B2matchMeetingDescriptionFragment();
		Bundle args = new Bundle();

		args.putString("seT", b2mSessionTitle);
		args.putString("beg", begin);
		args.putString("end", end);
		args.putString("table", table);
		args.putString("locat", location);
		args.putString("type", type);
		args.putString("pName", partnerName);
		args.putString("pOrg", partnerOrganisation);

		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		final Bundle arguments = getArguments();

		// Without arguments, every field stays null. populateView then skips the time, room, table
		// and type lines.
		if (arguments != null && !arguments.isEmpty())
		{
			b2mSessionTitle = arguments.getString("seT");
			begin = arguments.getString("beg");
			end = arguments.getString("end");
			table = arguments.getString("table");
			location = arguments.getString("locat");
			type = arguments.getString("type");
			partnerName = arguments.getString("pName");
			partnerOrganisation = arguments.getString("pOrg");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateView");
		View v = inflater.inflate(R.layout.b2match_meeting_description, container, false);
		eventDescriptionTitle = (TextView) v.findViewById(R.id.event_description_title);
		eventDescriptionTitleLabel = (TextView) v.findViewById(R.id.event_description_title_label);
		eventLocation = (TextView) v.findViewById(R.id.event_description_location);
		eventDescriptionStartDate = (TextView) v.findViewById(R.id.event_description_start_date);
		eventDescriptionEndDate = (TextView) v.findViewById(R.id.event_description_end_date);

		populateView();
		return v;
	}

	/************ LOCAL PRIVATE METHODS *****************/
	private static boolean isNotNullOrBlank(String stringToCheck)
	{
		// Strings made only of whitespace count as blank.
		if (stringToCheck == null || stringToCheck.trim().equals(""))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Turns a "yyyy-MM-dd" string into a weekday, short month and day, such as "Mon, Jan 6", using
	 * the device's default locale.
	 */
	private String convertToNicerDate(String dateString)
	{
		SimpleDateFormat csdf = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat dsdf = new SimpleDateFormat("EEE, MMM d");
		String dateStr = null;
		Date tmpDate = null;
		try
		{
			tmpDate = csdf.parse(dateString);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}
		dateStr = dsdf.format(tmpDate);
		return dateStr;
	}

	private void populateView()
	{
		// Set GROUP title
		eventDescriptionTitleLabel.setText(eventDescriptionTitleLabel.getText().toString().toUpperCase());
		// The label text comes from the layout and is only shown in upper case.
		eventDescriptionTitleLabel.setVisibility(View.VISIBLE);

		// The partner name and organisation are concatenated as they are. A null value shows up as
		// the text "null".
		String textPartner = "<b>" + this.getString(R.string.meeting_with_) + partnerName + "</b>";
		textPartner += "<br />" + partnerOrganisation;
		eventDescriptionTitle.setText(Html.fromHtml(textPartner));
		eventDescriptionTitle.setVisibility(View.VISIBLE);

		// Times are shown only when both begin and end are present. A meeting with one side
		// missing shows neither.
		if (isNotNullOrBlank(begin) && isNotNullOrBlank(end))
		{
			String beginFullDate = begin;
			// Splits at the last occurrence of character code 84. The part before it must be
			// "yyyy-MM-dd" for convertToNicerDate.
			String beginDate = beginFullDate.substring(0, beginFullDate.lastIndexOf(84));
			String beginDateNicer = convertToNicerDate(beginDate);
			// Takes the text after the separator, drops the final character of the string, and
			// then cuts at the last colon. So only hours and minutes remain for display.
			String beginTime = beginFullDate.substring(beginFullDate.lastIndexOf(84) + 1, beginFullDate.length() - 1);
			String timeStr = beginTime.substring(0, beginTime.lastIndexOf(":"));
			eventDescriptionStartDate.setText(Html.fromHtml(beginDateNicer + ", " + "<b>" + timeStr + "</b>" + " -"));
			eventDescriptionStartDate.setVisibility(View.VISIBLE);

			String endTime = end;
			// The same trimming as for begin. Only the end time is shown, not its date.
			endTime = endTime.substring(endTime.lastIndexOf(84) + 1, endTime.length() - 1);
			endTime = endTime.substring(0, endTime.lastIndexOf(":"));
			eventDescriptionEndDate.setText(Html.fromHtml("<b>" + endTime + "</b>"));
			eventDescriptionEndDate.setVisibility(View.VISIBLE);
		}

		String tmpRoomNumber = "";
		String tmpTable = "";
		String tmpType = "";
		// Each present value adds its own line break and bold text. Empty values add nothing, and
		// with all three empty the view shows empty text.
		if (location != null && location.length() > 0)
		{
			tmpRoomNumber = "<br />" + getString(R.string.my_agenda_location_string) + " " + "<b>" + location + "</b>";
		}
		if (table != null && table.length() > 0)
		{
			tmpTable = "<br />table" + " " + "<b>" + table + "</b>";
		}
		if (type != null && type.length() > 0)
		{
			tmpType = "<br />" + "<b>" + type + "</b>";
		}
		String locationFormatted = tmpRoomNumber + tmpTable + tmpType;
		eventLocation.setText(Html.fromHtml(locationFormatted));
		eventLocation.setVisibility(View.VISIBLE);
	}
}
