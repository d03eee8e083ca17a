/*
 * Holds a size-bounded set of cache entries and evicts by priority whenever an insert overflows
 * it. Every setter goes through item, which creates a missing entry through put, so writing to an
 * unknown key may evict another entry and delete its file. Status changes reach statusListener and
 * deleted files reach deleteListener. write and read turn the entries into tab-separated lines and
 * back.
 */
package com.draberen.Pecellele;

import android.webkit.URLUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by uri and kept in the order they were added. The
 * methods are synchronized because AudioCacheSaver and AudioCacheUpdater use a registered map on
 * their worker threads.
 */
public class AudioCacheMap {

	/**
	 * Told when the map deletes the file of an entry it drops.
	 */
	interface FileDeleteListener {
		void onFileDeleted(String key, String fromDevicePath, boolean result);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	FileDeleteListener deleteListener;
	AudioCacheApi.StatusListener statusListener;

	private final int size;
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	/**
	 * @param size The most entries the map holds.
	 */
	AudioCacheMap(int size, FileDeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * Once the map is full, the entry of lowest priority, the oldest of those, is dropped to make
	 * room, and its file is deleted if it was downloaded.
	 */
	private void put(String key, CacheItem item) {
		items.put(key, item);
		// Example with size 2 holding a (priority 1) and b (priority 0): putting c makes three
		// entries. The scan skips c, picks a, then switches to b for its lower priority, so b is
		// removed. The strict < keeps the earliest of equal priorities.
		if (items.size() > size) {
			String drop = null;
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				if (!entry.getKey().equals(key) && (drop == null || entry.getValue().priority < items.get(drop).priority))
					drop = entry.getKey();
			}
			if (drop != null) {
				CacheItem dropped = items.remove(drop);
				// An entry never downloaded, or one with an empty path, is dropped without
				// touching disk or telling the listener.
				if (dropped.downloaded && dropped.filePath.length() > 0) {
					boolean result = new File(dropped.filePath).delete();
					if (deleteListener != null)
						deleteListener.onFileDeleted(drop, dropped.filePath, result);
				}
			}
		}
	}

	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			// The new entry has priority 0 but is never evicted by its own insert, because put
			// skips its key.
			put(key, item);
		}
		return item;
	}

	/**
	 * Takes in the entries of other, which replace those of the same key.
	 */
	synchronized void merge(AudioCacheMap other) {
		// Takes this map's lock and then other's. The entries become the same CacheItem objects as
		// in other, not copies, and a merge that overflows evicts as put does.
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
				put(entry.getKey(), entry.getValue());
		}
	}

	synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// An unknown key gets a fresh item that is not stored, so changing it leaves the map as it
		// was.
		return item != null ? item : CacheItem.empty();
	}

	synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	synchronized void setStatus(String key, CacheItem.Status status) {
		CacheItem item = item(key);
		// The listener hears only real changes: setting the same status twice calls it once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null)
				statusListener.onStatusChanged(key, status);
		}
	}

	synchronized void setDownloaded(String key, boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	synchronized boolean isDownloaded(String key) {
		return getItem(key).downloaded;
	}

	synchronized void setFilePath(String key, String filePath) {
		item(key).filePath = filePath;
	}

	synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	synchronized void setSize(String key, int size) {
		item(key).size = size;
	}

	synchronized void setPriority(String key, int priority, CacheItem.Status state) {
		item(key).priority = priority;
		setStatus(key, state);
	}

	/**
	 * The cache folder, in the app's cache directory.
	 */
	String getDirectory() {
		return new File(NetworkUtil.context.getCacheDir(), "audio").getAbsolutePath();
	}

	/**
	 * A path in the cache folder named after the uri, for example ".../audio/song.mp3" for
	 * "http://host/music/song.mp3".
	 */
	String createFilePath(String key) {
		return new File(getDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
	}

	/**
	 * The file that HttpDownloader writes while the track downloads.
	 */
	String getTempPath(String key) {
		return createFilePath(key) + ".tmp";
	}

	/**
	 * Writes one line per entry: key, status, downloaded, file path, size and priority, split by
	 * tabs. read takes the same.
	 */
	synchronized void write(Writer writer) throws IOException {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			writer.write(entry.getKey() + "\t" + item.status + "\t" + item.downloaded + "\t" + item.filePath + "\t" + item.size + "\t" + item.priority + "\n");
		}
	}

	/**
	 * @throws IllegalArgumentException for a line that is not as write makes it.
	 */
	synchronized void read(BufferedReader reader) throws IOException {
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			// The limit -1 keeps trailing empty fields, so a line with an empty file path still
			// splits into six.
			String[] fields = line.split("\t", -1);
			if (fields.length != 6)
				throw new IllegalArgumentException("Malformed cache line: " + line);
			// A key seen twice updates the same entry, so the later line wins. Integer.parseInt
			// and Status.valueOf throw IllegalArgumentException subclasses on bad fields.
			// setPriority runs last, so the status and its one notification come after the other
			// fields are in place.
			setDownloaded(fields[0], Boolean.parseBoolean(fields[2]));
			setFilePath(fields[0], fields[3]);
			setSize(fields[0], Integer.parseInt(fields[4]));
			setPriority(fields[0], Integer.parseInt(fields[5]), CacheItem.Status.valueOf(fields[1]));
		}
	}
}
