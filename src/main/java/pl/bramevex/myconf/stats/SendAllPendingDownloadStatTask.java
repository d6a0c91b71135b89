package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;

import java.util.Hashtable;
import java.util.Map;

import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Sends the download stats that SendDownloadStatTask had to queue. A sent stat leaves the queue;
 * so does one whose congress is gone or no longer allows stats. The rest wait for the next run.
 */
public class SendAllPendingDownloadStatTask extends AsyncTask<Void, Void, Void> {

	private Context ctx;

	public SendAllPendingDownloadStatTask(Context context) {
		this.ctx = context.getApplicationContext();
	}

	@Override
	protected Void doInBackground(Void... voids) {
		Map<String, String> pending = LocalSettings.getAllPendingDownloadsStats(ctx);
		if (pending.isEmpty()) {
			return null;
		}

		Hashtable<Integer, AvailableCongresses> loaded = LocalSettings.readLoadedCongresses(ctx);
		Gson gson = new Gson();

		for (Map.Entry<String, String> stat : pending.entrySet()) {
			AvailableCongresses ac = null;
			try {
				DownloadStatsEntry entry = gson.fromJson(stat.getValue(), DownloadStatsEntry.class);
				ac = loaded.get(entry.getCongress());
			} catch (Exception e) {
				// an unreadable entry is dropped below
			}

			if (!SendDownloadStatTask.isStatsAllowed(ctx, ac)) {
				LocalSettings.removePendingDownloadsStats(ctx, stat.getKey());
			} else if (SendDownloadStatTask.send(ctx, stat.getValue())) {
				LocalSettings.removePendingDownloadsStats(ctx, stat.getKey());
			}
		}

		return null;
	}
}
