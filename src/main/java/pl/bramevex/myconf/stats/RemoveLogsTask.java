package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Drops the queued usage logs of a congress (execute(congressName)), e.g. when it is removed.
 */
public class RemoveLogsTask extends AsyncTask<String, Void, Void> {

	private Context ctx;

	public RemoveLogsTask(Context context) {
		this.ctx = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... params) {
		synchronized (AddNewLogTask.LOCK) {
			ctx.deleteFile(AddNewLogTask.FILE_PREFIX + params[0]);
		}
		return null;
	}
}
