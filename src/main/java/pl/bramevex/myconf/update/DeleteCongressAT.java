/*
 * Removes a downloaded congress from the device on a background thread: its images, its MSGID,
 * official-channel and hashtag preference files, its FCM topic subscription, its database file and
 * its LocalSettings entries. The congress's write lock is held throughout, so readers in
 * Delta3DownloadCongressNew wait until it ends. The deleted flag records whether every step
 * finished, and onPostExecute posts a StatusUpdateEvent built from it.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.common.BusProvider;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.StatusUpdateEvent;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.news.CustomTwitterProvider;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class DeleteCongressAT extends AsyncTask<Void, Void, Void> {

	/**
	 * getName keys the lock, database and images; getId the MSGID file, topic and conference
	 * selection; getLocalId the rows read from the database.
	 */
	private AvailableCongresses ac;
	private Context ctx;
	/**
	 * Set only after the last step, so it stays false if any step throws.
	 */
	private boolean deleted = false;

	public DeleteCongressAT(AvailableCongresses ac, Context ctx) {
		this.ac = ac;
		this.ctx = ctx;
	}

	@Override
	protected Void doInBackground(Void... arg) {
		// Per-name lock shared with Delta3DownloadCongressNew. The write lock is held for the
		// whole deletion.
		ReentrantReadWriteLock rwrl = LockMultiton.getInstance(ac.getName());
		rwrl.writeLock().lock();
		DataBaseHelper dbHelper = null;
		boolean dbOpen = false;
		try {
			dbHelper = DataBaseHelper.getInstance(ctx, ac.getName());
			SQLiteDatabase db = dbHelper.openDatabase();
			// dbOpen tells finally whether the database still needs closing, because the success
			// path closes it early.
			dbOpen = true;

			// Remove images
			new ImageUpdate(ac.getName()+"_images", ctx, db).removeImages();

			// removing MSGID
			{
				// Preference files are deleted by path, in shared_prefs under the parent of
				// getFilesDir.
				String msgIdFileName = ctx.getFilesDir().getParent() + "/shared_prefs/MSGID" + ac.getId() + ".xml";
				File cCTWM = new File(msgIdFileName);
				if (cCTWM.exists()) {
					boolean deleted = cCTWM.delete();
					if (!deleted) {
						Log.d("DeleteCongressAT", msgIdFileName + " failed to remove");
					}
				}
			}

			CustomTwitterProvider twStuff = CustomTwitterProvider.getInstance();

			int localCongressId = ac.getLocalId();

			// removing CTWM
			{
				// The channel and hashtags are read from the still open database, so these steps
				// must run before it is closed.
				String ccTwitterId = twStuff.getOfficialChannel(ctx, localCongressId, db);
				if (ccTwitterId != null) {
					String preferenceName = twStuff.getCTWMPreferenceName(localCongressId, ccTwitterId);
					SharedPreferences sharedPreferences = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
					SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
					// Clearing and committing first empties the in-memory preferences too; the XML
					// file is then removed.
					prefsEditor.clear();
					prefsEditor.commit();
					String cCTWMPath = ctx.getFilesDir().getParent() + "/shared_prefs/" + preferenceName + ".xml";
					File file = new File(cCTWMPath);
					file.delete();
				}
			}

			// removing CHTWM
			{
				List<String> ccHashtags = twStuff.getTags(ctx, localCongressId, db);
				if (ccHashtags != null && ccHashtags.size() > 0) {
					Iterator<String> i = ccHashtags.iterator();
					while (i.hasNext()) {
						String ccHashtag = i.next();
						if (ccHashtag != null) {
							String preferenceName = twStuff.getCHTWMPreferenceName(localCongressId, ccHashtag);
							SharedPreferences sharedPreferences = ctx.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
							SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
							prefsEditor.clear();
							prefsEditor.commit();
							String cCTWMPath = ctx.getFilesDir().getParent() + "/shared_prefs/" + preferenceName + ".xml";
							File file = new File(cCTWMPath);
							file.delete();
						}
					}
				}
			}

			// unsubscribing
			String nameFCMTopic = "C4ME" + ac.getId();
			// Example: congress id 7 gives topic C4ME7; the unsubscribe is asynchronous and not
			// awaited.
			FirebaseMessaging.getInstance().unsubscribeFromTopic(nameFCMTopic);

			// The database is closed before the database file is deleted.
			dbHelper.closeDatabase();
			dbOpen = false;

			DataBaseHelper.deleteDB(ctx, ac.getName());
			LocalSettings.remCongressDeltaVersion(ctx, ac.getName());
			LocalSettings.deleteUserConferenceOfParticularCongress(ctx, ac.getId());
			LocalSettings.remLoadedCongress(ctx, ac);
			deleted = true;
		} catch (Exception e) {

		} finally {
			if (dbOpen) {
				dbHelper.closeDatabase();
			}
			// Unlocking in finally releases the write lock even after a failed deletion.
			rwrl.writeLock().unlock();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Posted on the main thread. A deletion that stopped early on an exception leaves the
		// congress loaded, so it is shown as downloaded again.
		BusProvider.getInstance().post(new StatusUpdateEvent(ac.getId(), deleted ? 1 : 3, 0));
	}
}
