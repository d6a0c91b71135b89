/*
 * Compares the locally saved congress version with the one published on the servers off the main
 * thread, then reports the outcome to a listener on the main thread. doInBackground reads both
 * versions through the given Delta3UpdateDownloader, and onPostExecute passes the UpdateResult to
 * the listener when one is set.
 */
package pl.bramevex.myconf.update;

import android.content.Context;
import android.os.AsyncTask;

import pl.bramevex.myconf.common.Log;

public class CheckUpdateAT extends AsyncTask<Void, Void, CheckUpdateAT.UpdateResult> {
    private static final String TAG = "CheckUpdateAT";
    private Context ctx;
    private Delta3UpdateDownloader delta3UpdateDownloader;
    private OnCheckListener onCheckListener;

    public CheckUpdateAT(Context context, Delta3UpdateDownloader delta3UpdateDownloader, OnCheckListener onCheckListener) {
        this.ctx = context;
        this.delta3UpdateDownloader = delta3UpdateDownloader;
        this.onCheckListener = onCheckListener;
    }

    @Override
    protected UpdateResult doInBackground(Void... params) {
        // Default result: not available and no version. It is returned unchanged when fetching the
        // server version throws, so a failed check looks like no update.
        UpdateResult result = new UpdateResult(false, null);

        try {
            String oldVersion = delta3UpdateDownloader.getSavedCongressVersion(ctx);
            String latestVersion = delta3UpdateDownloader.getCurrentCongressVersion(delta3UpdateDownloader.getServers(), ctx).trim();
            // Example: a saved 12 and a server body of 12 followed by a newline trim to equal
            // strings, so there is no update; no saved version always counts as an update.
            boolean shouldUpdate = oldVersion == null || !oldVersion.equals(latestVersion);

            result.setIsAvailable(shouldUpdate);
            result.setCurrentVersion(latestVersion);

        } catch (Delta3UpdateDownloaderInterface.Delta3VersionException e) {
            Log.e(TAG, e.getMessage());
        }

        return result;
    }

    @Override
    protected void onPostExecute(UpdateResult updateResult) {
        onCheckListener = (onCheckListener == null) ? null : onCheckListener;
        if (onCheckListener != null) {
            onCheckListener.onCheck(updateResult);
        }
    }

    /**
     * Mutable holder; currentVersion is the trimmed server version when the check succeeded, null
     * otherwise.
     */
    public static class UpdateResult {
        boolean isAvailable;
        String currentVersion;

        public boolean isAvailable() {
            return isAvailable;
        }

        public void setIsAvailable(boolean isAvailable) {
            this.isAvailable = isAvailable;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public void setCurrentVersion(String currentVersion) {
            this.currentVersion = currentVersion;
        }

        public UpdateResult(boolean isAvailable, String current) {
            this.isAvailable = isAvailable;
            this.currentVersion = current;
        }
    }

    public interface OnCheckListener {
        void onCheck(UpdateResult result);
    }
}
