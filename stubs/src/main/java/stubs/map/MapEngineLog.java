/*
 * Exposes the map engine's printed output through one static native method; the private
 * constructor keeps the class from being instantiated.
 */
package stubs.map;

/**
 * Part of the map engine stand-in (src/main/c/mapengine.c): what it printed, for a caller playing
 * the map's user. The engine's library must be loaded (MapEngineManager does that).
 */
public final class MapEngineLog {
    private MapEngineLog() {
    }

    /** The lines printed since the last call, each ending in "\n". */
    public static native String take();
}
