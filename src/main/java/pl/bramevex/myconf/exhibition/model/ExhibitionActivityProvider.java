/*
 * Reads exhibition data for a congress from a local SQLite database, and checks over the network
 * whether an exhibition is open to voting. Each query method runs one raw SQL statement, copies
 * the cursor rows into a list from first to last, and closes the cursor before returning. The list
 * methods return null, not an empty list, when the query finds no rows. getExhibitions calls
 * getExhibitionPlaces once per exhibition row, so a congress with N exhibitions runs N+1 queries
 * on the same database. isExhibitionVotable does not touch the database: it fetches the congress
 * as JSON, parses it, and looks for the exhibition id in a comma-separated property.
 */
package pl.bramevex.myconf.exhibition.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.AuthenticationException;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcher;
import pl.bramevex.myconf.user.settings.CurrentCongress;

public class ExhibitionActivityProvider {

    private static final String TAG = "ExhibitionActivityProvider";

    /**
     * Returns true when at least one exhibition row has the given congress_id, judged only by the
     * cursor's row count. The id is bound as a query argument rather than joined into the SQL
     * text.
     */
    public static boolean haveExhibitions(Context context, int congressId, SQLiteDatabase db) {
        Boolean haveExhibitions = false;

        String[] args = {String.valueOf(congressId)};

        String query = "select e.id from exhibition e where e.congress_id = ?";
        Log.d(TAG, "QUERY = " + query);
        Cursor exhibitionsCursor = db.rawQuery(query, args);
        if (exhibitionsCursor.getCount() > 0) {
            haveExhibitions = true;
        }
        Log.d(TAG, "Got exhibitions " + haveExhibitions.toString());
        exhibitionsCursor.close();
        return haveExhibitions;
    }

    /**
     * Returns true when the congress has at least one stand linked through exhibition_stand.
     * Because the join is inner, a congress that has exhibitions but no exhibition_stand rows
     * gives false.
     */
    public static boolean haveStands(Context context, int congressId, SQLiteDatabase db) {
        Boolean haveStands = false;

        String[] args = {String.valueOf(congressId)};

        String query = "select es.stand_id from exhibition e " +
                "join exhibition_stand es on (e.id=es.exhibition_id) " +
                "where e.congress_id = ?";
        Log.d(TAG, "QUERY = " + query);
        Cursor standsCursor = db.rawQuery(query, args);
        if (standsCursor.getCount() > 0) {
            haveStands = true;
        }
        Log.d(TAG, "Got exhibitions " + haveStands.toString());
        standsCursor.close();
        return haveStands;
    }

    /**
     * Builds one ExhibitionModel per exhibition of the congress, sorted by the description's
     * longname. It returns null rather than an empty list when the congress has no exhibitions.
     * The left outer join keeps exhibitions with no cedescription row, and their longname and
     * description come back null.
     */
    public static ArrayList<ExhibitionModel> getExhibitions(Context context, int congressId, SQLiteDatabase db) {
        ArrayList<ExhibitionModel> exhibitions = new ArrayList<ExhibitionModel>();

        String[] args = {String.valueOf(congressId)};

        String query = "select e.id, ce.longname, ce.description " +
                "from exhibition e left outer join cedescription ce on (e.cedescription_id = ce.id) " +
                "where e.congress_id = ? " +
                "order by ce.longname";
        Log.d(TAG, "QUERY = " + query);
        Cursor exhibitionsCursor = db.rawQuery(query, args);
        if (exhibitionsCursor.getCount() == 0) {
            exhibitionsCursor.close();
            return null; // there are no exhibitions for this congress
        }

        if (exhibitionsCursor.getCount() != 0) {
            exhibitionsCursor.moveToFirst();
            while (exhibitionsCursor.isAfterLast() == false) {
                // Column 0 is read twice: once as the model id, and once to load that exhibition's
                // places with a separate query. That places list is null when the exhibition's
                // venue has no places.
                exhibitions.add(new ExhibitionModel(exhibitionsCursor.getInt(0), exhibitionsCursor.getString(1), exhibitionsCursor.getString(2), getExhibitionPlaces(context,exhibitionsCursor.getInt(0),db)));
                exhibitionsCursor.moveToNext();
            }
        }

        Log.d(TAG, "Got " + exhibitions.size() + " exhibitions ");
        exhibitionsCursor.close();

        return exhibitions;
    }

    /**
     * Lists every place in the venue the exhibition belongs to, together with the image location
     * of the map reached through region, map and image_data. The outer joins keep places that lack
     * a region, map or image, and these get a null image location. Returns null when nothing
     * matches, which includes an exhibition id that does not exist.
     */
    private static ArrayList<ExhibitionPlace> getExhibitionPlaces(Context context, int exhibitionId, SQLiteDatabase db) {

        ArrayList<ExhibitionPlace> places = new ArrayList<ExhibitionPlace>();

        String[] args = {String.valueOf(exhibitionId)};

        String query = "select p.name, p.description, i.image_location from place p "
                + "left outer join region r on (p.region_id = r.id) "
                + "left outer join map m on (r.map_id = m.id) "
                + "left outer join image_data i on (m.image_data_id = i.id) "
                + "where p.venueinfo_id in "
                + "(select venueinfo_id from exhibition where id = ?) ";
        Log.d(TAG, "QUERY = " + query);
        Cursor placesCursor = db.rawQuery(query, args);
        if (placesCursor.getCount() == 0) {
            placesCursor.close();
            return null;
        }

        if (placesCursor.getCount() != 0) {
            placesCursor.moveToFirst();
            while (placesCursor.isAfterLast() == false) {
                places.add(new ExhibitionPlace(placesCursor.getString(0), placesCursor.getString(1), placesCursor.getString(2)));
                placesCursor.moveToNext();
            }
        }

        Log.d(TAG, "Got " + places.size() + " exhibition places ");
        placesCursor.close();

        return places;
    }

    /**
     * Collects each distinct stand number in the whole stand table, with no filter by congress,
     * and returns null when the table is empty. Without an order by, the rows come in whatever
     * order SQLite yields them.
     */
    public static ArrayList<String> getAllStanNo(Context context, SQLiteDatabase db)
    {
        ArrayList<String> stands = new ArrayList<String>();

        String query = "select distinct s.stand_no from stand s";
        Log.d(TAG, "QUERY = " + query);
        Cursor stanNoCursor = db.rawQuery(query, null);
        if (stanNoCursor.getCount() == 0) {
            stanNoCursor.close();
            return null;
        }

        if (stanNoCursor.getCount() != 0) {
            stanNoCursor.moveToFirst();
            while (stanNoCursor.isAfterLast() == false) {
                stands.add(stanNoCursor.getString(0));
                stanNoCursor.moveToNext();
            }
        }

        Log.d(TAG, "Got " + stands.size() + " stand numbers ");
        stanNoCursor.close();

        return stands;
    }

    /**
     * Same pattern for stand names. DISTINCT treats NULLs as equal, so a missing name appears at
     * most once, as a null entry.
     */
    public static ArrayList<String> getAllStanName(Context context, SQLiteDatabase db)
    {
        ArrayList<String> stands = new ArrayList<String>();

        String query = "select distinct s.name from stand s";
        Log.d(TAG, "QUERY = " + query);
        Cursor standNameCursor = db.rawQuery(query, null);
        if (standNameCursor.getCount() == 0) {
            standNameCursor.close();
            return null;
        }

        if (standNameCursor.getCount() != 0) {
            standNameCursor.moveToFirst();
            while (standNameCursor.isAfterLast() == false) {
                stands.add(standNameCursor.getString(0));
                standNameCursor.moveToNext();
            }
        }

        Log.d(TAG, "Got " + stands.size() + " stand names ");
        standNameCursor.close();

        return stands;
    }

    /**
     * Same pattern for institution long names across every institution row.
     */
    public static ArrayList<String> getAllInstitutionLongname(Context context, SQLiteDatabase db)
    {
        ArrayList<String> stands = new ArrayList<String>();

        String query = "select distinct i.longname from institution i";
        Log.d(TAG, "QUERY = " + query);
        Cursor institutionCursor = db.rawQuery(query, null);
        if (institutionCursor.getCount() == 0) {
            institutionCursor.close();
            return null;
        }

        if (institutionCursor.getCount() != 0) {
            institutionCursor.moveToFirst();
            while (institutionCursor.isAfterLast() == false) {
                stands.add(institutionCursor.getString(0));
                institutionCursor.moveToNext();
            }
        }

        Log.d(TAG, "Got " + stands.size() + " institution longnames ");
        institutionCursor.close();

        return stands;
    }

    /**
     * Check if exhibition is votable
     * @param exhibitionId exhibition to check
     * @param currentCongress current congress
     * @param context context
     * @return true if votable, false if not
     */
    public static boolean isExhibitionVotable(int exhibitionId, CurrentCongress currentCongress, Context context)
    {
        // A negative id, or a missing context or congress, returns false before any network call
        // is made.
        if(exhibitionId<0 || context==null || currentCongress == null)
        {
            return false;
        }

        // The request path ends with the current congress id; for example, congress 42 gives a
        // path ending in "/ids/42".
        String url = "/availableCon2/resources/entities.tcongresses/ids/"+ currentCongress.getCongressObject().getId();
        String jsonList = null;

        // An authentication failure is logged and leaves jsonList null, which makes the method
        // answer false just below.
        try {
            jsonList = AvailableCongressesFetcher.fetchCongressesJson(url, context);
        } catch (AuthenticationException e) {
            Log.e(TAG, e.getMessage());
        }

        if (jsonList == null) {
            return false;
        }

        List<AvailableCongresses> congresses = null;
        AvailableCongresses congress= null;

        try {
            congresses = AvailableCongressesFetcher.parseCongressesJson(jsonList, context, true);
            // Only a result with exactly one element is accepted. Zero or several congresses, or a
            // JSON or date parse failure, leave congress null, and the method then returns false.
            if (congresses.size() == 1) {
                congress = congresses.get(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (congress == null) {
            return false;
        }

        // votableExhibitions holds ids separated by commas, for example "3,7,12". With
        // exhibitionId 7, the loop returns true at the second entry. An entry that is not a plain
        // integer, such as " 7" with a leading space, throws in parseInt, is logged and is
        // skipped.
        if(congress.getAndP()!=null && congress.getAndP().get("votableExhibitions")!=null)
        {
            String exes = congress.getAndP().get("votableExhibitions");
            String[] tab = exes.split(",");
            if(tab.length>0)
            {
                for(String exhId : tab)
                {
                    try {
                        int id = Integer.parseInt(exhId);
                        if(exhibitionId==id)
                        {
                            return true;
                        }
                    } catch (NumberFormatException nfe) {
                        Log.e(TAG, "Can't parse exhibition id");
                    }
                }
            }
        } else
        {
            return false;
        }

        return false;
    }

}
