package com.draberen.Pecellele;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. The PlaylistManagers hand it the playlist it plays from.
 */
public class AudioService extends Service {

	/**
	 * Static, because the managers hand it on whether or not the service runs.
	 */
	static Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Gets the playlist as it was before expanding, so only its id and metadata are to be relied on.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
