/*
 * Checks in the background whether the current congress has any venue extra info of the "hotel"
 * kind, and delivers the answer through Android's loader framework. loadInBackground takes the
 * read lock named after the congress before opening that congress's database. Its finally block
 * closes the database and releases the lock even when the query throws. Several readers can hold
 * the lock at once, while a holder of the write lock keeps them out. The result is true when at
 * least one entry exists and null otherwise, never false.
 */
package pl.bramevex.myconf.loaders;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.database.DataBaseHelper;
import pl.bramevex.myconf.update.LockMultiton;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.venue.model.VenueActivityProvider;

/**
 * Loader for checking if hotels are even given
 */

public class HotelsAvailabilityLoader extends AsyncTaskLoader<Boolean> {

    private static final String HOTELS = "hotel";

    private Context mContext;
    private CurrentCongress mCongress;

    public HotelsAvailabilityLoader(Context context, CurrentCongress mCongress) {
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
        try {
            List<?> ids = VenueActivityProvider.getVenueExtraInfo(mContext, HOTELS, mCongressId, db);
            // null rather than false stands for no hotels, so consumers must check for null before
            // unboxing.
            Boolean results = null;
            if(ids != null && ids.size() > 0){
                results = true;
            }
            return results;
        } finally {
            dbHelper.closeDatabase();
            lock.readLock().unlock();
        }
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
