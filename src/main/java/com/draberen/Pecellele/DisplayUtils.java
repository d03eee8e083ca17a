/*
 * Both values come from resources, so they follow the resource qualifiers that match the current
 * configuration.
 */
package com.draberen.Pecellele;

import android.content.Context;

/**
 * Display settings read from resources; a wider screen holds more columns of a page's width.
 */
public class DisplayUtils {
	public static boolean useFixedPageWidth(Context context) {
		return context.getResources().getBoolean(R.bool.use_fixed_page_width);
	}

	/**
	 * The page width in pixels.
	 */
	public static int getPageWidth(Context context) {
		// The dimension is converted to whole pixels for the screen's density.
		return context.getResources().getDimensionPixelSize(R.dimen.page_width);
	}
}
