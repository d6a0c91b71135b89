/*
 * Shows a two-button question dialog as an activity; the caller sets the title, message and button
 * labels through intent extras and reads the answer from the activity result. The OK button may
 * also send a broadcast, limited to this app's package, whose action and optional b2match id come
 * from the same extras. Any extra left out keeps the text defined in the layout.
 */
package pl.bramevex.myconf.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import pl.bramevex.myconf.R;

public class QuestionDialog extends Activity {
	
	public static final String MESSAGE_MSG = "message";
	public static final String MESSAGE_TITLE = "title";
	public static final String OK_BUTTON_MSG = "ok_button";
	public static final String CANCEL_BUTTON_MSG = "cancel_button";
	/**
	 * Action of the broadcast sent on OK; without this extra, OK only sets the result.
	 */
	public static final String BROADCAST_INTENT_MSG = "broadcast_intent";
	public static final String B2MATCH_ID_MSG = "b2match_id";
	
	
	private String message;
	private String okButtonText;
	private String cancelButtonText;

	private TextView messageTv;
	private Button cancelButton;
	private Button okButton;
	private TextView title;
	

	private String broadcastIntentFilter = null;
	private String b2matchId = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update_question_dialog);
		// Get the layout parameters that will be used to place the window
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		// stretch the dialog to the full width
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		// apply the changes
		this.getWindow().setAttributes(params);
		messageTv = (TextView) findViewById(R.id.question_message);
		cancelButton = (Button) findViewById(R.id.question_cancel_button);
		okButton = (Button) findViewById(R.id.question_download_button);
		title = (TextView) findViewById(R.id.dialog_banner_top_text);
		
		
		Bundle msgData = this.getIntent().getExtras();
	    // Each key is applied only if present, so a caller can override just the parts it needs.
	    if (msgData != null && !msgData.isEmpty())  {  
	    	if (msgData.containsKey(MESSAGE_TITLE)) {
	    		message = msgData.getString(MESSAGE_TITLE);
	    		title.setText(message);
	    	}
	    	if (msgData.containsKey(MESSAGE_MSG)) {
	    		message = msgData.getString(MESSAGE_MSG);
	    		messageTv.setText(message);
	    	}
	    	if (msgData.containsKey(OK_BUTTON_MSG)) {
	    		okButtonText = msgData.getString(OK_BUTTON_MSG);
	    		okButton.setText(okButtonText);
	    	}
	    	if (msgData.containsKey(CANCEL_BUTTON_MSG)) {
	    		cancelButtonText = msgData.getString(CANCEL_BUTTON_MSG);
	    		cancelButton.setText(cancelButtonText);
	    	}
	    	if (msgData.containsKey(BROADCAST_INTENT_MSG)) {
	    		broadcastIntentFilter = msgData.getString(BROADCAST_INTENT_MSG);
	    	}
	    	if (msgData.containsKey(B2MATCH_ID_MSG)) {
	    		b2matchId = msgData.getString(B2MATCH_ID_MSG);
	    	}
	    }  
		
		
		cancelButton.setOnClickListener(cancelClickListener);
		okButton.setOnClickListener(okClickListener);
	}
	
	
	private View.OnClickListener cancelClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED);
			finish();
		}
		
		
	};
	
	private View.OnClickListener okClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// sending broadcast intent to the Activity
			if (broadcastIntentFilter != null) {
				Intent intent = new Intent();
				// Setting the package keeps the broadcast inside this app, so only this app's
				// receivers for the action get it.
				intent.setPackage(getPackageName());
				intent.setAction(broadcastIntentFilter);
				if (b2matchId != null) {
					// The id is forwarded under the same key name it arrived with.
					intent.putExtra(B2MATCH_ID_MSG, b2matchId);
				}
				sendBroadcast(intent);
			}
			

			// RESULT_OK is set whether or not a broadcast was sent. Cancel, or leaving without
			// pressing either button, gives RESULT_CANCELED.
			setResult(RESULT_OK);
			finish();
		}
		
		
	};

}
