package pl.bramevex.myconf.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import pl.bramevex.myconf.R;

/**
 * Custom text view that make a 90deg text, from bottom to up.
 * 
 */
public class VerticalLabelView extends View {

	/**
	 * TextPaint sizes are in pixels, so this default is 15 px, not scaled by density.
	 */
	private static final int	DEFAULT_TEXT_SIZE	= 15;
	/** The displayed text. */
	private String				mText				= "";
	/** The text paint object (a Paint object is similar to CSS). */
	private TextPaint			mTextPaint;

	/** The text ascent. */
	private int					mAscent;

	/** The text bounds field. */
	private Rect				text_bounds			= new Rect();

	/**
	 * Default constructor.
	 * 
	 * @param context
	 *            The view context.
	 */
	public VerticalLabelView(final Context context) {
		super(context);
		// Defaults are set first so the XML values read in the other constructor can override
		// them.
		initLabelView();
	}

	/**
	 * Constructor to be used when inflating the view from an XML file. The
	 * text, its maximum length, color and size are read from the XML
	 * attributes.
	 * 
	 * @param context
	 *            The view context.
	 * @param attrs
	 *            The set of attributes.
	 */
	public VerticalLabelView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initLabelView();
		// Retrieve the values from the XML file.
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.VerticalLabelView);
		// Indices 0 to 3 are positions in the R.styleable.VerticalLabelView array, so that
		// attribute order must stay in step. A max length of -1 (missing) means no limit.
		int mMaxLength = a.getInteger(0, -1);
		CharSequence mString = a.getString(1);
		if (mString != null) {
			// Truncates to the max length, for example 5 turns "Conference" into "Confe".
			if (mMaxLength > -1 && mMaxLength < mString.length()) {
				mString = mString.subSequence(0, mMaxLength);
			}
			setText(mString.toString());
		}
		setTextColor(a.getColor(2, Color.BLACK));
		// A missing or zero size keeps the 15 px default.
		int textSize = a.getDimensionPixelOffset(3, 0);
		if (textSize > 0) {
			setTextSize(textSize);
		}
		// Recycling must come after the last read from the TypedArray.
		a.recycle();
	}

	/**
	 * Initialise the view, by creating the text paint object and setting the
	 * default values.
	 */
	private final void initLabelView() {
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		// Set per-item padding.
		this.setPadding(3, 3, 3, 3);
	}

	/**
	 * Set the text label.
	 * 
	 * @param text
	 *            The displayed text.
	 */
	private void setText(final String text) {
		mText = text;
		// The text changes the measured size, so layout is requested. A colour change only needs a
		// redraw.
		requestLayout();
		invalidate();
	}

	/**
	 * Set the text size.
	 * 
	 * @param size
	 *            The text size.
	 */
	private void setTextSize(final int size) {
		mTextPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	/**
	 * Set the text view color.
	 * 
	 * @param color
	 *            The color value.
	 */
	private void setTextColor(final int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	/**
	 * Custom Views need to declare a small section of logic to calculate how
	 * they are to be displayed within a user's layout. This is done as follows:
	 * 1. The system calls the view's measure() method. 2. measure() calls the
	 * view's onMeasure() callback method. 3. The onMeasure() must be
	 * overridden, and must also call setMeasuredDimension() to record the
	 * calculated values.
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {
		// Get the bounds of the text.
		mTextPaint.getTextBounds(mText, 0, mText.length(), text_bounds);
		// text_bounds must be filled before both helpers read it.
		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	/**
	 * This method is a helper to onMeasure(), and is responsible for making a
	 * decision about how wide the view should be. The rules for this decision
	 * are: 1. By default the view should be as big as the element's text. 2.
	 * However, the view size can be as big as it wants, as long as it fits
	 * within the screen space available to it. 3. The view size can be
	 * whatever the view itself wants: EXACTLY, which means that the view cannot
	 * be smaller than a fixed size; AT_MOST, which means that the view cannot
	 * be larger than a given size; UNSPECIFIED, which means that the view can
	 * be as big as it wants;
	 */
	private int measureWidth(final int measureSpec) {
		int preferred;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			return specSize;
		}
		// Measure the text as per our rules
		preferred = text_bounds.height() + getPaddingLeft() + getPaddingRight();
		// Under AT_MOST the view may be smaller than the text, which then gets clipped.
		if (specMode == MeasureSpec.AT_MOST) {
			// Respect AT_MOST value if that was what was called for by
			// MeasureSpec.
			return Math.min(preferred, specSize);
		} else {
			// UNSPECIFIED = we can choose the size we want.
			return preferred;
		}
	}

	/**
	 * This method is a helper to onMeasure(), and is responsible for making a
	 * decision about how tall the view should be. The rules for this decision
	 * are: 1. By default the view should be as big as the element's text. 2.
	 * However, the view size can be as big as it wants, as long as it fits
	 * within the screen space available to it. 3. The view size can be
	 * whatever the view itself wants: EXACTLY, which means that the view cannot
	 * be smaller than a fixed size; AT_MOST, which means that the view cannot
	 * be larger than a given size; UNSPECIFIED, which means that the view can
	 * be as big as it wants;
	 */
	private int measureHeight(final int measureSpec) {
		int preferred;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		// The ascent is cached here even on the EXACTLY path, so onDraw depends on a measure pass
		// having run first. Ascent is negative.
		mAscent = (int) mTextPaint.ascent();
		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be.
			return specSize;
		}
		// Measure the text as per our rules; the text is rotated, so its
		// width gives the height.
		preferred = text_bounds.width() + getPaddingTop() + getPaddingBottom();
		if (specMode == MeasureSpec.AT_MOST) {
			// Respect AT_MOST value if that was what was called for by
			// MeasureSpec.
			return Math.min(preferred, specSize);
		} else {
			// UNSPECIFIED = we can choose the size we want.
			return preferred;
		}
	}

	/**
	 * Render the view. The onDraw() callback method passes a Canvas object that
	 * defines the view's drawing surface. The Canvas can be used through
	 * several drawing methods. The coordinates used start from the top corner
	 * of the declared View and extend to the lower right corner.
	 * 
	 * @param canvas
	 *            The canvas.
	 */
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// After rotation this is the text's centre, measured down from the top. With centre
		// alignment, that matches the measured height of padding + text width.
		float dx = getPaddingLeft() + text_bounds.width() / 2f;
		// Baseline offset of the text, taken from the ascent.
		float dy = getPaddingTop() - mAscent;
		// Move and rotate the canvas, then draw the text.
		canvas.translate(dy, dx);
		// A rotation of -90 makes the text run upward, and its glyphs extend left of the baseline
		// by |ascent|. Translating x by paddingTop - mAscent keeps them inside the view.
		canvas.rotate(-90);
		canvas.drawText(mText, 0, 0, mTextPaint);
	}
}
