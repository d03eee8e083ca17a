/*
 * Loads a saved cache file on an IntentService worker thread, which handles one intent at a time
 * off the main thread. load parses the file into a fresh map, onHandleIntent registers that map
 * with AudioCacheService under the same filename, and a local broadcast reports the outcome to
 * whoever started the load.
 */
package com.draberen.Pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reads the app file named FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService, then answers with LOADED, FILE_NOT_FOUND or ERROR. The answer echoes the
 * request's extras, MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Reads the app file of that name, written by AudioCacheSaver.save.
	 * @throws FileNotFoundException if there is no such file.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// The map gets no delete listener. If the file holds more entries than the default size,
		// entries dropped during reading still have their downloaded files deleted.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
			map.read(reader);
		}
		return map;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
		String action = "com.draberen.Pecellele.AudioCacheLoader.broadcast.LOADED";
		try {
			// registerCacheMap is reached only after a complete read, so a failed load never
			// registers anything.
			AudioCacheService.registerCacheMap(filename, load(this, filename));
		} catch (FileNotFoundException e) {
			action = "com.draberen.Pecellele.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
			action = "com.draberen.Pecellele.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcastIntent = new Intent(action);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}
}
