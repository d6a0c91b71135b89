package pl.bramevex.myconf.stand.model.coordinates;

import android.graphics.Point;

/**
 * Circular stand region (region type 1), in map bitmap pixels
 */
public class CircType1 {
	Point center;
	int radius;

	public CircType1(Point center, int radius) {
		this.center = center;
		this.radius = radius;
	}

	/**
	 * Returns the centre of the circle.
	 */
	public Point getPoint() {
		return center;
	}

	// The border counts as inside.
	boolean contains(Point p) {
		long dx = p.x - center.x;
		long dy = p.y - center.y;
		return dx * dx + dy * dy <= (long) radius * radius;
	}
}
