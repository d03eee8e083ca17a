/*
 * Picks an app store from Build.MANUFACTURER, rewrites a "details?" sublink for that store, and
 * views it with openLink, which falls back to a web link. No method keeps state, so each call
 * stands alone.
 */
package com.draberen.Pecellele;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Tells which app store a device has and opens store links in it.
 */
public class MarketUtils {
	/**
	 * Amazon's devices come with the Amazon Appstore.
	 */
	public static boolean isAmazonDevice() {
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The Amazon path for a "details?id=" sublink, or "" when no Amazon id can be made from it.
	 */
	public static String getAmazonPath(String link) {
		// The sublink must have something after the prefix. For example, "details?id=com.x" gives
		// "android?p=com.x", while "details?id=" alone gives "".
		if (link != null && link.startsWith("details?id=") && link.length() > "details?id=".length()) {
			return "android?p=" + link.substring("details?id=".length());
		}
		return "";
	}

	/**
	 * Huawei's devices come with AppGallery instead of Google Play.
	 */
	public static boolean isAlternateMarketDevice() {
		return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
	}

	/**
	 * The AppGallery link for a "details?" sublink, or null for any other.
	 */
	public static String getAlternateMarketLink(Context context, String link) {
		if (link != null && link.startsWith("details?")) {
			return "appmarket://" + link;
		}
		return null;
	}

	/**
	 * Views marketUri, or webUri when no app handles marketUri.
	 */
	public static void openLink(Context context, String marketUri, String webUri) {
		try {
			// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the view. If no
			// app handles webUri either, the second ActivityNotFoundException passes to the
			// caller.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (ActivityNotFoundException e) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}
