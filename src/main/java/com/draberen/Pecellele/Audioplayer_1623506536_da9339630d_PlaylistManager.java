/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and keeps the current playlist in a static field shared across the process. Each request moves a
 * status value through setStatus, which also writes it to SharedPreferences so the static query
 * helpers can read progress from any ContextWrapper. Results go out as local broadcasts carrying
 * the file name, the playlist id or a status name. Expand and save act on the playlist stored by
 * an earlier successful load or expand, so one of those (or setLoadedPlaylist) has to come first.
 * A cancel request is acted on in onStartCommand on the main thread, which flags the loader, the
 * expander and the service while the worker may still be busy.
 */
package com.draberen.Pecellele;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1623506536_da9339630d_PlaylistManager extends IntentService{

	/**
	 * Actions, broadcast names and the SharedPreferences store name all start with this prefix;
	 * getPrefix returns it with a trailing dot, matching the start of every broadcast action sent
	 * here.
	 */
	private static final String PREFIX = "com.draberen.Pecellele.Audioplayer_1623506536_da9339630d.PlaylistManager";
	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.draberen.Pecellele.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + ".action.CANCEL";
	private static final String STORE_NAME = PREFIX;
	private static final String STATUS_KEY = "STATUS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	/**
	 * Process-wide: the worker thread writes it after a load or expand, and later expand and save
	 * requests read it; being static, it outlives a service instance destroyed between requests.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it, so the status has to be set before those broadcasts are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread; cancelled is set only by a cancel request.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Audioplayer_1623506536_da9339630d_PlaylistManager() {
		super("Audioplayer_1623506536_da9339630d_PlaylistManager");
	}
	
	/**
	 * Sends a max age of 0, which loadPlaylist treats as no age limit; a load intent without this
	 * extra gets onHandleIntent's default limit instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)

	{

		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1623506536_da9339630d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;

	}
	/**
	 * Reads the header first to get the saved timestamp, and reads the full playlist only when
	 * that timestamp is young enough. Returns null for stale, missing, failed or cancelled reads,
	 * leaving the reason in status. On success AudioService gets the playlist before this returns.
	 * The loader is kept in a field so a cancel from the main thread can reach it mid-read.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		Playlist result = null;
		try {
			// Taken before the header is read, so the time spent reading does not count toward the
			// age.
			long now = System.currentTimeMillis();
			playlistLoader.readHeader(this, fileName);
			// A cancelled or failed header read sets no status here; onHandleIntent then reports
			// the cancel, or a failure with the status still LOADING.
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long ageMillis = now - playlistLoader.timestamp;
				// Example: with maxAgeMillis 60000, a timestamp 90000 ms old gives STALE. A
				// timestamp in the future gives a negative age and is also STALE, unless
				// maxAgeMillis is 0 or less, which accepts any age.
				if ((maxAgeMillis <= 0) || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
					result = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so this handler has to stay
			// ahead of the general one to report NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Reads the stored status rather than the service field, so it works from a context that holds
	 * no reference to the service. Returns UNKNOWN when nothing was stored yet. valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)

	{

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(STATUS_KEY)) {
			String statusStr = settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}
	
	public static String getPrefix() {
		return PREFIX + ".";
	}
	
	/**
	 * Replaces the playlist that later expand and save requests act on.
	 */
	static void setLoadedPlaylist(Playlist aPlaylist) {
		loadedPlaylist = aPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty file name gets ERROR_SAVING and an error broadcast before
	 * any loader is created. Otherwise the playlist is wrapped in a new loader, kept in the field
	 * so the cancel paths can see it, and the result is reported as SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFileName)

	{

		if (aPlaylist == null || aFileName == null || "".equals(aFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(aPlaylist);
		try {
			playlistLoader.write(this, aFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(aFileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFileName, null);
		}

	}
	
	/**
	 * Sets the field first and then stores the value with a synchronous commit, so a readStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus stat)

	{

		status = stat;
		storeStatus(STATUS_KEY, stat);
	}
	
	private void broadcastSaved(String fileName)

	{

		Intent finished = new Intent();
		finished.setAction(PREFIX + ".broadcast.PLAYLIST_SAVED");
		finished.addCategory(Intent.CATEGORY_DEFAULT);
		finished.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(finished);
	}
	
	/**
	 * Returns quietly when the preferences or their editor are unavailable; in that case only the
	 * in-memory status changes.
	 */
	private void storeStatus(String key, PlaylistStatus stat)

	{

		SharedPreferences settings = getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
		if (settings == null) {
			return;
		}
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) {
			return;
		}
		editor.putString(key, stat.name());
		editor.commit();

	}
	
	/**
	 * Sends the current status name as the reason, so every caller sets the failure status first;
	 * the file name and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String fileName, String playlistId)

	{

		Intent error = new Intent();
		error.setAction(PREFIX + ".broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			error.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);

	}
	
	static Playlist getLoadedPlaylist() { 
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {	
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Reads the stored status once, so both comparisons see the same value.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() { 
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()

	{

		// When the service is destroyed, a loader that is reading or writing is marked cancelled,
		// except while status is SAVING, so a save in progress is not flagged. A pending or
		// running expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, one day.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			Playlist aPlaylist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation takes priority over the load result: even a playlist that loaded
			// (status FRESH, AudioService already told) is reported as CANCELLED_LOADING if any
			// cancel flag was raised in the meantime.
			if (cancelled ||
					playlistLoader != null && playlistLoader.isCancelled() ||
					playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
			} else if (aPlaylist == null) {
				// The status name tells receivers why, for example STALE, NOT_FOUND or
				// ERROR_LOADING, or LOADING when the header read failed without throwing.
				Intent notLoaded = new Intent();
				notLoaded.setAction(PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
				notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				notLoaded.putExtra(EXTRA_STATUS, status.name());
				notLoaded.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(notLoaded);
			} else {

				Intent loaded = new Intent();
				loaded.setAction(PREFIX + ".broadcast.PLAYLIST_LOADED");
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is set before sending, so a receiver that calls
				// getLoadedPlaylist on this broadcast gets the new playlist.
				Audioplayer_1623506536_da9339630d_PlaylistManager.setLoadedPlaylist(aPlaylist);
				loaded.putExtra(EXTRA_FILENAME, fileName);
				loaded.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
				broadcastManager.sendBroadcast(loaded);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist subject = getLoadedPlaylist();
			if (subject == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String subjectId = subject.id;
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null file name passes this check; savePlaylist then rejects it with ERROR_SAVING
			// after the EXPANDED broadcast.
			if (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
				saveAfterExpanding = true;
			}
			Playlist expandedPlaylist = null;
			// A cancel that arrived before this point ends the request without creating an
			// expander.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, subject.id);
				return;
			} else if (subject != null) {
				Resources resources = getResources();
				if (resources != null) {

					// The expander is stored in the field before the long expand call, so
					// onStartCommand or onDestroy can cancel it mid-run. It copies the subject's
					// id, title, creator, info, annotation and image, and takes four string arrays
					// from resources.
					playlistExpander = new Playlist.PlaylistExpander(subject.id, subject.title);
					String[] filePaths = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					playlistExpander.creator = subject.creator;
					playlistExpander.info = subject.info;
					playlistExpander.annotation = subject.annotation;
					playlistExpander.image = subject.image;
					expandedPlaylist = playlistExpander
							.expand(filePaths, titles, descriptions, trackTypes)
							.toPlaylist();
				}
			}
			// Checked after expand returns, so a cancel during expansion discards any playlist
			// that was built.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, subjectId);
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService is told first, then the static playlist is replaced, then the
				// broadcast goes out; a requested save runs only after that, so SAVED or
				// ERROR_SAVING always follow EXPANDED.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				Intent expanded = new Intent();
				expanded.setAction(PREFIX + ".broadcast.PLAYLIST_EXPANDED");
				expanded.addCategory(Intent.CATEGORY_DEFAULT);
				Audioplayer_1623506536_da9339630d_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
				expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcastManager.sendBroadcast(expanded);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, subjectId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// SAVING is set here and again inside savePlaylist. The playlist saved is whatever the
			// last load or expand stored; if none was stored it is null, and savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getLoadedPlaylist(), fileName);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent may be busy on the
			// worker, so handling the cancel here lets it interrupt a running load or expansion.
			// super.onStartCommand still queues the cancel intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
