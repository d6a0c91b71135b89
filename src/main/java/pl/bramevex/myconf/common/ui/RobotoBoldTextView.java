package pl.bramevex.myconf.common.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in Roboto Bold, the system's sans-serif face in bold.
 */
public class RobotoBoldTextView extends TextView {

	public RobotoBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
	}
}
