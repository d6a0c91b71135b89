/*
 * Checks the start of the app: the splash screen hands over to the congress catalogue, whose three
 * cards must each hold the expected congress, and opening a congress from a card must end on its
 * agenda screen.
 */
package pl.bramevex.myconf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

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
        // The second screen is found with AppHost.follow, given a limit of 20000, and the type
        // check on it fails if the splash hands over anywhere but the catalogue.
        Activity next = AppHost.follow(20000);
        assertTrue(next instanceof CongressManager);
        // the today, upcoming and past cards hold the stand-in's congresses of those days
        assertIn(next, R.id.top_card_view, "techconf");
        assertIn(next, R.id.middle_card_view, "medsummit");
        assertIn(next, R.id.bottom_card_view, "geoforum");
    }

    @Test
    public void tappingACardDownloadsAndOpensTheCongress() {
        Activity agenda = AppHost.openCongress("techconf");
        assertTrue(agenda.getClass().getName(), agenda instanceof pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity);
    }

    private static void assertIn(Activity catalogue, int card, String congress) {
        View row = AppHost.congressRow(catalogue, congress);
        // The row is looked up anywhere in the catalogue first, then the card's subtree is
        // searched for that same view instance, so a row sitting in another card fails; the
        // congress name becomes the failure message.
        assertNotNull(congress, AppHost.find(catalogue.findViewById(card), v -> v == row));
    }
}
