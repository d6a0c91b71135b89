/*
 * Reads a congress's venue data from a SQLite database with parameterised raw queries and turns
 * the rows into model objects: the venue record, its place maps with the stands drawn on each, and
 * extra information entries grouped by info type. Every query walks its cursor the same way,
 * moving to the first row, reading until past the last row and closing the cursor before
 * returning. The methods that return models give null rather than an empty list when their first
 * query finds no rows, and the have checks and getExhibitionMaps depend on that by testing for
 * both null and emptiness.
 */
package pl.bramevex.myconf.venue.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.data.VenueInfo;

public class VenueActivityProvider
{

	private static final String		TAG			= "VenueActivityProvider";

	/**
	 * Finds the venue through the congress row's venueinfo_id; when several rows match, each
	 * overwrites infoData so the last one read is returned, and no match returns null.
	 */
	public static VenueInfo getVenueInfo(Context context, int congressId, SQLiteDatabase dbReadable){
		VenueInfo infoData = null;
		String congressIdString;
		congressIdString = String.valueOf(congressId);

		String where = "SELECT id, name, description, link from venueinfo where id in (select venueinfo_id from congress where id = ?)";
		String[] whereArgs = {congressIdString};

		Log.d(TAG, "QUERY = " + where);
		Cursor cursor = dbReadable.rawQuery(where, whereArgs);

		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();  // necessary for reading data from cursor
			while (!cursor.isAfterLast()) {
				infoData = new VenueInfo(cursor.getInt(0), cursor.getString(1),
						cursor.getString(2), cursor.getString(3));
				if (!cursor.moveToNext())
					break;
			}
		}

		cursor.close();

		return infoData;
	}

	/**
	 * Returns one entry per place of the venue whose map has an image, sorted by place name
	 * ignoring case, or null if there is none. Each entry with a map id then gets a second query
	 * for the stands on that map that have coordinates, and a map with no such stands keeps
	 * mapStands null. A map shared by several places is queried once for each place.
	 */
	public static ArrayList<VenueMapsModel> getVenueMaps(Context context, int venueInfoId, SQLiteDatabase dbReadable){
		ArrayList<VenueMapsModel> venueMaps = new ArrayList<VenueMapsModel>();
		String venueInfoIdString;
		venueInfoIdString = String.valueOf(venueInfoId);

		String where = "SELECT p.name, i.image_location, m.id from place p left outer join " +
				"region r on (p.region_id = r.id) left outer join map m on (r.map_id = m.id) " +
				"left outer join image_data i on (m.image_data_id = i.id) where (p.venueinfo_id = ?) and i.image_location is not null order by lower(p.name) asc";
		String[] whereArgs = {venueInfoIdString};

		Log.d(TAG, "QUERY = " + where);
		Cursor cursor = dbReadable.rawQuery(where, whereArgs);

		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();  // necessary for reading data from cursor
			while (!cursor.isAfterLast()) {
				// A null map id selects the two-argument constructor, so getMapId stays null and
				// the stand loop below skips the entry.
				if(cursor.isNull(2)){
					venueMaps.add(new VenueMapsModel(cursor.getString(0),
							cursor.getString(1)));
				}else{
					venueMaps.add(new VenueMapsModel(cursor.getString(0),
							cursor.getString(1), cursor.getInt(2)));
				}
				
				if (!cursor.moveToNext())
					break;
			}
		}

		cursor.close();

		for(VenueMapsModel venueMapTmp : venueMaps){
			if(venueMapTmp.getMapId() == null){
				continue;
			}
			
			String[] whereArgsMaps = {String.valueOf(venueMapTmp.getMapId())};	 
			String whereMaps = "select es.exhibition_id, s.id, s.name, r.id, r.coordinates from exhibition_stand es join stand s on(es.stand_id=s.id) join region r on (s.region_id = r.id) where r.map_id = ? and r.coordinates is not null";
			Log.d(TAG, "QUERY = " + whereMaps);
			// The cursor variable is reused, and the one before it is closed already, so each pass
			// opens and closes its own cursor.
			cursor = dbReadable.rawQuery(whereMaps, whereArgsMaps);

			if(cursor.getCount() == 0){
				cursor.close();
				continue;
			}

			if (cursor.getCount() != 0) {
				ArrayList<SimpleStandModel> standModels = new ArrayList<SimpleStandModel>();
				cursor.moveToFirst();  // necessary for reading data from cursor
				while (!cursor.isAfterLast()) {
					// The SimpleStandModel constructor parses each row's coordinates text, so a
					// malformed value gives a stand with a null container rather than an error.
					standModels.add(new SimpleStandModel(cursor.getInt(0), cursor.getInt(1),
							cursor.getString(2), cursor.getInt(3), cursor.getString(4)));

					if (!cursor.moveToNext())
						break;
				}
				venueMapTmp.setMapStands(standModels);
			}

			cursor.close();
		}

		return venueMaps;
	}

	/**
	 * Keeps only entries that have a map id and at least one stand, putting the same objects into
	 * the new list; a null input gives an empty list, never null.
	 */
	public static ArrayList<VenueMapsModel> getExhibitionMaps(ArrayList<VenueMapsModel> venueMaps){
		ArrayList<VenueMapsModel> exhibitionMaps = new ArrayList<VenueMapsModel>();
		if(venueMaps != null){
			for(VenueMapsModel venueMapTmp : venueMaps){
				if(venueMapTmp.getMapId() == null || venueMapTmp.getMapStands() == null || venueMapTmp.getMapStands().isEmpty()){
					continue;
				}
				
				exhibitionMaps.add(venueMapTmp);
			}
		}
		
		return exhibitionMaps;
	}
	
	/**
	 * Lists the congress's information entries whose info type is the one with other = 0, each
	 * with the location map URL when a location is linked, or null if there are none.
	 */
	public static ArrayList<VenueExtraInfoModel> getVenueExtraInfo(Context context, String venueInfoHotel, int congressId, SQLiteDatabase dbReadable){
		ArrayList<VenueExtraInfoModel> infoData = new ArrayList<VenueExtraInfoModel>();
		String congressIdString;
		congressIdString = String.valueOf(congressId);
		
		

		String where = "select inf.name, inf.description, inf.link, l.map_url from info i " +
		"left outer join information inf on (i.information_id = inf.id) left outer join location l on " +
		"(i.location_id = l.id) join congress_info coi on (i.id = coi.info_id) " +
		"where i.infotype_id = (select id from infotype where other = 0) " +
		"and coi.congress_id = ? ";

		String[] whereArgs = {congressIdString};

		Log.d(TAG, "QUERY = " + where);
		Cursor cursor = dbReadable.rawQuery(where, whereArgs);

		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();  // necessary for reading data from cursor
			while (!cursor.isAfterLast()) {
				infoData.add(new VenueExtraInfoModel(cursor.getString(0),
						cursor.getString(1), cursor.getString(2), cursor.getString(3)));
				if (!cursor.moveToNext())
					break;

			}
		}

		cursor.close();

		return infoData;
	}

	/**
	 * Returns the same columns as getVenueExtraInfo but for the caller's info type id, ordered by
	 * name; null if the congress has no entries of that type.
	 */
	public static ArrayList<VenueExtraInfoModel> getVenueOtherExtraInfo(Context context, int infoId, int congressId, SQLiteDatabase dbReadable){
		ArrayList<VenueExtraInfoModel> infoData = new ArrayList<VenueExtraInfoModel>();
		String congressIdString;
		congressIdString = String.valueOf(congressId);
		

		String where = "select inf.name, inf.description, inf.link, l.map_url from info i " +
		"left outer join information inf on (i.information_id = inf.id) left outer join location l on " +
		"(i.location_id = l.id) join congress_info coi on (i.id = coi.info_id) " +
		"where i.infotype_id = ? " +
		"and coi.congress_id = ? order by inf.name";

		String[] whereArgs = {String.valueOf(infoId), congressIdString};

		Log.d(TAG, "QUERY = " + where);
		Cursor cursor = dbReadable.rawQuery(where, whereArgs);

		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();  // necessary for reading data from cursor
			while (!cursor.isAfterLast()) {
				infoData.add(new VenueExtraInfoModel(cursor.getString(0),
						cursor.getString(1), cursor.getString(2), cursor.getString(3)));

				if (!cursor.moveToNext())
					break;
			}
		}

		cursor.close();

		return infoData;
	}

	/**
	 * Lists each info type flagged other = 1 that has at least one info linked to the congress,
	 * once each because of distinct and sorted by description; null if none.
	 */
	public static ArrayList<VenueOtherModel> getVenueOthers(Context context, int congressId, SQLiteDatabase dbReadable){
		ArrayList<VenueOtherModel> venueOthers = new ArrayList<VenueOtherModel>();
		String congressIdString;
		congressIdString = String.valueOf(congressId);

		String where = "select distinct inf.id, inf.description, inf.other from infotype inf " +
		"join info i on (inf.id = i.infotype_id) " +
		"join congress_info ci on (i.id = ci.info_id) " +
		"where ci.congress_id = ? AND inf.other = 1 " +
		"ORDER BY inf.description ASC";
		

		String[] whereArgs = {congressIdString};

		Log.d(TAG, "QUERY = " + where);
		Cursor cursor = dbReadable.rawQuery(where, whereArgs);

		if(cursor.getCount() == 0){
			cursor.close();
			return null;
		}

		if (cursor.getCount() != 0) {
			cursor.moveToFirst();  // necessary for reading data from cursor
			while (!cursor.isAfterLast()) {
				venueOthers.add(new VenueOtherModel(cursor.getInt(0),
						cursor.getString(1), cursor.getInt(2)));
				if (!cursor.moveToNext())
					break;
			}
		}

		cursor.close();

		return venueOthers;
	}
	
	/**
	 * True when at least one map is reached through a region of a place belonging to the
	 * congress's venue. Unlike getVenueMaps this does not require a map image, so it can be true
	 * while getVenueMaps returns null.
	 */
	public static boolean haveMaps(Context context, int congressId, SQLiteDatabase dbReadable){
		
			
		Boolean isMapExist = false;
		String congressIdString;
		congressIdString = String.valueOf(congressId);

		String where = "SELECT m.id from map m left outer join " +
				"region r on (r.map_id = m.id) left outer join place p on (p.region_id = r.id) " +
				"where p.venueinfo_id = (select venueinfo_id from congress where id = ?)";
		String[] whereArgs = {congressIdString};

		Log.d(TAG, "QUERY = " + where);
		Cursor cursor = dbReadable.rawQuery(where, whereArgs);

		if(cursor.getCount() > 0){
			isMapExist = true;
		}

		cursor.close();
		
		return isMapExist;
	}
	
	public static boolean haveInfo(Context context, int congressId, SQLiteDatabase dbReadable){
		// getVenueOthers gives null when no row matches and otherwise a list with at least one
		// entry, so this is true exactly when its query finds a row; that query runs a second time
		// for the size check.
		return (getVenueOthers(context, congressId, dbReadable) != null && getVenueOthers(context, congressId, dbReadable).size() > 0);
	}
	
	public static boolean haveHotels(Context context, String venueInfoHotel, int congressId, SQLiteDatabase dbReadable){
		// Applies the same null-or-empty test to getVenueExtraInfo, whose query also runs twice
		// when the first call finds rows.
		return (getVenueExtraInfo(context, venueInfoHotel, congressId, dbReadable) != null && getVenueExtraInfo(context, venueInfoHotel, congressId, dbReadable).size() > 0);
	}
}
