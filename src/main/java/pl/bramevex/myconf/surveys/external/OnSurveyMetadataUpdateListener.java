/*
 * Receives a downloaded survey list when non-empty, otherwise an error-or-empty signal.
 */
package pl.bramevex.myconf.surveys.external;

import java.util.List;

import pl.bramevex.myconf.gson.model.surveys.Survey;

public interface OnSurveyMetadataUpdateListener {

	public void onSuccess(List<Survey> surveys);
	public void onErrorOrEmpty();
}
