/*
 * Manages a SQLite database that ships as a zipped asset. createDataBase probes the database path
 * by opening the file read-only and, if that fails, unzips the asset into that path. Afterwards
 * openDatabase and closeDatabase share one readable connection through a reference count: it opens
 * on the first open and closes when the last user closes. The schema always comes from the copied
 * file, so onCreate and onUpgrade do nothing at version 1.
 */
package pl.bramevex.myconf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import pl.bramevex.myconf.common.Log;

public class DataBaseHelper extends SQLiteOpenHelper {

	/**
	 * Shared connection handed out by openDatabase; meant for use only while mOpenCounter is above
	 * zero.
	 */
	private SQLiteDatabase mDatabase;

	public static String DB_EMPTY_NAME = "emptydb.zip";

	/**
	 * Directory that holds the database file, set once in the constructor and created if missing
	 * before copying.
	 */
	private String rootFolder;
	private static final String TAG = "DataBaseHelper";

	/**
	 * Number of openDatabase calls not yet matched by closeDatabase.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	private DataBaseHelper(Context context, String dbName) {
		// 1 is the first version of DB
		super(context, dbName, null, 1);

		File dbFile = context.getDatabasePath(dbName);
		String absolutePath = dbFile.getAbsolutePath();
		// Cuts at the last separator to keep the directory, e.g. "/x/databases/conf.db" gives
		// "/x/databases".
		rootFolder = absolutePath.substring(0,
				absolutePath.lastIndexOf(File.separatorChar));
	}

	public static synchronized DataBaseHelper getInstance(Context context,
			String dbName) {
		// A null or empty name yields null, so callers must check the result.
		if (dbName == null || dbName.length() <= 0) {
			return null;
		}
		// Builds a new helper on every call, so two calls with the same name get separate counters
		// and connections. The application context keeps the helper from referencing a
		// shorter-lived context.
		return new DataBaseHelper(context.getApplicationContext(), dbName);
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Only the first of overlapping opens creates the connection. For example, open, open,
		// close leaves the count at 1, and the connection stays open until a second close.
		if (mOpenCounter.incrementAndGet() == 1) {
			mDatabase = getReadableDatabase();
		}
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		if (mOpenCounter.decrementAndGet() == 0) {
			mDatabase.close();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void createDataBase(Context context, String sqliteName) {
		Log.i(TAG, "Checking if DataBase exists in filesystem..");
		boolean dbExist = checkDataBase(context, sqliteName);
		if (dbExist) {
			Log.i(TAG, "DataBase already exist in filesystem");
		} else {
			Log.i(TAG, "Copying DataBase from assets...");
			copyDataBase(context, sqliteName);
			Log.i(TAG, "Copying finished.");
		}
	}
	
	public void createDataBase(Context context, String sqliteName, String repositoryFolder) {
		Log.i(TAG, "Checking if DataBase exists in filesystem..");
		boolean dbExist = checkDataBase(context, sqliteName);
		if (dbExist) {
			Log.i(TAG, "DataBase already exist in filesystem");
		} else {
			Log.i(TAG, "Copying DataBase from assets...");
			copyDataBase(context, sqliteName, repositoryFolder);
			Log.i(TAG, "Copying finished.");
		}
	}

	private boolean checkDataBase(Context context, String sqliteName) {
		SQLiteDatabase checkDB = null;
		try {
			File dbFile = context.getDatabasePath(sqliteName);
			String myPath = dbFile.getAbsolutePath();
			checkDB = SQLiteDatabase.openDatabase(myPath, null,
					SQLiteDatabase.OPEN_READONLY);

		} catch (SQLiteException e) {
			// Any SQLiteException, including one from an unreadable file, counts as missing, and
			// the asset is then copied over the path.
			Log.d(TAG, "checkDataBase(), Database does't exist yet");
		}

		if (checkDB != null) {
			checkDB.close();
		}
		// True only when the read-only open succeeded; the probe connection is closed above so it
		// does not stay open.
		return checkDB != null ? true : false;
	}

	/**
	 * Reads the archive from assets at repositoryFolder/sqliteName.zip, e.g. "repo/conf.zip".
	 */
	private void copyDataBase(Context context, String sqliteName, String repositoryFolder) {
		File destinationFile = new File(rootFolder);
		if (!destinationFile.exists()) {
			destinationFile.mkdirs();
		} else {
			destinationFile.delete();
		}

		ZipInputStream is = null;
		BufferedOutputStream dest = null;
		try {
			is = new ZipInputStream(context.getAssets().open(repositoryFolder+"/"+sqliteName+".zip"));
			ZipEntry curEntry = is.getNextEntry();
			// Every non-directory entry goes to the same database path after the existing file is
			// deleted, so if the zip holds several files, the last one read remains.
			while (curEntry != null) {
				File dbFile = context.getDatabasePath(sqliteName);
				String outputFilePath = dbFile.getAbsolutePath();
				dbFile = new File(outputFilePath);
				if (dbFile.exists()) {
					dbFile.delete();
				}
				if(!curEntry.isDirectory()) {
					FileOutputStream fos = new FileOutputStream(outputFilePath);
					dest = new BufferedOutputStream(fos, 2048);
					byte data[] = new byte[2048];
					int count = 0;
					// Copies in 2048-byte chunks; read returns -1 at the end of the current entry,
					// not the whole archive.
					while ((count = is.read(data, 0, 2048)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} else {
					dbFile.mkdirs();
				}
				is.closeEntry();
				curEntry = is.getNextEntry();
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(dest);
			// Removes the partly written file so a later checkDataBase does not find it and skip
			// the copy; the IllegalStateException then reports the failure to the caller.
			context.getDatabasePath(sqliteName).delete();
			throw new IllegalStateException("Could not copy database " + sqliteName, e);
		} finally {
			// Runs on success and on failure; a second close of a stream already closed above is
			// absorbed by closeQuietly.
			closeQuietly(dest);
			closeQuietly(is);
		}		

	}
	
	/**
	 * Same steps as the three-argument copy, but reads the archive from the assets root, e.g.
	 * "conf.zip" rather than "repo/conf.zip".
	 */
	private void copyDataBase(Context context, String sqliteName) {
		File destinationFile = new File(rootFolder);
		if (!destinationFile.exists()) {
			destinationFile.mkdirs();
		} else {
			destinationFile.delete();
		}

		ZipInputStream is = null;
		BufferedOutputStream dest = null;
		try {
			is = new ZipInputStream(context.getAssets().open(sqliteName+".zip"));
			ZipEntry curEntry = is.getNextEntry();
			while (curEntry != null) {
				File dbFile = context.getDatabasePath(sqliteName);
				String outputFilePath = dbFile.getAbsolutePath();
				dbFile = new File(outputFilePath);
				if (dbFile.exists()) {
					dbFile.delete();
				}
				if(!curEntry.isDirectory()) {
					FileOutputStream fos = new FileOutputStream(outputFilePath);
					dest = new BufferedOutputStream(fos, 2048);
					byte data[] = new byte[2048];
					int count = 0;
					while ((count = is.read(data, 0, 2048)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
					dest.close();
				} else {
					dbFile.mkdirs();
				}
				is.closeEntry();
				curEntry = is.getNextEntry();
			}
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
			closeQuietly(dest);
			context.getDatabasePath(sqliteName).delete();
			throw new IllegalStateException("Could not copy database " + sqliteName, e);
		} finally {
			closeQuietly(dest);
			closeQuietly(is);
		}		

	}

	/**
	 * Null-safe close that ignores IOException, so cleanup in the catch and finally blocks cannot
	 * replace the original error.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	public synchronized void close() {
		// Closes the shared connection whatever mOpenCounter holds, so callers still holding it
		// from openDatabase lose it.
		if (mDatabase != null) {
			mDatabase.close();
		}
		super.close();
	}

	public static boolean deleteDB(Context context, String dbName) {
		// Returns true only if Context.deleteDatabase removed the database.
		return context.deleteDatabase(dbName);
	}

}
