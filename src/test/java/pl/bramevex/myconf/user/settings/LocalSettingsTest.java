/*
 * Checks that LocalSettings keeps, per congress, what the app needs after a restart: the
 * downloaded congresses, the open one, the delta version, votes, stats consent, the stats UUID and
 * pending download stats. Each value is written and then read back through LocalSettings' static
 * methods with the app context. Where the API allows, values are also removed, and the reads on
 * empty state are checked too.
 */
package pl.bramevex.myconf.user.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;
import java.util.Hashtable;

import pl.bramevex.myconf.AppHost;
import pl.bramevex.myconf.AppTestRunner;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcher;

/** What the app keeps between runs: the congresses it holds, the open one, and the user's choices. */
@RunWith(AppTestRunner.class)
public class LocalSettingsTest {

    /**
     * A list entry in the shape the server sends; and_p is an array of keyV/valV pairs that reads
     * back as a map.
     */
    private static final String TECHCONF = "{\"id\":101,\"localId\":1,\"name\":\"techconf\",\"longname\":\"Tech\",\"place\":\"Poznan\","
            + "\"path\":\"techconf\",\"startDate\":\"2030-05-10T09:00:00+0200\",\"endDate\":\"2030-05-12T18:00:00+0200\","
            + "\"and_p\":[{\"keyV\":\"stats\",\"valV\":\"on\"},{\"keyV\":\"b2match\",\"valV\":\"true\"}],\"icon\":\"i.png\"}";

    @Test
    public void congressesHeldAndOpenSurviveARestart() throws Exception {
        Context ctx = AppHost.app();
        AvailableCongresses tech = AvailableCongressesFetcher.parseCongressesJson(
                "{\"tCongresses\":[" + TECHCONF + "]}", ctx, false).get(0);
        // Parsing alone, with false, does not mark the congress downloaded.
        assertFalse(LocalSettings.isCongressDownloaded(ctx, tech));
        // With nothing stored, readCurrentCongress gives an object with id -1, not null.
        assertEquals(-1, LocalSettings.readCurrentCongress(ctx).getCongressId());

        LocalSettings.addLoadedCongress(ctx, tech, TECHCONF);
        // The third argument is what isDedicated later reads back as true.
        LocalSettings.setCurrentCongress(ctx, new CurrentCongress(101, tech, true));
        LocalSettings.setCongressDeltaVersion(ctx, "20300510.1a", "techconf");

        assertTrue(LocalSettings.isCongressDownloaded(ctx, tech));
        Hashtable<Integer, AvailableCongresses> loaded = LocalSettings.readLoadedCongresses(ctx);
        // Loaded congresses are keyed by list id, 101 here, and are rebuilt from the stored JSON.
        assertEquals(Collections.singleton(101), loaded.keySet());
        assertEquals("on", loaded.get(101).getAndP().get("stats"));
        CurrentCongress current = LocalSettings.readCurrentCongress(ctx);
        assertEquals(101, current.getCongressId());
        assertTrue(current.isDedicated());
        assertEquals("techconf", current.getCongressObject().getName());
        assertEquals("20300510.1a", LocalSettings.getCongressDeltaVersion(ctx, "techconf"));

        // A newer list entry replaces the stored one when the list is read for deltas.
        AvailableCongressesFetcher.parseCongressesJson("{\"tCongresses\":["
                + new JSONObject(TECHCONF).put("place", "Gniezno") + "]}", ctx, true);
        // Parsing with true rewrote the stored entry, so place Poznan became Gniezno.
        assertEquals("Gniezno", LocalSettings.readLoadedCongresses(ctx).get(101).getPlace());

        LocalSettings.remLoadedCongress(ctx, tech);
        LocalSettings.unsetCurrentCongress(ctx);
        LocalSettings.remCongressDeltaVersion(ctx, "techconf");
        assertTrue(LocalSettings.readLoadedCongresses(ctx).isEmpty());
        // After unsetting, the current congress is still an object, and only its congress object
        // is null.
        assertNull(LocalSettings.readCurrentCongress(ctx).getCongressObject());
        assertNull(LocalSettings.getCongressDeltaVersion(ctx, "techconf"));
    }

    @Test
    public void votesAndStatsChoicesAreKeptPerCongress() {
        Context ctx = AppHost.app();
        assertNull(LocalSettings.checkIfVoted(ctx, 101, 5));
        LocalSettings.setStandVote(ctx, 101, 5, 1);
        // A vote is kept under both the congress id and 5, so the same 5 under 102 is still
        // unvoted.
        assertEquals(Integer.valueOf(1), LocalSettings.checkIfVoted(ctx, 101, 5));
        assertNull(LocalSettings.checkIfVoted(ctx, 102, 5));

        // Stats consent defaults to on and is kept per congress name, so turning techconf off
        // leaves medsummit on.
        assertTrue(LocalSettings.isStatsEnabled(ctx, "techconf"));
        LocalSettings.setStatsEnabled(ctx, "techconf", false);
        assertFalse(LocalSettings.isStatsEnabled(ctx, "techconf"));
        assertTrue(LocalSettings.isStatsEnabled(ctx, "medsummit"));
        String uuid = LocalSettings.getStatsUUID(ctx, "techconf");
        // The stats UUID is made once per name and then returned unchanged; another name gets a
        // different one.
        assertEquals(uuid, LocalSettings.getStatsUUID(ctx, "techconf"));
        assertNotEquals(uuid, LocalSettings.getStatsUUID(ctx, "medsummit"));

        LocalSettings.addPendingDownloadsStats(ctx, "techconf", "{first}");
        LocalSettings.addPendingDownloadsStats(ctx, "techconf", "{second}");
        // A second pending stat for the same name neither replaces nor joins the first, so only
        // {first} stays.
        assertEquals(Collections.singletonMap("techconf", "{first}"), LocalSettings.getAllPendingDownloadsStats(ctx));
    }
}
