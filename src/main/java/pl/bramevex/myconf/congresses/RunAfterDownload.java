/*
 * Finishes installing a downloaded congress off the UI thread, then reports it and possibly
 * launches it. doInBackground expects params[0] to be an AvailableCongresses and params[1] a
 * Boolean. The Boolean chooses between only marking the congress as loaded and installing it as
 * new through Delta3DownloadCongressNew. Any exception is kept in the TaskResult instead of being
 * thrown. onPostExecute passes the result to doAfterInstallation, which posts a status event,
 * sends a download statistic and starts the congress when it was the last one chosen.
 */
package pl.bramevex.myconf.congresses;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import pl.bramevex.myconf.activities.StatsInfoDialog;
import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.fragments.CongressesListTaskFragment;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import pl.bramevex.myconf.stats.SendDownloadStatTask;
import pl.bramevex.myconf.update.Delta3DownloadCongressNew;
import pl.bramevex.myconf.user.settings.CurrentCongress;

public class RunAfterDownload extends AsyncTask<Object, Void, RunAfterDownload.TaskResult> {

	private Context ctx;

	public RunAfterDownload(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * Carries the congress and any failure from the background thread to onPostExecute.
	 */
	class TaskResult {
		public AvailableCongresses ac;
		public Exception exception;
	}

	@Override
	protected RunAfterDownload.TaskResult doInBackground(Object... params) {
		RunAfterDownload.TaskResult result = new RunAfterDownload.TaskResult();
		try {
			// The congress is stored first, so an exception thrown during installation still
			// leaves it available for the failure status event.
			result.ac = (AvailableCongresses) params[0];

			// A params[1] that isn't a Boolean fails here and is captured in result.exception,
			// just like an installation error.
			boolean deltaUpdate = (Boolean) params[1];
			if (deltaUpdate) {
				new Delta3DownloadCongressNew(ctx).onlySetAsLoadedCongress((AvailableCongresses) params[0]);
			} else {
				new Delta3DownloadCongressNew(ctx).setNewCongress((AvailableCongresses) params[0]);
			}
		} catch (Exception e) {
			result.exception = e;
		}

		return result;
	}

	@Override
	protected void onPostExecute(RunAfterDownload.TaskResult result) {
		// send download confirmation
		doAfterInstallation(ctx, result.exception, result.ac, true);
	}

	/**
	 * On success it posts StatusUpdateEvent(id, 3, 100), records the statistic and may start the
	 * congress. On failure it only posts StatusUpdateEvent(id, 1, 0).
	 */
	public static void doAfterInstallation(Context ctx, Exception exception, AvailableCongresses ac, boolean start) {
		if (exception == null) {
			BusProvider.getInstance().post(new StatusUpdateEvent(ac.getId(), 3, 100));

			CurrentCongress congress = new CurrentCongress();
			congress.setCongressId(ac.getId());
			congress.setCongressObject(ac);
			// Send download statistics
			DownloadStatsEntry stat = new DownloadStatsEntry.StatsBuilder(ctx, congress).action("download")
					.congress(congress.getCongressId()).server("unknown").build();
			// The statistic is serialized with Gson and sent by its own async task, with the
			// server recorded as "unknown".
			new SendDownloadStatTask(ctx, stat.getCongress()).execute(new Gson().toJson(stat));

			// Tags later crash reports with the id of the congress just installed.
			FirebaseCrashlytics.getInstance().setCustomKey("last_downloaded_congress", congress.getCongressId());
			// onPostExecute always passes true. Other callers of this static method can pass false
			// to install without launching.
			if (start) {
				startCongress(congress, ctx);
			}
			return;
		}

		BusProvider.getInstance().post(new StatusUpdateEvent(ac.getId(), 1, 0));
	}

	/**
	 * After download finished, start congress if it was the last one chosen,
	 * show statistics info dialog if configured.
	 *
	 * @param congress   {@link pl.bramevex.myconf.user.settings.CurrentCongress} to start.
	 * @param appContext application context.
	 */
	public static void startCongress(CurrentCongress congress, Context appContext) {
		/* Start app only if this congress was the last one chosen */
		if (CongressesListTaskFragment.LAST_CHOSEN_CONGRESS_ID != null
				&& congress.getCongressId() == (int) CongressesListTaskFragment.LAST_CHOSEN_CONGRESS_ID) {
			// The null check before the comparison is needed, because casting a null
			// LAST_CHOSEN_CONGRESS_ID to int would throw. The main app is started before the
			// dialog is considered.
			CongressesListTaskFragment.startMainApp(congress, appContext);
			// Any error in the stats-dialog step is swallowed, so it cannot undo or interrupt the
			// app start above.
			try {
				AvailableCongresses ac = congress.getCongressObject();

				if (ac.getAndP() != null && ac.getAndP().containsKey("stats")
						&& ac.getAndP().get("stats").equals("on")) {
					// show statistics info dialog
					Intent dialogIntent = new Intent(appContext, StatsInfoDialog.class);
					// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a
					// non-activity context such as the application context.
					dialogIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					appContext.startActivity(dialogIntent);
				}
			} catch (Exception e) { // NOPMD
			}
		}
	}

}
