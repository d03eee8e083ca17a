/*
 * Drives one playlist screen. onCreate registers for the manager's playlist broadcasts before
 * asking it to load, then binds the cache service. showTracks rebuilds the rows whenever a
 * playlist arrives, the cache connects or any cache status changes. A tapped track goes through
 * TrackResolver to AudioService. The details menu item reads details in an AsyncTask and fills the
 * detail fields that composeDetailsText turns into dialog 2's text. The field initializers pick
 * the playlist, files and manager, which is all the second player changes.
 */
package com.draberen.Pecellele;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An audio player: lists the tracks of its playlist. Its PlaylistManager loads the saved playlist;
 * on the first run there is none, so a new one is expanded from the player's string arrays and
 * saved. A tapped track is resolved by TrackResolver and played by AudioService. Each track's menu
 * downloads it through the bound AudioCacheService, whose status listener keeps the tracks' download
 * states shown, and shows its details (dialog 3 while they are read, then dialog 2).
 * Audioplayer_1623506536_da9339630d is the same player with its own PlaylistManager, arrays and
 * files.
 */
public class Audioplayer_1623506540_baa6eb264b extends AppCompatActivity
		implements ServiceConnection, AudioCacheApi.StatusListener, AdapterView.OnItemClickListener {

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
	/**
	 * Every manager action and broadcast used here is this prefix followed by a suffix such as
	 * broadcast.PLAYLIST_LOADED.
	 */
	String managerPrefix = Audioplayer_1623506540_baa6eb264b_PlaylistManager.getActionPrefix();

	/**
	 * Holds one row per playlist track, in playlist order, each with a title and, once the cache
	 * is bound, a state. The context menu relies on a row's position matching its track's index.
	 */
	private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	/**
	 * The bound AudioCacheService; null until it is connected.
	 */
	AudioCacheApi audioCache;
	/**
	 * The message of a resolve that failed, kept by the TrackResolveListener to be shown.
	 */
	String resolveErrorMessage;
	// The details that dialog 2 shows, set by the details helpers; composeDetailsText composes its
	// text.
	String detailsTitle;
	String detailsArtist;
	String detailsAlbum;
	String detailsGenre;
	String detailsComment;
	String detailsLocation;
	String detailsText;
	boolean showingDetails;
	/**
	 * The details lookup under way; endDetailsLookup ends it, and a player left cancels it.
	 */
	AsyncTask<Void, Void, TrackDetails> detailsLookup;

	/**
	 * Hears the PlaylistManager: with no saved playlist it has a new one expanded and saved; a
	 * playlist loaded or expanded is the current one, and its tracks are shown.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On the first run there is no saved file, so an empty playlist is made current at
			// once and the manager expands it from the arrays and saves it to playlistFilename.
			// PLAYLIST_EXPANDED then comes back here, and like PLAYLIST_LOADED it goes to
			// showTracks.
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
		tracks.setOnItemClickListener(this);

		// The receiver is registered before the load starts, so the manager's answer cannot be
		// missed.
		IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(createLoadIntent());
		// BIND_AUTO_CREATE creates the cache service if needed. The connection arrives later in
		// onServiceConnected, so audioCache stays null until then.
		bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		audioCache = (AudioCacheApi) ((ServiceBinder<?>) service).getService();
		// The service is first told this player's cache file. Then the listener is set and the
		// rows are rebuilt, now that states can be read.
		audioCache.setCurrentFilename(cacheFilename);
		audioCache.setStatusListener(this);
		showTracks();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Later rebuilds show titles only until the service connects again.
		audioCache = null;
	}

	/**
	 * Can be told on a worker thread too, when a download ends in a cache file that is not the
	 * current one.
	 */
	@Override
	public void onStatusChanged(String key, CacheItem.Status status) {
		// The list adapter may only be changed on the main thread. Any change rebuilds every row,
		// not just the one for key.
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
		// The listener is cleared before unbinding, so the service stops calling a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (audioCache != null) {
			audioCache.setStatusListener(null);
		}
		unbindService(this);
		if (detailsLookup != null) {
			// cancel(true) keeps onPostExecute from running, so no dialog is shown on the
			// destroyed activity.
			detailsLookup.cancel(true);
		}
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
		// The menu's position is the row index, which equals the track index because showTracks
		// adds rows in playlist order.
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
			case R.id.details:
				showDetails(item);
				return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Plays the tapped track; a resolve that fails shows why.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = getPlaylist().tracks.get(position);
		new TrackResolver(this, audioCache).resolve(item, new Audioplayer_1623506540_baa6eb264b_TrackResolveListener(this, item));
		// Only a message the resolve listener has already set by this point is shown here.
		// Clearing it makes it show once.
		if (resolveErrorMessage != null) {
			Toast.makeText(this, resolveErrorMessage, Toast.LENGTH_LONG).show();
			resolveErrorMessage = null;
		}
	}

	/**
	 * A track with nothing to read its details from shows its title and location alone. Otherwise
	 * dialog 3 shows while the details are read off the main thread; then dialog 2 shows them, or a
	 * toast tells that they could not be read.
	 */
	void showDetails(final AudioItem item) {
		final String source = new TrackResolver(this, audioCache).getSource(item);
		if (source == null) {
			new Audioplayer_1623506540_baa6eb264b_ShowDetailsTask(this, item).run();
			return;
		}
		showDialog(3);
		// Kept in detailsLookup so that onDestroy can cancel it.
		detailsLookup = new AsyncTask<Void, Void, TrackDetails>() {
			@Override
			protected TrackDetails doInBackground(Void... none) {
				try {
					return TrackDetails.read(source);
				} catch (RuntimeException e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(TrackDetails details) {
				if (details != null) {
					new Audioplayer_1623506540_baa6eb264b_DetailsCallback(Audioplayer_1623506540_baa6eb264b.this, item).onDetails(details);
				} else {
					new Audioplayer_1623506540_baa6eb264b_ShowErrorTask(Audioplayer_1623506540_baa6eb264b.this).run();
				}
			}
		}.execute();
	}

	/**
	 * Dialog 2 shows a track's details, dialog 3 that they are being read.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity keeps each dialog built here by its id, so dialog 2 keeps its first text until
		// removeDetailsDialog drops it.
		if (id == 2) {
			return new AlertDialog.Builder(this).setTitle(R.string.details).setMessage(detailsText)
					.setPositiveButton(android.R.string.ok, null).create();
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			return dialog;
		}
		// Other ids go to the base class, which builds nothing.
		return super.onCreateDialog(id);
	}

	/**
	 * Has AudioService play the resolved track.
	 */
	static void playTrack(Audioplayer_1623506540_baa6eb264b player, AudioItem item, TrackInfo trackInfo) {
		player.startService(AudioService.createPlayIntent(player, trackInfo));
	}

	/**
	 * Composes the text of dialog 2 from the detail fields, leaving out the empty ones.
	 */
	static void composeDetailsText(Audioplayer_1623506540_baa6eb264b player) {
		// The labels array must list its labels in the order of the values below and hold at least
		// six, since both are indexed by the same i.
		String[] labels = player.getResources().getStringArray(R.array.track_details);
		String[] values = {player.detailsTitle, player.detailsArtist, player.detailsAlbum, player.detailsGenre,
				player.detailsComment, player.detailsLocation};
		StringBuilder text = new StringBuilder();
		// Example: a title of Song with every other field null or empty gives one line, the first
		// label, a colon and Song. trim then drops the last newline.
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null && values[i].length() > 0) {
				text.append(labels[i]).append(": ").append(values[i]).append("\n");
			}
		}
		player.detailsText = text.toString().trim();
	}

	/**
	 * Ends the pending details lookup.
	 */
	static void endDetailsLookup(Audioplayer_1623506540_baa6eb264b player) {
		player.detailsLookup = null;
	}

	/**
	 * Drops the previous details dialog, so that showDialog(2) builds it afresh with the new text.
	 */
	static void removeDetailsDialog(Audioplayer_1623506540_baa6eb264b player) {
		player.removeDialog(2);
	}

	/**
	 * Lists the current playlist's tracks, each with its download state once the cache is bound.
	 */
	void showTracks() {
		rows.clear();
		if (getPlaylist() != null) {
			// The cache_status array is indexed by Status ordinal, so it must list its states in
			// the enum's order.
			String[] states = getResources().getStringArray(R.array.cache_status);
			for (AudioItem item : getPlaylist().tracks) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("title", item.title);
				if (audioCache != null) {
					CacheItem cached = audioCache.getItem(item.location);
					// A downloaded file shows as DOWNLOADED whatever its status, for example a
					// READY item on disk. A key the cache lacks reads as an empty item, so it
					// shows READY.
					row.put("state", states[(cached.downloaded ? CacheItem.Status.DOWNLOADED : cached.status).ordinal()]);
				}
				rows.add(row);
			}
		}
		// This runs even with no playlist, so the cleared rows show as an empty list.
		adapter.notifyDataSetChanged();
	}

	// The PlaylistManager's calls, which the second player swaps for its own manager's.

	Intent createLoadIntent() {
		return Audioplayer_1623506540_baa6eb264b_PlaylistManager.createLoadIntent(this, playlistFilename);
	}

	boolean isLoadingOrExpanding() {
		return Audioplayer_1623506540_baa6eb264b_PlaylistManager.isLoadingOrExpanding(this);
	}

	Playlist getPlaylist() {
		// Read from the manager on every call, so each call sees the playlist it holds at that
		// moment.
		return Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist();
	}

	void setPlaylist(Playlist playlist) {
		Audioplayer_1623506540_baa6eb264b_PlaylistManager.setCurrentPlaylist(playlist);
	}

}
