package pl.bramevex.myconf.stand.model.coordinates;

import android.graphics.Point;

/**
 * Rectangular stand region (region type 2) given by two opposite corners, in map bitmap pixels
 */
public class RectType2 {
	Point topLeft;
	Point bottomRight;

	public RectType2(Point topLeft, Point bottomRight) {
		this.topLeft = topLeft;
		this.bottomRight = bottomRight;
	}

	public Point getCenterPoint() {
		return new Point((topLeft.x + bottomRight.x) / 2, (topLeft.y + bottomRight.y) / 2);
	}

	// The border counts as inside. The corners may come in either order.
	boolean contains(Point p) {
		return p.x >= Math.min(topLeft.x, bottomRight.x) && p.x <= Math.max(topLeft.x, bottomRight.x)
				&& p.y >= Math.min(topLeft.y, bottomRight.y) && p.y <= Math.max(topLeft.y, bottomRight.y);
	}
}
