/*
 * Checks in the background whether the current congress has any stands, and delivers the answer
 * through Android's loader framework. loadInBackground takes the read lock named after the
 * congress before opening that congress's database. Its finally block closes the database and
 * releases the lock even when the query throws. Several readers can hold the lock at once, while a
 * holder of the write lock keeps them out. The result is true when at least one stand is returned
 * and null otherwise, never false.
 */
package pl.bramevex.myconf.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.stand.model.StandActivityProvider;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;

/**
 * Loader for checking if stands are even given
 */

public class StandsAvailabilityLoader extends AsyncTaskLoader<Boolean> {

    private static final String STANDS = "stand";

    private Context mContext;
    private CurrentCongress mCongress;



    public StandsAvailabilityLoader(Context context, CurrentCongress mCongress) {
        super(context);
        mContext = context;
        this.mCongress = mCongress;
    }



    @Override
    public Boolean loadInBackground() {
        int mCongressId = mCongress.getCongressObject().getLocalId();
        String mCongressName = mCongress.getCongressObject().getName();
        ReentrantReadWriteLock lock = LockMultiton.getInstance(mCongressName);
        lock.readLock().lock();
        DataBaseHelper dbHelper = DataBaseHelper.getInstance(mContext, mCongressName);
        SQLiteDatabase db = dbHelper.openDatabase();
        // Declared before the try so its value can be returned after the finally block has already
        // released the database and the lock.
        Boolean results = null;
        try {
            List<?> stands = StandActivityProvider.getStands(mContext, mCongressId, db);
            if(stands != null && stands.size() > 0){
                results = true;
            }
        } finally {
            dbHelper.closeDatabase();
            lock.readLock().unlock();
        }
        return results;
    }

    @Override
    protected void onStartLoading() {
        // Every start forces a fresh load, because no earlier result is cached for reuse.
        forceLoad();
    }

    @Override
    public void deliverResult(Boolean news) {
        super.deliverResult(news);
    }
}
