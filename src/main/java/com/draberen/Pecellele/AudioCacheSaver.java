/*
 * Saves one registered cache map on an IntentService worker thread, one request at a time.
 * onHandleIntent looks the map up by filename and save writes it out. The broadcast names the
 * file, so listeners can tell which save finished. AudioCacheUpdater also uses the static save and
 * getNotification.
 */
package com.draberen.Pecellele;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Writes the AudioCacheMap registered under FILENAME to the app file of that name and answers
 * with a SAVED or ERROR broadcast. AudioCacheService starts it as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the saver and the updater while they run in the foreground, on the
	 * channel AudioCacheService creates.
	 */
	static Notification getNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}

	/**
	 * Writes the map to the app file of that name, in the format of AudioCacheMap.write.
	 */
	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE replaces any existing file of that name, so each save writes the whole map
		// afresh.
		try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
			// write holds the map's lock for the whole write, so edits from other threads wait and
			// the file is one consistent snapshot.
			map.write(writer);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per service instance, before any intent is handled.
		startForeground(R.id.audio_cache_notification, getNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = "com.draberen.Pecellele.AudioCacheSaver.broadcast.ERROR";
		// With no map registered under the name, nothing is written and ERROR is sent.
		if (map != null) {
			try {
				save(this, filename, map);
				action = "com.draberen.Pecellele.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.draberen.Pecellele.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
