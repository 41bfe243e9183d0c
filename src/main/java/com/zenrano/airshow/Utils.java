/*
 * Gives one static helper that reads a context's display metrics and returns the screen's width
 * and height in pixels under the keys "width" and "height".
 */
package com.zenrano.airshow;

import android.content.Context;
import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

public class Utils {

	/**
	 * The screen's "width" and "height" in pixels.
	 */
	public static Map<String, Integer> getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		Map<String, Integer> size = new HashMap<String, Integer>();
		size.put("width", metrics.widthPixels);
		size.put("height", metrics.heightPixels);
		return size;
	}
}
