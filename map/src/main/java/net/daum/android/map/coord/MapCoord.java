/*
 * An immutable point of two doubles, which NativeMapCoord copies for the native engine.
 */
package net.daum.android.map.coord;

/**
 * A point on the map, in the map engine's coordinates.
 */
public class MapCoord {
	private final double x;
	private final double y;

	public MapCoord(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
