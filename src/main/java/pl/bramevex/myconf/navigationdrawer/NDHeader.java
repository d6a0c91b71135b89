package pl.bramevex.myconf.navigationdrawer;

import android.graphics.drawable.Drawable;

/**
 * Top row of the navigation drawer: the congress name and its logo.
 */
public class NDHeader {

	private String title;

	private Drawable image;

	public NDHeader(String name, Drawable image) {
		this.title = name;
		this.image = image;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getImage() {
		return image;
	}
}
