/*
 * Callbacks that NativeOverlay forwards for a registered overlay's drop, click and hold.
 */
package net.daum.android.map.overay;

public interface OverayEventListener {
	public void onDrop(Overlay marker);
	public void onClick(Overlay marker);
	public void onHold(Overlay marker);	
}
