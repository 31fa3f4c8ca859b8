/*
 * Bridge between the Java Overlay and native code. Native code calls the instance getters to read
 * a marker's images, anchors, coordinate, text and drag flag by state index, and calls the static
 * callbacks with an overlay id to reach user listeners. Each callback looks the id up through
 * OverlayManager and does nothing if the overlay is not registered or has no listener. The native
 * methods send display commands for a given id.
 */
package net.daum.mf.map.n.api.internal;

import net.daum.android.map.overay.InfoWindowDelegate;
import net.daum.android.map.overay.OveralyDrawable;
import net.daum.android.map.overay.OverayEventListener;
import net.daum.android.map.overay.Overlay;
import net.daum.android.map.overay.OverlayManager;
import net.daum.mf.map.n.api.NativeMapCoord;

public class NativeOverlay {	
	private Overlay _marker;	
	
	public NativeOverlay(Overlay marker) {
		this._marker = marker;
	}
	
	public boolean hasDrawable(int index) {
		OveralyDrawable image = _marker.getDrawable(index);
		
		if (image != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * An empty string, not null, is returned when the state has no image; hasDrawable lets the
	 * caller check first.
	 */
	public String getDrawablePath(int index) {
		OveralyDrawable image = _marker.getDrawable(index);
		
		if (image != null) {
			return image.getDrawablePath();
		}
		
		return "";
	}
	
	/**
	 * A missing image gives 0, as does an image without an anchor.
	 */
	public float getAnchorX(int index) {
		OveralyDrawable image = _marker.getDrawable(index);		
		if (image != null) {
			return image.getAnchorX();
		}
		
		return 0;
	}
	
	public float getAnchorY(int index) {
		OveralyDrawable image = _marker.getDrawable(index);		
		if (image != null) {
			return image.getAnchorY();
		}
		
		return 0;
	}
	
	/**
	 * Wraps the marker's current coordinate in a new NativeMapCoord on each call.
	 */
	public NativeMapCoord getCoord() {
		return new NativeMapCoord(this._marker.getCoord());
	}	
	
	public String getInfoWindowText() {
		return _marker.getInfoWindowText();
	}
	
	public native void setInfoWindowText(String text, int id);	
	public boolean isDraggable() {
		return _marker.isDraggable();
	}
	
	public native void setDraggable(boolean draggable, int id );
	
	public native void showWithAnimation(int id, boolean animate, boolean resetAnimation);
	public native void hideWithAnimation(int id, boolean animate, boolean resetAnimation);
	public native void showInfoWindowWithAnimation(int id, boolean animate, boolean resetAnimation);
	public native void hideInfoWindowWithAnimation(int id, boolean animate, boolean resetAnimation);

	/**
	 * Info window clicks go to the InfoWindowDelegate, whereas click, hold and drop go to the
	 * OverayEventListener.
	 */
	public static void onClickInfoWindow(int id) {
		Overlay marker = OverlayManager.getInstance().getView(id);
		if (marker != null) {
			InfoWindowDelegate delegate = marker.getInfoWindowDelegate();
			if (delegate != null) {
				delegate.onClickInfoWindow(marker);
			}
		}
	}
	
	public static void onClick(int id) {
		Overlay marker = OverlayManager.getInstance().getView(id);
		if (marker != null) {
			OverayEventListener eventListener = marker.getOverayEventListener();
			if (eventListener != null) {
				eventListener.onClick(marker);
			}
		}
	}
	
	public static void onHold(int id) {
		Overlay marker = OverlayManager.getInstance().getView(id);
		if (marker != null) {
			OverayEventListener eventListener = marker.getOverayEventListener();
			if (eventListener != null) {
				eventListener.onHold(marker);
			}
		}
	}
	
	public static void onDrop(int id) {
		Overlay marker = OverlayManager.getInstance().getView(id);
		if (marker != null) {
			OverayEventListener eventListener = marker.getOverayEventListener();
			if (eventListener != null) {
				eventListener.onDrop(marker);
			}
		}
	}	
}
