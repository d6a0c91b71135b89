/*
 * Persists surveys in SharedPreferences and keeps per-congress bookkeeping. Each survey is stored
 * as Gson JSON under its id in a preferences file named from SURVEY_PREFIX and the congress id.
 * save and update merge incoming surveys into the stored ones, get reads them back, and getRunning
 * filters them by start date and active flag. A second file, named from the congress id and
 * SHARED_PREFS_FILE_POSTFIX, holds the last update time and sorted JSON lists of submitted and
 * notified survey ids. Instances are created through newInstance and hold only a Gson.
 */
package pl.bramevex.myconf.surveys.external;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.gson.model.surveys.SurveyMetadataModel;

public class SurveyStorageHelper implements LocalStorageOperations<Survey> {
	
	// private construct
	private SurveyStorageHelper() {}
	
	private static final String TAG = "SurveyStorageHelper";
	
	private static final String SURVEY_PREFIX = "SURVEY_EXT_";
	private static final String SHARED_PREFS_FILE_POSTFIX = "_survey_config";
	// updating time
	private static final int INTERVAL = 60 * 1000;
	/**
	 * Used by SurveyExtNotifierAT as the id of the surveys notification.
	 */
	public static final int SURVEYS_NOTIFICATION_ID = 7879397;
	// shared prefs keys
	private static final String SURVEYS_LAST_UPDATE_KEY = "pl.bramevex.myconf.surveys.INTERVAL";
	private static final String SURVEYS_NOTIFIED_KEY = "pl.bramevex,myconf.surveys.NOTIFIED";
	private static final String SURVEYS_SUBMITTED_KEY = "pl.bramevex.myconf.surveys.SUBMITTED";
	// keys for parcelable when starting notification (Activity)
	public static final String NOTIFICATION_PARCEL_KEY = "notifiedList";
	

	
	private Gson gson = new Gson();
	
	public static SurveyStorageHelper newInstance() {
		return new SurveyStorageHelper();
	}
	
	/**
	 * Merges downloaded surveys into storage. A survey already stored keeps its other stored
	 * fields but takes the incoming active flag, start date, notified flag, notification date and
	 * description; a new survey is stored whole. Null or empty input changes nothing.
	 */
	@Override
	public synchronized void update(Context context, int congressId, List<Survey> data) {
		
		SharedPreferences sp = context
				.getSharedPreferences(SURVEY_PREFIX + congressId, Context.MODE_PRIVATE);
		
		Editor e = sp.edit();
		
		if(data == null || data.isEmpty()) return;
		
		for(Survey survey : data) {
			
			// if stored locally, may just update metadate
			if(sp.contains(String.valueOf(survey.getId()))) {
				
				// retrieve local one
				Survey local = gson.fromJson(sp.getString(String.valueOf(survey.getId()), null), Survey.class);
				
				// set interesting fields from the parameter
				local.setActive(survey.isActive());
				local.setStartDate(survey.getStartDate());
				local.setNotified(survey.isNotified());
				local.setNotificationDate(survey.getNotificationDate());
				local.setDescription(survey.getDescription());
				
				// store the improved local one
				e.putString(String.valueOf(local.getId()), gson.toJson(local, Survey.class));
				// commit writes synchronously after each survey instead of once at the end.
				e.commit();
				
			} else {
				// store the one parameter brought
				e.putString(String.valueOf(survey.getId()), gson.toJson(survey, Survey.class));
				e.commit();
			}
		}
		
		
	}
	
	/**
	 * Same merge as update, except the locally stored notified flag is kept instead of being taken
	 * from the input.
	 */
	@Override
	public synchronized void save(Context context, int congressId, List<Survey> data) {
		
		SharedPreferences sp = context
				.getSharedPreferences(SURVEY_PREFIX + congressId, Context.MODE_PRIVATE);
		
		Editor e = sp.edit();
		
		if(data == null || data.isEmpty()) return;
		
		for(Survey survey : data) {
			
			// if stored locally, may just update metadata
			if(sp.contains(String.valueOf(survey.getId()))) {
				
				// retrieve local one
				Survey local = gson.fromJson(sp.getString(String.valueOf(survey.getId()), null), Survey.class);
				
				// set interesting fields from the parameter
				local.setActive(survey.isActive());
				local.setStartDate(survey.getStartDate());
				local.setNotificationDate(survey.getNotificationDate());
				local.setDescription(survey.getDescription());
				
				// store the improved local one
				e.putString(String.valueOf(local.getId()), gson.toJson(local, Survey.class));
				e.commit();
				
			} else {
				// store the one parameter brought
				e.putString(String.valueOf(survey.getId()), gson.toJson(survey, Survey.class));
				e.commit();
			}
		}
		
		
	}
	
	/**
	 * Returns every stored survey of the congress in map order, or null when the file holds
	 * nothing; an entry that is not a String or fails to parse is logged and left out.
	 */
	@Override
	public List<Survey> get(Context context, int congressId) {
		
		SharedPreferences sp = context
				.getSharedPreferences(SURVEY_PREFIX + congressId, Context.MODE_PRIVATE);
		
		Map<String, ?> map = sp.getAll();
		
		if(map == null || map.isEmpty()) return null;
		
		List<Survey> result = new ArrayList<Survey>(map.size());
		
		for(Map.Entry<String, ?> entry : map.entrySet()) {
			
			try {
				result.add(gson.fromJson((String)entry.getValue(), Survey.class));
			} catch (Exception e) {
                Log.e(TAG, e.getMessage() != null ? e.getMessage() : "Error in SSH.get()");
			}
		}
		
		return result;
		
	}
	
	/**
	 * Filters get down to active surveys whose start date has come, and returns an empty list, not
	 * null, when nothing is stored. The start date parses to midnight, so a survey starting today
	 * counts because midnight is before the current instant. A missing or unparseable start date
	 * drops the survey and logs a message.
	 */
	public List<Survey> getRunning(Context context, int congressId) {
		
		List<Survey> everyOne = get(context, congressId);
		List<Survey> result = new ArrayList<Survey>();
		
		if(everyOne == null) return result;
		
		Date current = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		for(Survey survey : everyOne) {
			
			Date su = null;
			
			try {
				su = format.parse(survey.getStartDate());
				
				if(survey.isActive() && (su.equals(current) || su.before(current))) {
					result.add(survey);
				}
				
			} catch (Exception e) {
				Log.e(TAG, "Problem with parsing date");
			}
		}
		
		return result;
	}
	
	/**
	 * Returns true when no update time is recorded or at least INTERVAL (60,000 ms, one minute)
	 * has passed since it, and in that case records now as the new time. A call at last+59,999 ms
	 * therefore returns false, while one at last+60,000 ms returns true and restarts the minute.
	 */
	public static boolean isTimeToUpdateSurveys(Context context, int congressId) {
		
		SharedPreferences sp = context.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		Date date = new Date();
		long current = date.getTime();
		
		boolean timeToDoIt = !sp.contains(SURVEYS_LAST_UPDATE_KEY) || (current - sp.getLong(SURVEYS_LAST_UPDATE_KEY, 0)) >= INTERVAL;
		
		if(timeToDoIt) {
			Editor e = sp.edit();
			e.remove(SURVEYS_LAST_UPDATE_KEY);
			e.putLong(SURVEYS_LAST_UPDATE_KEY, current);
			e.commit();
		}
		
		return timeToDoIt;
	}
	
	
	/**
	 * Linear scan of the stored submitted list for the survey id; returns false when nothing is
	 * stored.
	 */
	private static boolean isSubmitted(Context context, int congressId, int surveyId) {
		
		SharedPreferences sp = context.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(sp.contains(SURVEYS_SUBMITTED_KEY)) {
			
			String value = sp.getString(SURVEYS_SUBMITTED_KEY, null);
			
			if(value != null) {
				
				Type type = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
				List<SurveyMetadataModel> list = new Gson().fromJson(value, type);
				
				for(SurveyMetadataModel model : list) {
					if(surveyId == model.getId()) return true;
				}
			}
			
		}
		
		return false;
	}
	
	public static void setSubmitted(Context context, int congressId, int surveyId) {
		
		Type type = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
		
		SharedPreferences sp = context.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		String value = sp.getString(SURVEYS_SUBMITTED_KEY, null);
		
		// With no stored value the list starts empty, so the first submitted id is always written.
		List<SurveyMetadataModel> list = value == null ? new ArrayList<SurveyMetadataModel>() : new Gson().fromJson(value, type);
		SurveyMetadataModel model = new SurveyMetadataModel(surveyId);
		
		// binarySearch relies on the stored list being sorted, which holds because the write below
		// sorts before storing; an id already present is not added again.
		boolean contains = Collections.binarySearch(list, model) >= 0;
		
		if(!contains) {
			list.add(model);
			Collections.sort(list);
			
			Editor e = sp.edit();
			e.putString(SURVEYS_SUBMITTED_KEY, new GsonBuilder().setPrettyPrinting().create().toJson(list));
			e.commit();
		}
		
	}
	
	/**
	 * Returns the stored submitted list as parsed from JSON, or null when none has been stored.
	 */
	public static ArrayList<SurveyMetadataModel> getSubmitted(Context context, int congressId) {

        SharedPreferences sp = context.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);

        if(sp.contains(SURVEYS_SUBMITTED_KEY)) {

            String value = sp.getString(SURVEYS_SUBMITTED_KEY, null);

            if(value != null) {

                Type type = new TypeToken<List<SurveyMetadataModel>>(){}.getType();

                ArrayList list = new Gson().fromJson(value, type);

                return list;
            }
        }

        return null;

    }	
	
	/**
	 * Binary search over the notified list that setNotified keeps sorted; returns false when the
	 * key is absent.
	 */
	private static boolean isNotified(Context context, int congressId, int surveyId) {
		
		SharedPreferences sp = context.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(sp.contains(SURVEYS_NOTIFIED_KEY)) {
			
			String jsonArray = sp.getString(SURVEYS_NOTIFIED_KEY, null);
			
			Type type = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
	        ArrayList<SurveyMetadataModel> list = new Gson().fromJson(jsonArray, type);
			
	        int index = Collections.binarySearch(list, new SurveyMetadataModel(surveyId));
	        
	        return index >= 0;
		}
		
		return false;
	}
	
	/**
	 * Adds the model to the sorted notified list unless a matching entry already exists, then
	 * stores the list as pretty-printed JSON; matching and order use SurveyMetadataModel's own
	 * comparison.
	 */
	public static void setNotified(Context context, int congressId, SurveyMetadataModel model) {
		
		Type type = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
		
		SharedPreferences sp = context.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		String value = sp.getString(SURVEYS_NOTIFIED_KEY, null);
		
		List<SurveyMetadataModel> list = value == null ? new ArrayList<SurveyMetadataModel>() : new Gson().fromJson(value, type);
		
		boolean contains = Collections.binarySearch(list, model) >= 0;
		
		if(!contains) {
			list.add(model);
			Collections.sort(list);
			
			Editor e = sp.edit();
			e.putString(SURVEYS_NOTIFIED_KEY, new GsonBuilder().setPrettyPrinting().create().toJson(list));
			e.commit();
		}
		
		
	}
	
	/**
	 * Returns the stored notified list, or null when none has been stored.
	 */
	private static ArrayList<SurveyMetadataModel> getNotified(Context context, int congressId) {
		
		SharedPreferences sp = context.getSharedPreferences(congressId + SHARED_PREFS_FILE_POSTFIX, Context.MODE_PRIVATE);
		
		if(sp.contains(SURVEYS_NOTIFIED_KEY)) {
			
			String value = sp.getString(SURVEYS_NOTIFIED_KEY, null);
			
			if(value != null) {
				
				Type type = new TypeToken<List<SurveyMetadataModel>>(){}.getType();
				
				ArrayList<SurveyMetadataModel> list = new Gson().fromJson(value, type);
				
				return list;
			}
			
		}
		
		return null;
		
	}
}
