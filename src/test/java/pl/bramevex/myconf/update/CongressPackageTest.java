/*
 * Fetches the techconf package version and then the package itself from the servers in
 * R.array.delta3_servers, unzips it into a file in the cache directory, and checks that
 * DatabaseValidator accepts it. Cut, non-zip, table-less and absent databases are then given to
 * the validator, and each is expected to throw Delta3Exception, while an empty path is expected to
 * give false.
 */
package pl.bramevex.myconf.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import pl.bramevex.myconf.AppHost;
import pl.bramevex.myconf.AppTestRunner;
import pl.bramevex.myconf.R;
import pl.bramevex.myconf.common.ZipUtil;
import pl.bramevex.myconf.common.http.HttpConnector;

import standin.StandIn;

/** A congress package: unzipped into a database, which is installed only when it validates. */
@RunWith(AppTestRunner.class)
public class CongressPackageTest {

    @Test
    public void aPackageUnzipsIntoADatabaseThatValidatesAndABrokenOneIsRefused() throws Exception {
        StandIn.ensureRunning();
        Context ctx = AppHost.app();
        String[] servers = ctx.getResources().getStringArray(R.array.delta3_servers);
        // The package file is named after the version the server reports, so the version is read
        // first.
        String version = HttpConnector.tryToGetContentAsString("/sqlites/techconf/version", servers, null);
        byte[] pack = HttpConnector.tryToGetContentAsByteStream("/sqlites/techconf/" + version + ".compress", servers, null)
                .toByteArray();

        File db = write(ctx, "techconf.sqlite", ZipUtil.unzip(pack).toByteArray());
        assertTrue(DatabaseValidator.getInstance(ctx, db.getPath()).validate());
        // what zipByteArray packs, unzipByteArray unpacks
        assertArrayEquals(pack, ZipUtil.unzipByteArray(ZipUtil.zipByteArray(pack)));

        try {
            // Half a package must fail with IOException rather than unzip to partial data.
            ZipUtil.unzip(Arrays.copyOf(pack, pack.length / 2));
            fail("a cut package was unzipped");
        } catch (IOException expected) {
            // refused
        }
        // Bytes that are no zip at all unzip to nothing, which the validator refuses.
        refused(ctx, write(ctx, "garbage.sqlite", ZipUtil.unzip("not a zip".getBytes()).toByteArray()));

        SQLiteDatabase open = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Dropping exhibition from the otherwise valid database must be enough for the validator
        // to refuse it.
        open.execSQL("drop table exhibition");
        open.close();
        refused(ctx, db);
        refused(ctx, new File(db.getParent(), "missing.sqlite"));
        // An empty path gives false, unlike the absent file, which gives the exception.
        assertFalse(DatabaseValidator.getInstance(ctx, "").validate());
    }

    /**
     * Passes only if validate throws Delta3Exception; a false return reaches fail and fails the
     * test.
     */
    private static void refused(Context ctx, File db) {
        try {
            DatabaseValidator.getInstance(ctx, db.getPath()).validate();
            fail(db.getName() + " was accepted");
        } catch (Delta3UpdateDownloaderInterface.Delta3Exception expected) {
            // refused
        }
    }

    private static File write(Context ctx, String name, byte[] content) throws IOException {
        // A file of the same name already in the cache directory is overwritten.
        File file = new File(ctx.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }
}
