/*
 * Answers whether a network is connected, using a Context kept in a static field that must be set
 * before isAvailable is first called.
 */
package com.draberen.Pecellele;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for the audio cache.
 */
public class NetworkUtil {

	/**
	 * The application context, set once in AudioCacheService.onCreate. AudioCacheMap takes its
	 * cache folder from it as well.
	 */
	static Context context;

	/**
	 * Returns true when the device has a connected network, false when it has none.
	 */
	public static boolean isAvailable() {
		// This dereferences the static context, so calling it before AudioCacheService.onCreate
		// has set the field throws a NullPointerException.
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
