/*
 * Process-wide registry that adds overlays to the native engine, removes them, and maps each
 * engine-assigned id to its Overlay so NativeOverlay callbacks can find the marker. Every change
 * runs as a queued MapTaskManager task, so an id and its map entry exist only after that task has
 * run. getView reads the map directly and returns null for unknown or not-yet-added ids.
 */
package net.daum.android.map.overay;

import java.util.HashMap;

import net.daum.android.map.MapEngineManager;
import net.daum.mf.map.n.api.internal.NativeOverayManager;
import net.daum.mf.map.n.api.internal.NativeOverlay;
import net.daum.mf.map.task.MapTaskManager;

public final class OverlayManager {
	private static final OverlayManager _instance = new OverlayManager();
	private NativeOverayManager _nativeInstance = new NativeOverayManager();
	private HashMap<Integer, Overlay> mapViewOverayList = new HashMap<Integer, Overlay>();
	
	public static OverlayManager getInstance() {
		return _instance;
	}		
	
	private OverlayManager() {
		
	}
	
	public void addDynamicOverlay(final Overlay marker) {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				// The engine returns the id, which is set on the marker before it is registered,
				// so the marker's later native calls carry it.
				int id = _nativeInstance.addDynamicOverlay(new NativeOverlay(marker));
				marker.setId(id);
				mapViewOverayList.put(id, marker);
			}
		};
		
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());		
		
		
	}	
	
	public void removeView(Overlay marker) {
		removeView(marker.getId());
	}
	
	public void removeView(final int id) {
		
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				_nativeInstance.removeView(id);
				mapViewOverayList.remove(id);
			}
		};
		
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());		
	}	
	
	public void removieAllViews() {
		Runnable task = new Runnable() {
			
			@Override
			public void run() {
				for (int id : mapViewOverayList.keySet()) {
					_nativeInstance.removeView(id);
				}
				mapViewOverayList.clear();
				
			}
		};
		
		MapTaskManager.getInstance().queueTask(task, MapEngineManager.getInstance().getStopGlSwap());		
	}
	
	public Overlay getView(int id) {
		return mapViewOverayList.get(id);
	}
}
