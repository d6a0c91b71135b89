/*
 * Builds the navigation drawer header for a congress from one row: its name and its logo, loaded
 * through MemoryAccess. A bundled drawable stands in when no logo image comes back, and null is
 * returned when the id matches no congress.
 */
package pl.bramevex.myconf.congress.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.MemoryAccess;
import pl.bramevex.myconf.navigationdrawer.NDHeader;

public class NavigationDrawerProvider {

	private static final String TAG = "NavigationDrawerProvider";

	public static NDHeader getCongressModel(Context context, int congress_id, SQLiteDatabase openDB) {
		NDHeader congressModel;

		String cid = String.valueOf(congress_id);

		String sql_query = "select c.name, i.image_location from congress c left outer join image_data i on (c.logo_id = i.id) where c.id = ?";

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

		// Any null from MemoryAccess.getImage, including for a congress whose left-joined logo
		// location is null, falls back to the bundled logo resource.
		Drawable image = MemoryAccess.getImage(cursor.getString(1), context);
		if (image == null) {
			image = context.getResources().getDrawable(R.drawable.c4me_logo_2_200_200);
		}

		congressModel = new NDHeader(cursor.getString(0), image);

		cursor.close();

		return congressModel;
	}
}
