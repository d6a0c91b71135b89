package pl.bramevex.myconf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import pl.bramevex.myconf.activities.CongressManager;
import pl.bramevex.myconf.activities.SplashScreenView;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheCatalogue() {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashScreenView);
        Activity next = AppHost.follow(20000);
        assertTrue(next instanceof CongressManager);
    }

    @Test
    public void tappingACardDownloadsAndOpensTheCongress() {
        Activity agenda = AppHost.openCongress("techconf");
        assertTrue(agenda.getClass().getName(), agenda instanceof pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity);
    }
}
