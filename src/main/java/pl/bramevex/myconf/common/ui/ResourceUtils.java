package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.util.TypedValue;

/**
 * Sizes of the system bars, in pixels.
 */
public class ResourceUtils {

	/**
	 * Height of the status bar, 0 when the system does not name one.
	 */
	public static int getStatusBarSize(Context context) {
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			return context.getResources().getDimensionPixelSize(resourceId);
		}
		return 0;
	}

	/**
	 * Height of the action bar of the context's theme (?attr/actionBarSize), 0 when the theme has
	 * none.
	 */
	public static int getActionBarSize(Context context) {
		TypedValue tv = new TypedValue();
		if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
			return TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
		}
		return 0;
	}
}
