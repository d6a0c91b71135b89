package pl.bramevex.myconf.priv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.AuthenticationException;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcherByKeyword;
import pl.bramevex.myconf.dedicated.CustomAppManager;

/**
 * Gate of a private (keyword protected) event. A keyword counts only when the server, asked by
 * keyword, answers with the congress this app is locked to (the bundled private one). Accepted
 * keywords are kept per congress id in the "priv_keywords" preferences.
 */
public final class PrivateEventManager {

	private static final String TAG = "PrivateEventManager";

	private static final String KEYWORDS_PREFERENCES_NAME = "priv_keywords";

	private static PrivateEventManager instance = null;

	/**
	 * Congress id -> keyword the server accepted for it in this run. Only these can be saved.
	 */
	private final HashMap<Integer, String> acceptedKeywords = new HashMap<Integer, String>();

	private PrivateEventManager() {

	}

	public static synchronized PrivateEventManager getInstance() {
		if (instance == null) {
			instance = new PrivateEventManager();
		}

		return instance;
	}

	/**
	 * True only when a keyword the server accepted for this congress is stored.
	 */
	public boolean isEventEnabled(Context ctx, int congressId) {
		return getPreferences(ctx).getString(String.valueOf(congressId), null) != null;
	}

	/**
	 * Stores the keyword of a congress. Only a keyword that findByKeyword has just accepted for
	 * that congress is stored; anything else is ignored.
	 */
	public void saveKeyword(Context ctx, int congressId, String keyword) {
		String accepted;
		synchronized (acceptedKeywords) {
			accepted = acceptedKeywords.get(congressId);
		}
		if (keyword == null || !keyword.equals(accepted)) {
			Log.e(TAG, "Keyword not accepted for congress " + congressId);
			return;
		}
		getPreferences(ctx).edit().putString(String.valueOf(congressId), keyword).commit();
	}

	/**
	 * Asks the master servers which congress the keyword opens. The listener is called on the main
	 * thread: success only when the answer holds the congress this app is locked to.
	 */
	public void findByKeyword(Context ctx, String keyword, OnPrivCongressDownload listener) {
		new FindByKeywordAT(ctx.getApplicationContext(), keyword, listener).execute();
	}

	private SharedPreferences getPreferences(Context ctx) {
		return ctx.getSharedPreferences(KEYWORDS_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private class FindByKeywordAT extends AsyncTask<Void, Void, AvailableCongresses> {

		private final Context ctx;
		private final String keyword;
		private final OnPrivCongressDownload listener;
		private boolean noInternet = false;

		FindByKeywordAT(Context ctx, String keyword, OnPrivCongressDownload listener) {
			this.ctx = ctx;
			this.keyword = keyword;
			this.listener = listener;
		}

		@Override
		protected AvailableCongresses doInBackground(Void... voids) {
			// The congress the keyword has to open. Without a bundled private congress no keyword
			// can be accepted.
			AvailableCongresses locked = CustomAppManager.getInstance().isCustomAppPriv(ctx);
			if (locked == null) {
				return null;
			}

			if (!HttpConnector.isOnline(ctx)) {
				noInternet = true;
				return null;
			}

			try {
				String json = AvailableCongressesFetcherByKeyword.fetchCongressesJson(keyword, ctx);
				if (json == null) {
					noInternet = true;
					return null;
				}

				ArrayList<AvailableCongresses> found = AvailableCongressesFetcherByKeyword.parseCongressesJson(json);
				for (AvailableCongresses ac : found) {
					if (ac.getId() == locked.getId()) {
						return ac;
					}
				}
			} catch (AuthenticationException e) {
				Log.e(TAG, "Keyword answer failed authentication");
			} catch (Exception e) {
				Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Keyword lookup failed");
			}

			return null;
		}

		@Override
		protected void onPostExecute(AvailableCongresses congress) {
			if (congress != null) {
				synchronized (acceptedKeywords) {
					acceptedKeywords.put(congress.getId(), keyword);
				}
				listener.congressDownloadedSuccessfully(congress, keyword);
			} else if (noInternet) {
				listener.congressDownloadNoInternet();
			} else {
				listener.congressDownloadFailed(keyword);
			}
		}
	}
}
