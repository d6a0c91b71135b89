/*
 * Declares the contract for checking whether a newer congress version exists and for downloading a
 * given or the latest version, reporting through the check, progress and finish listeners. Its
 * nested exceptions form one hierarchy.
 */
package pl.bramevex.myconf.update;

import android.content.Context;

import java.util.Date;

public interface Delta3UpdateDownloaderInterface {
	
	public class Delta3UpdateException extends Delta3Exception {
		public Delta3UpdateException (String message) {
			super(message);
		}
	}
	
	public class Delta3VersionException extends Delta3Exception {
		public Delta3VersionException (String message) {
			super(message);
		}
	}
	
	/**
	 * Base of the other two exceptions, so catching it also catches version and update failures.
	 */
	public class Delta3Exception extends Exception {
		public Delta3Exception (String message) {
			super(message);
		}
	}
	
	public void isUpdateAvailable(Context ctx, CheckUpdateAT.OnCheckListener listener) throws Delta3VersionException;
	
	public void updateCongressToTheVersion(Context ctx, String version, UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener, UpdateCongressAT.OnFinishListener onFinishListener, 
			Date congDate, boolean isFirstTimeDownloading) throws Delta3Exception;
	
	public void updateCongressToLastVersion(Context ctx, UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener, UpdateCongressAT.OnFinishListener onFinishListener, 
			Date congDate, boolean isFirstTimeDownloading) throws Delta3Exception;
}
