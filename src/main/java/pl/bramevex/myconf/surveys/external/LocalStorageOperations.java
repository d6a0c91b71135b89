/*
 * Contract for reading and writing a list of items kept per congress id, implemented for surveys
 * by SurveyStorageHelper.
 */
package pl.bramevex.myconf.surveys.external;

import android.content.Context;

import java.util.List;

interface LocalStorageOperations<T> {

	public List<T> get(Context context, int congressId);
	public void update(Context context, int congressId, List<T> data);
	public void save(Context context, int congressId, List<T> data);
}
