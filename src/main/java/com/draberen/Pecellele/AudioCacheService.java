/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by source URI, tied to a current
 * filename, and shares maps with other code through a static registry keyed by filename. Downloads
 * go to the FileDownloader service. Its local broadcasts come back to FileDownloaderReceiver,
 * which updates item status, tracks pending keys and a foreground counter, and re-broadcasts
 * AudioCache events. Saving and loading a map go through the AudioCacheSaver and AudioCacheLoader
 * services, and their replies arrive at their own receivers, guarded by savingFilename and
 * loadingFilename. Downloads that finish for another cache file are passed to AudioCacheUpdater.
 * When the foreground counter reaches zero, unsaved changes are saved and the notification is
 * removed.
 */
package com.draberen.Pecellele;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Download management service for handling audio downloads into a cache.
 * Automatically sets up foreground service notification.
 * Allows status listening and item state info through the AudioCacheApi interface.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Size argument given to every AudioCacheMap this service creates; defaultCacheSize exposes
	 * the same value to code in the package.
	 */
	private static final int DEFAULT_SIZE = 1024;

	static int defaultCacheSize() {
		return DEFAULT_SIZE;
	}

	/**
	 * Name of the file an AudioCacheSaver is writing, or "" when none is. saveCache drops a second
	 * save of this name, and the saver receiver only reacts to replies that carry it.
	 */
	private String savingFilename;
	/**
	 * Name of the file a plain AudioCacheLoader run is reading, or "" when none is. loadCache
	 * ignores a repeat request for it, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR
	 * replies act only when they match it.
	 */
	private String loadingFilename;

	/**
	 * Receivers are created and registered in onCreate, each only when its field is still null,
	 * and are unregistered and nulled in onDestroy.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Set in onCreate. Every receiver registers on it and every broadcast method sends through it,
	 * so these events stay inside the app process.
	 */
	LocalBroadcastManager broadcastManager;

	private NotificationManager notificationManager;
	/**
	 * Count of outstanding foreground requests. showForeground adds one, and each finished,
	 * cancelled or failed counted download takes one away. On reaching zero it is clamped so it
	 * never goes negative, unsaved changes are saved and the notification is removed.
	 */
	private int foregroundCount;

	/**
	 * Keys of downloads in flight. The set is created on first add and set back to null when
	 * emptied, so every reader must treat null as empty.
	 */
	private Set<String> pendingDownloads;

	/**
	 * hasUnsavedChanges compares these two. For example, a save starts at 1000, a status change
	 * sets lastUpdateTime to 1500, and SAVED arrives at 2000; lastSaveTime becomes 1000, which is
	 * less than 1500, so the change still counts as unsaved.
	 */
	private long lastSaveTime;
	private long lastUpdateTime;
	private long saveStartTime;

	/**
	 * Single external listener set by setStatusListener. statusListener forwards each status
	 * change to it after broadcasting.
	 */
	private StatusListener listener;
	/**
	 * Built lazily by getNotificationBuilder and reused, so the foreground notification and the
	 * progress updates share one builder.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Shared by all instances in the process and created on first registration. saveCache
	 * registers a map here and then passes only its filename to the saver.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Empty or null names are ignored. A null map removes the entry instead of being stored,
	 * because ConcurrentHashMap does not accept null values.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap map) {
		if(filename!=null && filename.length()>0) {
			if(cacheMaps==null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (map != null) {
				cacheMaps.put(filename, map);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Returns null for an empty name, before any map has been registered, or when the name has no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		if(filename!=null && filename.length()>0 && cacheMaps!=null) {
			return cacheMaps.get(filename);
		}
		return null;
	}

	/**
	 * Records in the private "AudioCacheService" preferences that this name has no cache file
	 * left, so requestLoad will not start another merge load for it.
	 */
	private static void markNotFound(Context context, String filename) {
		if(filename!=null && filename.length()>0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs!=null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					// apply writes the preference in the background, and the in-memory value is
					// visible to getBoolean at once.
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts AudioCacheSaver as a foreground service. A request for the name already being saved
	 * is dropped. A different name replaces savingFilename, so replies for the earlier save are
	 * ignored from then on.
	 */
	private void saveCache(String filename, AudioCacheMap map)
	{
		if(filename!=null && filename.length()>0 && map!=null && !filename.equals(savingFilename)) {
			Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
			// The map is registered before the saver starts, because the intent carries only the
			// filename.
			registerCacheMap(filename, map);
			saveIntent.putExtra("com.draberen.Pecellele.extra.FILENAME", filename);
			savingFilename = filename;
			// Recorded before the service starts, so a change made during the save is newer than
			// the save and stays unsaved.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saveIntent);
		}
	}

	/**
	 * Every outcome for the file being saved clears savingFilename so the next save can run, and
	 * then starts the load of any non-empty pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.draberen.Pecellele.AudioCacheSaver.broadcast.SAVED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename))
				{
					// Only a successful save moves lastSaveTime, to when that save started, so
					// changes made while it ran stay unsaved. After CANCELLED or ERROR,
					// hasUnsavedChanges stays true and the next saveIfChanged retries.
					lastSaveTime = saveStartTime;
					broadcastSaved(filename);
					savingFilename = "";
					if(pendingFilename!=null && pendingFilename.length()>0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.draberen.Pecellele.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if(pendingFilename!=null && pendingFilename.length()>0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
			else if("com.draberen.Pecellele.AudioCacheSaver.broadcast.ERROR".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
				if(filename!=null && filename.equals(savingFilename))
				{
					// The generic error carries no filename, unlike the SAVED and CANCELLED
					// broadcasts.
					broadcastError();
					savingFilename = "";
					if(pendingFilename!=null && pendingFilename.length()>0) {
						loadCache(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Starts a plain, non-merging AudioCacheLoader run. A repeat request for the name already
	 * loading does nothing.
	 */
	final void loadCache(String filename)
	{
		if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {
			Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			loadIntent.putExtra("com.draberen.Pecellele.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loadIntent);
			// Clears a matching queued name here so the saver receiver does not start the same
			// load a second time.
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Loader replies come in two kinds, told apart by MERGE_AND_DELETE. Merge loads started by
	 * requestLoad never touch loadingFilename. Plain loads started by loadCache do.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.draberen.Pecellele.AudioCacheLoader.broadcast.LOADED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
				if(filename!=null && filename.length()>0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.draberen.Pecellele.extra.MERGE_AND_DELETE",false);
					// mergeCache returns false when no map is registered under the name or the
					// name is the current one; in that case nothing is broadcast and the change
					// time is kept.
					if(mergeAndDelete) {
						if(mergeCache(filename)) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFilename)) {
						// Takes the map registered under this name and merges the in-memory
						// entries into it. If no map was registered, switchCache installs a fresh
						// one holding them, and its loadCache call does nothing while
						// loadingFilename still holds this name.
						switchCache(filename, true);
						// Clears a queued load of the same name so that a later save outcome does
						// not load it again.
						if(filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if("com.draberen.Pecellele.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
				// A cancel is acted on only for the file this service is loading. Other cancels
				// are ignored.
				if(filename!=null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if("com.draberen.Pecellele.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.draberen.Pecellele.extra.MERGE_AND_DELETE",false);
				// A merge load that finds no file is remembered as not found, and no error is
				// broadcast for it.
				if(mergeAndDelete){
					markNotFound(AudioCacheService.this, filename);
				}
				else if(filename!=null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if("com.draberen.Pecellele.AudioCacheLoader.broadcast.ERROR".equals(intentAction))
			{
				String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.draberen.Pecellele.extra.MERGE_AND_DELETE",false);
				// Errors from merge loads are dropped without a broadcast.
				if(!mergeAndDelete && filename!=null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Receives AudioCacheUpdater replies for downloads whose cache file was not the current one
	 * when they finished.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.draberen.Pecellele.AudioCacheUpdater.broadcast.SAVED".equals(intentAction))
			{
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.KEY");
				if(key!=null && key.length()>0)
				{
					String toPath = intent.getStringExtra("com.draberen.Pecellele.extra.PATH");
					boolean autoPlay = intent.getBooleanExtra("com.draberen.Pecellele.extra.AUTOPLAY", false);
					// The autoplay PendingIntent fires before the DOWNLOADED broadcast.
					// CanceledException, raised when its creator has cancelled it, is ignored.
					if (autoPlay)
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.draberen.Pecellele.extra.AUTOPLAY_INTENT");
						if (autoPlayIntent != null)
						{
							try
							{
								autoPlayIntent.send();
							}
							catch (PendingIntent.CanceledException ignored)
							{
							}
						}
					}

					// Only a pending key gives back a foreground slot. A key that is not pending
					// still gets its DOWNLOADED broadcast.
					if(isPending(key)) {
						if(pendingDownloads!=null) {
							pendingDownloads.remove(key);
							if(pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, toPath);
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else {
						// A key that is not pending gets the same broadcast without changing the
						// counter.
						broadcastDownloaded(key, toPath);
					}
				}
			}
			else if ("com.draberen.Pecellele.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction))
			{
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.KEY");
				// CANCELLED and ERROR for keys that are not pending are ignored entirely, with no
				// broadcast.
				if(key!=null && key.length()>0 && isPending(key)) {
					if(pendingDownloads!=null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
			else if("com.draberen.Pecellele.AudioCacheUpdater.broadcast.ERROR".equals(intentAction))
			{
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.KEY");
				if(key!=null && key.length()>0 && isPending(key)) {
					if(pendingDownloads!=null) {
						pendingDownloads.remove(key);
						if(pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Adopts the map registered under filename as the current cache and merges the current entries
	 * into it. It then re-registers that map under currentFilename, deletes the other file, marks
	 * its name not found and removes its registry entry. Returns false for an empty name, the
	 * current name, or an unregistered name.
	 */
	private boolean mergeCache(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
			AudioCacheMap otherCache = getCacheMap(filename);
			if (otherCache != null) {
				// The listeners move to the adopted map, so its deletions and status changes reach
				// this service.
				otherCache.deleteListener = deleteListener;
				otherCache.statusListener = statusListener;
				// Merging is skipped when the adopted map already is the current map, so a map is
				// never merged into itself.
				if(otherCache!=cache && cache!=null) {
					otherCache.merge(cache);
				}
				cache = otherCache;
				// Until the removal below, the same map object is registered under both names.
				registerCacheMap(currentFilename, cache);

				//Delete the merged cache file
				File file = AudioCacheService.this.getFileStreamPath(filename);
				final String path = file.getAbsolutePath();

				if(file.exists()) {
					// FileDeleteTask deletes the file in the background, and its result is
					// ignored.
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback()
					{
						@Override
						public void onResult(boolean result)
						{
						}
					});
					task.execute(path);
				}

				// The name is marked not found whether or not the file existed, so requestLoad
				// never loads a merged name again.
				markNotFound(AudioCacheService.this, filename);

				if(filename!=null && filename.length()>0 && cacheMaps!=null) {
					cacheMaps.remove(filename);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Each FileDownloader event carries the cache filename of its request. A key from the current
	 * file is always accepted. A key from any other file is accepted only if the current cache
	 * already has that item.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			String otherFilename = intent.getStringExtra("com.draberen.Pecellele.extra.AUDIO_CACHE_FILENAME");
			// For example, with currentFilename "b", an event from a request made under "a"
			// updates this cache only when cache.hasItem(key) is true.
			boolean sameFilename = otherFilename!=null && otherFilename.equals(currentFilename);

			if ("com.draberen.Pecellele.FileDownloader.broadcast.DOWNLOADING".equals(intentAction))
			{
				//File download has started
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					boolean keyExists = sameFilename || cache.hasItem(key);
					if(keyExists) {
						String toPath = intent.getStringExtra("com.draberen.Pecellele.extra.TO_PATH");
						cache.setStatus(key, CacheItem.Status.DOWNLOADING);
						// The key may already be pending from requestDownload. ArraySet stores it
						// only once.
						addPendingDownload(key);
						broadcastDownloading(key, toPath);
					}
				}
			}
			if ("com.draberen.Pecellele.FileDownloader.broadcast.DOWNLOADED".equals(intentAction))
			{
				//File was finished downloading
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					boolean keyExists = sameFilename || cache.hasItem(key);
					if(keyExists) {
						String toPath = intent.getStringExtra("com.draberen.Pecellele.extra.TO_PATH");
						cache.setDownloaded(key, true);
						cache.setStatus(key, CacheItem.Status.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.draberen.Pecellele.extra.AUTOPLAY", false);
						if (autoPlay)
						{
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.draberen.Pecellele.extra.AUTOPLAY_INTENT");
							if (autoPlayIntent != null)
							{
								try
								{
									autoPlayIntent.send();
								}
								catch (PendingIntent.CanceledException ignored)
								{

								}
							}
						}

						// Worked out before the key is removed below, because after removal
						// isPending would return false.
						boolean countsAsFinished = sameFilename || isPending(key);

						if(pendingDownloads!=null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(key, toPath);

						// A download for the current file gives back a slot even when it was never
						// recorded as pending.
						if(countsAsFinished) {

							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// For another cache file, the finished download is sent on to
					// AudioCacheUpdater even if this cache also updated the key. The updater's
					// reply then arrives at AudioCacheUpdaterReceiver.
					if(!sameFilename) {
						String toPath = intent.getStringExtra("com.draberen.Pecellele.extra.TO_PATH");
						if(otherFilename != null && otherFilename.length()>0 && key != null && key.length() > 0 && toPath != null && toPath.length() > 0) {
							Intent updateIntent = new Intent("com.draberen.Pecellele.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							// All the original extras are copied, the autoplay flag and intent
							// included, and then the filename, key and path are set under the
							// names the updater reads.
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.draberen.Pecellele.extra.AUDIO_CACHE_FILENAME", otherFilename);
							updateIntent.putExtra("com.draberen.Pecellele.extra.KEY", key);
							updateIntent.putExtra("com.draberen.Pecellele.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			}
			else if ("com.draberen.Pecellele.FileDownloader.broadcast.PROGRESS".equals(intentAction))
			{
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					boolean keyExists = sameFilename || cache.hasItem(key);
					if(keyExists) {
						long downloaded = intent.getLongExtra("com.draberen.Pecellele.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.draberen.Pecellele.extra.TOTAL_BYTES", 0);
						String toPath = intent.getStringExtra("com.draberen.Pecellele.extra.TO_PATH");
						String toFilename = toPath != null ? getFileName(toPath) : "";

						NotificationCompat.Builder builder = getNotificationBuilder();
						// Progress is a byte count cast to int and shown as a determinate bar,
						// with the file name as the content text.
						builder.setContentText(toFilename)
								.setProgress((int) totalBytes, (int) downloaded, false);
						Notification notification = builder.build();
						// Uses the same id as startForeground, so this replaces the foreground
						// notification in place and adds no second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.draberen.Pecellele.FileDownloader.broadcast.CANCELLED".equals(intentAction))
			{
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					boolean keyExists = sameFilename || cache.hasItem(key);
					if(keyExists) {
						// The status is always recorded, but only a counted key gives back its
						// foreground slot.
						cache.setStatus(key, CacheItem.Status.CANCELLED);
						boolean countsAsFinished = (sameFilename || isPending(key));
						if(countsAsFinished) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			else if ("com.draberen.Pecellele.FileDownloader.broadcast.ERROR".equals(intentAction))
			{
				String key = intent.getStringExtra("com.draberen.Pecellele.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					boolean keyExists = sameFilename || cache.hasItem(key);
					if(keyExists) {
						cache.setStatus(key, CacheItem.Status.ERROR);
						String errorMessage = intent.getStringExtra("com.draberen.Pecellele.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							// As in broadcastErrorMessage, the message travels in ERROR_MESSAGE
							// and the key in FILE.
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.draberen.Pecellele.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.draberen.Pecellele.extra.FILE", key);
							broadcastManager.sendBroadcast(errorIntent);
						}
						else
						{
							// Without a message, the generic error carries an empty FILE and no
							// key.
							broadcastError();
						}
						boolean countsAsFinished = (sameFilename || isPending(key));
						if(countsAsFinished) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Saves under currentFilename. saveCache ignores the request while currentFilename is empty or
	 * already being saved.
	 */
	private void saveIfChanged() {
		if(hasUnsavedChanges()) {
			saveCache(currentFilename, cache);
		}
	}

	/**
	 * Adds one on every call. Calling startForeground again with the same id only replaces the
	 * notification shown.
	 */
	private void showForeground(Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	@Override public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance.
	 */
	@Override public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(AudioCacheService.this);
	}

	/**
	 * Returning true makes the system call onRebind when clients bind again after all of them have
	 * unbound.
	 */
	@Override public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override public void onCreate()
	{
		super.onCreate();

		//Initialize broadcaster
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Set here so it is ready before requestDownload calls NetworkUtil.isAvailable, since
		// onCreate always runs before onStartCommand or onBind.
		NetworkUtil.context = getApplicationContext();

		// Notification channels exist only from API 26. The "audio_cache" id must match the
		// channel used in getNotificationBuilder, and the channel is quiet, has no badge and is
		// hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelName = getString(R.string.audio_manager_notification_channel);

			NotificationChannel channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// Create the cache if there is none yet
		if (cache == null || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
		}
		// The AudioCacheMap constructor takes only the delete listener, so the status listener is
		// attached here.
		cache.statusListener = statusListener;

		// Each receiver is registered only if it is not already set, so a second onCreate on the
		// same instance does not register it twice.
		if(downloaderReceiver==null) {
			IntentFilter downloaderFilter = new IntentFilter("com.draberen.Pecellele.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.draberen.Pecellele.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.draberen.Pecellele.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.draberen.Pecellele.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.draberen.Pecellele.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}

		if(saverReceiver==null) {
			IntentFilter saverFilter = new IntentFilter("com.draberen.Pecellele.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.draberen.Pecellele.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.draberen.Pecellele.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFilename = "";
		}

		if(loaderReceiver==null) {
			IntentFilter loaderFilter = new IntentFilter("com.draberen.Pecellele.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.draberen.Pecellele.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.draberen.Pecellele.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.draberen.Pecellele.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFilename = "";
		}

		if(updaterReceiver==null) {
			IntentFilter updaterFilter = new IntentFilter("com.draberen.Pecellele.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.draberen.Pecellele.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.draberen.Pecellele.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId)
	{
		String intentAction = intent.getAction();
		if (intentAction.equals("com.draberen.Pecellele.AudioCache.action.START"))
		{
			//Only starts the service
		}
		else if (intentAction.equals("com.draberen.Pecellele.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
			// A missing filename falls back to currentFilename. If both are empty, loadCache
			// ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			loadCache(filename);
		}
		else if (intentAction.equals("com.draberen.Pecellele.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.draberen.Pecellele.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
			{
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.draberen.Pecellele.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save happens only when something changed after the
			// last successful save.
			if(!onlyIfChanged || hasUnsavedChanges()) {
				saveFile(filename);
			}
		}
		else if (intentAction.equals("com.draberen.Pecellele.AudioCache.action.SET_ITEM"))
		{
			//Not handled
		}
		else if (intentAction.equals("com.draberen.Pecellele.AudioCache.action.DOWNLOAD"))
		{
			String downloadKey = intent.getStringExtra("com.draberen.Pecellele.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.draberen.Pecellele.extra.OVERWRITE", false);
			boolean autoPlay = intent.getBooleanExtra("com.draberen.Pecellele.extra.AUTOPLAY", false);
			PendingIntent autoPlayIntent = intent.getParcelableExtra("com.draberen.Pecellele.extra.AUTOPLAY_INTENT");
			requestDownload(downloadKey, overwrite, autoPlay, autoPlayIntent);
		}
		else if (intentAction.equals("com.draberen.Pecellele.AudioCache.action.DELETE"))
		{
			String deleteKey = intent.getStringExtra("com.draberen.Pecellele.extra.FROM_URI");
			deleteCache(deleteKey);
		}
		// START_NOT_STICKY means the system does not restart the service after killing it until a
		// new start arrives.
		return START_NOT_STICKY;
	}

	@Override public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * The receivers are unregistered first, so no reply is handled while the service tears down.
	 */
	@Override public void onDestroy()
	{
		if(downloaderReceiver!=null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver!=null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(loaderReceiver!=null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(updaterReceiver!=null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This final save starts after the saver receiver is gone, so its SAVED reply is not
		// handled here.
		saveIfChanged();
		if(cache!=null) {
			// The map may still be held in the static registry, so its listeners are detached to
			// stop it calling back into this service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	/**
	 * Built once on the "audio_cache" channel. setOnlyAlertOnce keeps repeated progress updates
	 * from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Returns the text after the last '/', or after the last '\' when there is no '/', or the
	 * whole string. For example, "/x/y/a.mp3" gives "a.mp3", "c:\b.mp3" gives "b.mp3", and a
	 * trailing slash gives "".
	 */
	private static String getFileName(String filePath) {
		if(filePath==null) {
			return "";
		}

		int index = filePath.lastIndexOf('/');
		if(index<0){
			index = filePath.lastIndexOf('\\');
		}
		if(index>=0){
			filePath = filePath.substring(index+1);
		}
		return filePath;
	}

	private void saveFile(String filename)
	{
		saveCache(filename, cache);
	}

	/**
	 * Safe to call with a null key or a null set; both give false.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * Creates the set on first use, matching the null-when-empty rule of pendingDownloads.
	 */
	private void addPendingDownload(String fromUri) {
		if(pendingDownloads==null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	public final void setItemSize(String key, int size)
	{
		if(cache!=null) {
			cache.setSize(key, size);
		}
	}

	public final void setItemPriority(String key, int priority, CacheItem.Status state)
	{
		if(cache!=null) {
			cache.setPriority(key, priority, state);
		}
	}

	public final void setItemState(String key, CacheItem.Status status)
	{
		if(cache!=null) {
			cache.setStatus(key, status);
		}
	}

	/**
	 * The pinned flag is stored through setDownloaded, the same flag a finished download sets.
	 */
	public final void setItemPinned(String key, boolean pinned)
	{
		if(cache!=null) {
			cache.setDownloaded(key, pinned);
		}
	}

	/**
	 * Same as requestDownload with no overwrite and no autoplay.
	 */
	public final boolean download(final String fromUri)
	{
		return requestDownload(fromUri, false, false, null);
	}

	/**
	 * Returns true if the key is already pending, if the file is already on disk, or if a download
	 * was started. Returns false with no cache, an empty key or no network. The foreground
	 * notification is shown before these checks, and taken back again when no download starts.
	 */
	public final boolean requestDownload(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// Checked before showForeground, so a repeat request does not add a second foreground
		// slot.
		if(isPending(fromUri))
		{
			return true;
		}

		NotificationCompat.Builder builder = getNotificationBuilder();
		Notification notification = builder.setContentText("").build();
		showForeground(notification);

		if(cache!=null && fromUri!=null && fromUri.length()>0) {
			// A key flagged downloaded whose file is missing falls through to a new download.
			if(!overwrite && cache.isDownloaded(fromUri)) {
				final String path = cache.getFilePath(fromUri);
				final File file = new File(path);
				if(file.exists()){
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, path);
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
					return true;
				}
			}
			// With no network, control falls through to the release below and the method returns
			// false.
			if(NetworkUtil.isAvailable())
			{
				cache.setStatus(fromUri, CacheItem.Status.QUEUED);

				// The mkdirs result is ignored; it returns false both on failure and when the
				// directory already exists.
				File directory = new File(cache.getDirectory());
				directory.mkdirs();

				// The map creates the target path and stores it on the item before the intent
				// reads it back.
				String tempPath = cache.createFilePath(fromUri);
				cache.setFilePath(fromUri, tempPath);

				Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
				downloadIntent.putExtra("com.draberen.Pecellele.extra.FROM_URI", fromUri);
				downloadIntent.putExtra("com.draberen.Pecellele.extra.TO_PATH", cache.getFilePath(fromUri));
				downloadIntent.putExtra("com.draberen.Pecellele.extra.ACCEPT_HEADER", "audio/*");
				downloadIntent.putExtra("com.draberen.Pecellele.extra.AUTOPLAY", autoPlay);
				downloadIntent.putExtra("com.draberen.Pecellele.extra.AUDIO_CACHE_FILENAME", currentFilename);
				downloadIntent.putExtra("com.draberen.Pecellele.extra.TIMESTAMP", System.currentTimeMillis());
				if(autoPlayIntent!=null) {
					downloadIntent.putExtra("com.draberen.Pecellele.extra.AUTOPLAY_INTENT", autoPlayIntent);
				}
				// The downloader always gets OVERWRITE false. The overwrite argument only decides
				// whether an existing file ends the request early.
				downloadIntent.putExtra("com.draberen.Pecellele.extra.OVERWRITE", false);
				// The downloader is asked for audio types, and HTML responses are listed as
				// unacceptable.
				ArrayList<String> unacceptableTypes = new ArrayList<>();
				unacceptableTypes.add("text/html");
				downloadIntent.putStringArrayListExtra("com.draberen.Pecellele.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
				startService(downloadIntent);

				// The slot added by showForeground stays held until DOWNLOADED, CANCELLED or ERROR
				// arrives for this key.
				addPendingDownload(fromUri);
				return true;
			}
		}
		// Gives back the slot taken above when no download started: no cache, an empty key, or no
		// network.
		foregroundCount--;
		if (foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request. The status change itself arrives
	 * later with the downloader's CANCELLED broadcast.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(cache!=null && fromUri!=null && fromUri.length()>0) {
			CacheItem.Status status = cache.getStatus(fromUri);
			if(status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.draberen.Pecellele.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra("com.draberen.Pecellele.extra.FROM_URI", fromUri);
				cancelIntent.putExtra("com.draberen.Pecellele.extra.TIMESTAMP", System.currentTimeMillis());
				cancelIntent.putExtra("com.draberen.Pecellele.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(cancelIntent);
			}
		}
	}

	/**
	 * After onDestroy cache is null, so the getters return empty values instead of throwing.
	 */
	public final CacheItem getItem(String key)
	{
		if(cache!=null)
		{
			return cache.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean hasItem(String key)
	{
		if(cache!=null)
		{
			return cache.hasItem(key);
		}
		return false;
	}

	public final boolean isDownloaded(String key)
	{
		if(cache!=null)
		{
			return cache.isDownloaded(key);
		}
		return false;
	}

	public final String getFilePath(String key)
	{
		if(cache!=null)
		{
			return cache.getFilePath(key);
		}
		return "";
	}

	/**
	 * Returns true for any item flagged downloaded, even when its path is empty. The file is
	 * deleted in the background, and the result is reported as DELETED or as ERROR with a message.
	 */
	public final boolean deleteCache(final String fromUri)
	{
		if(cache!=null && fromUri!=null && fromUri.length()>0 && cache.isDownloaded(fromUri))
		{
			final String path = cache.getFilePath(fromUri);
			if(path != null && path.length()>0) {
				File file = new File(path);
				if (file.exists()) {
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
								cache.setDownloaded(fromUri, false);
								cache.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					task.execute(path);
				} else {
					// The file is already gone, so the flags are reset at once and no DELETED
					// broadcast is sent.
					cache.setDownloaded(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	public final String getCacheDirectory() {
		return cache!=null ? cache.getDirectory() : "";
	}

	/**
	 * Holds only one listener; each call replaces the previous one, and null removes it.
	 */
	public final void setStatusListener(StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The test is strictly greater, so equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastUpdateTime > lastSaveTime;
	}

	public final String getTempPath(String key)
	{
		if(cache!=null)
		{
			return cache.getTempPath(key);
		}
		return "";
	}

	/**
	 * "" means no file is bound yet. Field initializers run before the constructor body, so their
	 * place in the file does not matter here.
	 */
	private String currentFilename = "";
	private String pendingFilename = "";

	/**
	 * An empty name is ignored.
	 */
	public final void setCurrentFilename(String filename) {
		if(filename.length()>0) {
			if(cache!=null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				// The first binding merges the entries gathered so far into the new file's map.
				if (currentFilename == null || currentFilename.length() <= 0) {
					switchCache(filename, true);
					return;
				} else {
					// Switching away from a bound file first registers and saves the old map under
					// its own name, then switches without merging.
					registerCacheMap(currentFilename, cache);
					saveFile(currentFilename);
				}
			}
			switchCache(filename,false);
		}
	}

	/**
	 * Starts a merge-and-delete load of another cache file unless it is marked not found or is the
	 * current file. The reply reaches mergeCache, and loadingFilename is not set for it.
	 */
	public final void requestLoad(final String filename)
	{
		if(filename.length()>0) {
			boolean notFound = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				loadIntent.putExtra("com.draberen.Pecellele.extra.FILENAME", filename);
				loadIntent.putExtra("com.draberen.Pecellele.extra.MERGE_AND_DELETE", true);
				startService(loadIntent);
			}
		}
	}

	/**
	 * Given to every map this service creates or adopts. Deletions the map performs are reported
	 * as DELETED, or as ERROR with the path in the message.
	 */
	private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
		@Override
		public void onFileDeleted(String key, String fromDevicePath, boolean result) {
			if (result) {
				broadcastDeleted(key, fromDevicePath);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fromDevicePath));
			}
		}
	};

	/**
	 * Each status change counts as an unsaved change, is broadcast as STATUS_CHANGE with the enum
	 * name, and is then passed to the external listener.
	 */
	private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatus(key, status.name());
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Java runs field initializers in text order, so deleteListener is already set when this line
	 * runs.
	 */
	private AudioCacheMap cache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);

	/**
	 * An unregistered file gets a fresh map, registered and then loaded from disk. A registered
	 * map is reused. Either way the current entries are merged into it only when load is true.
	 */
	private void switchCache(String filename, boolean load) {
		AudioCacheMap newCache = getCacheMap(filename);
		if(newCache==null) {
			newCache = new AudioCacheMap(DEFAULT_SIZE, deleteListener);
			if(load && cache!=null) {
				newCache.merge(cache);
			}
			cache = newCache;
			cache.statusListener = statusListener;
			registerCacheMap(filename, cache);
			// A fresh map is filled from disk. When LOADED arrives, switchCache runs again and
			// finds it registered.
			loadCache(filename);
		}
		else {
			newCache.deleteListener = deleteListener;
			newCache.statusListener = statusListener;
			if(load && cache!=null && newCache!=cache) {
				newCache.merge(cache);
			}
			// A map that is already registered is not reloaded from disk.
			cache = newCache;
		}
		// Set last, so the loader receiver's comparison with currentFilename matches only once the
		// switch is done.
		currentFilename = filename;
	}

	/**
	 * The key travels in FILE and the status as the enum name string.
	 */
	private void broadcastStatus(String key, String status)
	{
		Intent statusIntent = new Intent();
		statusIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.STATUS_CHANGE");
		statusIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra("com.draberen.Pecellele.extra.STATUS", status);
		statusIntent.putExtra("com.draberen.Pecellele.extra.FILE", key);
		broadcastManager.sendBroadcast(statusIntent);
	}

	private void broadcastSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.SAVED");
		savedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.draberen.Pecellele.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Package-visible; the loader receiver calls it after a plain or merged load.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent loadedIntent = new Intent();
		loadedIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.LOADED");
		loadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		loadedIntent.putExtra("com.draberen.Pecellele.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(loadedIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent downloadingIntent = new Intent();
		downloadingIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.DOWNLOADING");
		downloadingIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		downloadingIntent.putExtra("com.draberen.Pecellele.extra.FROM_URI", fromUri);
		downloadingIntent.putExtra("com.draberen.Pecellele.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadingIntent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.DOWNLOADED");
		downloadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.draberen.Pecellele.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.draberen.Pecellele.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent downloadedIntent = new Intent();
		downloadedIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.ALREADY_IN_CACHE");
		downloadedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		downloadedIntent.putExtra("com.draberen.Pecellele.extra.FROM_URI", fromUri);
		downloadedIntent.putExtra("com.draberen.Pecellele.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(downloadedIntent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent deletedIntent = new Intent();
		deletedIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.DELETED");
		deletedIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		deletedIntent.putExtra("com.draberen.Pecellele.extra.FROM_URI", fromUri);
		deletedIntent.putExtra("com.draberen.Pecellele.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(deletedIntent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent cancelledIntent = new Intent();
		cancelledIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.CANCELLED");
		cancelledIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		cancelledIntent.putExtra("com.draberen.Pecellele.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(cancelledIntent);
	}

	/**
	 * The empty FILE and missing message mean receivers cannot tell which item or file failed.
	 */
	final void broadcastError()
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.draberen.Pecellele.extra.FILE", "");
		broadcastManager.sendBroadcast(errorIntent);
	}

	final void broadcastErrorMessage(String key, String errorMessage)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.draberen.Pecellele.AudioCache.broadcast.ERROR");
		errorIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.draberen.Pecellele.extra.ERROR_MESSAGE", errorMessage);
		errorIntent.putExtra("com.draberen.Pecellele.extra.FILE", key);
		broadcastManager.sendBroadcast(errorIntent);
	}
}
