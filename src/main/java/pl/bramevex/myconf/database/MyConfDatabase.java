/*
 * Defines the SQLite schema for the conference data as a fixed list of CREATE TABLE statements and
 * opens the database file through a nested SQLiteOpenHelper subclass. The constructor only builds
 * the helper. The file and its tables appear on the first call to initializeDB, when the helper
 * finds no database and runs onCreate over every statement. When the stored version is lower than
 * DATABASE_VERSION, onUpgrade drops each table named in the list and rebuilds all of them, so an
 * upgrade discards existing rows.
 */
package pl.bramevex.myconf.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database handler class.
 */
class MyConfDatabase {
	private static final String DATABASE_NAME = "myconference.db";

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding version 1,
	 * which wipes and recreates every table below.
	 */
	private static final int DATABASE_VERSION = 1;

	private Context context;
	/**
	 * Built once in the constructor with no cursor factory, so queries use the default cursors.
	 */
	private archiveDbHelper dbHelper;

	/**
	 * Each entry must keep the table name as its third whitespace-separated token, because
	 * onUpgrade takes the name from that position to drop the table. No statement declares a
	 * primary key, unique column or foreign key, so the list can run in any order and the schema
	 * itself does not reject duplicate ids.
	 */
	private static final String[] DATABASE_CREATE = {
			"CREATE TABLE agenda     (      conference_id INTEGER  NOT NULL ,      session_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE cedescription     (      id INTEGER  NOT NULL ,      description VARCHAR2 (1024) ,      longname VARCHAR2 (1024) ,      logo BLOB ,      event_date DATE ,      name VARCHAR2 (255) ,      organizer_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE cedescription_person     (      cedescription_id INTEGER  NOT NULL ,      person_id INTEGER ,      personrole_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE conference     (      id INTEGER  NOT NULL ,      cedescription_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE congres_info     (      info_id INTEGER  NOT NULL ,      congress_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE congress     (      id INTEGER  NOT NULL ,      name VARCHAR2 (255) ,      start_time DATE ,      end_time DATE ,      contactinfo_id INTEGER  NOT NULL ,      location_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE congress_conference     (      congress_id INTEGER  NOT NULL ,      conference_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE congress_exhibition     (      congress_id INTEGER  NOT NULL ,      exhibition_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE contactinfo     (      id INTEGER  NOT NULL ,      name VARCHAR2 (255) ,      familyname VARCHAR2 (255) ,      email VARCHAR2 (255) ,      phone VARCHAR2 (255) ,      link VARCHAR2 (255)     ) ;",
			"CREATE TABLE event     (      id INTEGER  NOT NULL ,      start_time DATE ,      end_time DATE ,      place_id INTEGER ,      abstract VARCHAR2 (255) ,      rating INTEGER ,      comment VARCHAR2 (255) ,      note VARCHAR2 (255)     ) ;",
			"CREATE TABLE event_person     (      personrole_id INTEGER  NOT NULL ,      person_id INTEGER  NOT NULL ,      event_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE event_videostream     (      event_id INTEGER  NOT NULL ,      videostream_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE exhibition     (      id INTEGER  NOT NULL ,      cedescription_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE exhibition_person     (      exhibition_id INTEGER  NOT NULL ,      person_id INTEGER  NOT NULL ,      personrole_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE exhibition_stand     (      exhibition_id INTEGER  NOT NULL ,      stand_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE info     (      id INTEGER  NOT NULL ,      infotype_id INTEGER  NOT NULL ,      information_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE information     (      id INTEGER  NOT NULL ,      name VARCHAR2 (255) ,      description VARCHAR2 (255) ,      link VARCHAR2 (255)     ) ;",
			"CREATE TABLE infotype     (      id INTEGER  NOT NULL ,      description VARCHAR2 (255)     ) ;",
			"CREATE TABLE institution     (      id INTEGER  NOT NULL ,      longname VARCHAR2 (255) ,      name VARCHAR2 (255) ,      logo BLOB ,      description VARCHAR2 (1024) ,      link VARCHAR2 (255) ,      contactinfo_id INTEGER ,      bigdata BLOB     ) ;",
			"CREATE TABLE linkinfo     (      id INTEGER  NOT NULL ,      name VARCHAR2 (255) ,      link VARCHAR2 (255) ,      description VARCHAR2 (255)     ) ;",
			"CREATE TABLE location     (      id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE map     (      id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE person     (      id INTEGER  NOT NULL ,      contactinfo_id INTEGER  NOT NULL ,      photo BLOB     ) ;",
			"CREATE TABLE personrole     (      id INTEGER  NOT NULL ,      description VARCHAR2 (255)     ) ;",
			"CREATE TABLE place     (      id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE plan     (      id INTEGER  NOT NULL ,      map_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE plan_region     (      plan_id INTEGER  NOT NULL ,      region_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE region     (      id INTEGER  NOT NULL ,      coordinates VARCHAR2 (255)     ) ;",
			"CREATE TABLE session     (      id INTEGER  NOT NULL ,      session_type_id INTEGER  NOT NULL ,      name VARCHAR2 (255) ,      description VARCHAR2 (1024) ,      chair_id INTEGER  NOT NULL ,      abstract VARCHAR2 (255) ,      place_id INTEGER ,      start_time DATE ,      end_time INTEGER     ) ;",
			"CREATE TABLE session_event     (      session_id INTEGER  NOT NULL ,      event_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE session_type     (      id INTEGER  NOT NULL ,      description VARCHAR2 (255)     ) ;",
			"CREATE TABLE sortorder     (      id INTEGER  NOT NULL ,      description VARCHAR2 (255)     ) ;",
			"CREATE TABLE sponsor     (      institution_id INTEGER  NOT NULL ,      sponsortype_id INTEGER  NOT NULL ,      sortorder_id INTEGER  NOT NULL ,      cedescription_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE stand     (      id INTEGER  NOT NULL ,      institution_id INTEGER  NOT NULL ,      contactinfo_id INTEGER  NOT NULL ,      location_id INTEGER  NOT NULL ,      region_id INTEGER  NOT NULL ,      logo BLOB ,      description VARCHAR2 (255)     ) ;",
			"CREATE TABLE stand_person     (      stand_id INTEGER  NOT NULL ,      person_id INTEGER  NOT NULL ,      personrole_id INTEGER  NOT NULL     ) ;",
			"CREATE TABLE videostream     (      id INTEGER  NOT NULL ,      videolink VARCHAR2 (255) ,      linkinfo_id INTEGER  NOT NULL     ) ;" };

	/**
	 * Stores the context and prepares the helper; no database file is opened or created here.
	 */
	public MyConfDatabase(Context c) {
		context = c;
		dbHelper = new archiveDbHelper(context, DATABASE_NAME, null, DATABASE_VERSION);

	}

	/**
	 * Opening the database is what makes SQLiteOpenHelper run onCreate or onUpgrade. The returned
	 * handle is discarded, so the call matters only for that side effect. It does disk work and
	 * throws SQLiteException if the file cannot be opened.
	 */
	public void initializeDB() {
		dbHelper.getReadableDatabase();
	}

	/**
	 * Static nested helper that reads the outer class's statement list directly; SQLiteOpenHelper
	 * picks the callback by comparing the file's stored version with the one passed in.
	 */
	public static class archiveDbHelper extends SQLiteOpenHelper {

		public archiveDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase _db) {
			// Statements run in array order, and an SQLException from any of them propagates and
			// leaves the later ones unexecuted.
			for (String sql : DATABASE_CREATE) {
				_db.execSQL(sql);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			// Usuwamy starą wersję bazy danych
			for (String sql : DATABASE_CREATE) {
				// Splitting on runs of whitespace turns "CREATE TABLE agenda     (..." into
				// ["CREATE", "TABLE", "agenda", "(", ...], so index 2 gives "agenda" and the
				// command becomes DROP TABLE IF EXISTS agenda. IF EXISTS lets the loop pass over
				// tables an older schema never had.
				_db.execSQL("DROP TABLE IF EXISTS " + sql.split("\\s+")[2]);
			}
			// Tworzymy nową wersję
			onCreate(_db);
		}
	}

}
