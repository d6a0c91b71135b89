package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in Roboto Regular, the system's sans-serif face.
 */
public class RobotoTextView extends TextView {

	public RobotoTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	}
}
