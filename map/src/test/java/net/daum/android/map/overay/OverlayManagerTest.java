/*
 * Robolectric tests of the OverlayManager singleton against a stub engine that records each native
 * call as a line in MapEngineLog. marker() builds an overlay with a normal image, a pressed image
 * and info-window text. Engine calls go through MapTaskManager's thread, so engine() drains that
 * thread before it reads and clears the log. The manager is shared across tests, so tearDown
 * removes every overlay and drains the queue, leaving an empty registry and log for the next test.
 */
package net.daum.android.map.overay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.daum.android.map.coord.MapCoord;
import net.daum.mf.map.n.api.internal.NativeOverlay;
import net.daum.mf.map.task.MapTaskManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.map.MapEngineLog;

@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {
	private final OverlayManager manager = OverlayManager.getInstance();

	/** Waits until the map thread has run every task queued so far, and returns what the engine printed. */
	private static String engine() throws InterruptedException {
		// The countdown is queued behind every earlier task, so by the time it runs the engine has
		// seen them all; the wait gives up after 5 seconds.
		CountDownLatch done = new CountDownLatch(1);
		MapTaskManager.getInstance().queueTask(done::countDown, false);
		done.await(5, TimeUnit.SECONDS);
		// Taking the log clears it, so each call returns only the lines logged since the last one.
		return MapEngineLog.take();
	}

	/**
	 * The normal image is anchored at (0.5, 1), the bottom centre, and uses resource image. The
	 * pressed image uses image + 1 with no anchor set, which the log shows as (0,0).
	 */
	private static Overlay marker(double x, double y, int image, String text) {
		Overlay marker = new Overlay();
		marker.setCoord(new MapCoord(x, y));
		OveralyDrawable normal = new OveralyDrawable();
		normal.setImageResource(image);
		normal.setDrawableAnchor(0.5f, 1f);
		marker.setImage(normal);
		OveralyDrawable pressed = new OveralyDrawable();
		pressed.setImageResource(image + 1);
		marker.setDrawable(OveralyStateListDrawable.MAP_COMPONENT_VIEW_IMAGE_INDEX_PRESSED, pressed);
		marker.setInfoWindowText(text);
		return marker;
	}

	@After
	public void tearDown() throws InterruptedException {
		// Empties the shared registry, then drains the removals so their log lines do not leak
		// into the next test.
		manager.removieAllViews();
		engine();
	}

	@Test
	public void addedMarkersReachTheEngineAndTheRegistry() throws InterruptedException {
		Overlay a = marker(100, 200, 5, "A");
		Overlay b = marker(300, 400, 7, "B");
		manager.addDynamicOverlay(a);
		manager.addDynamicOverlay(b);
		String lines = engine();
		// Adding assigns each overlay a non-zero id, and each overlay gets a different one.
		assertNotEquals(0, a.getId());
		assertNotEquals(a.getId(), b.getId());
		assertSame(a, manager.getView(a.getId()));
		assertSame(b, manager.getView(b.getId()));
		// The two id=0 lines come from marker() setting the text before each overlay had an id;
		// both precede the adds because both markers were built first.
		assertEquals("setInfoWindowText id=0 text=A\nsetInfoWindowText id=0 text=B\n"
				+ "add id=" + a.getId() + " coord=(100,200) draggable=0 text=A image0=res:5@(0.5,1) image1=res:6@(0,0)\n"
				+ "add id=" + b.getId() + " coord=(300,400) draggable=0 text=B image0=res:7@(0.5,1) image1=res:8@(0,0)\n",
				lines);
	}

	@Test
	public void changesReachTheEngineWithTheMarkersId() throws InterruptedException {
		Overlay a = marker(1, 2, 5, "");
		manager.addDynamicOverlay(a);
		engine();
		int id = a.getId();
		// This call and the repeated setDraggable(true) below produce no line in the expected log:
		// the text is still empty here, and the draggable value is unchanged the second time.
		a.showInfoWindowWithAnimation(true, false);
		a.setDraggable(true);
		a.setDraggable(true);
		a.setInfoWindowText("hello");
		a.showWithAnimation(true, false);
		a.hideWithAnimation(false, true);
		a.showInfoWindowWithAnimation(true, true);
		a.hideInfoWindowWithAnimation(false, false);
		assertEquals("setDraggable id=" + id + " draggable=1\n"
				+ "setInfoWindowText id=" + id + " text=hello\n"
				+ "showWithAnimation id=" + id + " animate=1 reset=0\n"
				+ "hideWithAnimation id=" + id + " animate=0 reset=1\n"
				+ "showInfoWindowWithAnimation id=" + id + " animate=1 reset=1\n"
				+ "hideInfoWindowWithAnimation id=" + id + " animate=0 reset=0\n", engine());
	}

	@Test
	public void removedMarkersLeaveRegistryAndEngine() throws InterruptedException {
		Overlay a = marker(1, 1, 5, "A");
		Overlay b = marker(2, 2, 5, "B");
		Overlay c = marker(3, 3, 5, "C");
		manager.addDynamicOverlay(a);
		manager.addDynamicOverlay(b);
		manager.addDynamicOverlay(c);
		engine();
		// Removal works both by object and by id, and each removal logs its own id.
		manager.removeView(a);
		manager.removeView(b.getId());
		assertEquals("remove id=" + a.getId() + "\nremove id=" + b.getId() + "\n", engine());
		assertNull(manager.getView(a.getId()));
		assertNull(manager.getView(b.getId()));
		assertSame(c, manager.getView(c.getId()));
		// Only c is left, so removing all logs just one removal.
		manager.removieAllViews();
		assertEquals("remove id=" + c.getId() + "\n", engine());
		assertNull(manager.getView(c.getId()));
	}

	@Test
	public void engineEventsReachTheRegisteredMarker() throws InterruptedException {
		List<String> events = new ArrayList<>();
		Overlay a = marker(1, 1, 5, "A");
		a.setTag("A");
		a.setOverayEventListener(new OverayEventListener() {
			public void onDrop(Overlay marker) { events.add("drop " + marker.getTag()); }
			public void onClick(Overlay marker) { events.add("click " + marker.getTag()); }
			public void onHold(Overlay marker) { events.add("hold " + marker.getTag()); }
		});
		a.setInfoWindowDelegate(marker -> events.add("info " + marker.getTag()));
		manager.addDynamicOverlay(a);
		engine();
		int id = a.getId();
		// The engine's static callbacks find the overlay by id and reach its listener and its
		// info-window delegate.
		NativeOverlay.onClick(id);
		NativeOverlay.onHold(id);
		NativeOverlay.onDrop(id);
		NativeOverlay.onClickInfoWindow(id);
		// An id that no overlay has is ignored; it adds no event.
		NativeOverlay.onClick(id + 100);
		manager.removeView(id);
		engine();
		// After removal the id is no longer registered, so these last two callbacks add nothing.
		NativeOverlay.onClick(id);
		NativeOverlay.onClickInfoWindow(id);
		assertEquals("[click A, hold A, drop A, info A]", events.toString());
	}
}
