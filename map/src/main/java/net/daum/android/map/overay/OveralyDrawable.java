/*
 * Describes one overlay image: an Android resource id and an optional anchor point, which
 * NativeOverlay reads through the path and anchor getters.
 */
package net.daum.android.map.overay;

import android.graphics.PointF;

public class OveralyDrawable {
	private int imageResouceId;
	private PointF anchor;
	
	public void setImageResource(int imageResouceId) {
		this.imageResouceId = imageResouceId;
	}
	
	public int getImageResource() {
		return imageResouceId;
	}
	
	public String getDrawablePath() {
		return String.format("res:%d", imageResouceId);
	}
	
	public void setDrawableAnchor(PointF anchor) {
		this.anchor = anchor;
	}
	
	public PointF getDrawableAnchor() {
		return anchor;
	}
	
	/**
	 * Reuses the existing PointF when one is set, so a PointF passed to the other setter is
	 * changed in place.
	 */
	public void setDrawableAnchor(float x, float y) {
		if (anchor == null) {
			anchor = new PointF(x, y);
		} else {		
			anchor.set(x, y);
		}
	}

	public float getAnchorX() {
		if (anchor == null) {
			return 0.0f;
		} else {
			return anchor.x;
		}
	}
	
	public float getAnchorY() {
		if (anchor == null) {
			return 0.0f;
		} else {
			return anchor.y;
		}
	}
}
