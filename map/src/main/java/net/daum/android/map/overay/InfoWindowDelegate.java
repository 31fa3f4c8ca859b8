/*
 * Receives the overlay whose info window was clicked, from NativeOverlay.
 */
package net.daum.android.map.overay;

public interface InfoWindowDelegate {
	public void onClickInfoWindow(Overlay marker);
}
