/*
 * Holds one congress download for the stats service as JSON fields. StatsBuilder's constructor
 * fills the name, dedicated flag, platform, app version and timestamp from the current congress,
 * the app and the clock. Action, congress and server are then chained on before build.
 */
package pl.bramevex.myconf.gson.model.stats;

import android.content.Context;

import pl.bramevex.myconf.common.AppInfo;
import pl.bramevex.myconf.user.settings.CurrentCongress;

/**
 * One congress download, sent as JSON to the stats service (stats.SendDownloadStatTask). Built
 * with StatsBuilder.
 */
public class DownloadStatsEntry {

	private String action;

	private int congress;

	private String server;

	/** Package (database) name of the congress. */
	private String name;

	private boolean dedicated;

	private String platform;

	private String appVersion;

	/** When the entry was built, epoch seconds. */
	private long timestamp;

	private DownloadStatsEntry() {

	}

	public int getCongress() {
		return congress;
	}

	public static class StatsBuilder {

		/**
		 * build returns this same instance, so setters called after build still change the entry
		 * it handed out.
		 */
		private final DownloadStatsEntry entry = new DownloadStatsEntry();

		public StatsBuilder(Context ctx, CurrentCongress localCurrentCongress) {
			if (localCurrentCongress.getCongressObject() != null) {
				entry.name = localCurrentCongress.getCongressObject().getName();
			}
			entry.dedicated = localCurrentCongress.isDedicated();
			entry.platform = "android";
			entry.appVersion = AppInfo.getAppVersion(ctx);
			// Integer division drops the milliseconds, so 1500999 ms gives 1500 s.
			entry.timestamp = System.currentTimeMillis() / 1000L;
		}

		public StatsBuilder action(String action) {
			entry.action = action;
			return this;
		}

		public StatsBuilder congress(int congressId) {
			entry.congress = congressId;
			return this;
		}

		public StatsBuilder server(String server) {
			entry.server = server;
			return this;
		}

		public DownloadStatsEntry build() {
			return entry;
		}
	}
}
