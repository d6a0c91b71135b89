/*
 * Runs Ratings.addRating off the caller's thread with the values captured in the constructor, then
 * posts message code 1111 to the given handler so the caller learns the attempt ended.
 */
package pl.bramevex.myconf.ratings;

import android.content.Context;
import android.os.Handler;

public class AddRatingThread extends Thread {

	private Context ctx;
	private int id;
	private int congressId;
	private String comment;
	private String type;
	private int rate;
	private String token;
	private Handler handler;
	
	public AddRatingThread(Context ctx, int id, int congressId, String comment, String type, int rate, String token, Handler handler) {
		this.ctx = ctx;
		this.id = id;
		this.congressId = congressId;
		this.comment = comment;
		this.type = type;
		this.rate = rate;
		this.token = token;
		this.handler = handler;
	}
	@Override
	public void run() {
		super.run();
		
		Ratings.addRating(ctx, id, congressId, comment, type, rate, token);
		// Sent whether the rating was stored or not, because the boolean result of addRating is
		// discarded.
		handler.obtainMessage(1111).sendToTarget();
	}
}
