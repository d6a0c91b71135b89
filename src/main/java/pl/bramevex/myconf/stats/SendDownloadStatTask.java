package pl.bramevex.myconf.stats;

import android.content.Context;
import android.os.AsyncTask;

import okhttp3.Response;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.LocalSettings;

/**
 * Sends one download stat (params[0], DownloadStatsEntry as JSON) of the given congress to the
 * master servers. Nothing is sent or kept unless the congress has "stats" "on" in its and_p and
 * the user has not turned stats off for it. A stat that cannot be sent now is queued in the
 * "pending_downloads_stats" preferences under the congress name; SendAllPendingDownloadStatTask
 * sends it later.
 */
public class SendDownloadStatTask extends AsyncTask<String, Void, Boolean> {

	public static final String DOWNLOAD_STATS_URL = "/stats/download";

	private Context ctx;

	private int congress;

	public SendDownloadStatTask(Context ctx, int congress) {
		this.ctx = ctx.getApplicationContext();
		this.congress = congress;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		AvailableCongresses ac = LocalSettings.readLoadedCongresses(ctx).get(congress);
		if (!isStatsAllowed(ctx, ac)) {
			return false;
		}

		String json = params[0];
		if (send(ctx, json)) {
			return true;
		}

		LocalSettings.addPendingDownloadsStats(ctx, ac.getName(), json);
		return false;
	}

	/**
	 * Stats may be collected for a congress only while its and_p "stats" is "on" and the user's
	 * choice for it (LocalSettings.isStatsEnabled) allows them.
	 */
	static boolean isStatsAllowed(Context ctx, AvailableCongresses ac) {
		return ac != null && ac.getAndP() != null && "on".equals(ac.getAndP().get("stats"))
				&& LocalSettings.isStatsEnabled(ctx, ac.getName());
	}

	/**
	 * POSTs the JSON to the master servers in turn; true when one answered 2xx.
	 */
	static boolean send(Context ctx, String json) {
		if (!HttpConnector.isOnline(ctx)) {
			return false;
		}

		Response response = HttpConnector.sendPost(DOWNLOAD_STATS_URL,
				ctx.getResources().getStringArray(R.array.master_servers), null, json);
		if (response == null) {
			return false;
		}

		boolean sent = response.isSuccessful();
		response.close();
		return sent;
	}
}
