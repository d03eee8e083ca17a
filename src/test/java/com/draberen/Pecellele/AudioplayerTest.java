/*
 * Robolectric tests that open the audio player activities and run by hand the services they start.
 * These are the PlaylistManager IntentService that loads, expands or saves a playlist,
 * FileDownloader through the bound cache, and AudioService. bindCache makes every bind to
 * AudioCacheService return one created service's binder, so the players and the tests share one
 * cache. next drains the queue of started services up to the one wanted, which is how tests pass
 * over intents they do not run. Every player opened is kept and destroyed after its test.
 */
package com.draberen.Pecellele;

import static org.junit.Assert.*;
import static com.draberen.Pecellele.TestServer.await;
import static com.draberen.Pecellele.TestServer.start;
import static android.media.MediaMetadataRetriever.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The audio players (jobs A1–A4), opened from the launcher; pictures of their screens go to target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerTest {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in a field because SharedPreferences holds its listeners weakly, so a local variable
	 * could be collected before the listener fires.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener leaver;
	ServiceController<AudioCacheService> cache;
	final List<ActivityController<?>> players = new ArrayList<>();

	/** Players bind this AudioCacheService. */
	@Before
	public void bindCache() {
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// One created service answers every bind for this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
	}

	/** Players left alive would still hear their PlaylistManager's broadcasts in later tests. */
	@After
	public void leave() {
		players.forEach(ActivityController::destroy);
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T player(Intent open) throws Exception {
		// The activity class comes from the intent's component, so this opens whichever player
		// MainActivity started.
		ActivityController<T> player = Robolectric.buildActivity((Class<T>) Class.forName(open.getComponent().getClassName()), open).setup();
		players.add(player);
		return player.get();
	}

	/** The next intent the app sent a service named ...service; others (the cache's, bound, loading, saving) are passed over. */
	Intent next(String service) {
		Intent intent;
		do
			intent = shadowOf(app).getNextStartedService();
		while (intent != null && !intent.getComponent().getClassName().endsWith(service));
		return intent;
	}

	@SuppressWarnings("unchecked")
	IntentServiceController<IntentService> manager() throws Exception {
		Intent intent = next("PlaylistManager");
		// The class comes from the intent, so each player's own manager subclass is the one that
		// runs.
		return Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create();
	}

	void runManager() throws Exception {
		// handleIntent runs the work on the test thread, and idle then lets the main looper run
		// what was posted to it.
		manager().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String row(ListView tracks, int position, String key) {
		// Each row of the list is a Map, read here by keys such as "title" and "state".
		return ((Map<?, ?>) tracks.getItemAtPosition(position)).get(key).toString();
	}

	/** The first player, opened on a saved playlist of these tracks (title, location, ...). */
	Audioplayer_1623506540_baa6eb264b open(String... tracks) throws Exception {
		Playlist playlist = new Playlist("p40", "Tones");
		// The arguments come in pairs, a title then a location, and a null location stays null.
		for (int i = 0; i < tracks.length; i += 2)
			playlist.tracks.add(new AudioItem(tracks[i], tracks[i + 1], null, "audio/ogg"));
		// Writes the file the first player reads, so that player loads its playlist instead of
		// expanding it.
		new Playlist.PlaylistLoader(playlist).write(app, "Audioplayer_1623506540_baa6eb264b.playlist");
		Audioplayer_1623506540_baa6eb264b player = player(new Intent(app, Audioplayer_1623506540_baa6eb264b.class));
		// One manager run loads the playlist. The next manager intent is passed over without
		// running.
		runManager();
		next("PlaylistManager");
		return player;
	}

	/** Long-presses a track and picks an item of its menu: 0 Download, 1 Cancel download, 2 Delete download, 3 Details. */
	static void menu(Activity player, int track, int item) {
		((ListView) player.findViewById(R.id.tracks)).getChildAt(track).performLongClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, 0);
	}

	static void picture(Window window, String name) throws Exception {
		// Runs work that is due within 100 ms, so layout and drawing settle before the window is
		// drawn.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View decor = window.getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		// The path is relative to the working directory, and target/ must already exist there.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void a1EachPlayerExpandsAndSavesItsPlaylistThenLoadsItAndCancelsWhenLeft() throws Exception {
		RecyclerView pages = (RecyclerView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.pages);
		// Pages 1 and 2 are the two players. Page 0 is not opened here.
		for (int page = 1; page <= 2; page++) {
			pages.getChildAt(page).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			// On run 0 there is no saved file, so the manager runs twice, to expand and then to
			// save. On run 1 a single run loads what run 0 saved.
			for (int run = 0; run < 2; run++) {
				Activity player = player(open);
				runManager();
				if (run == 0)
					runManager();
				// No more manager work may be pending.
				assertNull(next("PlaylistManager"));
				ListView tracks = (ListView) player.findViewById(R.id.tracks);
				assertEquals(page == 1 ? "Low tone" : "Rising tone", row(tracks, 0, "title"));
				// The first player has 3 tracks and the second has 2.
				assertEquals(page == 1 ? 3 : 2, tracks.getCount());
				picture(player.getWindow(), player.getLocalClassName());
			}
		}

		// A third player whose load is run by hand, so that it can be left while the load is in
		// progress.
		ActivityController<Audioplayer_1623506540_baa6eb264b> left = Robolectric.buildActivity(Audioplayer_1623506540_baa6eb264b.class).setup();
		IntentServiceController<IntentService> loading = manager();
		// When the manager writes its status and is still loading or expanding, the player is
		// destroyed. The intent it sends on leaving then reaches the running manager as a second
		// start, and the load ends as CANCELLED_LOADING.
		leaver = (preferences, key) -> {
			if (Audioplayer_1623506540_baa6eb264b_PlaylistManager.isLoadingOrExpanding(app)) {
				left.destroy();
				loading.get().onStartCommand(next("PlaylistManager"), 0, 2);
			}
		};
		app.getSharedPreferences(PlaylistManagerTest.M40, 0).registerOnSharedPreferenceChangeListener(leaver);
		loading.handleIntent();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1623506540_baa6eb264b_PlaylistManager.readStatus(app));
	}

	@Test
	public void a4TracksMenuDownloadsDeletesAndCancelsThroughTheCache() throws Exception {
		try (TestServer audio = new TestServer(new byte[3000], "audio/ogg", 0); TestServer slow = new TestServer(new byte[40 * 1024], "audio/ogg", 50)) {
			Audioplayer_1623506540_baa6eb264b player = open("Low tone", audio.url("/low.ogg"), "Slow tone", slow.url("/slow.ogg"));
			ListView tracks = (ListView) player.findViewById(R.id.tracks);
			// The "state" column shows text such as "Not downloaded", "Downloading", "Downloaded"
			// and "Download cancelled".
			assertEquals("Not downloaded", row(tracks, 0, "state"));
			menu(player, 0, 0);
			start(FileDownloader.class);
			await(() -> row(tracks, 0, "state").equals("Downloaded"));
			File file = new File(cache.get().getFilePath(audio.url("/low.ogg")));
			assertTrue(file.exists());
			menu(player, 0, 2);
			await(() -> row(tracks, 0, "state").equals("Not downloaded"));
			assertFalse(file.exists());

			// A pending PlaylistManager intent is passed over before the second download.
			next("PlaylistManager");
			menu(player, 1, 0);
			ServiceController<FileDownloader> downloader = start(FileDownloader.class);
			await(() -> row(tracks, 1, "state").equals("Downloading"));
			menu(player, 1, 1);
			// The cancel reaches the running downloader as a second start.
			downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
			await(() -> row(tracks, 1, "state").equals("Download cancelled"));
		}
	}

	/** Taps a track; AudioService, run from the intent it got, plays what the track resolved to. */
	DataSource play(ListView tracks, int track) throws Exception {
		tracks.performItemClick(null, track, 0);
		// AudioService is built from the intent that the tap started, and its player field is
		// read.
		MediaPlayer played = Robolectric.buildService(AudioService.class, next("AudioService")).create().startCommand(0, 1).get().player;
		// Idling lets the prepared player start.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(played.isPlaying());
		return shadowOf(played).getDataSource();
	}

	@Test
	public void a2TappedTrackPlaysFromTheCacheOrItsLocation_resolveErrorsShowAndCancelledOnesDoNot() throws Exception {
		try (TestServer audio = new TestServer(new byte[3000], "audio/ogg", 0)) {
			String url = audio.url("/low.ogg");
			Audioplayer_1623506540_baa6eb264b player = open("Low tone", url, "Lost tone", null, "Odd tone", "nowhere");
			ListView tracks = (ListView) player.findViewById(R.id.tracks);
			// ShadowMediaPlayer plays only sources that have media info registered, here 1000 ms
			// long with no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(1000, 0));
			assertEquals(DataSource.toDataSource(url), play(tracks, 0));

			menu(player, 0, 0);
			start(FileDownloader.class);
			await(() -> cache.get().isDownloaded(url));
			String file = cache.get().getFilePath(url);
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new MediaInfo(1000, 0));
			// Once downloaded, the same track plays from the cached file instead of the URL.
			assertEquals(DataSource.toDataSource(file), play(tracks, 0));

			// A track with no location and one at "nowhere" each show a toast, and neither starts
			// AudioService.
			tracks.performItemClick(null, 1, 0);
			assertEquals("Lost tone has no location", ShadowToast.getTextOfLatestToast());
			tracks.performItemClick(null, 2, 0);
			assertEquals("Unable to play nowhere", ShadowToast.getTextOfLatestToast());
			assertNull(next("AudioService"));
			// Error -2 sets no resolve message, so a cancel shows nothing.
			new Audioplayer_1623506540_baa6eb264b_TrackResolveListener(player, null).onError("Cancelled", -2);
			assertNull(player.resolveErrorMessage);
		}
	}

	/** Dialog 2's text; Robolectric's removeDialog forgets a dialog without dismissing it. */
	static String details(Activity player) {
		// Dialog 2 holds the details, and "" stands for no dialog yet.
		Dialog dialog = shadowOf(player).getDialogById(2);
		return dialog == null ? "" : shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	@Test
	public void a3DetailsShowDialog3ThenTheReadDetailsInDialog2_orTitleAndLocation_orAToast() throws Exception {
		try (TestServer audio = new TestServer(new byte[3000], "audio/ogg", 0)) {
			String low = audio.url("/low.ogg"), high = audio.url("/high.ogg"), broken = audio.url("/broken.ogg");
			Audioplayer_1623506540_baa6eb264b player = open("Low tone", low, "High tone", high, "Lost tone", null, "Broken", broken);
			// low has all three fields, high has only an artist, and reading broken throws
			// IllegalArgumentException.
			ShadowMediaMetadataRetriever.addMetadata(low, METADATA_KEY_ARTIST, "Stub Artist");
			ShadowMediaMetadataRetriever.addMetadata(low, METADATA_KEY_ALBUM, "Stub Album");
			ShadowMediaMetadataRetriever.addMetadata(low, METADATA_KEY_GENRE, "Test");
			ShadowMediaMetadataRetriever.addMetadata(high, METADATA_KEY_ARTIST, "Other Artist");
			ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());

			menu(player, 0, 3);
			// Dialog 3 shows progress while the details are read.
			assertTrue(shadowOf(player).getDialogById(3) instanceof ProgressDialog);
			assertEquals("", details(player));
			await(() -> shadowOf(player).getDialogById(3) == null);
			// Only fields that have a value appear, so high's text has no album or genre.
			assertEquals("Title: Low tone\nArtist: Stub Artist\nAlbum: Stub Album\nGenre: Test\nLocation: " + low, details(player));
			picture(shadowOf(player).getDialogById(2).getWindow(), "details");
			menu(player, 1, 3);
			await(() -> details(player).equals("Title: High tone\nArtist: Other Artist\nLocation: " + high));

			menu(player, 2, 3);
			// A track with no location shows only its title, at once and without a progress wait.
			assertEquals("Title: Lost tone", details(player));
			menu(player, 3, 3);
			await(() -> shadowOf(player).getDialogById(3) == null);
			// A read error closes dialog 3 and shows a toast instead of details.
			assertEquals("Unable to get track info", getTextOfLatestToast());
		}
	}
}
