/*
 * After a congress database is replaced, this saves its images and sets the user's conference
 * list. It takes the read lock for the database name, so it waits while UpdateCongressAT holds
 * that name's write lock during file replacement. It then opens the database, saves the images,
 * reads the current congress's conferences, closes the database and releases the lock before
 * writing the settings.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.congress.model.CongressActivityProvider;
import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.user.settings.LocalSettings;
import pl.bramevex.myconf.user.settings.UserConference;

class MakeChangesOnDBAT {
	
	private Context ctx = null;
	private String dbName = null;
	
	public MakeChangesOnDBAT (String dbName, Context context) {
		this.dbName = dbName;
		this.ctx = context;
	}
	
	boolean installImagesAndSetConferences() {
		
		boolean imagesSaved = false;
		java.util.concurrent.locks.Lock lock = null;
		DataBaseHelper dbHelper = null;
		SQLiteDatabase database = null;
		
		try {
		
			// dbName is the congress name, the same key UpdateCongressAT uses for its write lock.
			ReentrantReadWriteLock lockObject = LockMultiton.getInstance(this.dbName);
			lock = lockObject.readLock();
			lock.lock();
			
			dbHelper = DataBaseHelper.getInstance(this.ctx, this.dbName);
			database = dbHelper.openDatabase();
		
			ImageUpdate imageUpdate = new ImageUpdate(this.dbName+"_images", this.ctx, database);
			imageUpdate.saveImages();
			//once images are installed a later failure still counts as success
			imagesSaved = true;
			
			int congressId = LocalSettings.readCurrentCongress(this.ctx).getCongressObject().getLocalId();
			int c_id = LocalSettings.readCurrentCongress(this.ctx).getCongressId();
			
			ArrayList<SimpleConfModel> cong_conferences = CongressActivityProvider.getCongressConferences(this.ctx, congressId, database);
			
			// Both are nulled after release so the finally block does not close or unlock a second
			// time.
			database = null;
			dbHelper.closeDatabase();
			lock.unlock();
			lock = null;
			
			markSelectedConferences(cong_conferences, c_id);
			
			return true;
		
		} catch (Exception e) {
			Log.e("MakeChangesOnDBAT", e.getMessage()!=null ? e.getMessage() : "Something went wrong with " +
					"installImagesAndSetConferences");
		} finally {
			// Only runs the cleanup when an exception left the database open or the lock held.
			if (database != null) dbHelper.closeDatabase();
			if (lock != null) lock.unlock();
		}
		
		return imagesSaved;
	}
	
	private void markSelectedConferences(ArrayList<SimpleConfModel> conferences, int congressId) {
		if (conferences != null && conferences.size() > 0) {
			
			ArrayList<UserConference> users_conferences = new ArrayList<UserConference>();
			for (int i=0; i<conferences.size(); i++) {
				UserConference uc = new UserConference();
				uc.setConferenceId(conferences.get(i).getConfId());
				uc.setConferenceName(conferences.get(i).getConfName());
				users_conferences.add(uc);
			}
			// A null comparator means natural ordering, so UserConference must be Comparable.
			Collections.sort(users_conferences, null);
			LocalSettings.setUserConferences(this.ctx, users_conferences, congressId);
		}
	}
	
}
