/*
 * Native methods that add an overlay, returning its id, and remove one by id.
 */
package net.daum.mf.map.n.api.internal;

public class NativeOverayManager {		
	public native int addDynamicOverlay(NativeOverlay marker);	
	public native void removeView(int id);	
}
