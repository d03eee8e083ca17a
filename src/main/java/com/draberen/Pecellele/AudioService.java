/*
 * Plays one track at a time. Each PLAY intent releases the current MediaPlayer, prepares a new one
 * on the intent's data uri and starts it when prepared. When playback completes the service stops
 * itself, and onDestroy releases the player.
 */
package com.draberen.Pecellele;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service: plays the track of a PLAY intent with MediaPlayer, and stops at its
 * end. The PlaylistManagers hand it the playlist it plays from.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private static final String ACTION_PLAY = "com.draberen.Pecellele.AudioService.action.PLAY";

	/**
	 * Static, because the managers hand it on whether or not the service runs.
	 */
	static Playlist playlist;

	/**
	 * Plays the last track asked for; null when none plays.
	 */
	MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * Gets the expanded playlist, the one the manager makes current.
	 */
	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	/**
	 * The track's uri travels as the intent's data.
	 */
	static Intent createPlayIntent(Context context, TrackInfo track) {
		return new Intent(ACTION_PLAY, Uri.parse(track.uri), context, AudioService.class);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			// Releasing first means a new PLAY replaces the playing track instead of overlapping
			// it.
			stop();
			player = new MediaPlayer();
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			try {
				// A URL is prepared over the network, so the track starts once it is prepared.
				player.setDataSource(intent.getDataString());
				player.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
				// A data source that cannot be set ends the service, and its onDestroy releases
				// the unprepared player.
				stopSelf();
			}
		}
		// The service is not restarted with a null intent after being killed, and a null intent is
		// ignored anyway.
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	/**
	 * Also told after an error, as no error listener is set.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes the service unbindable, so clients only start it with intents.
		return null;
	}

}
