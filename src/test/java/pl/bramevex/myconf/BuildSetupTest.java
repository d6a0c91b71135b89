/*
 * Checks in one test that AppTestRunner starts the app's C4meApp at SDK 35 with its own resources.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import pl.bramevex.myconf.app.C4meApp;

/**
 * The app starts under Robolectric at sdk 35 from its own manifest and resource apk.
 */
@RunWith(AppTestRunner.class)
public class BuildSetupTest {

    @Test
    public void appStartsWithItsOwnResources() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof C4meApp);
        assertEquals(35, Build.VERSION.SDK_INT);
        // Equal Resources objects show that the static C4meApp.getRes() hands out the running
        // application's resources.
        assertEquals(app.getResources(), C4meApp.getRes());
        assertTrue(app.getString(R.string.app_name).length() > 0);
    }
}
