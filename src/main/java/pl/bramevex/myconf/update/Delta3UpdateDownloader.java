/*
 * Drives the version check and update of one congress database against a list of servers.
 * isUpdateAvailable starts a CheckUpdateAT, which reads the saved version from LocalSettings and
 * the server version through getCurrentCongressVersion; updateCongressToLastVersion chains that
 * check into updateCongressToTheVersion, which starts an UpdateCongressAT.
 * unzipAndSaveTempCongressSqlite turns a downloaded zipped SQLite file into a temporary file in
 * private app storage and returns its path. Both starts are asynchronous, so results arrive only
 * through the listeners.
 */
package pl.bramevex.myconf.update;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.DataFormatException;

import pl.bramevex.myconf.common.Log;
import pl.bramevex.myconf.common.ZipUtil;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.user.settings.LocalSettings;

public class Delta3UpdateDownloader implements Delta3UpdateDownloaderInterface {
    private static final String TEMP_SQLITE_DIRECTORY_NAME = "tmpsqlites";

    final AvailableCongresses availableCongresses;

    public AvailableCongresses getAvailableCongresses() {
        return availableCongresses;
    }

    final String[] servers;

    public String[] getServers() {
        return servers;
    }

    public Delta3UpdateDownloader(AvailableCongresses congress, String[] servers) {
        this.availableCongresses = congress;
        this.servers = servers;
    }

    /**
     * Example: congress name abc gives path /sqlites/abc/version, passed with the servers to
     * HttpConnector. When offline or when no content comes back, it throws Delta3VersionException
     * instead of returning null.
     */
    String getCurrentCongressVersion(String[] servers, Context ctx) throws Delta3VersionException {
        String path = "/sqlites/" + availableCongresses.getName() + "/version";
        String version = null;
        if (HttpConnector.isOnline(ctx)) {
            version = HttpConnector.tryToGetContentAsString(path, servers, null);
        }
        if (version == null) {
            throw new Delta3VersionException(path + " returned null");
        }
        Log.v(getClass().getCanonicalName(), "getCurrentCongressVersion");
        return version;
    }

    public String getSavedCongressVersion(Context ctx) {
        return LocalSettings.getCongressDeltaVersion(ctx, availableCongresses.getName());
    }

    @Override
    public void isUpdateAvailable(Context ctx, final CheckUpdateAT.OnCheckListener onCheckListener) throws Delta3VersionException {
        // Returns at once and must be called on the main thread, as AsyncTask.execute requires;
        // the listener gets the result there later.
        new CheckUpdateAT(ctx, this, onCheckListener).execute();
    }

    @Override
    public void updateCongressToLastVersion(final Context ctx, final UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener,
                                            final UpdateCongressAT.OnFinishListener onFinishListener, final Date initialDownloads,
                                            final boolean markAsActual) throws Delta3Exception {

        isUpdateAvailable(ctx, new CheckUpdateAT.OnCheckListener() {
            @Override
            public void onCheck(CheckUpdateAT.UpdateResult updateResult) {
                // An update starts only for a successful check that found a different version; a
                // failed check has a null version and ends in onCancel like an up-to-date one.
                if (updateResult != null && updateResult.getCurrentVersion() != null && updateResult.isAvailable()) {
                    try {
                        updateCongressToTheVersion(ctx, updateResult.getCurrentVersion(), onProgressUpdateListener, onFinishListener, initialDownloads, markAsActual);
                    } catch (Delta3UpdateException e) {
                        e.printStackTrace();
                    }
                } else {
                    onFinishListener.onCancel(availableCongresses);
                }
            }
        });
    }

    @Override
    public void updateCongressToTheVersion(Context ctx, String version, UpdateCongressAT.OnProgressUpdateListener onProgressUpdateListener, UpdateCongressAT.OnFinishListener onFinishListener, Date initialDownloads, boolean markAsActual) throws Delta3UpdateException {
        new UpdateCongressAT(ctx, this, version, onProgressUpdateListener, onFinishListener, initialDownloads, markAsActual).execute();
    }

    String unzipAndSaveTempCongressSqlite(Context ctx, ByteArrayOutputStream in, String congress, String version) throws Delta3UpdateException {
        ByteArrayOutputStream outUnzip;
        try {
            // The whole archive is held in memory: toByteArray copies it and the unzipped data is
            // a second buffer. Any unzip failure, including a corrupt archive, becomes
            // Delta3UpdateException.
            outUnzip = unzipSqliteFile(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw new Delta3UpdateException("Could not unzipp sqlite file. Congress: " + congress + " version: " + version);
        }

        String fileToWrite = getTempFileName(congress, version);
        // Example: congress abc, version 12 gives tmp_abc_12 inside the directory getDir returns
        // for tmpsqlites, which it creates when needed.
        fileToWrite = ctx.getDir(TEMP_SQLITE_DIRECTORY_NAME, Context.MODE_PRIVATE).getAbsolutePath() + File.separator + fileToWrite;

        OutputStream out = null;
        // An existing file with the same name is overwritten, because FileOutputStream truncates
        // it.
        File sqliteFile = new File(fileToWrite);
        try {
            out = new BufferedOutputStream(new FileOutputStream(sqliteFile));
            outUnzip.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            throw new Delta3UpdateException("Could not save temporary unzipped sqlite file. Congress: " + congress + " version: " + version + " file to write: " + fileToWrite);
        } finally {
            // Closing flushes the buffered stream; a failure there is only printed, and the path
            // is still returned.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return fileToWrite;
    }

    private String getTempFileName(String congress, String version) {
        String fileNameToWrite = "tmp_" + congress + "_" + version;
        return fileNameToWrite;
    }

    private ByteArrayOutputStream unzipSqliteFile(ByteArrayOutputStream in) throws IOException, DataFormatException {
        return ZipUtil.unzip(in.toByteArray());
    }
}
