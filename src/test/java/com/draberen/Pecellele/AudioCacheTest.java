/*
 * Robolectric tests of AudioCacheService and the services it starts: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. They drive it through onStartCommand
 * intents, the bound AudioCacheApi and direct calls. Each test starts from a new service, and
 * every local broadcast from the cache and the downloader is collected in got, where last and
 * awaited find it by action. Tests call TestServer.start for each service they need run. HTTP
 * downloads come from TestServer instances, each given a body and a content type.
 */
package com.draberen.Pecellele;

import static com.draberen.Pecellele.CacheItem.Status.*;
import static com.draberen.Pecellele.TestServer.await;
import static com.draberen.Pecellele.TestServer.start;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * P prefixes every action and X every extra. For example, X + "FROM_URI" is
	 * "com.draberen.Pecellele.extra.FROM_URI".
	 */
	static final String P = "com.draberen.Pecellele.", X = P + "extra.";
	final Application app = RuntimeEnvironment.getApplication();
	final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
	final List<Intent> got = new ArrayList<>();
	/**
	 * 3000 zero bytes. c1 checks that the downloaded file matches them and that progress reached
	 * 3000.
	 */
	final byte[] body = new byte[3000];
	/**
	 * The notification as it stood when a PROGRESS broadcast arrived. It is read then because it
	 * may change later.
	 */
	Notification progress;
	ServiceController<AudioCacheService> c;
	AudioCacheService s;

	// Registered after the service's receivers, so it hears each broadcast after the service.
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			got.add(intent);
			// Only FileDownloader's broadcasts include a PROGRESS action, so the ending is enough
			// to pick it out.
			if (intent.getAction().endsWith("PROGRESS"))
				progress = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
		}
	};

	@Before
	public void setUp() {
		restart(null);
		IntentFilter filter = new IntentFilter();
		for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED".split(" "))
			filter.addAction(P + "AudioCache.broadcast." + action);
		for (String action : "PROGRESS CANCELLED ERROR DOWNLOADED DOWNLOADING".split(" "))
			filter.addAction(P + "FileDownloader.broadcast." + action);
		// A filter must hold every category that an intent carries, so this lets broadcasts sent
		// with the default category match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcasts.registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		c.destroy();
		broadcasts.unregisterReceiver(receiver);
	}

	/** A new service, as in a new process, which has no map registered under filename. */
	void restart(String filename) {
		// The old service is destroyed first, so only one service is alive at a time.
		if (c != null)
			c.destroy();
		AudioCacheService.registerCacheMap(filename, null);
		c = Robolectric.buildService(AudioCacheService.class).create();
		s = c.get();
	}

	/**
	 * Returns the latest broadcast with the action, or null if there is none. The action is given
	 * without P.
	 */
	Intent last(String action) {
		Intent found = null;
		for (Intent intent : got)
			if (intent.getAction().equals(P + action))
				found = intent;
		return found;
	}

	Intent awaited(String action) throws InterruptedException {
		await(() -> last(action) != null);
		return last(action);
	}

	void command(String action, String extra, String value) {
		// Always start id 1. Tests that send a second command pass their own id.
		s.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value), 0, 1);
	}

	String text(String filename) throws Exception {
		return new String(Files.readAllBytes(app.getFileStreamPath(filename).toPath()), "UTF-8");
	}

	/**
	 * download returns false when it will not start (c1 shows this with no network), so the
	 * assertion stops the test there.
	 */
	File download(String url) throws Exception {
		assertTrue(s.download(url));
		start(FileDownloader.class);
		await(() -> s.isDownloaded(url));
		return new File(s.getFilePath(url));
	}

	void save(String filename) throws Exception {
		command("SAVE_CACHE", "FILENAME", filename);
		// SAVE_CACHE does its writing in AudioCacheSaver, which must be run before SAVED is
		// broadcast.
		start(AudioCacheSaver.class);
		awaited("AudioCache.broadcast.SAVED");
	}

	@Test
	public void c1DownloadsATrack() throws Exception {
		// page serves the same bytes as text/html, to show that a response that is not audio ends
		// in ERROR with no file left.
		try (TestServer audio = new TestServer(body, "audio/mpeg", 0); TestServer page = new TestServer(body, "text/html", 0)) {
			String url = audio.url("/a/track.mp3");
			command("DOWNLOAD", "FROM_URI", url);
			// The DOWNLOAD command only queues the item. FileDownloader does the transfer.
			assertEquals(QUEUED, s.getItem(url).status);
			start(FileDownloader.class);
			awaited("AudioCache.broadcast.DOWNLOADED");
			File file = new File(s.getFilePath(url));
			// The file takes the last segment of the URL's path, so "/a/track.mp3" gives
			// track.mp3.
			assertEquals("track.mp3", file.getName());
			assertArrayEquals(body, Files.readAllBytes(file.toPath()));
			assertEquals(DOWNLOADED, s.getItem(url).status);
			assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADING").getStringExtra(X + "TO_PATH"));
			// The last progress shown equals the whole body, 3000 bytes.
			assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));

			// Requesting a downloaded URL again is answered with ALREADY_IN_CACHE and the same
			// path, and the service leaves the foreground.
			assertTrue(s.requestDownload(url, false, false, null));
			assertEquals(file.getPath(), awaited("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
			assertTrue(shadowOf(s).isForegroundStopped());

			String html = page.url("/b.mp3");
			s.download(html);
			start(FileDownloader.class);
			await(() -> s.getItem(html).status == ERROR);
			assertFalse(new File(s.getFilePath(html)).exists());

			// With no active network, download returns false at once and leaves the foreground.
			shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
			assertFalse(s.download(audio.url("/c.mp3")));
			assertTrue(shadowOf(s).isForegroundStopped());
		}
	}

	@Test
	public void c2CancelsADownload() throws Exception {
		// A larger body, so the download is still running when it is cancelled.
		try (TestServer slow = new TestServer(new byte[40 * 1024], "audio/mpeg", 50)) {
			String url = slow.url("/slow.mp3");
			s.download(url);
			ServiceController<FileDownloader> downloader = start(FileDownloader.class);
			await(() -> s.getItem(url).status == DOWNLOADING);
			s.cancelDownload(url);
			// The intent that the cancel started is fed to the running downloader as a second
			// start.
			downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
			// The system destroys a service that stopped itself.
			assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
			downloader.destroy();
			// Exactly two CANCELLED broadcasts must arrive before the status is checked.
			await(() -> got.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);
			assertEquals(CANCELLED, s.getItem(url).status);
			// After a cancel, neither the finished path nor the temp path may remain.
			assertFalse(new File(s.getFilePath(url)).exists());
			assertFalse(new File(s.getTempPath(url)).exists());
		}
	}

	@Test
	public void c3DeletesATrack() throws Exception {
		try (TestServer audio = new TestServer(body, "audio/mpeg", 0)) {
			String url = audio.url("/d.mp3");
			File file = download(url);
			// Deleting needs no network.
			ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
			NetworkInfo network = connectivity.getActiveNetworkInfo();
			shadowOf(connectivity).setActiveNetworkInfo(null);
			command("DELETE", "FROM_URI", url);
			awaited("AudioCache.broadcast.DELETED");
			// A delete resets the item to READY rather than removing it.
			assertFalse(file.exists() || s.isDownloaded(url));
			assertEquals(READY, s.getItem(url).status);

			shadowOf(connectivity).setActiveNetworkInfo(network);
			download(url);
			// A folder that holds a file is not deleted as a file.
			assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
			assertTrue(s.deleteCache(url));
			assertEquals(app.getString(R.string.unable_to_delete_file, file.getPath()), awaited("AudioCache.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
			assertTrue(s.isDownloaded(url));
		}
	}

	@Test
	public void c4SavesTheCache() throws Exception {
		s.setItemState("k4", DOWNLOADED);
		// With ONLY_IF_CHANGED, the second identical save starts no saver, because nothing changed
		// after the first.
		Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "c4").putExtra(X + "ONLY_IF_CHANGED", true);
		s.onStartCommand(save, 0, 1);
		// The saver runs in the foreground with a notification.
		assertNotNull(shadowOf(start(AudioCacheSaver.class).get()).getLastForegroundNotification());
		awaited("AudioCache.broadcast.SAVED");
		// Each saved line is tab-separated and starts with the key, then the status.
		assertTrue(text("c4").startsWith("k4\tDOWNLOADED\t"));
		s.onStartCommand(save, 0, 2);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void c5LoadsAndSwitchesCacheFiles() throws Exception {
		s.setItemPinned("k5", true);
		save("c5");
		// The entry "own" is added before loading, and it is still there after "c5" loads, so
		// loading merges into the current map.
		restart("c5");
		s.setItemSize("own", 1);
		s.setCurrentFilename("c5");
		start(AudioCacheLoader.class);
		awaited("AudioCache.broadcast.LOADED");
		assertTrue(s.isDownloaded("k5") && s.hasItem("own"));

		// Switching to "c5b" loads a file that does not exist, which gives ERROR and an empty map.
		// Switching back to "c5" shows k5 again with no loader run.
		s.setCurrentFilename("c5b");
		start(AudioCacheSaver.class);
		start(AudioCacheLoader.class);
		awaited("AudioCache.broadcast.ERROR");
		assertFalse(s.hasItem("k5"));
		s.setCurrentFilename("c5");
		assertTrue(s.isDownloaded("k5"));
	}

	@Test
	public void c6MergesAnotherCacheFileOnce() throws Exception {
		s.setItemPinned("k6", true);
		save("c6");
		restart("c6");
		s.setItemSize("own", 1);
		// requestLoad merges another file into the current map. The await also waits for that file
		// to be deleted after the merge.
		s.requestLoad("c6");
		start(AudioCacheLoader.class);
		await(() -> last("AudioCache.broadcast.LOADED") != null && !app.getFileStreamPath("c6").exists());
		assertTrue(s.isDownloaded("k6") && s.hasItem("own"));
		// The file is gone, so a second request starts no service.
		s.requestLoad("c6");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void c7RecordsADownloadInItsCacheFileThenAutoplays() throws Exception {
		try (TestServer audio = new TestServer(body, "audio/mpeg", 0)) {
			String url = audio.url("/e.mp3");
			s.setCurrentFilename("c7a");
			shadowOf(app).clearStartedServices();
			// The current file is "c7a" when the download is requested, and the PendingIntent
			// sends a "play" broadcast once the download is recorded.
			s.requestDownload(url, false, true, PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
			// The intent is taken before the file switches to "c7b", so the download stays tied to
			// "c7a".
			Intent download = shadowOf(app).getNextStartedService();
			s.setCurrentFilename("c7b");
			shadowOf(app).clearStartedServices();
			Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
			await(() -> shadowOf(app).peekNextStartedService() != null);
			start(AudioCacheUpdater.class);
			String path = awaited("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH");
			// The result is written to "c7a": URL, DOWNLOADED, true and path, separated by tabs.
			assertTrue(text("c7a").contains(url + "\tDOWNLOADED\ttrue\t" + path + "\t"));
			assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
			// The item is absent from the current "c7b" map.
			assertFalse(s.hasItem(url));
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void c8BoundApi() {
		AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) s.onBind(new Intent())).getService();
		List<String> heard = new ArrayList<>();
		// The listener hears only status changes, the QUEUED set with the priority and the ERROR.
		// Pinning adds no event.
		api.setStatusListener((key, status) -> heard.add(key + " " + status));
		api.setItemPriority("k8", 2, QUEUED);
		api.setItemState("k8", ERROR);
		api.setItemPinned("k8", true);
		assertEquals(2, api.getItem("k8").priority);
		// A pinned item counts as downloaded even with status ERROR.
		assertTrue(api.hasItem("k8") && api.isDownloaded("k8") && !api.hasItem("other"));
		assertEquals("[k8 QUEUED, k8 ERROR]", heard.toString());
		// Temp paths lie under the cache directory.
		assertTrue(api.getTempPath("k8").startsWith(api.getCacheDirectory()));
	}

	@Test
	public void c9FileDownloaderAlone() throws Exception {
		try (TestServer audio = new TestServer(body, "audio/ogg", 0); TestServer slow = new TestServer(new byte[20 * 1024], "audio/ogg", 50)) {
			File folder = app.getFilesDir();
			Intent intent = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", audio.url("/f/song.ogg"));
			Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
			// Without TO_PATH, FileDownloader broadcasts an invalid-parameters error.
			assertEquals(app.getString(R.string.error_invalid_parameters), awaited("FileDownloader.broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));

			// When TO_PATH is a folder, the file takes the URL's last segment, here song.ogg.
			Robolectric.buildService(FileDownloader.class, intent.putExtra(X + "TO_PATH", folder.getPath())).create().startCommand(0, 1);
			File song = new File(folder, "song.ogg");
			assertEquals(song.getPath(), awaited("FileDownloader.broadcast.DOWNLOADED").getStringExtra(X + "TO_PATH"));
			assertArrayEquals(body, Files.readAllBytes(song.toPath()));

			got.clear();
			Files.write(song.toPath(), new byte[] {1});
			// With OVERWRITE false, the existing one-byte file is kept, yet DOWNLOADED is still
			// broadcast.
			Robolectric.buildService(FileDownloader.class, intent.putExtra(X + "OVERWRITE", false)).create().startCommand(0, 1);
			awaited("FileDownloader.broadcast.DOWNLOADED");
			assertArrayEquals(new byte[] {1}, Files.readAllBytes(song.toPath()));

			got.clear();
			String url = slow.url("/g.ogg");
			intent = new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", folder.getPath()).putExtra(X + "TIMESTAMP", 2000L);
			ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
			awaited("FileDownloader.broadcast.DOWNLOADING");
			// This cancel carries timestamp 1500, earlier than the download's 2000, and it is
			// ignored: the downloader does not stop and finishes all 20 KiB.
			downloader.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(X + "FROM_URI", url).putExtra(X + "TIMESTAMP", 1500L)).startCommand(0, 2);
			assertFalse(shadowOf(downloader.get()).isStoppedBySelf());
			awaited("FileDownloader.broadcast.DOWNLOADED");
			assertEquals(20 * 1024, new File(folder, "g.ogg").length());
		}
	}

	@Test
	public void fullCacheDeletesTheDroppedFile() throws Exception {
		try (TestServer audio = new TestServer(body, "audio/mpeg", 0)) {
			String url = audio.url("/h.mp3");
			File file = download(url);
			// defaultCacheSize() entries of size 1 are added after the download, and the
			// downloaded item is dropped. Its file is deleted and DELETED names its URL.
			for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
				s.setItemSize("k" + i, 1);
			assertFalse(s.hasItem(url) || file.exists());
			assertEquals(url, awaited("AudioCache.broadcast.DELETED").getStringExtra(X + "FROM_URI"));
		}
	}
}
