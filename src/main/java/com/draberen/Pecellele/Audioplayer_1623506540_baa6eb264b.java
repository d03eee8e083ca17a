package com.draberen.Pecellele;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio player: lists the tracks of its playlist. Its PlaylistManager loads the saved playlist;
 * on the first run there is none, so a new one is expanded from the player's string arrays and
 * saved. Each track's menu downloads it through the bound AudioCacheService, whose status listener
 * keeps the tracks' download states shown. Audioplayer_1623506536_da9339630d is the same player with
 * its own PlaylistManager, arrays and files.
 */
public class Audioplayer_1623506540_baa6eb264b extends AppCompatActivity
		implements ServiceConnection, AudioCacheApi.StatusListener {

	// What the second player swaps for its own.
	String playlistId = "Audioplayer_1623506540_baa6eb264b";
	int playlistTitle = R.string.Audioplayer_1623506540_baa6eb264b;
	String playlistFilename = "Audioplayer_1623506540_baa6eb264b.playlist";
	String cacheFilename = "Audioplayer_1623506540_baa6eb264b.cache";
	int filesArray = R.array.Audioplayer_1623506540_baa6eb264b_files;
	int titlesArray = R.array.Audioplayer_1623506540_baa6eb264b_titles;
	int descriptionsArray = R.array.Audioplayer_1623506540_baa6eb264b_descriptions;
	int trackTypesArray = R.array.Audioplayer_1623506540_baa6eb264b_track_types;
	Class<?> playlistManager = Audioplayer_1623506540_baa6eb264b_PlaylistManager.class;
	String managerPrefix = Audioplayer_1623506540_baa6eb264b_PlaylistManager.getActionPrefix();

	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * The bound AudioCacheService; null until it is connected.
	 */
	AudioCacheApi audioCache;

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
		registerForContextMenu(tracks);

		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent());
		bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		audioCache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
		audioCache.setCurrentFilename(cacheFilename);
		audioCache.setStatusListener(this);
		showTracks();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		audioCache = null;
	}

	/**
	 * Can be told on a worker thread too, when a download ends in a cache file that is not the
	 * current one.
	 */
	@Override
	public void onStatusChanged(String key, CacheItem.Status status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showTracks();
			}
		});
	}

	/**
	 * A player left while its PlaylistManager still loads or expands cancels that work.
	 */
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (audioCache != null) {
			audioCache.setStatusListener(null);
		}
		unbindService(this);
		if (isLoadingOrExpanding()) {
			startService(new Intent(managerPrefix + "action.CANCEL", null, this, playlistManager));
		}
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		getMenuInflater().inflate(R.menu.audioplayer_track, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item = getPlaylist().tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
		switch (menuItem.getItemId()) {
			case R.id.download:
				audioCache.download(item.location);
				return true;
			case R.id.cancel_download:
				audioCache.cancelDownload(item.location);
				return true;
			case R.id.delete_download:
				audioCache.deleteCache(item.location);
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Lists the current playlist's tracks, each with its download state once the cache is bound.
	 */
	void showTracks() {
		rows.clear();
		if (getPlaylist() != null) {
			String[] states = getResources().getStringArray(R.array.cache_status);
			for (AudioItem item : getPlaylist().tracks) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("title", item.title);
				if (audioCache != null) {
					CacheItem cached = audioCache.getItem(item.location);
					row.put("state", states[(cached.downloaded ? CacheItem.Status.DOWNLOADED : cached.status).ordinal()]);
				}
				rows.add(row);
			}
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
