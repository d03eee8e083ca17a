/*
 * Chooses and checks a track's source. getSource prefers the cached file, and resolve then reports
 * to a ResolveListener either an error code or a TrackInfo. Both run synchronously and keep no
 * state besides the context and cache given to the constructor.
 */
package com.draberen.Pecellele;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.File;

/**
 * Resolves a playlist's track to what AudioService plays: the file AudioCacheService holds for it
 * when it is downloaded, else its location.
 */
public class TrackResolver {

	/**
	 * Told the resolved track, or why it could not be resolved: error -1 for a track with no
	 * location, -3 for a location that is neither a URL nor a file.
	 */
	interface ResolveListener {

		void onResolved(TrackInfo trackInfo);

		void onError(String message, int error);
	}

	private final Context context;
	/**
	 * The bound cache; while it is null, every track resolves to its location.
	 */
	private final AudioCacheApi audioCache;

	TrackResolver(Context context, AudioCacheApi audioCache) {
		this.context = context;
		this.audioCache = audioCache;
	}

	/**
	 * The downloaded file of the track while it is there, else the track's location, null for a
	 * track with none.
	 */
	String getSource(AudioItem item) {
		// The file must exist as well as be marked downloaded, so a cache entry whose file was
		// removed falls back to the location.
		if (audioCache != null && audioCache.isDownloaded(item.location)
				&& new File(audioCache.getFilePath(item.location)).exists()) {
			return audioCache.getFilePath(item.location);
		}
		return item.location;
	}

	void resolve(AudioItem item, ResolveListener listener) {
		String source = getSource(item);
		// An empty location is treated like a null one and gives error -1.
		if (source == null || source.length() == 0) {
			listener.onError(context.getString(R.string.track_has_no_location, item.title), -1);
		} else if (!URLUtil.isNetworkUrl(source) && !new File(source).exists()) {
			listener.onError(context.getString(R.string.unable_to_play_location, source), -3);
		} else {
			listener.onResolved(new TrackInfo(source));
		}
	}

}
