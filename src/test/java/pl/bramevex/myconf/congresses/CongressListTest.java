/*
 * Checks how signed congress lists are fetched, verified and parsed, and when the app asks the
 * user for a newer version. The first test fetches lists by id and by keyword, parses them into
 * AvailableCongresses and reads their fields. It then compares version strings through
 * AppInfo.needNewerAppVersion. The second test fetches the raw answers through HttpConnector and
 * splits them into signature and JSON. It checks that verifyServerAuthentication accepts only an
 * untouched pair, in both its String form (a boolean) and its byte-stream form (the JSON bytes, or
 * null). Both tests call StandIn.ensureRunning before any fetch.
 */
package pl.bramevex.myconf.congresses;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

import pl.bramevex.myconf.AppHost;
import pl.bramevex.myconf.AppTestRunner;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.AppInfo;
import pl.bramevex.myconf.common.http.AuthenticationException;
import pl.bramevex.myconf.common.http.HttpConnector;

import standin.StandIn;

/** The signed congress list: its signature check, its parsing, and the app version it asks for. */
@RunWith(AppTestRunner.class)
public class CongressListTest {

    /**
     * The ids are appended comma-separated, and the parsed list is expected in the same order: 101
     * first, then 102.
     */
    private static final String IDS = AvailableCongressesFetcher.CONGRESSES_BY_IDS_URL + "101,102";

    @Test
    public void aSignedListIsAcceptedAndParsed() throws Exception {
        StandIn.ensureRunning();
        Context ctx = AppHost.app();

        // The fetched text goes straight into the parser, so a refused signature fails here before
        // any assertion runs.
        ArrayList<AvailableCongresses> list = AvailableCongressesFetcher.parseCongressesJson(
                AvailableCongressesFetcher.fetchCongressesJson(IDS, ctx), ctx, false);
        assertEquals(2, list.size());
        AvailableCongresses tech = list.get(0);
        assertEquals("techconf", tech.getName());
        assertEquals(101, tech.getId());
        assertEquals("on", tech.getAndP().get("stats"));
        assertEquals("1", tech.getAndP().get("votableExhibitions"));
        assertEquals("3.0", tech.getVersion());
        Date now = new Date();
        // 86400000 ms is one day, so the first congress must start no later than a day from now
        // and must not end before it starts.
        assertTrue(tech.getStartDate().getTime() < now.getTime() + 86400000L && !tech.getEndDate().before(tech.getStartDate()));
        assertTrue(list.get(1).getStartDate().after(now));
        // The andP map carries only the keys the server sent, so the second congress has no
        // "stats" entry.
        assertFalse(list.get(1).getAndP().containsKey("stats"));

        AvailableCongresses retreat = AvailableCongressesFetcherByKeyword.parseCongressesJson(
                AvailableCongressesFetcherByKeyword.fetchCongressesJson("Retreat42", ctx)).get(0);
        assertEquals(104, retreat.getId());
        assertEquals("true", retreat.getPriv());

        // The app tells the user to update only when the congress asks for a newer version than its own.
        String app = AppInfo.getAppVersion(ctx);
        // Equal versions ask for nothing, while "2.9" against the list's "3.0" does.
        assertFalse(AppInfo.needNewerAppVersion(ctx, app, tech.getVersion()));
        assertTrue(AppInfo.needNewerAppVersion(ctx, "2.9", tech.getVersion()));
        // The comma form "3,50" counts as newer than the app, while "3.5" does not.
        assertTrue(AppInfo.needNewerAppVersion(ctx, app, "3,50"));
        assertFalse(AppInfo.needNewerAppVersion(ctx, app, "3.5"));
        // Surrounding spaces are ignored, and a null on either side never asks for an update.
        assertFalse(AppInfo.needNewerAppVersion(ctx, app, " " + app + " "));
        assertFalse(AppInfo.needNewerAppVersion(ctx, app, null));
        assertFalse(AppInfo.needNewerAppVersion(ctx, null, "9.9"));
    }

    @Test
    public void aTamperedOrUnsignedListIsRefused() throws Exception {
        StandIn.ensureRunning();
        Context ctx = AppHost.app();
        String[] servers = ctx.getResources().getStringArray(R.array.master_servers);
        String signed = HttpConnector.tryToGetContentAsString(IDS, servers, null);
        // The first ';' separates the signature from the JSON, so the signature itself must
        // contain none.
        int sep = signed.indexOf(';');
        String signature = signed.substring(0, sep);
        String json = signed.substring(sep + 1);
        String other = HttpConnector.tryToGetContentAsString(AvailableCongressesFetcher.CONGRESSES_BY_IDS_URL + "103", servers, null);

        assertTrue(HttpConnector.verifyServerAuthentication(ctx, signed));
        // Each refusal alters one thing: a letter of the JSON, the signature (taken from list
        // 103), the first four signature characters, the presence of a signature, or the whole
        // text (null).
        assertFalse(HttpConnector.verifyServerAuthentication(ctx, signature + ";" + json.replace("Poznan", "Poznam")));
        assertFalse(HttpConnector.verifyServerAuthentication(ctx, other.substring(0, other.indexOf(';')) + ";" + json));
        assertFalse(HttpConnector.verifyServerAuthentication(ctx, "AAAA" + signed.substring(4)));
        assertFalse(HttpConnector.verifyServerAuthentication(ctx, json));
        assertFalse(HttpConnector.verifyServerAuthentication(ctx, (String) null));

        // The byte overload returns only the JSON after the separator when the signature holds,
        // and null otherwise.
        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), HttpConnector.verifyServerAuthentication(ctx, bytes(signed)));
        assertNull(HttpConnector.verifyServerAuthentication(ctx, bytes(signature + ";" + json.replace("Poznan", "Poznam"))));
        assertNull(HttpConnector.verifyServerAuthentication(ctx, bytes(json)));

        // An answer without a signature (here the app version page) fails the fetch.
        try {
            // The app version page carries no signature, so the fetch throws
            // AuthenticationException instead of returning text.
            AvailableCongressesFetcher.fetchCongressesJson("/app_ver/and.html", ctx);
            fail("an unsigned answer was accepted");
        } catch (AuthenticationException expected) {
            // refused
        }
    }

    /**
     * Wraps UTF-8 text in the byte-stream form that the byte overload of
     * verifyServerAuthentication takes.
     */
    private static ByteArrayOutputStream bytes(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(text.getBytes(StandardCharsets.UTF_8));
        return out;
    }
}
