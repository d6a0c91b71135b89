package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in Roboto Light, read from the asset font/Roboto-Light.ttf (the font WebViewFormatted
 * uses too). The typeface is loaded once and shared.
 */
public class RobotoLightTextView extends TextView {

	private static final String FONT_ASSET = "font/Roboto-Light.ttf";

	private static Typeface robotoLight;

	public RobotoLightTextView(Context context) {
		super(context);
		setRobotoLight(context);
	}

	public RobotoLightTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setRobotoLight(context);
	}

	private void setRobotoLight(Context context) {
		if (isInEditMode()) {
			return;
		}
		synchronized (RobotoLightTextView.class) {
			if (robotoLight == null) {
				robotoLight = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
			}
		}
		setTypeface(robotoLight);
	}
}
