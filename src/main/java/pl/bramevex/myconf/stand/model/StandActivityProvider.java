/*
 * Reads stands and exhibitions of a congress from the local SQLite database and turns the rows
 * into model objects. getStands runs a single joined query, while the per-exhibition methods first
 * list the congress's exhibitions and then run one stand query per exhibition. Those two methods
 * mark a stand visited when its id is in the planner's stand set. getStandDescription assembles
 * one stand from six independent lookups, and two helpers return a stand's exhibition ids and read
 * a voting flag from JSON. The caller owns the open database, and callers must handle null
 * wherever a lookup finds no rows.
 */
package pl.bramevex.myconf.stand.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.planner.model.PlannerActivityProvider;
import pl.bramevex.myconf.sponsors.model.ContactInfoModel;
import pl.bramevex.myconf.sponsors.model.InfoModel;

/**
 * Klasa pobierająca z bazy dane standów i wystaw.
 */
public class StandActivityProvider {

	private final static String TAG = "StandActivityProvider";
	
	
	/**
	 * Each row joins the congress's exhibitions to their stands; the left joins keep stands
	 * without a logo or planner entry, which gives null in column 2 or 3. A stand linked to two
	 * exhibitions of the same congress, or listed twice in planner_stand, comes back as two rows
	 * and two models. Returns null, not an empty list, when the congress has no stands.
	 */
	public static ArrayList<StandModel> getStands(Context context, int congressId, SQLiteDatabase database) {
		ArrayList<StandModel> stands = new ArrayList<StandModel>();
		String[] selectionArgs = new String[] {String.valueOf(congressId)};
		String QUERY = "SELECT s.id, s.name, i.image_location, " +
				"ps.stand_id, s.stand_no from exhibition e join exhibition_stand es on (e.id = es.exhibition_id) " +
				"join stand s on (es.stand_id = s.id) left outer join planner_stand ps on (s.id = ps.stand_id) " +
				"left outer join image_data i on (s.logo_id = i.id) " +
				" where e.congress_id = ? order by s.stand_no, s.name";
		StandModel stand;
		Log.d(TAG, "QUERY = " + QUERY);
		Cursor cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				// Column order differs from the constructor's parameter order: the logo path
				// (column 2) is passed before stand_no (column 4).
				stand = new StandModel(cur.getInt(0), cur.getString(1), cur.getString(2), cur.getString(4));
				// Visited here means some planner_stand row exists for the stand; the query does
				// not restrict it to any one planner.
				if (cur.isNull(3)) {
					stand.setVisited(false);
				} else {
					stand.setVisited(true);
				}
				stands.add(stand);
				// moveToNext returns false once past the last row, so either this break or the
				// isAfterLast check ends the loop.
				if (!cur.moveToNext()) {
					break;
				}
			}
		}
		Log.d(TAG, "Got " + stands.size() + " stands of congress_id " + congressId);
		cur.close();
		return stands;
	}
	
	/**
	 * Returns every exhibition of the congress, each with its stands sorted by name ignoring case
	 * and then by number. Returns null when the congress has no exhibitions. An exhibition without
	 * stands gets a null list, not an empty one, and stays in the result.
	 */
	public static ArrayList<ExhibitionWithStandsModel> getStandsPerExhibition(Context context, int congressId, SQLiteDatabase database, int plannerId) {
		ArrayList<ExhibitionWithStandsModel> exhibitions = new ArrayList<ExhibitionWithStandsModel>();
		String[] selectionArgs = new String[] {String.valueOf(congressId)};
		// The left join keeps exhibitions without a description, whose name is then null; SQLite
		// sorts those nulls first in ascending order.
		String QUERY = "select e.id, ce.longname from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname";
		ExhibitionWithStandsModel exhibition;
		Log.d(TAG, "QUERY = " + QUERY);
		Cursor cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() == 0) {
			// nie ma wystaw
			cur.close();
			return null;
		}
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				exhibition = new ExhibitionWithStandsModel(cur.getInt(0), cur.getString(1));
				exhibitions.add(exhibition);
				if (!cur.moveToNext()) {
					break;
				}
			}
		}
		Log.d(TAG, "Got " + exhibitions.size() + " exhibitions ");
		cur.close();
		
		// pobierz wszystkie standy zapisane w planerze
		HashSet<Integer> planner_stands = PlannerActivityProvider.getAllPlannerStandsHashSet(plannerId, context);

		// The planner's stand ids are loaded once before this loop, so each stand needs only a set
		// lookup; getStandId's int is boxed to match the set's Integer elements.
		for (ExhibitionWithStandsModel e : exhibitions) {
			String[] selectionArgsExhibition = new String[] {String.valueOf(e.getExhibitionId())};
			
			ArrayList<StandModel> stands = new ArrayList<StandModel>();
			String QUERY2 = "SELECT s.id, s.name, i.image_location, s.stand_no from exhibition_stand es " +
					" join stand s on (es.stand_id = s.id) left outer join image_data i on (s.logo_id = i.id) " +
					" where es.exhibition_id = ? order by s.name collate nocase, s.stand_no";
			StandModel stand;
			Log.d(TAG, "QUERY = " + QUERY2);
			Cursor curS = database.rawQuery(QUERY2, selectionArgsExhibition);
			if (curS.getCount() == 0) {
				// nie ma standow
				curS.close();
				// The null list is what callers see for an exhibition with no stands; the loop
				// below is skipped because the count is still zero.
				stands = null;
			}
			if (curS.getCount() != 0) {
				curS.moveToFirst();
				while (!curS.isAfterLast()) {
					stand = new StandModel(curS.getInt(0), curS.getString(1), curS.getString(2), curS.getString(3));
					// stand odwiedzony, jeśli jest w planerze
					if (!planner_stands.contains(stand.getStandId())) {
						stand.setVisited(false);
					} else {
						stand.setVisited(true);
					}
					stands.add(stand);
					if (!curS.moveToNext()) {
						break;
					}
				}
			}
			e.setStands(stands);
			curS.close();
		}
		return exhibitions;
	}
	
	/**
	 * Same grouping as getStandsPerExhibition, filtered by substring matches on stand name, stand
	 * number and institution name. A null or blank filter is ignored, and non-blank filters are
	 * combined with AND. Exhibitions left with no matching stand are dropped, so the result may be
	 * an empty list; null is returned only when the congress has no exhibitions.
	 */
	public static ArrayList<ExhibitionWithStandsModel> searchStandsPerExhibition(Context context, int congressId, String name, String number, String institution, SQLiteDatabase database, int plannerId) {
		ArrayList<ExhibitionWithStandsModel> exhibitions = new ArrayList<ExhibitionWithStandsModel>();
		String[] selectionArgs = new String[] {String.valueOf(congressId)};
		String QUERY = "select e.id, ce.longname from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) where e.congress_id = ? order by ce.longname";
		ExhibitionWithStandsModel exhibition;
		Log.d(TAG, "QUERY = " + QUERY);
		Cursor cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			// dodanie wystaw do modelu
			while (!cur.isAfterLast()) {
				exhibition = new ExhibitionWithStandsModel(cur.getInt(0), cur.getString(1));
				exhibitions.add(exhibition);
				if (!cur.moveToNext()) {
					break;
				}
			}
		}
		Log.d(TAG, "Got " + exhibitions.size() + " exhibitions ");
		cur.close();
		
		// pobierz wszystkie standy zapisane w planerze
		HashSet<Integer> planner_stands = PlannerActivityProvider.getAllPlannerStandsHashSet(plannerId, context);
		
		for (ExhibitionWithStandsModel e : exhibitions) {
			// Placeholder values must stay in the same order as the '?' marks: the exhibition id
			// first, then name, number and institution as each filter is appended. For a name of
			// "ab" alone, the array becomes [id, "%ab%"] and the clause becomes " and s.name LIKE
			// ? ".
			ArrayList<String> tmpSelectionArgs = new ArrayList<String>();
			tmpSelectionArgs.add(String.valueOf(e.getExhibitionId()));
			ArrayList<StandModel> stands = new ArrayList<StandModel>();
			String where = "";
			String from = "";
			
			// wyszukaj stand wg podanych pol
			if (name != null && name.trim().length() > 0) {
				// Trim only decides whether the filter is blank; the untrimmed text goes into the
				// pattern, so " ab " matches only names that also contain the spaces. The %
				// wildcards make this a substring match, % or _ typed by the user also act as
				// wildcards, and SQLite's LIKE ignores ASCII case by default.
				tmpSelectionArgs.add("%" + name + "%");
				where += " and s.name LIKE ? ";
			}
			if (number != null && number.trim().length() > 0) {
				tmpSelectionArgs.add("%" + number + "%");
				where += " and s.stand_no LIKE ? ";
			}
			if (institution != null && institution.trim().length() > 0) {
				// This filter adds the institution table to the FROM list and joins it in the
				// WHERE clause, so only stands whose institution_id points to a matching name
				// remain.
				tmpSelectionArgs.add("%" + institution + "%");
				where += " and inst.id = s.institution_id and inst.longname LIKE ? ";
				// dodaj instytucje
				from +=  " institution inst, ";
			}
			// przerób listę (arraylist) na tablicę stringów
			String[] selectionArgsExhibition = new String [tmpSelectionArgs.size()];
			tmpSelectionArgs.toArray(selectionArgsExhibition);
			// With no institution filter, from is empty and the statement starts at "exhibition
			// e"; otherwise "institution inst, " is placed before it.
			String QUERY2 = "SELECT s.id, s.name, i.image_location, s.stand_no from "
			+ from 
			+ "exhibition e join exhibition_stand es on (e.id = es.exhibition_id) " +
					"join stand s on (es.stand_id = s.id) " 
			+ "left outer join image_data i on (s.logo_id = i.id) " +
					" where es.exhibition_id = ? " 
			+ where + " order by s.name collate nocase, s.stand_no";
			StandModel stand;
			Log.d(TAG, "QUERY = " + QUERY2);
			
			Cursor curS = database.rawQuery(QUERY2, selectionArgsExhibition);
			if (curS.getCount() == 0) {
				// nie ma standow
				curS.close();
				// A null list marks this exhibition for removal after the loop.
				stands = null;
			}
			if (curS.getCount() != 0) {
				curS.moveToFirst();
				while (!curS.isAfterLast()) {
					stand = new StandModel(curS.getInt(0), curS.getString(1), curS.getString(2), curS.getString(3));
					if (!planner_stands.contains(stand.getStandId())) {
						stand.setVisited(false);
					} else {
						stand.setVisited(true);
					}
					stands.add(stand);
					if (!curS.moveToNext()) {
						break;
					}
				}
			}
			// stands is null when nothing matched, hence the guard before size().
			Log.d(TAG, "Got " + ((stands != null) ? stands.size() : 0) + " stands of congress_id " + congressId);
			e.setStands(stands);
			curS.close();
		}
		// usuniecie wystaw bez standow
		for (int i = exhibitions.size() - 1; i >= 0; i--) {
			if (exhibitions.get(i).getStands() == null) {
				exhibitions.remove(i); 
			}
		}
		return exhibitions;
	}
	
	/**
	 * Builds the detail model for one stand from six queries that share the stand id as their only
	 * argument: info links, representatives, contact data, map region, logo, and the stand row
	 * itself. Lists with no rows become null, and single-value lookups use only the first row.
	 * Returns null if the stand row is missing, after the other queries have already run.
	 */
	public static StandDescriptionModel getStandDescription(int idStand, Context context, SQLiteDatabase database) {
		String[] selectionArgs = new String[] {String.valueOf(idStand)};
		String name = null, description = null, logo = null;
		String QUERY = null;		
		Cursor cur = null;
		
		ArrayList<InfoModel> infoModelList = new ArrayList<InfoModel>();
		ArrayList<PersonModel> persons = new ArrayList<PersonModel>();
		ContactInfoModel contactInfo = null;		
		String mapImage = null, coordinates = null, stand_no = null;
		
		QUERY = "SELECT inf.name, inf.description, inf.link from information inf " +
				"join info i on (inf.id = i.information_id) " +
				"where i.id in (select info_id from stand_info where stand_id = ?)";
		Log.d(TAG, "QUERY 1 = " + QUERY);
		cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				infoModelList.add(new InfoModel(cur.getString(0), cur.getString(1), cur.getString(2)));
				if (!cur.moveToNext()) {
					break;
				}
			}
		} else {
			// Null, not an empty list, marks a stand with no information entries; the persons list
			// below follows the same rule.
			infoModelList = null;
		}
		cur.close();
		// Pobierane jest nazwisko i imię osoby z standu bez wszelakich powiązań z danej osoby.
		QUERY = "SELECT c.name, c.familyname from contactinfo c join person p on (p.contactinfo_id = c.id) " + 
		"where p.id in (select person_id from stand_person where stand_id  =  ?)";
		Log.d(TAG, "QUERY 2 = " + QUERY);
		cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() != 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				persons.add(new PersonModel(cur.getString(0), cur.getString(1)));
				if (!cur.moveToNext()) {
					break;
				}
			}
		} else {
			persons = null;
		}
		cur.close();

		// Contact data is reached through the stand's contactinfo_id; with no match, contactInfo
		// stays null.
		QUERY = "select name, familyname, email, phone, link from contactinfo where id in (select contactinfo_id from stand where id = ?)";
		Log.d(TAG, "QUERY 3 = " + QUERY);
		cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() == 0) {
			contactInfo = null;
		}
		else {
			cur.moveToFirst();
			contactInfo = new ContactInfoModel(cur.getString(0), cur.getString(1), cur.getString(2), cur.getString(3), cur.getString(4));
		}
		cur.close();
		
		// The region supplies the coordinate string and, through its map, the path of the map
		// image; the coordinates are parsed later by StandDescriptionModel.
		QUERY = "select r.coordinates, i.image_location from region r " +
				"join map m on (r.map_id = m.id) " +
				"join image_data i on (m.image_data_id = i.id) " +
				"where r.id in (select region_id from stand where id = ?)";
		Log.d(TAG, "QUERY 4 = " + QUERY);
		cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() == 0) {
			coordinates = null;
			mapImage = null;
		}
		else {
			cur.moveToFirst();
			coordinates = cur.getString(0);
			mapImage = cur.getString(1);
		}
		cur.close();
		QUERY = "select image_location from image_data where id in (select logo_id from stand where id = ?)";
		Log.d(TAG, "QUERY 5 = " + QUERY);
		cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() == 0) {
			logo = null;
		} else {
			cur.moveToFirst();
			logo = cur.getString(0);
		}
		cur.close();
		
		QUERY = "select name, abstract, id, stand_no from stand where id = ?";
		Log.d(TAG, "QUERY 4 = " + QUERY);
		cur = database.rawQuery(QUERY, selectionArgs);
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}
		cur.moveToFirst();
		name = cur.getString(0);
		description = cur.getString(1);		
		stand_no = cur.getString(3);
		cur.close();
		
		// The constructor parses the coordinates into a CoordContainer as the model is built.
		StandDescriptionModel standDescriptionModel = new StandDescriptionModel(logo, name, description, infoModelList, 
				persons, contactInfo, mapImage, coordinates, stand_no);
		return standDescriptionModel;
	}
	/**
	 * Pobieranie identyfikatorów wystaw, do których należy stand.
	 * @return tablica identyfikatorów wystaw lub null, gdy brak
	 */
	public static int[] getStandExhibitionAffiliation(int standId, Context context, SQLiteDatabase database) {
		int[] affiliation;
		String[] selectionArgs = new String[] {String.valueOf(standId)};
		String QUERY = null;		
		Cursor cur = null;
		
		QUERY = "SELECT exh.exhibition_id from exhibition_stand exh " + 
		"where exh.stand_id = ?";
		Log.d(TAG, "QUERY 1 = " + QUERY);
		cur = database.rawQuery(QUERY, selectionArgs);
		// The array is sized from the row count before filling, so the index stays within bounds.
		// Ids appear in cursor order, which this query leaves unspecified because it has no ORDER
		// BY.
		if (cur.getCount() > 0) {
			affiliation = new int[cur.getCount()];
			cur.moveToFirst();
			int iteration = 0;
			while (!cur.isAfterLast()) {
				affiliation[iteration++] = cur.getInt(0);
				if (!cur.moveToNext()) {
					break;
				}
			}
		} else {
			affiliation = null;
		}
		cur.close();
		return affiliation;
	}
	
	/**
	 * Pobierane jest z extra_json wystawy, czy opcja głosowania jest włączona.
	 * Jeśli nie mozna określic, czy głosowanie jest włączone lub wesytpuje
	 * pewien błąd przy odczycie danych, wówczas głosowanie jest wyłączone.
	 * @param exhibitionId	Identyfikator wystawy w bazie.
	 */
	public static boolean isVotingEnabled(int exhibitionId, Context context, SQLiteDatabase database) {
		String QUERY;
		Cursor cur;
		// Example: an extra_json of {"vote":{"allow":"1"}} gives true, while
		// {"vote":{"allow":"0"}} or no exhibition_extra row with this id gives false.
		try {
			String[] selectionArgs = new String[] {String.valueOf(exhibitionId)};
			QUERY = "SELECT exh_e.extra_json from exhibition_extra exh_e " + 
					"where exh_e.id = ?";
			Log.d(TAG, "QUERY 1 = " + QUERY);
			cur = database.rawQuery(QUERY, selectionArgs);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				String extra = cur.getString(0);
				// The cursor is closed before parsing because a true result returns from inside
				// this block.
				cur.close();
				JSONObject json = new JSONObject(extra);
				JSONObject jsonVote = json.getJSONObject("vote");
				if (jsonVote.getString("allow").equals("1")) {
					return true;
				}
			} 
			cur.close();
		} catch (Exception e) {
		}
		return false;
	}
}
