/*
 * Holds the circles and rectangles of one stand region and tests points against them; a point is
 * inside when any shape holds it, and the type field only records which kind the region is. It is
 * Parcelable so it can travel between components: writeToParcel flattens the type and both lists
 * into ints, and the private Parcel constructor rebuilds them in the same order.
 */
package pl.bramevex.myconf.stand.model.coordinates;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The shapes of a stand region on a map, parsed from region.coordinates: circles for type 1,
 * rectangles for type 2. Coordinates are map bitmap pixels.
 */
public class CoordContainer implements Parcelable {
	/**
	 * Parcels store these by ordinal, so reordering or inserting constants changes how existing
	 * parcels are read.
	 */
	public enum Type {
		CIRCLE, RECTANGLE
	}

	/**
	 * Null until setType is called; parcelled as -1.
	 */
	private Type type;
	private ArrayList<CircType1> circles;
	private ArrayList<RectType2> rectangles;

	public CoordContainer() {
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public ArrayList<CircType1> getCircles() {
		return circles;
	}

	public void setCircles(ArrayList<CircType1> circles) {
		this.circles = circles;
	}

	public ArrayList<RectType2> getRectangles() {
		return rectangles;
	}

	public void setRectangles(ArrayList<RectType2> rectangles) {
		this.rectangles = rectangles;
	}

	/**
	 * True when the point lies in (or on the border of) any of the shapes.
	 */
	public boolean isPointInside(Point point) {
		// Both lists are checked whatever the type is, circles first; a null list is skipped, so
		// an empty container contains no point.
		if (circles != null) {
			for (CircType1 circ : circles) {
				if (circ.contains(point))
					return true;
			}
		}
		if (rectangles != null) {
			for (RectType2 rect : rectangles) {
				if (rect.contains(point))
					return true;
			}
		}
		return false;
	}

	public static final Parcelable.Creator<CoordContainer> CREATOR = new Parcelable.Creator<CoordContainer>() {
		@Override
		public CoordContainer createFromParcel(Parcel source) {
			return new CoordContainer(source);
		}

		@Override
		public CoordContainer[] newArray(int size) {
			return new CoordContainer[size];
		}
	};

	// Reads in the order writeToParcel writes; a count of -1 stands for a null list.
	private CoordContainer(Parcel in) {
		int t = in.readInt();
		// Example: 1 gives RECTANGLE, and -1 leaves the type null.
		type = t < 0 ? null : Type.values()[t];
		int n = in.readInt();
		if (n >= 0) {
			circles = new ArrayList<CircType1>(n);
			for (int i = 0; i < n; i++)
				circles.add(new CircType1(new Point(in.readInt(), in.readInt()), in.readInt()));
		}
		n = in.readInt();
		if (n >= 0) {
			rectangles = new ArrayList<RectType2>(n);
			for (int i = 0; i < n; i++)
				rectangles.add(new RectType2(new Point(in.readInt(), in.readInt()),
						new Point(in.readInt(), in.readInt())));
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type == null ? -1 : type.ordinal());
		if (circles == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(circles.size());
			// Each circle takes three ints (x, y, radius) and each rectangle below takes four,
			// matching what the constructor reads back.
			for (CircType1 circ : circles) {
				dest.writeInt(circ.center.x);
				dest.writeInt(circ.center.y);
				dest.writeInt(circ.radius);
			}
		}
		if (rectangles == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(rectangles.size());
			for (RectType2 rect : rectangles) {
				dest.writeInt(rect.topLeft.x);
				dest.writeInt(rect.topLeft.y);
				dest.writeInt(rect.bottomRight.x);
				dest.writeInt(rect.bottomRight.y);
			}
		}
	}
}
