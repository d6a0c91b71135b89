/*
 * Decides in the background whether to show one notification about surveys of a congress whose
 * notification day has come. doInBackground reads the stored surveys, including inactive ones, and
 * notify filters them. Surveys already marked notified or inactive are skipped, and those whose
 * notification date falls in the allowed window are collected. If any were found, a single
 * notification carrying the sorted list is built through BackgroundUpdate.showNotification.
 * Nothing is written back to storage here.
 */
package pl.bramevex.myconf.surveys.external;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;
import pl.bramevex.myconf.gson.model.surveys.Survey;
import pl.bramevex.myconf.update.BackgroundUpdate;

public class SurveyExtNotifierAT extends AsyncTask<Void, Void, Void> {

	private int congressId;
	private Context context;
    private NotificationManager notificationManager;

    private static final String TAG = "SurveyExtNotifierAT";

    private SurveyExtNotifierAT(int congressId, Context context, NotificationManager notificationManager) {
		this.congressId = congressId;
		this.context = context;
        this.notificationManager = notificationManager;
	}
	
	public static SurveyExtNotifierAT newInstance(int congressId, Context context, NotificationManager notificationManager) {
		return new SurveyExtNotifierAT(congressId, context, notificationManager);
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		List<Survey> surveys = SurveyStorageHelper.newInstance().get(context, congressId);
		
		notify(context, notificationManager, surveys);

		return null;
	}
	
	private void notify(Context context, NotificationManager nm, List<Survey> surveys) {

        boolean notify = false;

        ArrayList<Survey> toNotifyList = null;

		Date date = new Date();
		// Five days in milliseconds is 432,000,000, which fits in int; unlike currentDate, this
		// value keeps the time of day.
		Date dateMinusFive = new Date(date.getTime() - 1000 * 60 * 60 * 24 * 5);

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		
		if(surveys != null) {

            for(Survey survey : surveys) {

				if(survey.isNotified() || !survey.isActive()) continue;

                Date notificationDate = null;
                Date currentDate = null;

                try {
                    notificationDate = format.parse(survey.getNotificationDate());
                    // Formatting and reparsing now strips the time of day, so currentDate is
                    // today's midnight and can equal a parsed notification date.
                    currentDate = format.parse(format.format(date));
                    
                } catch (ParseException e) {
                    e.printStackTrace();
                    continue;
                } 
                
                // A survey qualifies when its notification date is not in the future and is either
                // today or later than the instant five days ago; for example, two days ago passes,
                // while six days ago and tomorrow both fail.
                if(!currentDate.before(notificationDate) &&
                		(currentDate.equals(notificationDate) || dateMinusFive.before(notificationDate))) {

                    if(toNotifyList == null) toNotifyList = new ArrayList<Survey>();

                    toNotifyList.add(survey);
                    Collections.sort(toNotifyList);
                    notify = true;
                }
			}
		}

		if(notify) {
			BackgroundUpdate.showNotification(context.getString(R.string.notification_surveys_content_text),
					context.getString(R.string.notification_surveys_title),
					context.getString(R.string.notification_surveys_content_text),
					R.drawable.c4me_512,
					SherlockFragmentActivityMy.class,
					SurveyStorageHelper.SURVEYS_NOTIFICATION_ID,
					context,
                    nm,
                    SherlockFragmentActivityMy.EXT_SURVEYS_ALERT,
					SurveyStorageHelper.NOTIFICATION_PARCEL_KEY,
                    toNotifyList,
					context.getString(R.string.notification_surveys_action_text),
					R.drawable.ic_drawer);
		}
	}

}
