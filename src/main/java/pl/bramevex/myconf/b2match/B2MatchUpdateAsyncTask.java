/*
 * Runs a throttled b2match sync off the main thread. It reads the congress's stored account
 * settings and checks the last-sync time. If more than ten minutes have passed, it hands the user
 * id, the sync flag and the calendar id to GsonB2Match.updateB2match and then records the new sync
 * time. Exceptions are swallowed, so a throw before the timestamp is written leaves the old time
 * in place and allows a retry on the next run.
 */
package pl.bramevex.myconf.b2match;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.Date;

import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class B2MatchUpdateAsyncTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * 1000 * 60 * 10 = 600000 ms.
	 */
	private static final long MIN_TIME_INTERVAL_SINCE_LAST_SYNC = 1000 * 60 * 10; // 10 min
	
	private CurrentCongress currentCongress;
	private String cName;
	private Context ctx;
	
	public B2MatchUpdateAsyncTask(CurrentCongress currentCongress, String cName, Context ctx) {
		this.currentCongress = currentCongress;
		this.cName = cName;
		this.ctx = ctx;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			// A null context or congress name makes the task a silent no-op.
			if(ctx==null || cName==null)
				return null;
			SharedPreferences prefs = LocalSettings.getB2matchAccountConfig(ctx, cName);
			Date now = new Date();
			// The comparison is strict. If the last sync was at t, a run at t+599000 ms is skipped
			// and a run at t+601000 ms syncs.
			if(now.getTime() - LocalSettings.getB2matchLastSyncTime(ctx, cName)>MIN_TIME_INTERVAL_SINCE_LAST_SYNC) {
				GsonB2Match b2matchConnector = new GsonB2Match();
				b2matchConnector.updateB2match(ctx, cName, prefs.getString("user_id", null), prefs.getBoolean("sync", false), prefs.getString("user_cal_id", null), currentCongress);
				// The time is taken after the update returns, so the interval counts from the end
				// of the last sync.
				LocalSettings.setB2matchLastSyncTime(ctx, cName, new Date().getTime());
			}
		} catch (Exception e) { }
		return null;
	}
}
