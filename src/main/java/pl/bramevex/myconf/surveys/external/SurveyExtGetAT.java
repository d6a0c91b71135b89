/*
 * Reads the running surveys of one congress from local storage in the background and reports them
 * to an optional listener. Unlike an AsyncTask that returns its result for onPostExecute, this one
 * calls the listener from doInBackground itself, so the callback runs on the worker thread, not
 * the UI thread.
 */
package pl.bramevex.myconf.surveys.external;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public class SurveyExtGetAT extends AsyncTask<Void, Void, Void> {


    private static final String TAG = "SurveyExtGetAT";
    private int congressId;
    private Context context;
    private OnLocalSurveysLoadedListener listener;

    private SurveyExtGetAT(int congressId, Context context, OnLocalSurveysLoadedListener listener) {
        this.congressId = congressId;
        this.context = context;
        this.listener = listener;
    }

    public static SurveyExtGetAT newInstance(int congressId, Context context, OnLocalSurveysLoadedListener onLocalSurveysLoadedListener) {
        return new SurveyExtGetAT(congressId, context, onLocalSurveysLoadedListener);
    }

    @Override
    protected Void doInBackground(Void... params) {

        List<Survey> surveyList = SurveyStorageHelper.newInstance().getRunning(this.context, this.congressId);

        if(listener != null) {
            // getRunning returns an empty list when nothing is stored or nothing has started, and
            // that is reported as error-or-empty.
            if(surveyList == null || surveyList.isEmpty()) {
                listener.onErrorOrEmptyLocalLoad();
            } else {
                listener.onSuccessLocalLoad(surveyList);
            }
        }

        return null;
    }

}
