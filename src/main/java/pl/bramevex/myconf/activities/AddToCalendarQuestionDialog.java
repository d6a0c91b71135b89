/*
 * Dialog-style activity asking whether to add an event to the calendar. Event details arrive as
 * intent extras; Add parses the two times and hands everything to CalendarPlanner, while Don't Add
 * just closes. Either button stores the choice in the agenda preference when the checkbox is
 * ticked. The result code tells the caller which button was pressed.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.planner.model.CalendarPlanner;

@SuppressWarnings("ALL")
public class AddToCalendarQuestionDialog extends Activity {

  private Button dontAddButton;
  private Button addButton;
  private CheckBox decisionCheck;

  private String title;
  private String description;
  private String start_time;
  private String end_time;
  private String location;

  private DateFormat formatter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Requested before setContentView, as window features must be set before content is added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    setContentView(R.layout.add_to_calendar_question_dialog);

    // Stretches the dialog window to the full screen width.
    final WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
    getWindow().setAttributes(lp);

    // Start and end extras must use this pattern: date, then 24-hour time with seconds.
    formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Bundle getDataBundle = this.getIntent().getExtras();

    // Without extras, all five event fields stay null.
    if (getDataBundle != null && !getDataBundle.isEmpty()) {
      this.title = getDataBundle.getString("title");
      this.description = getDataBundle.getString("description");
      this.start_time = getDataBundle.getString("start_time");
      this.end_time = getDataBundle.getString("end_time");
      this.location = getDataBundle.getString("location");
    }

    this.dontAddButton = (Button) this.findViewById(R.id.calendar_dont_add_button);
    this.dontAddButton.setOnClickListener(this.dontAddClickListener);

    this.addButton = (Button) this.findViewById(R.id.calendar_add_button);
    this.addButton.setOnClickListener(this.addClickListener);

    this.decisionCheck = (CheckBox) this.findViewById(R.id.calendar_checkbox);
  }

  private View.OnClickListener dontAddClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      // When ticked, the decline choice is saved to the agenda preference as the string resource
      // two, where Add saves one.
      if (decisionCheck.isChecked()) {
        Preferences.setMyAgendaPrefs(getApplicationContext(), getString(R.string.two));
      }
      AddToCalendarQuestionDialog.this.setResult(RESULT_CANCELED);
      AddToCalendarQuestionDialog.this.finish();
    }
  };

  private View.OnClickListener addClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (decisionCheck.isChecked()) {
        Preferences.setMyAgendaPrefs(getApplicationContext(), getString(R.string.one));
      }
      // If either time fails to parse, the exception is only logged and any value not yet set
      // stays null when passed on.
      Long start_millis = null;
      Long end_millis = null;
      try {
        start_millis = formatter.parse(start_time).getTime();
        end_millis = formatter.parse(end_time).getTime();
      } catch (ParseException e) {
        e.printStackTrace();
      }
      CalendarPlanner.addCalendarEventByIntent(title, description, location, start_millis, end_millis, AddToCalendarQuestionDialog.this);
      // RESULT_OK here versus RESULT_CANCELED on decline lets the caller tell the two buttons
      // apart.
      AddToCalendarQuestionDialog.this.setResult(RESULT_OK);
      AddToCalendarQuestionDialog.this.finish();
    }
  };

}
