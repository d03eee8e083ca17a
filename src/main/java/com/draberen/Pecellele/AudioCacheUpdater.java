/*
 * Applies a finished download to a cache file on an IntentService worker thread. It prefers the
 * map AudioCacheService has registered, so a live map changes in place. Otherwise it loads the
 * file, changes that copy and saves it without registering it.
 */
package com.draberen.Pecellele;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for another cache file than the current one: SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME, the registered one or else the
 * one in its file, and saves that file. The SAVED or ERROR answer echoes the request's extras.
 * AudioCacheService starts it as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is ignored, and no answer is broadcast.
		if (!"com.draberen.Pecellele.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra("com.draberen.Pecellele.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.draberen.Pecellele.extra.KEY");
		String action = "com.draberen.Pecellele.AudioCacheUpdater.broadcast.SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheLoader.load(this, filename);
				} catch (FileNotFoundException e) {
					// With no file yet, a new empty map is filled and saved, which creates the
					// file.
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
			}
			map.setFilePath(key, intent.getStringExtra("com.draberen.Pecellele.extra.PATH"));
			map.setDownloaded(key, true);
			// The status is set last, so a listener on a registered map, notified here, already
			// sees the path and the downloaded flag.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			action = "com.draberen.Pecellele.AudioCacheUpdater.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
