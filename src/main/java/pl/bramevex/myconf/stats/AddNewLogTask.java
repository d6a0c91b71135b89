package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Queues one usage log line of a congress: execute(congressName, line), the line made by
 * prepareLog. Lines are appended to the app-private file "stats_<congressName>" and sent later by
 * SynchronizeLogsTask. Nothing is kept while the user has stats turned off for the congress.
 */
public class AddNewLogTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = "AddNewLogTask";

	/**
	 * One app-private file per congress, named this prefix plus the congress name.
	 */
	static final String FILE_PREFIX = "stats_";

	/**
	 * Guards every read and write of the log files.
	 */
	static final Object LOCK = new Object();

	private Context ctx;

	public AddNewLogTask(Context ctx) {
		this.ctx = ctx.getApplicationContext();
	}

	/**
	 * One log line: "congressId;itemType;itemId;action;epochSeconds;statsUUID". itemType is "ses"
	 * (session) or "eve" (presentation); action 1 = added to My Agenda, 2 = removed.
	 */
	public static String prepareLog(int congressId, int itemId, String itemType, int action, String statsUUID) {
		return congressId + ";" + itemType + ";" + itemId + ";" + action + ";"
				+ (System.currentTimeMillis() / 1000L) + ";" + statsUUID;
	}

	@Override
	protected Void doInBackground(String... params) {
		String congressName = params[0];
		String line = params[1];

		if (!LocalSettings.isStatsEnabled(ctx, congressName)) {
			return null;
		}

		synchronized (LOCK) {
			try {
				FileOutputStream fos = ctx.openFileOutput(FILE_PREFIX + congressName, Context.MODE_APPEND);
				try {
					fos.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				} finally {
					fos.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Cannot save log");
			}
		}

		return null;
	}

	/**
	 * The queued log lines of a congress, empty when there are none. Call while holding LOCK.
	 */
	static byte[] readLogs(Context ctx, String congressName) throws IOException {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		InputStream is;
		try {
			is = ctx.openFileInput(FILE_PREFIX + congressName);
		} catch (FileNotFoundException e) {
			return content.toByteArray();
		}

		byte[] buffer = new byte[1024];
		int read;
		try {
			while ((read = is.read(buffer)) != -1) {
				content.write(buffer, 0, read);
			}
		} finally {
			is.close();
		}

		return content.toByteArray();
	}
}
