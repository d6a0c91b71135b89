/*
 * Callback for a local survey read: a non-empty list, or nothing found.
 */
package pl.bramevex.myconf.surveys.external;

import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public interface OnLocalSurveysLoadedListener {
	
	public void onSuccessLocalLoad(List<Survey> data);
	public void onErrorOrEmptyLocalLoad();
}
