package pl.bramevex.myconf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import pl.bramevex.myconf.activities.AgendaSherlockFragmentActivity;
import pl.bramevex.myconf.activities.GetKeywordActivity;
import pl.bramevex.myconf.common.SherlockFragmentActivityMy;

/**
 * The dedicated build (mvn -B test -Pdedicated): the stand-in's private congress boardretreat is bundled in
 * the assets, and the start goes through its keyword gate.
 */
@RunWith(AppTestRunner.class)
public class DedicatedStartTest {

    @Test
    public void theKeywordGateOpensTheBundledCongress() {
        // Back on the keyword screen closes the app
        Activity splash = AppHost.launch();
        Activity gate = AppHost.follow(20000);
        assertTrue(gate instanceof GetKeywordActivity);
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        gate.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        returnResult(gate, splash);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());

        // started again: a wrong keyword is refused, the stand-in's keyword opens the congress's agenda
        Activity again = AppHost.launch();
        Activity keyword = AppHost.follow(20000);
        enter(keyword, "Wrong4242");
        AppHost.waitUntil("the refusal", 30000,
                () -> keyword.getString(R.string.invalid_keyword).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(keyword.isFinishing());
        enter(keyword, "Retreat42");
        AppHost.waitUntil("the gate to open", 30000, keyword::isFinishing);
        returnResult(keyword, again);
        Activity agenda = AppHost.follow(AgendaSherlockFragmentActivity.class, 60000);
        assertEquals(104, agenda.getIntent().getIntExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_ID_KEY, -1));
        assertTrue(agenda.getIntent().getBooleanExtra(SherlockFragmentActivityMy.CURRENT_CONGRESS_CUSTOM_KEY, false));
    }

    private static void enter(Activity gate, String keyword) {
        ((EditText) gate.findViewById(R.id.keyword_edittext)).setText(keyword);
        gate.findViewById(R.id.keyword_submit).performClick();
    }

    /** What the system does when an activity started for a result finishes: hands the result to its caller. */
    private static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        AppHost.idle();
    }
}
