/*
 * Loads, off the main thread, the surveys of one congress that SurveyStorageHelper.getRunning
 * reports as started and active, and delivers them sorted.
 */
package pl.bramevex.myconf.surveys.external;

import android.content.AsyncTaskLoader;
import android.content.Context;

import java.util.Collections;
import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public class LocalRunningSurveysLoader extends AsyncTaskLoader<List<Survey>> {

	private int congressId;
	
	public LocalRunningSurveysLoader(Context context, int congressId) {
		super(context);
		this.congressId = congressId;
	}

	@Override
	public List<Survey> loadInBackground() {
		return SurveyStorageHelper.newInstance().getRunning(this.getContext(), this.congressId);
	}
	
	@Override
	public void deliverResult(List<Survey> data) {
		// getRunning returns an empty list rather than null, so the sort gets a list; the order
		// comes from Survey's own comparison.
		Collections.sort(data);
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		// Every start reloads from storage; no earlier result is kept for reuse.
		this.forceLoad();
	}

}
