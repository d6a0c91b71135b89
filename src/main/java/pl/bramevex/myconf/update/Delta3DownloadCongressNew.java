/*
 * Registers a downloaded congress as loaded and seeds its conference selection from the congress
 * database. Both public methods first record the congress in LocalSettings, then read its
 * conferences under the per-name read lock shared with DeleteCongressAT, and finally store one
 * UserConference per conference, sorted. setNewCongress also saves the congress images while the
 * database is open.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

public class Delta3DownloadCongressNew {

	private Context ctx;

	public Delta3DownloadCongressNew(Context context) {
		this.ctx = context;
	}

	// register a congress as loaded without saving its images
	public void onlySetAsLoadedCongress(AvailableCongresses ac) throws Exception {

		LocalSettings.addLoadedCongress(ctx, ac, ac.getJsonObject().toString());

		// Several readers can hold the read lock together, but they wait while DeleteCongressAT
		// holds the write lock for the same name.
		ReentrantReadWriteLock rwrl = LockMultiton.getInstance(ac.getName());
		rwrl.readLock().lock();
		ArrayList<SimpleConfModel> avcw;
		try {
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, ac.getName());
			SQLiteDatabase db = dbHelper.openDatabase();
			try {
				avcw = CongressActivityProvider.getCongressConferences(ctx, ac.getLocalId(), db);
			} finally {
				// Nested finally blocks close the database before the lock is released, even when
				// the query throws.
				dbHelper.closeDatabase();
			}
		} finally {
			rwrl.readLock().unlock();
		}

		// Runs outside the lock and uses only the list already read.
		markSelectedConferences(avcw, ac.getId());
	}

	// register a new congress as loaded and save its images
	public void setNewCongress(AvailableCongresses ac) throws Exception {

		LocalSettings.addLoadedCongress(ctx, ac, ac.getJsonObject().toString());

		ReentrantReadWriteLock rwrl = LockMultiton.getInstance(ac.getName());
		rwrl.readLock().lock();
		ArrayList<SimpleConfModel> avcw;
		try {
			DataBaseHelper dbHelper = DataBaseHelper.getInstance(ctx, ac.getName());
			SQLiteDatabase db = dbHelper.openDatabase();
			try {
				new ImageUpdate(ac.getName()+"_images", ctx, db).saveImages();

				avcw = CongressActivityProvider.getCongressConferences(ctx, ac.getLocalId(), db);
			} finally {
				dbHelper.closeDatabase();
			}
		} finally {
			rwrl.readLock().unlock();
		}

		markSelectedConferences(avcw, ac.getId());
	}

	private void markSelectedConferences(ArrayList<SimpleConfModel> conferences, int ccId) {
		// Conferences and current selected conferences
		if (conferences != null && conferences.size() > 0) {
			ArrayList<UserConference> newList = new ArrayList<UserConference>();
			for (int i = 0; i < conferences.size(); i++) {
				UserConference uc = new UserConference();
				uc.setConferenceId(conferences.get(i).getConfId());
				uc.setConferenceName(conferences.get(i).getConfName());
				newList.add(uc);
			}
			// Sort new list (natural ordering)
			Comparator<UserConference> comparator = null;
			// A null comparator sorts by UserConference's own compareTo, so UserConference must
			// implement Comparable or sorting two or more items throws ClassCastException.
			Collections.sort(newList, comparator);
			// The sorted list is stored under the congress's server id, not its local id.
			LocalSettings.setUserConferences(ctx, newList, ccId);
		}
	}
}
