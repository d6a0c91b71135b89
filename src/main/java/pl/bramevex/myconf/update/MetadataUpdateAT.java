/*
 * Refreshes one congress's metadata off the main thread. It fetches that congress's JSON by id
 * from the available-congresses resource and hands it to the parser with the flag true. It keeps
 * only a weak reference to the Context and cancels itself if the reference is gone before work
 * starts.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;

import org.json.JSONException;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.AuthenticationException;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcher;
import pl.bramevex.myconf.user.settings.CurrentCongress;

public class MetadataUpdateAT extends AsyncTask<Void, Void, Void> {

	public static final String TAG = "MetadataUpdateAT";
	private WeakReference<Context> contextWeakReference = null;
	private CurrentCongress currentCongress = null;
	
	public MetadataUpdateAT (Context context, CurrentCongress currentCongress) {
		this.contextWeakReference =  new WeakReference<Context>(context);
		this.currentCongress = currentCongress;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		
		// Cancelling here makes isCancelled true, so the fetch below is skipped.
		if (contextWeakReference.get() == null) {
			cancel(true);
		}
		
		if (!isCancelled()) {
			String congressJson = null;
			try {
				// An authentication failure is only logged; congressJson stays null and the task
				// ends.
				congressJson = AvailableCongressesFetcher.fetchCongressesJson("/availableCon2/resources/entities.tcongresses/ids/" + currentCongress.getCongressObject().getId(), contextWeakReference.get());
			} catch (AuthenticationException e) {
				Log.e(TAG, e.getMessage());
			}
			
			if (congressJson == null) {
				return null;
			}
			
			if (contextWeakReference.get() != null) { //async task and might be the reference is already lost
				try {
					// Parse errors are printed and ignored; nothing is reported to the caller.
					AvailableCongressesFetcher.parseCongressesJson(congressJson, contextWeakReference.get(), true);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);		
	}
	
}
