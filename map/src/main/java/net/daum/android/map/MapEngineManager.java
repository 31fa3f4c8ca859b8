/*
 * Holds the single MapEngineManager, created at class load, whose constructor loads the native
 * mapengine library once per process. getStopGlSwap always answers false.
 */
package net.daum.android.map;

/**
 * Starts the native map engine: its library is loaded before any native method of
 * NativeOverayManager or NativeOverlay runs, since every such call is queued through here.
 */
public class MapEngineManager {
	/**
	 * Creating the instance eagerly means the library loads the first time this class is touched,
	 * before any caller can get the instance.
	 */
	private static final MapEngineManager instance = new MapEngineManager();

	public static MapEngineManager getInstance() {
		return instance;
	}

	private MapEngineManager() {
		System.loadLibrary("mapengine");
	}

	/**
	 * Whether the map view has stopped swapping its GL buffers. No map view renders here, so
	 * nothing stops it.
	 */
	public boolean getStopGlSwap() {
		return false;
	}
}
