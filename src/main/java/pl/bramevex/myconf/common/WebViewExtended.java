package pl.bramevex.myconf.common;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.util.Date;

/**
 * Extended web view that detects single taps.
 * 
 * It requires a handler; on a single tap it sends a message (what = 2) with
 * the tap position, scroll offsets and scale.
 * 
 */

public class WebViewExtended extends WebView {
	//Time in ms defining minimal click repeat time.
	private static final long minIntervalClickMs = 200;
	
	//Time in ms defining maximal time between DOWN and UP motionevent in order to acknowledge as a click.
	private static final long intervalDownUplMs = 150;
	
	//Application handler receiving tap messages.
	private Handler handler;
	//Last click time.
	private long lastClickTime = 0;
	//Time of the last down event.
	private long lastDownTime;
	//Private handler
	private final Handler mPrivateHandler = new Handler();
	/**
	 * One runnable is reused for every tap, so only the latest tap's data is ever pending.
	 */
	private RunStandDescription runStandDescription = new RunStandDescription();
	
	public WebViewExtended(Context context) {
		super(context);
	}
	
	public WebViewExtended(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WebViewExtended(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setHandler(Handler newHandler) {
		handler = newHandler;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		//Exclude pinch zoom operations.
		if(event.getPointerCount() == 1 && handler != null) {
			//Catch the up event.
			if(event.getAction() == MotionEvent.ACTION_UP) {
				//Catch the click.
				long realTime = new Date().getTime();
				// A second UP within 200 ms of an accepted tap cancels the pending post, so double
				// taps report nothing.
				if (realTime - lastClickTime < minIntervalClickMs) {
						//Double tap: cancel the pending single tap action.
					mPrivateHandler.removeCallbacks(runStandDescription);
				}
				else if (realTime - intervalDownUplMs < lastDownTime) {
				//Perform action only if down-up interval is small.
					lastClickTime = realTime;
					//Delay command
					mPrivateHandler.removeCallbacks(runStandDescription);
					//Fill data bundle.
					runStandDescription.x = event.getX();
					runStandDescription.y = event.getY();
					runStandDescription.scrlX = getScrollX();
					runStandDescription.scrlY = getScrollY();
					runStandDescription.scale = getScale(); 
					// The 250 ms delay outlasts the 200 ms double-tap window, so a second tap can
					// still cancel this post.
					mPrivateHandler.postDelayed(runStandDescription, 250);
				}
			}
			else if(event.getAction() == MotionEvent.ACTION_DOWN) {
			//Catch time of the down event.
				lastDownTime = new Date().getTime();
			}
		}
		
		return super.onTouchEvent(event);
	}

	//Posts the tap data to the application handler.
	private class RunStandDescription implements Runnable {
	    public float x;
	    public float y;
	    public int scrlX;
	    public int scrlY;
	    public float scale;
	    @Override
	    public void run() {
	    	// The what value 2 and the bundle keys are the contract with the receiving handler.
	    	// The handler is read when the post runs, not when the tap happens.
	    	Message msg = handler.obtainMessage(2);
			Bundle bundle = new Bundle();
			bundle.putFloat("x", x);
			bundle.putFloat("y", y);
			bundle.putInt("scrlx",scrlX);
			bundle.putInt("scrly",scrlY);
			bundle.putFloat("scale",scale);
			msg.setData(bundle);
			msg.sendToTarget();
	    }       
	}


}
