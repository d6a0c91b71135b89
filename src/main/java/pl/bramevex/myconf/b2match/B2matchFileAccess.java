package pl.bramevex.myconf.b2match;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;

import pl.bramevex.myconf.common.Log;

public class B2matchFileAccess {
	
	private static final String TAG = "B2matchFileAccess";
	
	private static B2matchFileAccess instance = null;
	/**
	 * One app-private file per congress, named this prefix plus the congress name.
	 */
	private static final String FILE_PREFIX = "b2match_";
	
	private B2matchFileAccess(){
	}
	
	/**
	 *
	 * @return Single instance of {@link B2matchFileAccess}
     */
	public static B2matchFileAccess getInstance(){
		// Created on the first call and reused after that.
		if(instance == null){
			instance = new B2matchFileAccess();
		}
		return instance;
	}

	/**
	 * Saves json to file with a specific name
	 *
	 * @param context
	 * @param cName Congress name
	 * @param json
     */
	public synchronized void saveJsonToFile(Context context, String cName, String json){
		// These methods are synchronized on the single instance, so saves, reads and deletes never
		// interleave.
		FileOutputStream fos;
		try {
			// MODE_PRIVATE replaces any earlier content of the file.
			fos = context.openFileOutput(FILE_PREFIX+cName, Context.MODE_PRIVATE);
			// Written in the platform default charset, which readJsonFromFile also uses to decode.
			fos.write(json.getBytes());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the content of the b2match json file
	 *
	 * @param context
	 * @param cName Name of the congress
     * @return Content of the file or null if exception occurs
     */
	public synchronized String readJsonFromFile(Context context, String cName){
		FileInputStream fis;
		try {
			fis = context.openFileInput(FILE_PREFIX+cName);
			StringBuffer fileContent = new StringBuffer("");
			byte[] buffer = new byte[1024];
			int count;
			while ((count = fis.read(buffer)) != -1) {
				fileContent.append(new String(buffer, 0, count));
			}
			return fileContent.toString();
		} catch (Exception e) {
			Log.e(TAG, "Can't find the b2match configuration");
		}
		// Null when the file does not exist or cannot be read.
		return null;
	}

	/**
	 * Deletes b2match json file
	 *
	 * @param context
	 * @param cName Name of the congress
     */
	public synchronized void deleteFileWithJson(Context context, String cName){
		try {
			// Deleting a file that does not exist is not an error.
			context.deleteFile(FILE_PREFIX+cName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
