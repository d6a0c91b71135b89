/*
 * Downloads a compressed congress database, checks it, swaps it in as the live database and
 * finishes setup, all in one AsyncTask. If no version is given, it first asks the servers for the
 * current version and stops when that equals the saved one. The temp file is validated, moved over
 * the live database under the congress's write lock, and validated again before the delta version
 * is saved. It then either registers a new congress or installs images and conferences. Progress
 * runs 0–80 during download, then 80, 85 and 90 at the later steps, then 100. Negative values are
 * status codes.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.RunAfterDownload;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class UpdateCongressAT extends AsyncTask<Void, Integer, UpdateCongressAT.TaskResult> implements HttpConnector.ProgressPublisher {

	private static final String TAG = "UpdateCongressAT";
	/**
	 * Negative, so these codes cannot be confused with percentages from 0 to 100.
	 */
	public static final int SHOW_PLEASE_WAIT_DIALOG = -1;
	public static final int IMAGESS_INSTALLATION_FAILED = -2;
	public static final int IMAGESS_INSTALLATION_SUCCESS = -3;
	private Context ctx = null;
	private Delta3UpdateDownloader delta3UpdateDownloader = null;
	private String version = null;
	private OnProgressUpdateListener onProgressUpdateListener = null;
	private OnFinishListener onFinishListener = null;
	private Date congDate = null;
	private boolean isFirstTimeDownloading = false;
	
	public interface OnProgressUpdateListener {
		void onProgressUpdate (int progress, AvailableCongresses availableCongress);
	}
	
	public interface OnFinishListener {
		void onFinish (boolean result, Date congDate, AvailableCongresses availableCongress);
		void onCancel(AvailableCongresses availableCongress);
	}
	
	public UpdateCongressAT (Context ctx, Delta3UpdateDownloader delta3UpdateDownloader, String version, OnProgressUpdateListener onProgressUpdateListener, 
			OnFinishListener onFinishListener, Date congDate, boolean isFirstTimeDownloading) {
		this.ctx = ctx;
		this.delta3UpdateDownloader = delta3UpdateDownloader;
		// Trimmed so it matches the trimmed server version and forms a clean file path.
		this.version = version != null ? version.trim() : version;
		this.onProgressUpdateListener = onProgressUpdateListener;
		this.onFinishListener = onFinishListener;
		this.congDate = congDate;
		this.isFirstTimeDownloading = isFirstTimeDownloading;
	}
	
	@Override
	protected TaskResult doInBackground(Void... params) {
		
		publishProgress(0);
		
		// A null version means "latest". Equal local and server versions cancel the task, so
		// listeners get onCancel even though the result is true.
		if (version == null) {
			try {
				String localVersion = delta3UpdateDownloader.getSavedCongressVersion(this.ctx);
				version = delta3UpdateDownloader.getCurrentCongressVersion(delta3UpdateDownloader.servers, this.ctx).trim();
				if (localVersion.equals(version)) {
					this.cancel(true);
					return new TaskResult(null, true);
				}
			} catch (Delta3UpdateDownloaderInterface.Delta3VersionException e) {
				e.printStackTrace();
				this.cancel(true);
				return new TaskResult(null, false);
			}
		}
		
		//download congress db
		//if download failed return
		//if download was correct:
		// 1. unzip the sqlite file
		// 2. copy it to the right place in app storage
		// 3. set current congress in settings (app wide)
		// 4. download images from given links
		// 5. set selected conferences for the congress by default
		
		ByteArrayOutputStream baos = HttpConnector.tryToGetContentAsByteStream("/sqlites/" + delta3UpdateDownloader.availableCongresses.getName() + "/" + version + ".compress", delta3UpdateDownloader.servers, this);

		// Download failure cancels the task; every cancel(true) path ends in onCancelled, not
		// onPostExecute.
		if (baos == null) {
			this.cancel(true);
			return new TaskResult(null, false);
		}
		
		publishProgress(80);
		
		//download successful

		try {
			// Returns the path of the unzipped temp database, or null. A null path returns without
			// cancelling, so onPostExecute reports false.
			String resultPath = delta3UpdateDownloader.unzipAndSaveTempCongressSqlite(ctx, baos, delta3UpdateDownloader.availableCongresses.getName(), version);
			//try and check if db works 
			
			if (resultPath != null) {
				
				boolean valid = true;
				
				try {
					// Checks the temp file before touching the live database. An invalid file is
					// deleted, and the live copy stays as it was.
					valid = DatabaseValidator.getInstance(this.ctx, resultPath).validate();
				} catch (NullPointerException e ) {
					this.cancel(true);
					return new TaskResult(e, false);
				} catch (SecurityException e ) {
					this.cancel(true);
					return new TaskResult(e, false);
				} catch (Delta3UpdateDownloaderInterface.Delta3Exception e ) {
					this.cancel(true);
					return new TaskResult(e, false);
				}
				
				if (!valid) {
					File validatingDBfile = new File(resultPath);
					validatingDBfile.delete();
					this.cancel(true);
					return new TaskResult(null, false);
				}
				
				publishProgress(85);
				
				// The write lock keys on the congress name, shutting out readers such as
				// MakeChangesOnDBAT while the file is swapped and checked.
				ReentrantReadWriteLock lockObject = LockMultiton.getInstance(delta3UpdateDownloader.availableCongresses.getName());
				java.util.concurrent.locks.Lock lock = lockObject.writeLock();
				
				try {
					lock.lock();
					
					//real congress db replacement
					boolean replaceResult = replaceDB(ctx, delta3UpdateDownloader.availableCongresses.getName(), resultPath);
					
					// Revalidates at the final path. If that fails, the live database is deleted
					// and the saved delta version is not updated.
					if (replaceResult) {
						//delta version update
						//we have to check if db with new version works - object model could change
						boolean valid2 = false;
						try {
							valid2 = DatabaseValidator.getInstance(this.ctx, this.ctx.getDatabasePath(delta3UpdateDownloader.availableCongresses.getName()).getAbsolutePath()).validate();
						} catch (Delta3UpdateDownloaderInterface.Delta3Exception e) {
							File validatingDBfile = this.ctx.getDatabasePath(delta3UpdateDownloader.availableCongresses.getName());
							validatingDBfile.delete();
							this.cancel(true);
							return new TaskResult(e, false);
						}
						if (!valid2) {
							File validatingDBfile = this.ctx.getDatabasePath(delta3UpdateDownloader.availableCongresses.getName());
							validatingDBfile.delete();
							this.cancel(true);
							return new TaskResult(null, false);
						}
						LocalSettings.setCongressDeltaVersion(ctx, version, delta3UpdateDownloader.availableCongresses.getName());
					} else {
						//replacement failed - remove the unzipped db file
						File dbFile = new File(resultPath);
						dbFile.delete();
						this.cancel(true);
						return new TaskResult(null, false);
					}
				} finally {
					lock.unlock();
				}
				
			} else {
				return new TaskResult(null, false);
			}
		} catch (Delta3UpdateDownloaderInterface.Delta3UpdateException e) {
			e.printStackTrace();
			this.cancel(true);
			return new TaskResult(null, false);
		}
		
		publishProgress(90);
		
		int status = 0;
		
		// A first download registers the congress. An exception here returns a failed result
		// without cancelling, so onPostExecute passes it to RunAfterDownload.
		if (isFirstTimeDownloading) {
			Delta3DownloadCongressNew downloadInfrastructure = null;
			try {
				downloadInfrastructure = new Delta3DownloadCongressNew(ctx);
				downloadInfrastructure.setNewCongress(delta3UpdateDownloader.availableCongresses);
			} catch (Exception e) {
				return new TaskResult(e, false);
			}
			
		} else {
			// For an update, the UI is asked to show a wait dialog before images and conferences
			// are installed.
			publishProgress(SHOW_PLEASE_WAIT_DIALOG);
			MakeChangesOnDBAT changesOnDBAT = new MakeChangesOnDBAT(delta3UpdateDownloader.availableCongresses.getName(), ctx);
			boolean result = changesOnDBAT.installImagesAndSetConferences();
			
			if (result) {
				status = IMAGESS_INSTALLATION_SUCCESS;
			} else {
				status = IMAGESS_INSTALLATION_FAILED;
			}
		}
		
		if (status == IMAGESS_INSTALLATION_FAILED) {
			publishProgress(IMAGESS_INSTALLATION_FAILED);
		} else {
			if (status == IMAGESS_INSTALLATION_SUCCESS) {
				publishProgress(IMAGESS_INSTALLATION_SUCCESS);
			}
		}
		
		publishProgress(100);
		
		return new TaskResult(null, true);
	}
	
	/**
	 * Carries the outcome to onPostExecute or onCancelled; e is non-null only on some failure
	 * paths.
	 */
	class TaskResult {
		
		public Exception e = null;
		public boolean result = false;
		
		public TaskResult(Exception e, boolean result) {
			this.e = e;
			this.result = result;
		}
		
	}
	
	/**
	 * Runs on the UI thread in place of onPostExecute whenever cancel(true) was called, including
	 * the up-to-date case.
	 */
	@Override
	protected void onCancelled(TaskResult taskResult) {
		Log.e(TAG, "onCancelled");
		OnFinishListener onFinishListener1 = null;
		if (onFinishListener != null) {
			onFinishListener1 = this.onFinishListener;
		}
		
		if (onFinishListener1 != null) {
			onFinishListener1.onCancel(delta3UpdateDownloader.availableCongresses);
		} else {
			pl.bramevex.myconf.common.Log.e(TAG, "onCancelled: onFinishListener is null");
		}
	}
	
	/**
	 * Runs only when the task was not cancelled. For first-time downloads, the post-install step
	 * runs before the listener is told.
	 */
	@Override
	protected void onPostExecute(TaskResult taskResult) {
		OnFinishListener onFinishListener1 = null;
		if (onFinishListener != null) {
			onFinishListener1 = this.onFinishListener;
		}
		
		if (this.isFirstTimeDownloading) {
			RunAfterDownload.doAfterInstallation(this.ctx, taskResult.e, delta3UpdateDownloader.availableCongresses, false);
		}
		
		if (onFinishListener1 != null) {
			onFinishListener1.onFinish(taskResult.result, congDate, delta3UpdateDownloader.availableCongresses);
		} else {
			pl.bramevex.myconf.common.Log.e(TAG, "onPostExecute: onFinishListener is null");
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... progresses) {
		OnProgressUpdateListener onProgressUpdateListener1 = null;
		if (onProgressUpdateListener != null) {
			onProgressUpdateListener1 = this.onProgressUpdateListener;
		}
		
		if (onProgressUpdateListener1 != null) {
			onProgressUpdateListener1.onProgressUpdate(progresses[0], delta3UpdateDownloader.availableCongresses);
		}
	}
	
	/**
	 * Creates the database directory if it is missing, as on a first install, then moves the temp
	 * file onto the database path. renameTo returns false rather than throwing, and that false
	 * leads the caller to delete the temp file.
	 */
	private boolean replaceDB (Context ctx, String dbName, String unzippedDbName) {
		String dbPath = ctx.getDatabasePath(dbName).getAbsolutePath();
		String dbDirPath = dbPath.substring(0, dbPath.lastIndexOf(File.separator));
		File dbDirFile = new File(dbDirPath);
		
		//if db not exists for current application so it's first login create db dir etc.
		if (!dbDirFile.exists()) {
			dbDirFile.mkdirs();
		}
		
		String oldPath = ctx.getDatabasePath(dbName).getAbsolutePath();
		File oldFile = new File(oldPath);
		
		File newFile = new File(unzippedDbName);
		
		return newFile.renameTo(oldFile); //moving file
	}

	/**
	 * Scales download progress into the 0–80 band; for example, 50% downloaded publishes 40.
	 */
	@Override
	public void onProgress(int progress) {
		publishProgress((int)(progress*0.8));		
	}
}
