/*
 * Reuses the whole first player and only redirects it. The constructor swaps the resource ids,
 * file names and manager class, and the four overrides send the manager calls to the second
 * manager.
 */
package com.draberen.Pecellele;

import android.content.Intent;

/**
 * The second audio player: Audioplayer_1623506540_baa6eb264b with its own PlaylistManager, string
 * arrays, playlist and files.
 */
public class Audioplayer_1623506536_da9339630d extends Audioplayer_1623506540_baa6eb264b {

	public Audioplayer_1623506536_da9339630d() {
		// The constructor runs after the superclass field initializers, so these values replace
		// theirs before onCreate reads any of them.
		playlistId = "Audioplayer_1623506536_da9339630d";
		playlistTitle = R.string.Audioplayer_1623506536_da9339630d;
		playlistFilename = "Audioplayer_1623506536_da9339630d.playlist";
		cacheFilename = "Audioplayer_1623506536_da9339630d.cache";
		filesArray = R.array.Audioplayer_1623506536_da9339630d_files;
		titlesArray = R.array.Audioplayer_1623506536_da9339630d_titles;
		descriptionsArray = R.array.Audioplayer_1623506536_da9339630d_descriptions;
		trackTypesArray = R.array.Audioplayer_1623506536_da9339630d_track_types;
		playlistManager = Audioplayer_1623506536_da9339630d_PlaylistManager.class;
		managerPrefix = Audioplayer_1623506536_da9339630d_PlaylistManager.getPrefix();
	}

	@Override
	Intent createLoadIntent() {
		return Audioplayer_1623506536_da9339630d_PlaylistManager.createLoadIntent(this, playlistFilename);
	}

	@Override
	boolean isLoadingOrExpanding() {
		return Audioplayer_1623506536_da9339630d_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	Playlist getPlaylist() {
		return Audioplayer_1623506536_da9339630d_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audioplayer_1623506536_da9339630d_PlaylistManager.setLoadedPlaylist(playlist);
	}

}
