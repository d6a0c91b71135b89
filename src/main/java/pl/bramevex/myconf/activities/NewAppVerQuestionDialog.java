package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AppInfo;

/**
 * Tells that the chosen congress needs a newer app version and offers to open the app's page in
 * the store. Cancel just closes it.
 */
public class NewAppVerQuestionDialog extends Activity {

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	private View.OnClickListener updateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				AppInfo.showAppInMarket(NewAppVerQuestionDialog.this);
			} catch (ActivityNotFoundException e) {
				// No store app on the device.
				Toast.makeText(getApplicationContext(), R.string.no_activity_exception, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_app_ver_question_dialog);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(layoutParams);

		Button cancelButton = (Button) findViewById(R.id.new_app_ver_cancel_button);
		Button updateButton = (Button) findViewById(R.id.new_app_ver_update_button);

		cancelButton.setOnClickListener(cancelClickListener);
		updateButton.setOnClickListener(updateClickListener);
	}
}
