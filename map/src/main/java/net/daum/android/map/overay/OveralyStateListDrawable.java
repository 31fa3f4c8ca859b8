/*
 * Maps overlay state indices (default, pressed, disabled, selected, dragging) to images; the
 * no-index accessors use the default slot, and an index with no image yields null.
 */
package net.daum.android.map.overay;

import java.util.HashMap;

public class OveralyStateListDrawable {	
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_DEFAULT = 0x00;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_PRESSED = 0x01;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_DISABLED = 0x02;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_SELECTED = 0x03;
	public static final int MAP_COMPONENT_VIEW_IMAGE_INDEX_DRAGGING = 0x04;
	/**
	 * Any int index is stored, not just the constants, and a second put for the same index
	 * replaces the earlier image.
	 */
	private HashMap<Integer, OveralyDrawable> imageList = new HashMap<Integer, OveralyDrawable>();

	public void setDrawable(OveralyDrawable image) {
		imageList.put(MAP_COMPONENT_VIEW_IMAGE_INDEX_DEFAULT, image);
	}

	public void setDrawable(int index, OveralyDrawable image) {
		imageList.put(index, image);
	}

	public OveralyDrawable getDrawable() {
		return imageList.get(MAP_COMPONENT_VIEW_IMAGE_INDEX_DEFAULT);
	}

	public OveralyDrawable getDrawable(int index) {
		return imageList.get(index);
	}
}
