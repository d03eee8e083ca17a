/*
 * Declares what a bound client can ask of the audio cache: item queries and setters keyed by a
 * track's uri, download control, and the choice of the current cache file. The player binds, names
 * its own cache file with setCurrentFilename, sets itself as the status listener, and then reads
 * items to show download states.
 */
package com.draberen.Pecellele;

import android.app.PendingIntent;

/**
 * The calls a bound client makes on AudioCacheService. onBind hands out the service through a
 * ServiceBinder.
 */
public interface AudioCacheApi {

	/**
	 * Told each time the status of a cache item changes.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	/**
	 * A null listener stops the calls.
	 */
	void setStatusListener(StatusListener listener);

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isDownloaded(String key);

	String getFilePath(String key);

	String getTempPath(String key);

	String getCacheDirectory();

	void setItemSize(String key, int size);

	void setItemPriority(String key, int priority, CacheItem.Status state);

	void setItemState(String key, CacheItem.Status status);

	void setItemPinned(String key, boolean pinned);

	boolean download(String fromUri);

	boolean requestDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent);

	void cancelDownload(String fromUri);

	boolean deleteCache(String fromUri);

	void setCurrentFilename(String filename);

	void requestLoad(String filename);
}
