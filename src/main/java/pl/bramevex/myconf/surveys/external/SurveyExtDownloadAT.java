/*
 * Downloads the survey list for one congress in the background and reports it to an optional
 * listener on the UI thread. doInBackground asks HttpConnector for the endpoint with the congress
 * id appended, trying the hosts in SURVEYS_HOSTS, and parses the JSON text with Gson into a list
 * of Survey. onPostExecute then picks the callback from that result. Nothing is stored here.
 */
package pl.bramevex.myconf.surveys.external;

import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyExtDownloadAT extends AsyncTask<Void, Void, List<Survey>> {
	
	private int congressId;
	public static final String TAG = "SurveyExtDownloadAT";
	/**
	 * The congress id is appended straight after the equals sign, so id 12 gives the query
	 * congressId=12.
	 */
	private static final String ENDPOINT = "/survey-list/surveys?congressId=";
	
	private static final String[] SURVEYS_HOSTS = new String[] {
		"https://surveys.example"
	};
	
	private OnSurveyMetadataUpdateListener onSurveyMetadataUpdateListener;
	
	private SurveyExtDownloadAT(int congressId, OnSurveyMetadataUpdateListener onSurveyMetadataUpdateListener) {
		this.congressId = congressId;
		this.onSurveyMetadataUpdateListener = onSurveyMetadataUpdateListener;
	}
	
	public static SurveyExtDownloadAT newInstance(int congressId, OnSurveyMetadataUpdateListener onSurveyMetadataUpdateListener) {
		return new SurveyExtDownloadAT(congressId, onSurveyMetadataUpdateListener);
	}

	@Override
	protected List<Survey> doInBackground(Void... params) {
	
		String json = HttpConnector.tryToGetContentAsString(ENDPOINT + congressId, SURVEYS_HOSTS, null);
		
		// A parse failure or a null met along the way is logged and turned into null, so the
		// listener then sees only the error-or-empty case.
		try {
			return new Gson().fromJson(json, new TypeToken<List<Survey>>(){}.getType());
		} catch (JsonSyntaxException e) {
			Log.d(TAG, e.getMessage() != null ? e.getMessage() : "Something wrong with parsing json");
		} catch (NullPointerException e) {
			Log.d(TAG, e.getMessage() != null ? e.getMessage() : "Somewhere above null appeared");
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(List<Survey> result) {
		if(result == null || result.isEmpty()) {
			if(onSurveyMetadataUpdateListener != null) {
				onSurveyMetadataUpdateListener.onErrorOrEmpty();
			}
		} else {
			if(onSurveyMetadataUpdateListener != null) {
				onSurveyMetadataUpdateListener.onSuccess(result);
			}
		}
	}

}
