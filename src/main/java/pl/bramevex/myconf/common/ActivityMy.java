/*
 * Base activity that turns off back navigation and the search key. It does this by consuming or
 * declining those key events and reporting search requests as handled.
 */
package pl.bramevex.myconf.common;

import android.app.Activity;
import android.view.KeyEvent;

public class ActivityMy extends Activity {

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) { // back key is swallowed
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning false without calling super skips the default back-key tracking; together with
		// onKeyUp this stops back navigation.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onSearchRequested() {
		// Reporting true without starting a search means the search key has no effect.
		return true;
	}
	
}
