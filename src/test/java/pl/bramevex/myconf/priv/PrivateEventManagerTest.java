package pl.bramevex.myconf.priv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.bramevex.myconf.AppHost;
import pl.bramevex.myconf.AppTestRunner;
import pl.bramevex.myconf.congresses.AvailableCongresses;
import pl.bramevex.myconf.congresses.AvailableCongressesFetcherByKeyword;

import standin.StandIn;

/**
 * The private-event gate: a keyword opens the app only when the server accepts it for the
 * congress bundled in assets/ca. The general build bundles none, so the bundled congress is
 * given here as a build with assets/ca would carry it.
 */
@RunWith(AppTestRunner.class)
public class PrivateEventManagerTest {

    private static final String KEYWORD = "Retreat42"; // the stand-in's keyword of boardretreat (104)

    @Test
    public void onlyAKeywordTheServerAcceptsForTheBundledCongressOpensIt() throws Exception {
        StandIn.ensureRunning();
        Context app = AppHost.app();
        PrivateEventManager gate = PrivateEventManager.getInstance();

        // The general build: no bundled private congress, so even a valid keyword is refused.
        assertEquals("failed", lookUp(app, KEYWORD));
        gate.saveKeyword(app, 104, KEYWORD);
        assertFalse(gate.isEventEnabled(app, 104));

        JSONObject retreat = new JSONObject(AvailableCongressesFetcherByKeyword.fetchCongressesJson(KEYWORD, app))
                .getJSONArray("tCongresses").getJSONObject(0);
        Context bundled = withBundled(retreat);
        assertEquals("failed", lookUp(bundled, "Wrong1234"));
        Context other = withBundled(new JSONObject(retreat.toString()).put("id", 999));
        assertEquals("failed", lookUp(other, KEYWORD));
        gate.saveKeyword(app, 999, KEYWORD);
        assertFalse(gate.isEventEnabled(app, 999));
        assertFalse(gate.isEventEnabled(app, 104));

        assertEquals("accepted 104", lookUp(bundled, KEYWORD));
        assertTrue(gate.isEventEnabled(app, 104));
        assertFalse(gate.isEventEnabled(app, 999));
    }

    /** Looks the keyword up as GetKeywordActivity does (saving it on success) and tells the outcome. */
    private static String lookUp(Context ctx, String keyword) {
        String[] result = new String[1];
        PrivateEventManager.getInstance().findByKeyword(ctx, keyword, new OnPrivCongressDownload() {
            @Override
            public void congressDownloadedSuccessfully(AvailableCongresses congress, String kw) {
                PrivateEventManager.getInstance().saveKeyword(ctx, congress.getId(), kw);
                result[0] = "accepted " + congress.getId();
            }

            @Override
            public void congressDownloadFailed(String kw) {
                result[0] = "failed";
            }

            @Override
            public void congressDownloadNoInternet() {
                result[0] = "no internet";
            }
        });
        AppHost.waitUntil("the keyword lookup", 20000, () -> result[0] != null);
        return result[0];
    }

    /**
     * The app's context with the assets of a build bundling the congress: assets/ca with its
     * metadata.json and package, beside the app's own key for the signed lists.
     */
    private static Context withBundled(JSONObject congress) throws Exception {
        File apk = File.createTempFile("bundled", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ca/metadata.json"));
            zip.write(("{\"tCongresses\":[" + congress + "]}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("assets/ca/" + congress.getString("name") + ".zip"));
            zip.putNextEntry(new ZipEntry("assets/pu_key.der.zip"));
            try (InputStream key = AppHost.app().getAssets().open("pu_key.der.zip")) {
                zip.write(key.readAllBytes());
            }
        }
        AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        return new ContextWrapper(AppHost.app()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }
}
