/*
 * Holds a singleton around one single-thread executor. Every task queued here runs on the same
 * daemon thread named MapThread, strictly in the order it was queued. Queuing a final task and
 * waiting for it therefore proves that all earlier tasks have run.
 */
package net.daum.mf.map.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs map tasks later, one at a time in the order queued, on the map's thread. This project has no
 * map view, so the map's thread is one of this class's own.
 */
public class MapTaskManager {
	private static final MapTaskManager instance = new MapTaskManager();

	/**
	 * A daemon thread, so pending map tasks never keep the JVM alive. The single worker gives the
	 * ordering guarantee.
	 */
	private final ExecutorService mapThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "MapThread");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static MapTaskManager getInstance() {
		return instance;
	}

	private MapTaskManager() {
	}

	/**
	 * @param stopGlSwap whether the map view has stopped swapping its GL buffers; the task is
	 *            queued on the map's thread either way
	 */
	public void queueTask(Runnable task, boolean stopGlSwap) {
		// stopGlSwap is ignored. If a task throws, its worker thread ends and the executor starts
		// a new one for the next task.
		mapThread.execute(task);
	}
}
