package pl.bramevex.myconf.navigationdrawer;

import android.app.Activity;

/**
 * One entry of the navigation drawer: title, icon and the screen it opens. Entries sort by order.
 */
public class NDItem implements Comparable<NDItem> {

	private String title;

	private int imageRes;

	private Class<? extends Activity> activity;

	private int order;

	public NDItem(String title, int imageRes, Class<? extends Activity> activityClass, int order) {
		this.title = title;
		this.imageRes = imageRes;
		this.activity = activityClass;
		this.order = order;
	}

	public String getTitle() {
		return title;
	}

	public int getImageRes() {
		return imageRes;
	}

	public Class<?> getActivity() {
		return activity;
	}

	@Override
	public int compareTo(NDItem another) {
		return Integer.compare(order, another.order);
	}
}
