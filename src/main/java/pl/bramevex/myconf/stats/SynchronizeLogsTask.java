package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import okhttp3.Response;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Sends the queued usage logs of a congress (execute(congressName)) to the master servers, the
 * servers tried in turn. Sent lines leave the queue and the sync time is stored; on failure they
 * stay for the next run. Nothing is sent while the user has stats turned off for the congress.
 */
public class SynchronizeLogsTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = "SynchronizeLogsTask";

	public static final String LOGS_URL = "/stats/logs";

	private Context ctx;

	public SynchronizeLogsTask(Context context) {
		this.ctx = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(String... params) {
		String congressName = params[0];

		if (!LocalSettings.isStatsEnabled(ctx, congressName) || !HttpConnector.isOnline(ctx)) {
			return null;
		}

		try {
			byte[] logs;
			synchronized (AddNewLogTask.LOCK) {
				logs = AddNewLogTask.readLogs(ctx, congressName);
			}
			if (logs.length == 0) {
				return null;
			}

			boolean sent = false;
			for (String server : ctx.getResources().getStringArray(R.array.master_servers)) {
				Response response = HttpConnector.sendPost(server + LOGS_URL, null, logs);
				if (response != null) {
					sent = response.isSuccessful();
					response.close();
				}
				if (sent) {
					break;
				}
			}

			if (sent) {
				synchronized (AddNewLogTask.LOCK) {
					// Lines added while sending stay queued: only the sent beginning is dropped.
					byte[] current = AddNewLogTask.readLogs(ctx, congressName);
					if (current.length >= logs.length
							&& Arrays.equals(Arrays.copyOf(current, logs.length), logs)) {
						FileOutputStream fos = ctx.openFileOutput(AddNewLogTask.FILE_PREFIX + congressName,
								Context.MODE_PRIVATE);
						try {
							fos.write(current, logs.length, current.length - logs.length);
						} finally {
							fos.close();
						}
					}
				}
				LocalSettings.setStatsLastSyncTime(ctx, congressName, System.currentTimeMillis());
			}
		} catch (IOException e) {
			Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Cannot synchronize logs");
		}

		return null;
	}
}
