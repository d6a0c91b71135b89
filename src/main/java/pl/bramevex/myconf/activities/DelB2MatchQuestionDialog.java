/*
 * Shows a confirmation dialog for deleting the b2match account of the congress named in the
 * launching intent. Both buttons start the same background task and then close the dialog: OK
 * passes true for deleteFromUserCal, Cancel passes false. The task deletes the account settings
 * first and then the stored JSON file for that congress.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.b2match.B2matchFileAccess;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class DelB2MatchQuestionDialog extends Activity {

	/**
	 * Intent extra holding the congress name; if it is absent the dialog finishes, and the task
	 * does nothing for a null name.
	 */
	public final static String CONGRESS_NAME_KEY = "cName";
	private String cName;

    private TextView messageTv;
	private Button cancelButton;
	private Button okButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindow();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.del_b2match_question_dialog);
		
		// Makes the dialog window span the full screen width instead of wrapping its content.
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = LinearLayout.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(lp);
		
		Intent intent = getIntent();
		intent.setPackage(getPackageName());
		
		if (intent.hasExtra(CONGRESS_NAME_KEY)) {
			cName = intent.getStringExtra(CONGRESS_NAME_KEY);
		} else {
			finish();
		}

		messageTv = (TextView) findViewById(R.id.question_message);
		
		cancelButton = (Button) findViewById(R.id.question_cancel_button);
		okButton = (Button) findViewById(R.id.question_download_button);
		
		cancelButton.setOnClickListener(cancelClickListener);
		okButton.setOnClickListener(okClickListener);
	}
	
	// Dialog without a title bar; must be called before the content is set
	private void requestWindow() {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	}
	
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Cancel still removes the account and its JSON file, and only differs from OK by the
			// false flag. The application context lets the task keep working after finish() closes
			// this activity.
			new DelMeetingsFromCalAsyncTask(cName, false, getApplicationContext()).execute();
			finish();
		}
	};
    
    private View.OnClickListener okClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			new DelMeetingsFromCalAsyncTask(cName, true, getApplicationContext()).execute();
			finish();
		}
	};
	
    /**
     * Runs the deletion off the UI thread. The settings entry is removed before the JSON file,
     * always in that order.
     */
    public class DelMeetingsFromCalAsyncTask extends AsyncTask<Void, Void, Void> {

        String cName;
        boolean deleteFromUserCal;
        Context ctx;

        public DelMeetingsFromCalAsyncTask(String cName, boolean deleteFromUserCal, Context ctx) {
            this.cName = cName;
            this.deleteFromUserCal = deleteFromUserCal;
            this.ctx = ctx;
        }

		@Override
		protected Void doInBackground(Void... params) {
            // Skips all work when the extra was missing and cName is null.
            if (ctx != null && cName != null) {

                LocalSettings.deleteB2matchAccount(ctx, cName, deleteFromUserCal);

                B2matchFileAccess b2matchFileAccess = B2matchFileAccess.getInstance();
                b2matchFileAccess.deleteFileWithJson(ctx, cName);
            }
			return null;
		}
    }
}
