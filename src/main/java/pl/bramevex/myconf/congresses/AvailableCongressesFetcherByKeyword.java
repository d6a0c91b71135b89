/*
 * Searches the master servers for congresses by keyword and parses the reply into
 * AvailableCongresses objects. Fetching and parsing follow the same steps as
 * AvailableCongressesFetcher: verify the authentication prefix, strip up to the first ';', then
 * map each "tCongresses" entry. This parser also reads the optional "priv" field and never touches
 * local settings, so it needs no Context.
 */
package pl.bramevex.myconf.congresses;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.http.AuthenticationException;
import pl.bramevex.myconf.common.http.HttpConnector;

public class AvailableCongressesFetcherByKeyword {

	/**
	 * The keyword is appended to this path by plain concatenation, so "med" requests
	 * ".../keyword/med" with no encoding applied here.
	 */
	public static final String CONGRESSES_BY_IDS_URL = "/availableCon2/resources/entities.tcongresses/keyword/";

	public static String fetchCongressesJson(String keyword, Context ctx) throws AuthenticationException {
		String jsonOutput = HttpConnector.tryToGetContentAsString(CONGRESSES_BY_IDS_URL + keyword, ctx.getResources()
				.getStringArray(R.array.master_servers),
				null);

		// A null response is returned as null, and a response that fails verification throws
		// AuthenticationException.
		if (jsonOutput != null) {
			// check sha code 'abc;{ json ... }
			if (HttpConnector.verifyServerAuthentication(ctx, jsonOutput)) {
				// Everything up to and including the first ';' is dropped: "abc;{...}" becomes
				// "{...}".
				int startOfJSON = jsonOutput.indexOf(';');
				jsonOutput = jsonOutput.substring(startOfJSON + 1);
			} else {
				throw new AuthenticationException("Server response failed authentication.");
			}
		}

		return jsonOutput;
	}

	public static ArrayList<AvailableCongresses> parseCongressesJson(String jsonOutput) throws JSONException,
			ParseException {

		// Dates must carry a numeric offset such as "+0200". One bad date throws ParseException
		// for the whole search result.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", /* yyyy-MM-ddThh:mm:ssZ */
		Locale.ENGLISH);

		JSONObject jobj = new JSONObject(jsonOutput);
		AvailableCongresses ac;

		ArrayList<AvailableCongresses> congressesList = new ArrayList<AvailableCongresses>();

		JSONArray jarr = jobj.getJSONArray("tCongresses");
		for (int i = 0; i < jarr.length(); i++) {
			JSONObject jcong = jarr.getJSONObject(i);

			// get date object from string
			if (jcong.has("ver") && jcong.getJSONArray("ver").length() > 0) {
				// Only the first "ver" element supplies the version. Without it, the versionless
				// constructor is used.
				ac = new AvailableCongresses(sdf.parse(jcong.getString("startDate")),
						sdf.parse(jcong.getString("endDate")), jcong.getString("path"), jcong.getInt("id"),
						jcong.getInt("localId"), jcong.getString("name"), jcong.getString("longname"),
						jcong.getString("place"), jcong.getJSONArray("ver").getJSONObject(0).getString("version"));
			} else {
				ac = new AvailableCongresses(sdf.parse(jcong.getString("startDate")),
						sdf.parse(jcong.getString("endDate")), jcong.getString("path"), jcong.getInt("id"),
						jcong.getInt("localId"), jcong.getString("name"), jcong.getString("longname"),
						jcong.getString("place"));
			}

			ac.setJsonObject(jcong);

			if (jcong.has("and_p") && (jcong.getJSONArray("and_p").length() > 0)) {
				JSONArray andParameters = jcong.getJSONArray("and_p");
				// "and_p" entries are flattened to keyV → valV, and a later duplicate key
				// overwrites an earlier one.
				HashMap<String, String> andParametersMap = new HashMap<String, String>(andParameters.length());
				for (int j = 0; j < andParameters.length(); j++) {
					JSONObject param = andParameters.getJSONObject(j);
					andParametersMap.put(param.getString("keyV"), param.getString("valV"));
				}
				ac.setAndP(andParametersMap);
			}

			if (jcong.has("icon")) {
				ac.setIcon(jcong.getString("icon"));
			}

			if (jcong.has("banner")) {
				ac.setBanner(jcong.getString("banner"));
			}

			// "priv" is set only when present, so the model keeps its default value otherwise.
			if (jcong.has("priv")) {
				ac.setPriv(jcong.getString("priv"));
			}

			congressesList.add(ac);
		}

		return congressesList;
	}

}
