/*
 * Checks that a downloaded SQLite file at a given path can be opened read-only and queried.
 * getInstance makes a new instance on each call, holding the context only weakly, and validate
 * either returns a boolean or throws. An empty path and query failures are logged to Crashlytics.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.lang.ref.WeakReference;

public class DatabaseValidator {
    public static final String TAG = "DatabaseValidator";
    private WeakReference<Context> contextReference;
    private String databasePath;

    private DatabaseValidator(Context context, String databasePath) {
        contextReference = new WeakReference<>(context);
        this.databasePath = databasePath;
    }

    public static DatabaseValidator getInstance(Context context, String databasePath) {
        return new DatabaseValidator(context, databasePath);
    }

    /**
     * Returns false for a null or empty path or a collected context, true when all three tables
     * answer a select, and otherwise throws Delta3Exception carrying the SQLite error's message.
     */
    public synchronized boolean validate() throws Delta3UpdateDownloaderInterface.Delta3Exception {
        if (databasePath == null || databasePath.isEmpty()) {
            FirebaseCrashlytics.getInstance().log("The databasePath is null or empty");
            return false;
        }
        if (contextReference.get() == null) {
            return false;
        }

        // Exception keeper
        Exception catchedException = null;

        // Open database and check all simple queries
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);
            // Each cursor is closed at once, since only whether the query runs matters; a missing
            // table raises SQLiteException.
            db.rawQuery("select * from congress", null).close();
            db.rawQuery("select * from conference", null).close();
            db.rawQuery("select * from exhibition", null).close();

            db.close();
            return true;
        } catch (SQLiteException | NullPointerException throwedException) {
            // The error is kept so the database can be closed before it is recorded and rethrown
            // below.
            catchedException = throwedException; // DO NOT RETURN FALSE YET
        }

        // Close database
        try {
            if (db.isOpen()) {
                db.close();
            }
        } catch (NullPointerException throwedException) {
            throw new Delta3UpdateDownloaderInterface.Delta3Exception(throwedException.getMessage());
        }

        FirebaseCrashlytics.getInstance().log("There was a problem in validate method (databasePath: "+databasePath+")");
        FirebaseCrashlytics.getInstance().recordException(catchedException);
        throw new Delta3UpdateDownloaderInterface.Delta3Exception(catchedException.getMessage());
    }
}
