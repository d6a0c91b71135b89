/*
 * Checks, through the app's own tasks and the server at StandIn.BASE, when usage logs and download
 * stats are sent, kept or queued. Each task runs with execute().get(), so it has finished before
 * the next assertion reads LocalSettings or the server. Both tests work on the congress name
 * "techconf" and switch its consent with setStatsEnabled just before the call it should affect, so
 * the order of those calls is what is under test. The helpers store a congress as downloaded, send
 * one marked download stat, and read back what the server recorded under a path as one string
 * searched with contains.
 */
package pl.bramevex.myconf.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.UUID;

import pl.bramevex.myconf.AppHost;
import pl.bramevex.myconf.AppTestRunner;
import pl.bramevex.myconf.common.http.HttpConnector;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcher;
import pl.bramevex.myconf.gson.model.stats.DownloadStatsEntry;
import pl.bramevex.myconf.user.settings.CurrentCongress;
import pl.bramevex.myconf.user.settings.LocalSettings;

import standin.StandIn;

/**
 * Usage logs and download stats reach the stats service only with the user's consent, and
 * download stats only for a congress with and_p stats=on; what cannot be sent now waits.
 */
@RunWith(AppTestRunner.class)
public class StatsTest {

    @Test
    public void downloadStatsNeedConsentAndStatsOnAndWaitWhenOffline() throws Exception {
        Context ctx = AppHost.app();
        // Congresses 101 and 102 are fetched by id and stored as downloaded; the assertions below
        // expect 102 to lack and_p stats=on, since its consent is never switched off and its stat
        // must still be dropped.
        AvailableCongresses tech = load(ctx, 101);
        AvailableCongresses med = load(ctx, 102);

        // Consent is off for techconf only, so the refused stat tests consent and the med stat
        // tests the and_p rule on its own.
        LocalSettings.setStatsEnabled(ctx, "techconf", false);
        String refused = sendDownloadStat(ctx, tech);
        String notOn = sendDownloadStat(ctx, med);
        LocalSettings.setStatsEnabled(ctx, "techconf", true);
        String sent = sendDownloadStat(ctx, tech);
        // One read after all three sends covers them all; each stat is found by its random mark.
        String recorded = recorded("/stats/download");
        assertTrue(recorded.contains(sent));
        assertFalse(recorded.contains(refused));
        assertFalse(recorded.contains(notOn));
        // Neither dropped stat was queued for later, and the stat sent online left nothing
        // pending.
        assertTrue(LocalSettings.getAllPendingDownloadsStats(ctx).isEmpty());

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so it can be put back after the offline send.
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the app sees itself offline, so the stat must be queued under the
        // congress name instead of being sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        String queued = sendDownloadStat(ctx, tech);
        assertTrue(LocalSettings.getAllPendingDownloadsStats(ctx).get("techconf").contains(queued));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Flushes the queue now that the network is back; get() waits, so the recorded read below
        // sees the result.
        new SendAllPendingDownloadStatTask(ctx).execute().get();
        assertTrue(recorded("/stats/download").contains(queued));
        assertTrue(LocalSettings.getAllPendingDownloadsStats(ctx).isEmpty());
    }

    @Test
    public void usageLogsAreKeptAndSentOnlyWithConsent() throws Exception {
        Context ctx = AppHost.app();
        StandIn.ensureRunning();
        // The random uuid goes into the log line, so only this run's line can match the recorded
        // text.
        String uuid = UUID.randomUUID().toString();
        String line = AddNewLogTask.prepareLog(101, 7, "ses", 1, uuid);

        LocalSettings.setStatsEnabled(ctx, "techconf", false);
        new AddNewLogTask(ctx).execute("techconf", line).get();
        // With consent off the task keeps nothing, and the log file stays empty.
        assertEquals(0, AddNewLogTask.readLogs(ctx, "techconf").length);

        LocalSettings.setStatsEnabled(ctx, "techconf", true);
        new AddNewLogTask(ctx).execute("techconf", line).get();
        // Consent is withdrawn after the line was kept, so the sync must neither send the line nor
        // delete it.
        LocalSettings.setStatsEnabled(ctx, "techconf", false);
        new SynchronizeLogsTask(ctx).execute("techconf").get();
        assertFalse(recorded("/stats/logs").contains(uuid));
        // The kept file holds the line exactly once, ended by a newline.
        assertEquals(line + "\n", new String(AddNewLogTask.readLogs(ctx, "techconf")));

        LocalSettings.setStatsEnabled(ctx, "techconf", true);
        new SynchronizeLogsTask(ctx).execute("techconf").get();
        assertTrue(recorded("/stats/logs").contains(line));
        assertEquals(0, AddNewLogTask.readLogs(ctx, "techconf").length);
        // A sync with consent empties the file and stores a last-sync time above zero.
        assertTrue(LocalSettings.getStatsLastSyncTime(ctx, "techconf") > 0);

        new AddNewLogTask(ctx).execute("techconf", line).get();
        new RemoveLogsTask(ctx).execute("techconf").get();
        assertEquals(0, AddNewLogTask.readLogs(ctx, "techconf").length);
    }

    /** Stores the congress of the stand-in's list as downloaded, as the catalogue does. */
    private static AvailableCongresses load(Context ctx, int id) throws Exception {
        StandIn.ensureRunning();
        // The id is appended to CONGRESSES_BY_IDS_URL; list.get(0) throws
        // IndexOutOfBoundsException if the answer holds no congress.
        String json = AvailableCongressesFetcher.fetchCongressesJson(AvailableCongressesFetcher.CONGRESSES_BY_IDS_URL + id, ctx);
        ArrayList<AvailableCongresses> list = AvailableCongressesFetcher.parseCongressesJson(json, ctx, false);
        // parseCongressesJson with false does not mark a congress downloaded, so it is added here
        // together with its list JSON.
        LocalSettings.addLoadedCongress(ctx, list.get(0), list.get(0).getJsonObject().toString());
        return list.get(0);
    }

    /** Sends a download stat of the congress as the app does after a download; returns its mark. */
    private static String sendDownloadStat(Context ctx, AvailableCongresses ac) throws Exception {
        String mark = UUID.randomUUID().toString();
        // The mark travels in the server field, which is what the recorded text is searched for.
        DownloadStatsEntry stat = new DownloadStatsEntry.StatsBuilder(ctx, new CurrentCongress(ac.getId(), ac))
                .action("download").congress(ac.getId()).server(mark).build();
        // The stat is sent as Gson JSON along with its congress id; get() blocks until the task
        // ends.
        new SendDownloadStatTask(ctx, stat.getCongress()).execute(new Gson().toJson(stat)).get();
        return mark;
    }

    /** What the stand-in's stats service recorded under the path. */
    private static String recorded(String path) {
        return HttpConnector.tryToGetContentAsString(StandIn.BASE + path, null);
    }
}
