/*
 * Turns an update-notification broadcast into the update question screen, passing along the
 * announced size.
 */
package pl.bramevex.myconf.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.bramevex.myconf.activities.UpdateQuestionDialog;

public class UpdateNotificationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if(action!=null && action.equals(CUSTOM_INTENT)) {
			int size = intent.getIntExtra("size", 0);
			
			// A missing or zero size extra defaults to 0 and opens nothing.
			if (size > 0) {
				Intent updateQuestionDialogIntent = new Intent(context, UpdateQuestionDialog.class);
				updateQuestionDialogIntent.putExtra("update_size", size);
				context.startActivity(updateQuestionDialogIntent);
			}
		}
	}
	
	private static final String CUSTOM_INTENT = "pl.bramevex.myconf.UPDATE_NOTIFICATION";
}
