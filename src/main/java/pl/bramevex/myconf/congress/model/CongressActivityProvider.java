/*
 * Reads one congress's details from an open SQLite database, binding the congress id as a string
 * to each query and closing each cursor before returning. getCongressModel reads the header row
 * (name, start and end times, logo location), then calls the two private helpers on the same
 * database for the contact row and the list of info entries, and builds a CongressModel from all
 * three. Every method returns null, never an empty result, when its query finds no rows, so the
 * assembled model can carry a null contact or a null info list. getCongressLogo and
 * getCongressConferences are standalone lookups on the same tables.
 */
package pl.bramevex.myconf.congress.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.agenda.model.SimpleConfModel;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;

public class CongressActivityProvider {

	private static final String TAG = "CongressAcrivityProvider";

	private static ArrayList<CongressInfo> getCongressInfo(Context context, int congress_id, SQLiteDatabase openDB) {
		ArrayList<CongressInfo> infos = new ArrayList<CongressInfo>();

		String cid = String.valueOf(congress_id);

		// Only infotype rows with other = 2 are taken. The left outer join on information lets
		// name, description and link come back null, while column 3 comes from the inner-joined
		// infotype table.
		String sql_query2 = "select info.name, info.description, info.link, it.description from info i join infotype it on (i.infotype_id = it.id) left outer join information info on (i.information_id = info.id) join congress_info ci on (i.id = ci.info_id) where ci.congress_id = ? AND it.other = 2";

		String[] arguments2 = new String[1];
		arguments2[0] = cid;

		Log.d(TAG, "QUERY = " + sql_query2);
		Cursor cursor2 = openDB.rawQuery(sql_query2, arguments2);
		int i = cursor2.getCount();
		// An empty match gives null rather than an empty list, and getCongressModel passes that
		// null straight into the model.
		if (i == 0) {
			cursor2.close();
			return null;
		}

		cursor2.moveToFirst();
		while (!cursor2.isAfterLast()) {
			// Column 3, the infotype description, is passed first, ahead of the information name,
			// description and link.
			CongressInfo info = new CongressInfo(cursor2.getString(3), cursor2.getString(0), cursor2.getString(1),
					cursor2.getString(2));
			infos.add(info);
			if (!cursor2.moveToNext())
				break;
		}
		cursor2.close();

		return infos;

	}

	private static ContactInfoModel getCongressContactInfo(Context context, int congress_id, SQLiteDatabase openDB) {
		String cid = String.valueOf(congress_id);

		// The contact row is reached through congress.contactinfo_id. Only the first returned row
		// is read, so a congress with no linked contact yields null.
		String sql_query = "select name, familyname, email, phone, link from contactinfo where id in (select contactinfo_id from congress where id = ?)";

		String[] arguments = new String[1];
		arguments[0] = cid;

		Log.d(TAG, "QUERY = " + sql_query);
		Cursor cursor = openDB.rawQuery(sql_query, arguments);

		int i = cursor.getCount();
		if (i == 0) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		ContactInfoModel contactInfo = new ContactInfoModel(cursor.getString(0), cursor.getString(1),
				cursor.getString(2), cursor.getString(3), cursor.getString(4));
		cursor.close();
		return contactInfo;
	}

	public static CongressModel getCongressModel(Context context, int congress_id, SQLiteDatabase openDB) {
		CongressModel congressModel;

		String cid = String.valueOf(congress_id);

		// The left outer join keeps a congress that has no logo, and column 3 is then null instead
		// of the whole row being dropped.
		String sql_query = "select c.name, c.start_time, c.end_time, i.image_location from congress c left outer join image_data i on (c.logo_id = i.id) where c.id = ?";

		String[] arguments = new String[1];
		arguments[0] = cid;

		Log.d(TAG, "QUERY = " + sql_query);
		Cursor cursor = openDB.rawQuery(sql_query, arguments);

		int i = cursor.getCount();
		if (i == 0) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		// Both helpers run while this cursor is still open. Each opens and closes its own cursor
		// on the same openDB.
		congressModel = new CongressModel(cursor.getString(0), cursor.getString(1), cursor.getString(2),
				cursor.getString(3), getCongressContactInfo(context, congress_id, openDB), getCongressInfo(context,
						congress_id, openDB));

		cursor.close();

		return congressModel;
	}

	public static String getCongressLogo(Context context, int congress_id, SQLiteDatabase openDB) {
		String image_location;

		String cid = String.valueOf(congress_id);

		// Null is returned both for an unknown congress id and for a congress with no logo, since
		// the left join still gives one row whose column is null.
		String sql_query = "select i.image_location from congress c left outer join image_data i on (c.logo_id = i.id) where c.id = ?";

		String[] arguments = new String[1];
		arguments[0] = cid;

		Log.d(TAG, "QUERY = " + sql_query);
		Cursor cursor = openDB.rawQuery(sql_query, arguments);

		int i = cursor.getCount();
		if (i == 0) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		image_location = cursor.getString(0);

		cursor.close();

		return image_location;
	}

	public static ArrayList<SimpleConfModel> getCongressConferences(Context context, int congress_id,
			SQLiteDatabase openDB) {
		ArrayList<SimpleConfModel> simpleConfs = new ArrayList<SimpleConfModel>();
		SimpleConfModel simpleConf;

		String cid = String.valueOf(congress_id);

		// The inner join with agenda lists only conferences that have at least one agenda entry.
		// Distinct collapses the one-row-per-agenda duplicates, so a conference with 5 agenda rows
		// appears once.
		String sql_query = "select distinct cd.longname, c.id from cedescription cd join conference c on (cd.id = c.cedescription_id) join agenda a on (c.id = a.conference_id) where c.congress_id = ?";

		String[] arguments = new String[1];
		arguments[0] = cid;

		Log.d(TAG, "QUERY = " + sql_query);
		Cursor cursor = openDB.rawQuery(sql_query, arguments);

		int i = cursor.getCount();
		if (i == 0) {
			cursor.close();
			return null;
		}

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			// The constructor takes the conference id (column 1) before the long name (column 0).
			simpleConf = new SimpleConfModel(cursor.getInt(1), cursor.getString(0));
			simpleConfs.add(simpleConf);

			if (!cursor.moveToNext())
				break;
		}

		cursor.close();

		return simpleConfs;
	}
}
