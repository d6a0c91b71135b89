/*
 * Reads sponsor data from a SQLite database with parameterised raw queries and turns the rows into
 * model objects. Every method is static, works on a database handle opened by the caller, and
 * closes each cursor it opens before returning. The listing methods first select the conferences,
 * exhibitions or congress, then run one sponsor query per selected row through a helper and wrap
 * the result in a ConferenceModel or ExhibitionModel. Most methods signal an empty first query
 * with null rather than an empty collection, so callers must check for null.
 */
package pl.bramevex.myconf.sponsors.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Hashtable;

import pl.bramevex.myconf.common.Log;

public class SponsorsActivityProvider {
	private static final String TAG = "SponsorsActivityProvider";
	
	/**
	 * Returns the sponsor type of the given institution, or null if it has none.
	 */
	public static SponsorType getSponsorType(int i_id, Context context,
			SQLiteDatabase dbHandle) {
		SponsorType sponsorType = null;
		
		// rawQuery takes its bind values only as a String array, so the institution id is turned
		// into text here.
		String args[] = {Integer.toString(i_id)};

		String query = "SELECT st.id, st.description from sponsortype st join sponsor s on (st.id = s.sponsortype_id) where s.institution_id = ?";

		final String funName = "getSponsorType"; 
		
		Log.d(funName, "QUERY " + 1 + " = " + query);
		
		Cursor c = dbHandle.rawQuery(query, args);

		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		if (c.getCount() != 0) {
			c.moveToFirst();
			// When the institution has several sponsor rows, each pass overwrites sponsorType, so
			// the result is whichever row the cursor returns last.
			while (!c.isAfterLast()) {
				sponsorType = new SponsorType(c.getInt(0),
						c.getString(1));
				c.moveToNext();
			}
		}

		c.close();
		return sponsorType;
	}

	/**
	 * Loads the institution details together with its info entries and contact.
	 * Returns null if the institution does not exist.
	 */
	public static ExtInstitutionModel getInstitution(int i_id, Context context,
			SQLiteDatabase dbHandle) {
		// Replaced by null, not left empty, when the institution has no info entries, and handed
		// on to the model in that state.
		ArrayList<InfoModel> infs = new ArrayList<InfoModel>();
		String args[] = {Integer.toString(i_id)};
		String query;
		
		final String funName = "getInstitution"; 

		// Info rows are reached through the institution_info link table: institution id, then its
		// info ids, then the matching information rows.
		query = "SELECT inf.name, inf.description, inf.link from information inf join info i on (inf.id = i.information_id) " +
				"where i.id in (select info_id from institution_info where institution_id = ?)";
		
		Log.d(funName, "QUERY " + 1 + " = " + query);

		Cursor c = dbHandle.rawQuery(query, args);

		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				InfoModel inf = new InfoModel(c.getString(0), c.getString(1), c.getString(2));
				infs.add(inf);
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		else {
			infs = null;
		}
		// The first cursor has to be closed here because c is reassigned to the second query's
		// cursor below.
		c.close();

		// The outer joins keep the institution row even without a logo or a contact, so
		// image_location and every contact column can be null; column 9, the contact id, serves as
		// the marker for a matched contact.
		query = "select im.image_location, i.longname, i.description, i.link, c.name, c.familyname, c.email, c.phone, c.link, c.id " +
				"from institution i left outer join image_data im on (i.logo_id  = im.id) " +
				"left outer join contactinfo c on (i.contactinfo_id = c.id) " +
				"where i.id = ?";
		
		Log.d(funName, "QUERY " + 2 + " = " + query);
		
		// The same args array is reused, so both queries are bound to the same institution id.
		c = dbHandle.rawQuery(query, args);

		// No row means no institution with this id; any info entries already collected are
		// dropped.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		// Only the first row is read; any further rows are ignored.
		c.moveToFirst();

		// contact info is present only when the outer join matched a row
		ContactInfoModel ci = null;
		if (!c.isNull(9)) {
			ci = new ContactInfoModel(c.getString(4), c.getString(5), c.getString(6), c.getString(7), c.getString(8));	
		}	
		
		ExtInstitutionModel model = new ExtInstitutionModel(c.getString(0), 
				c.getString(1), c.getString(2), c.getString(3), infs, ci);
		
		c.close();

		return model;
	}

	public static Hashtable<Integer, InstitutionModel> getSponsoringInstitutions(
			Context context, SQLiteDatabase dbHandle) {
		// Keyed by institution id; a later row with the same id replaces the earlier entry, and
		// the Hashtable keeps no row order.
		Hashtable<Integer, InstitutionModel> model = new Hashtable<Integer, InstitutionModel>();
		
		final String funName = "SponsorsActivityProvider";

		// Selects every institution with its logo location, if any; the sponsor table is not
		// joined, so the result is not limited to institutions that have sponsor rows.
		String query = "SELECT  inst.id,  inst.name, image_location " +
				"FROM institution inst  " +
				"LEFT OUTER JOIN image_data img on (inst.logo_id = img.id)";
		
		Log.d(funName, "QUERY = " + query);

		Cursor c = dbHandle.rawQuery(query, null);

		// Returns null, not an empty table, when there are no institutions.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				model.put(c.getInt(0),  new InstitutionModel(c.getString(1), c.getString(2)));
				Log.d(funName,String.valueOf(c.getInt(0)));
				Log.d(funName,String.valueOf(c.getString(1)));
				Log.d(funName, String.valueOf(c.getString(2)));
				c.moveToNext();
			}
		}
		
		Log.d(funName, "Got " + model.size() + " sponsoring institutions");
		c.close();
		return model;
	}

    /**
     * Lists the sponsors of one exhibition description, each as a SponsorType holding the
     * institution id and the sponsor type description. Rows are sorted by sortorder_id and then by
     * institution name ignoring case; the outer joins keep sponsor rows whose type or institution
     * is missing, which then give a null description or a null name.
     */
    private static ArrayList<SponsorType> getExhibitionSponsors(Context context,
                                                                   int cedescription_id,
                                                                   SQLiteDatabase dbHandle) {

        ArrayList<SponsorType> stl = new ArrayList<SponsorType>();
        long startTime;
        long stopTime;

        final String funName = "SponsorsActivityProvider";

        String args[] = {Integer.toString(cedescription_id)};

        String query = "select s.institution_id, st.description " +
                "from sponsor s left outer join sponsortype st on (s.sponsortype_id = st.id) " +
                "left outer join institution i on (s.institution_id = i.id) " +
                "where s.cedescription_id = ? " +
                "order by s.sortorder_id, i.name COLLATE NOCASE";

        Log.d(funName, "QUERY = " + query);

        // The timing brackets only the rawQuery call; building the list afterwards is not included
        // in elapsedTime.
        startTime = System.currentTimeMillis();

        Cursor c = dbHandle.rawQuery(query, args);

        stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;

        // Returns null rather than an empty list; getExhibitions passes that null straight into
        // the ExhibitionModel.
        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                SponsorType st = new SponsorType(c.getInt(0),
                        c.getString(1)
                );
                stl.add(st);
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        Log.d(funName, "Got " + stl.size() + " sponsors of conference_id " + cedescription_id);

        Log.d(funName, "TIME, getConferenceSponsors = " + elapsedTime + "ms");

        c.close();
        return stl;
    }

	/**
	 * Same row shape as getExhibitionSponsors, but ordered only by sponsor type id, so sponsors
	 * sharing a type come in whatever order SQLite returns them.
	 */
	public static ArrayList<SponsorType> getConferenceSponsors(Context context, 
			int cedescription_id, SQLiteDatabase dbHandle) {

		ArrayList<SponsorType> stl = new ArrayList<SponsorType>();
		long startTime;
		long stopTime;

		final String funName = "SponsorsActivityProvider";

		String args[] = {Integer.toString(cedescription_id)};

		String query = "select s.institution_id, st.description " +
				"from sponsor s left outer join sponsortype st on (s.sponsortype_id = st.id) " +
				"where s.cedescription_id = ? " +
                "order by st.id";

		Log.d(funName, "QUERY = " + query);

		startTime = System.currentTimeMillis();
		
		Cursor c = dbHandle.rawQuery(query, args);
		
		stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - startTime;

		// Returns null for a conference without sponsors; getConfereces stores that null in its
		// model unchanged.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				SponsorType st = new SponsorType(c.getInt(0),
						c.getString(1)
						);
				stl.add(st);
				if (!c.moveToNext()) {
					break;
				}
			}
		}

		Log.d(funName, "Got " + stl.size() + " sponsors of conference_id " + cedescription_id);
		
		Log.d(funName, "TIME, getConferenceSponsors = " + elapsedTime + "ms");
		
		c.close();
		return stl;
	}

	/**
	 * Collects the sponsors of all conferences of a congress by going from sponsor to
	 * cedescription to conference and filtering on the conference's congress_id. With no DISTINCT,
	 * an institution sponsoring two conferences gives two entries, and exhibition sponsors are not
	 * included because exhibitions are not joined.
	 */
	private static ArrayList<SponsorType> getCongressSponsors(Context context, 
			int congress_id, SQLiteDatabase dbHandle) {

		ArrayList<SponsorType> stl = new ArrayList<SponsorType>();
		long startTime;
		long stopTime;

		final String funName = "SponsorsActivityProvider";

		String args[] = {Integer.toString(congress_id)};

		String query = "select s.institution_id, st.description " +
				"from sponsor s left outer join sponsortype st on (s.sponsortype_id = st.id) " +
				"join cedescription ce on (s.cedescription_id = ce.id) " +
				"join conference conf on (conf.cedescription_id = ce.id) " +
				"where conf.congress_id = ? " +
                "order by st.id";

		Log.d(funName, "QUERY = " + query);

		startTime = System.currentTimeMillis();
		
		Cursor c = dbHandle.rawQuery(query, args);
		
		stopTime = System.currentTimeMillis();
		long elapsedTime = stopTime - startTime;

		if (c.getCount() == 0) {
			c.close();
			return null;
		}

		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				SponsorType st = new SponsorType(c.getInt(0),
						c.getString(1)
						);
				stl.add(st);
				if (!c.moveToNext()) {
					break;
				}
			}
		}

		Log.d(funName, "Got " + stl.size() + " sponsors of conference_id " + congress_id);
		
		Log.d(funName, "TIME, getConferenceSponsors = " + elapsedTime + "ms");
		
		c.close();
		return stl;
	}

    /**
     * Runs the same query as getExhibitionSponsors, sorted by sort order and then by name ignoring
     * case; getConferecesWithSponsors uses it with conference description ids.
     */
    private static ArrayList<SponsorType> getCongressSponsors2(Context context,
                                                                 int cedescription_id, SQLiteDatabase dbHandle) {

        ArrayList<SponsorType> stl = new ArrayList<SponsorType>();
        long startTime;
        long stopTime;

        final String funName = "SponsorsActivityProvider";

        String args[] = {Integer.toString(cedescription_id)};

        String query = "select s.institution_id, st.description " +
                "from sponsor s left outer join sponsortype st on (s.sponsortype_id = st.id) " +
                "left outer join institution i on (s.institution_id = i.id) " +
                "where s.cedescription_id = ? " +
                "order by s.sortorder_id, i.name COLLATE NOCASE";

        Log.d(funName, "QUERY = " + query);

        startTime = System.currentTimeMillis();

        Cursor c = dbHandle.rawQuery(query, args);

        stopTime = System.currentTimeMillis();
        long elapsedTime = stopTime - startTime;

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                SponsorType st = new SponsorType(c.getInt(0),
                        c.getString(1)
                );
                stl.add(st);
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        Log.d(funName, "Got " + stl.size() + " sponsors of cedescription_id " + cedescription_id);

        Log.d(funName, "TIME, getConferenceSponsors = " + elapsedTime + "ms");

        c.close();
        return stl;
    }

	/**
	 * True when at least one sponsor row belongs to the description of any conference or
	 * exhibition of the congress.
	 */
	public static boolean havePartners(Context context, int congress_id,
			SQLiteDatabase dbHandle) {
		
		Boolean haveResult;
		
		final String funName ="SponsorsActivityProvider";

		String args[] = {Integer.toString(congress_id)};
		
		// ?1 is a numbered SQLite parameter, so the single bound value fills both places; UNION
		// merges the two sets of description ids before the IN test.
		String query = "select s.institution_id from sponsor s where s.cedescription_id in " +
				"(select cedescription_id from conference where congress_id = ?1 " +
				"union select cedescription_id from exhibition where congress_id = ?1)";

		Log.d(funName, "QUERY = " + query);
		
		Cursor c = dbHandle.rawQuery(query, args);
		
		// Only the row count matters here; no column is read.
		if (c.getCount() > 0) {
			haveResult = true;
		}
		else {
			haveResult = false;
		}
		
		Log.d(funName, "Got partners " + haveResult.toString());

		c.close();
		return haveResult;
	}

	/**
	 * Builds one ConferenceModel per conference of the congress, running one extra sponsor query
	 * for each conference row.
	 */
	public static ArrayList<ConferenceModel> getConfereces(Context context,
			int congress_id, SQLiteDatabase dbHandle) {
		ArrayList<ConferenceModel> cnfms = new ArrayList<ConferenceModel>();
		
		final String funName = "SponsorsActivityProvider";

		String args[] = {Integer.toString(congress_id)};

		// Column 0 is the description id used for the sponsor lookup, column 1 the conference id
		// stored in the model, and column 2 the name.
		String query = "select ce.id, c.id, ce.name from conference c join cedescription ce on (c.cedescription_id = ce.id) " +
				"where c.congress_id = ?";

		Log.d(funName, "QUERY = " + query);
		
		Cursor c = dbHandle.rawQuery(query, args);

		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// The sponsor list can be null for a conference without sponsors; unlike
				// getConferecesWithSponsors, such conferences are still added.
				ConferenceModel cnfm = new ConferenceModel(c.getInt(1),
						c.getString(2),
						getConferenceSponsors(context, c.getInt(0), dbHandle)
						);
				cnfms.add(cnfm);
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		
		Log.d(funName, "Got " + cnfms.size() + " conferences of congress_id " + congress_id);

		c.close();
		return cnfms;

	}

    /**
     * Returns only the conferences of the congress that have at least one sponsor.
     */
    public static ArrayList<ConferenceModel> getConferecesWithSponsors(Context context,
                                                               int congress_id, SQLiteDatabase dbHandle) {
        ArrayList<ConferenceModel> cnfms = new ArrayList<ConferenceModel>();

        final String funName = "SponsorsActivityProvider";

        String args[] = {Integer.toString(congress_id)};

        String query = "select ce.id, c.id, ce.name from conference c join cedescription ce on (c.cedescription_id = ce.id) " +
                "where c.congress_id = ?";

        Log.d(funName, "QUERY = " + query);

        Cursor c = dbHandle.rawQuery(query, args);

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                // Sponsors here come from getCongressSponsors2, so they are ordered by sort order
                // and name, not by type as in getConfereces.
                ArrayList<SponsorType> stl = getCongressSponsors2(context, c.getInt(0), dbHandle);

                // The null check is needed because the helper returns null when there are no
                // sponsors. For example, two conferences that both lack sponsors give an empty
                // list, while a congress with no conferences at all gives null.
                if (stl != null && stl.size() > 0) {
                    ConferenceModel cnfm = new ConferenceModel(c.getInt(1),
                            c.getString(2),
                            stl
                    );
                    cnfms.add(cnfm);
                }

                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        Log.d(funName, "Got " + cnfms.size() + " conferences of congress_id " + congress_id);

        c.close();
        return cnfms;

    }

	/**
	 * Returns the congress itself as a conference entry, if it has sponsors.
	 */
	public static ArrayList<ConferenceModel> getCongressesWithSponsors(Context context,
			int congress_id, SQLiteDatabase dbHandle) {
		ArrayList<ConferenceModel> cnfms = new ArrayList<ConferenceModel>();
		
		final String funName = "SponsorsActivityProvider";

		String args[] = {Integer.toString(congress_id)};

		// cong.id fills both column 0 and column 1, giving rows the same layout as the conference
		// queries; only columns 1 and 2 are read.
		String query = "select cong.id, cong.id, cong.name from congress cong " +
				"where cong.id = ?";

		Log.d(funName, "QUERY = " + query);
		
		Cursor c = dbHandle.rawQuery(query, args);

		// Null when no congress has this id; a congress that exists but has no sponsors gives an
		// empty list instead.
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// The sponsor query is bound to the congress_id argument, not to a value from the
				// row, so the congress becomes a single entry whose list holds the sponsors of all
				// its conferences.
				ArrayList<SponsorType> stl = getCongressSponsors(context, congress_id, dbHandle);

                if (stl != null && stl.size() > 0) {
                    ConferenceModel cnfm = new ConferenceModel(c.getInt(1),
                            c.getString(2),
                            stl
                    );
                    cnfms.add(cnfm);
                }
				
				if (!c.moveToNext()) {
                    break;
                }
			}
		}
		
		Log.d(funName, "Got " + cnfms.size() + " conferences of congress_id " + congress_id);

		c.close();
		return cnfms;

	}

	/**
	 * Lists every exhibition of the congress with its sponsors, using the same column layout as
	 * getConfereces; an exhibition without sponsors is kept with a null list.
	 */
	public static ArrayList<ExhibitionModel> getExhibitions(Context context,
			int congress_id, SQLiteDatabase dbHandle) {
		ArrayList<ExhibitionModel> emds = new ArrayList<ExhibitionModel>();

		final String funName = "SponsorsActivityProvider";

		String args[] = {Integer.toString(congress_id)};

		// Column 0, the description id, selects the sponsors; column 1, the exhibition id, becomes
		// the model id.
		String query = "select ce.id, e.id, ce.name from exhibition e join cedescription ce on (e.cedescription_id = ce.id) " +
				"where e.congress_id = ?";

		Log.d(funName, "QUERY = " + query);
		
		Cursor c = dbHandle.rawQuery(query, args);

		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ExhibitionModel exm;

                exm = new ExhibitionModel(c.getInt(1),
                     c.getString(2),
                     getExhibitionSponsors(context, c.getInt(0), dbHandle)
                 );

                emds.add(exm);
                if (!c.moveToNext()) {
                    break;
                }
			}
		}
		
		Log.d(funName, "Got " + emds.size() + " exhibitions of congress_id " + congress_id);

		c.close();
		return emds;

	}

    /**
     * Returns only the exhibitions of the congress that have at least one sponsor.
     */
    public static ArrayList<ExhibitionModel> getExhibitionsWithSponsors(Context context,
                                                               int congress_id, SQLiteDatabase dbHandle) {
        ArrayList<ExhibitionModel> emds = new ArrayList<ExhibitionModel>();

        final String funName = "SponsorsActivityProvider";

        String args[] = {Integer.toString(congress_id)};

        String query = "select ce.id, e.id, ce.name from exhibition e join cedescription ce on (e.cedescription_id = ce.id) " +
                "where e.congress_id = ?";

        Log.d(funName, "QUERY = " + query);

        Cursor c = dbHandle.rawQuery(query, args);

        if (c.getCount() == 0) {
            c.close();
            return null;
        }

        if (c.getCount() != 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                ArrayList<SponsorType> stl;
                stl = getExhibitionSponsors(context, c.getInt(0), dbHandle);
                // Exhibitions without sponsors are left out; as in getConferecesWithSponsors,
                // skipping every exhibition gives an empty list, while having no exhibitions at
                // all gives null.
                if (stl != null && stl.size() > 0) {
                    ExhibitionModel exm = new ExhibitionModel(c.getInt(1),
                            c.getString(2),
                            stl
                    );
                    emds.add(exm);
                }
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        Log.d(funName, "Got " + emds.size() + " exhibitions of congress_id " + congress_id);

        c.close();
        return emds;

    }

}
