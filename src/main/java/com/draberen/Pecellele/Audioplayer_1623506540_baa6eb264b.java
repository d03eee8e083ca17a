package com.draberen.Pecellele;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio player: lists the tracks of its playlist. Its PlaylistManager loads the saved playlist;
 * on the first run there is none, so a new one is expanded from the player's string arrays and
 * saved. Audioplayer_1623506536_da9339630d is the same player with its own PlaylistManager, arrays
 * and files.
 */
public class Audioplayer_1623506540_baa6eb264b extends AppCompatActivity {

	// What the second player swaps for its own.
	String playlistId = "Audioplayer_1623506540_baa6eb264b";
	int playlistTitle = R.string.Audioplayer_1623506540_baa6eb264b;
	String playlistFilename = "Audioplayer_1623506540_baa6eb264b.playlist";
	int filesArray = R.array.Audioplayer_1623506540_baa6eb264b_files;
	int titlesArray = R.array.Audioplayer_1623506540_baa6eb264b_titles;
	int descriptionsArray = R.array.Audioplayer_1623506540_baa6eb264b_descriptions;
	int trackTypesArray = R.array.Audioplayer_1623506540_baa6eb264b_track_types;
	Class<?> playlistManager = Audioplayer_1623506540_baa6eb264b_PlaylistManager.class;
	String managerPrefix = Audioplayer_1623506540_baa6eb264b_PlaylistManager.getActionPrefix();

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	/**
	 * Hears the PlaylistManager: with no saved playlist it has a new one expanded and saved; a
	 * playlist loaded or expanded is the current one, and its tracks are shown.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((managerPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				setPlaylist(new Playlist(playlistId, getString(playlistTitle)));
				Intent expand = new Intent(managerPrefix + "action.EXPAND", null, context, playlistManager);
				expand.putExtra("com.draberen.Pecellele.PlaylistManager.extra.FILES_RES_ID", filesArray);
				expand.putExtra("com.draberen.Pecellele.PlaylistManager.extra.TITLES_RES_ID", titlesArray);
				expand.putExtra("com.draberen.Pecellele.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsArray);
				expand.putExtra("com.draberen.Pecellele.PlaylistManager.extra.TRACK_TYPES_RES_ID", trackTypesArray);
				expand.putExtra("com.draberen.Pecellele.PlaylistManager.extra.FILENAME", playlistFilename);
				expand.putExtra("com.draberen.Pecellele.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
				startService(expand);
			} else {
				showTracks();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
				new String[] {"title", "state"}, new int[] {android.R.id.text1, android.R.id.text2});
		ListView tracks = (ListView) findViewById(R.id.tracks);
		tracks.setAdapter(adapter);

		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent());
	}

	/**
	 * A player left while its PlaylistManager still loads or expands cancels that work.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (isLoadingOrExpanding()) {
			startService(new Intent(managerPrefix + "action.CANCEL", null, this, playlistManager));
		}
		super.onDestroy();
	}

	/**
	 * Lists the current playlist's tracks.
	 */
	void showTracks() {
		rows.clear();
		for (AudioItem item : getPlaylist().tracks) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("title", item.title);
			rows.add(row);
		}
		adapter.notifyDataSetChanged();
	}

	// The PlaylistManager's calls, which the second player swaps for its own manager's.

	Intent createLoadIntent() {
		return Audioplayer_1623506540_baa6eb264b_PlaylistManager.createLoadIntent(this, playlistFilename);
	}

	boolean isLoadingOrExpanding() {
		return Audioplayer_1623506540_baa6eb264b_PlaylistManager.isLoading(this);
	}

	Playlist getPlaylist() {
		return Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist();
	}

	void setPlaylist(Playlist playlist) {
		Audioplayer_1623506540_baa6eb264b_PlaylistManager.setCurrentPlaylist(playlist);
	}

}
