/*
 * Copies a MapCoord's x and y into public fields at construction; a null coord throws
 * NullPointerException.
 */
package net.daum.mf.map.n.api;

import net.daum.android.map.coord.MapCoord;

/**
 * The coordinate as the native map engine reads it: its fields x and y.
 */
public class NativeMapCoord {
	public double x;
	public double y;

	public NativeMapCoord(MapCoord coord) {
		this.x = coord.getX();
		this.y = coord.getY();
	}
}
