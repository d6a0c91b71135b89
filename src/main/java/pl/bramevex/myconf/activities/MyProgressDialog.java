package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.update.ApiCompatHelper;

/**
 * Dialog-styled progress screen shown while a congress database is being replaced. Shows the
 * "message" extra and closes when the app broadcasts "dismiss_my_dialog".
 */
public class MyProgressDialog extends Activity {

	public static final String MESSAGE_KEY = "message";

	public static final String DISMISS_ACTION = "dismiss_my_dialog";

	private BroadcastReceiver dismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_progress_dialog);
		// Only the broadcast (or Back) closes it, not a tap beside the dialog.
		setFinishOnTouchOutside(false);

		TextView messageTv = (TextView) findViewById(R.id.my_progress_dialog_message);
		String message = getIntent().getStringExtra(MESSAGE_KEY);
		if (message != null) {
			messageTv.setText(message);
		}

		IntentFilter filter = new IntentFilter(DISMISS_ACTION);
		if (Build.VERSION.SDK_INT >= 33) {
			ApiCompatHelper.registerReceiver(this, dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(dismissReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(dismissReceiver);
		super.onDestroy();
	}
}
