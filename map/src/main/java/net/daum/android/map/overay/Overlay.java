/*
 * Client-side model of one map marker: it holds the coordinate, state images, info window text,
 * drag flag, tag and listeners, and sends display changes to the native engine through its own
 * NativeOverlay. OverlayManager assigns the id once the engine has added the marker. Every native
 * call passes the id as read at the moment the call runs, so a call that runs before the
 * assignment passes the default 0. Show, hide and info-window-text updates are queued on
 * MapTaskManager with the engine's stop-GL-swap value, while setDraggable calls the native method
 * on the caller's thread.
 */
package net.daum.android.map.overay;

import android.text.TextUtils;

import net.daum.android.map.MapEngineManager;
import net.daum.android.map.coord.MapCoord;
import net.daum.mf.map.n.api.internal.NativeOverlay;
import net.daum.mf.map.task.MapTaskManager;

public class Overlay {
	private MapCoord coord;
	private String infoWindowText;
	private boolean isDraggable;
	private OveralyStateListDrawable stateListDrawable = new OveralyStateListDrawable();
	private InfoWindowDelegate infoWindowDelegate; 
	private OverayEventListener eventListener;
	/**
	 * Separate from the NativeOverlay that OverlayManager creates when adding the marker; this one
	 * only issues native commands by id.
	 */
	private NativeOverlay nativeOverlay = null;
	
	private Object tag;
	private int id;
	
	public Overlay() {
		nativeOverlay = new NativeOverlay(this);
	}
	
	public MapCoord getCoord() {
		return coord;
	}
	
	public void setCoord(MapCoord coord) {
		this.coord = coord;
	}	

	public void setImage(OveralyDrawable image) {
		stateListDrawable.setDrawable(image);
	}
	
	public void setDrawable(int index, OveralyDrawable image) {
		stateListDrawable.setDrawable(index, image);
	}
	
	public OveralyDrawable getDrawable(int index) {
		return stateListDrawable.getDrawable(index);
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public int getId() { return id;}
		
	public String getInfoWindowText() {
		return infoWindowText;
	}
	
	public void setInfoWindowText(final String infoWindowText) {
		this.infoWindowText = infoWindowText;
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				nativeOverlay.setInfoWindowText(infoWindowText, id);
			}
		};
		
		// The text is stored at once, so getInfoWindowText and NativeOverlay see it before the
		// queued native update runs.
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance()
				.getStopGlSwap());		
	}

	public boolean isDraggable() {
		return isDraggable;
	}

	public void setDraggable(final boolean isDraggable) {				
		// An unchanged flag returns early and makes no native call.
		if (this.isDraggable == isDraggable) {
			return;
		}
				
		this.isDraggable = isDraggable;		
		nativeOverlay.setDraggable(isDraggable, id);	
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public InfoWindowDelegate getInfoWindowDelegate() {
		return infoWindowDelegate;
	}

	public void setInfoWindowDelegate(InfoWindowDelegate infoWindowDelegate) {
		this.infoWindowDelegate = infoWindowDelegate;
	}

	public OverayEventListener getOverayEventListener() {
		return eventListener;
	}

	public void setOverayEventListener(OverayEventListener eventListener) {
		this.eventListener = eventListener;
	}
	
	public void showWithAnimation(final boolean animate, final boolean resetAnimation) {
		Runnable task = new Runnable() {			
			@Override
			public void run() {
					nativeOverlay.showWithAnimation(id, animate, resetAnimation);
			}
		};
					
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());		
	}
	
	public void hideWithAnimation(final boolean animate, final boolean resetAnimation) {
		Runnable task = new Runnable() {			
			@Override
			public void run() {
					nativeOverlay.hideWithAnimation(id, animate, resetAnimation);
			}
		};
					
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());		
	}
	
	public void showInfoWindowWithAnimation(final boolean animate, final boolean resetAnimation) {	
		// Null or empty text shows nothing: the method returns without queueing a native task.
		if (TextUtils.isEmpty(infoWindowText) ) {
			return;			
		}
		
		Runnable task = new Runnable() {			
			@Override
			public void run() {
					nativeOverlay.showInfoWindowWithAnimation(id, animate, resetAnimation);
			}
		};
					
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());		
	}
	
	/**
	 * Unlike showInfoWindowWithAnimation, hiding is queued even when no text is set.
	 */
	public void hideInfoWindowWithAnimation(final boolean animate, final boolean resetAnimation) {
		Runnable task = new Runnable() {			
			@Override
			public void run() {
					nativeOverlay.hideInfoWindowWithAnimation(id, animate, resetAnimation);
			}
		};
					
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());		
	}
}
