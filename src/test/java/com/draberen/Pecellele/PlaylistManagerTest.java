/*
 * Robolectric tests that run two IntentService playlist managers, one per action prefix (M40,
 * M36), from intents built here, and record every local broadcast they send as "NAME" or "NAME
 * STATUS". run clears the record, handles one intent on the test thread, idles the main looper so
 * the posted broadcasts reach the receiver, and returns the record. runAndCancel does the same but
 * sends CANCEL from a shared-preferences listener as soon as the manager reports itself busy.
 * Results are checked through the record, dump strings of the current playlist, the saved files
 * and readStatus.
 */
package com.draberen.Pecellele;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/**
 * Drives both PlaylistManagers by their intents; results come from their broadcasts ("ACTION" or
 * "ACTION STATUS"), current playlist, saved file and stored status.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action prefixes: each manager's intents are prefix + ".action." + name, and its broadcasts
	 * prefix + ".broadcast." + name.
	 */
	static final String M40 = "com.draberen.Pecellele.Audioplayer_1623506540_baa6eb264b.PlaylistManager";
	static final String M36 = "com.draberen.Pecellele.Audioplayer_1623506536_da9339630d.PlaylistManager";
	/**
	 * One extra-key prefix shared by both managers, e.g. EXTRA + "FILENAME" or EXTRA + "STATUS".
	 */
	static final String EXTRA = "com.draberen.Pecellele.PlaylistManager.extra.";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver and cleared at the start of each run, so it holds only the broadcasts
	 * of one handled intent.
	 */
	final List<String> got = new ArrayList<>();
	/**
	 * Kept in a field because SharedPreferences holds its listeners only weakly; a lambda
	 * referenced nowhere else could be collected before it fires.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener canceller;

	@Before
	public void listen() {
		// An intent matches only if all its categories are in the filter, so broadcasts carrying
		// CATEGORY_DEFAULT are still received.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String m : asList(M40, M36))
			for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"))
				filter.addAction(m + ".broadcast." + b);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// The greedy ".*\\." drops everything up to the last dot, e.g.
				// ".broadcast.PLAYLIST_NOT_LOADED" with status STALE is recorded as
				// "PLAYLIST_NOT_LOADED STALE".
				got.add(intent.getAction().replaceAll(".*\\.", "") + (status == null ? "" : " " + status));
			}
		}, filter);
	}

	static Class<? extends IntentService> manager(Intent intent) {
		// Any action not starting with M40 goes to the second manager.
		return intent.getAction().startsWith(M40) ? Audioplayer_1623506540_baa6eb264b_PlaylistManager.class
				: Audioplayer_1623506536_da9339630d_PlaylistManager.class;
	}

	List<String> run(Intent intent) {
		got.clear();
		// handleIntent runs onHandleIntent synchronously on the test thread, so all work is done
		// before the looper is idled.
		Robolectric.buildIntentService(manager(intent), intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	/** Sends CANCEL, as a player left early does, once the manager's own status check says it is busy. */
	List<String> runAndCancel(String m, Intent intent, BooleanSupplier busy) {
		// The service is created first so the listener below can call onStartCommand on that same
		// instance.
		IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(intent), intent).create();
		IntentService service = controller.get();
		// Fires on every write to the preferences named m during handleIntent; the busy check
		// keeps CANCEL from being sent on writes made when nothing is loading or expanding.
		canceller = (preferences, key) -> {
			if (busy.getAsBoolean())
				service.onStartCommand(new Intent(m + ".action.CANCEL"), 0, 2);
		};
		app.getSharedPreferences(m, 0).registerOnSharedPreferenceChangeListener(canceller);
		got.clear();
		controller.handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return got;
	}

	Intent intent(String m, String action, String fileName) {
		return new Intent(m + ".action." + action).putExtra(EXTRA + "FILENAME", fileName);
	}

	Intent expand(String m, String fileName) {
		// Takes the fourth dot-separated part, e.g. Audioplayer_1623506540_baa6eb264b for M40, to
		// build array names such as that part + "_files"; getIdentifier gives 0 if no such array
		// exists.
		String player = m.split("\\.")[3];
		// With SAVE_AFTER_EXPANDING the tests expect PLAYLIST_SAVED right after PLAYLIST_EXPANDED.
		Intent intent = intent(m, "EXPAND", fileName).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		for (String array : asList("FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"))
			intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(player + "_" + array.toLowerCase(), "array", app.getPackageName()));
		return intent;
	}

	/**
	 * Joins every field with "|" and adds one line per track; null fields print as "null", so
	 * comparing dumps also checks that unset fields stay unset.
	 */
	static String dump(Playlist p) {
		StringBuilder s = new StringBuilder(p.id + "|" + p.title + "|" + p.creator + "|" + p.info + "|" + p.annotation + "|"
				+ p.image + "|" + p.sortOrder + "|" + p.repeatMode + "|" + p.shuffleMode + "|" + p.autoPlay);
		for (AudioItem t : p.tracks)
			s.append("\n").append(t.title).append("|").append(t.location).append("|").append(t.description).append("|").append(t.trackType);
		return s.toString();
	}

	@Test
	public void firstRunExpandsAndSavesThenNextRunLoads() {
		Playlist source = new Playlist("p40", "Tones");
		// Non-default modes show that expanding keeps the playlist's settings while the tracks
		// come from the resource arrays, three of them here.
		source.sortOrder = 2;
		source.repeatMode = 1;
		source.shuffleMode = 1;
		source.autoPlay = true;
		Audioplayer_1623506540_baa6eb264b_PlaylistManager.setCurrentPlaylist(source);
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(M40, "tones")));
		Playlist expanded = Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertTrue(dump(expanded).startsWith("p40|Tones|null|null|null|null|2|1|1|true\n"
				+ "Low tone|http://localhost:8000/low_tone.ogg|A one-second sine tone at 330 Hz.|audio/ogg\n"));
		assertEquals(3, expanded.tracks.size());

		// Clearing first means the playlist afterwards can only come from the saved file "tones".
		Audioplayer_1623506540_baa6eb264b_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(asList("PLAYLIST_LOADED"), run(Audioplayer_1623506540_baa6eb264b_PlaylistManager.createLoadIntent(app, "tones")));
		assertEquals(dump(expanded), dump(Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist()));
		assertSame(Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1623506540_baa6eb264b_PlaylistManager.readStatus(app));
	}

	@Test
	public void savedPlaylistReadsBackWhileFreshOnly() throws Exception {
		// Line break, '#', backslash, tab, '=', a leading '!' and a non-ASCII letter must all
		// survive the save and load round trip unchanged.
		Playlist playlist = new Playlist("p=1", "Line\nbreak: # \\ é");
		playlist.creator = "Creator";
		playlist.info = "http://localhost:8000/";
		playlist.annotation = "a\tb";
		playlist.image = "!image";
		playlist.tracks.add(new AudioItem("Track = one", "http://localhost:8000/low_tone.ogg", null, "audio/ogg"));
		Audioplayer_1623506540_baa6eb264b_PlaylistManager.setCurrentPlaylist(playlist);
		assertEquals(asList("PLAYLIST_SAVED"), run(intent(M40, "SAVE", "saved")));
		assertTrue(app.getFileStreamPath("saved").length() > 0);
		// Waiting 20 ms makes the file older than the 10 ms MAX_AGE_MILLISECS used next, so that
		// load reports STALE.
		Thread.sleep(20);

		Intent stale = intent(M40, "LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(stale));
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent(M40, "LOAD", "missing")));
		// An empty file name gives ERROR_LOADING, not NOT_FOUND as for a missing file.
		assertEquals(asList("ERROR ERROR_LOADING"), run(intent(M40, "LOAD", "")));
		// None of the failed loads replaced the current playlist.
		assertSame(playlist, Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist());

		// Without a max age the manager allows one day.
		assertEquals(asList("PLAYLIST_LOADED"), run(intent(M40, "LOAD", "saved")));
		assertEquals(dump(playlist), dump(Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist()));
	}

	@Test
	public void withoutCurrentPlaylistSaveAndExpandFail() {
		// With no playlist, SAVE must fail without creating the file, and EXPAND must fail and
		// store ERROR_EXPANDING as its status.
		Audioplayer_1623506540_baa6eb264b_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(asList("ERROR ERROR_SAVING"), run(intent(M40, "SAVE", "saved")));
		assertFalse(app.getFileStreamPath("saved").exists());
		assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand(M40, "saved")));
		assertEquals(PlaylistStatus.ERROR_EXPANDING, Audioplayer_1623506540_baa6eb264b_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelEndsRunningLoadAndExpand() {
		Playlist playlist = new Playlist("p40", "Tones");
		Audioplayer_1623506540_baa6eb264b_PlaylistManager.setCurrentPlaylist(playlist);
		// Saving first gives the load a file it could otherwise read, so the only reason it stops
		// is CANCEL.
		run(intent(M40, "SAVE", "tones"));
		assertEquals(asList("ERROR CANCELLED_LOADING"), runAndCancel(M40, Audioplayer_1623506540_baa6eb264b_PlaylistManager.createLoadIntent(app, "tones"),
				() -> Audioplayer_1623506540_baa6eb264b_PlaylistManager.isLoadingOrExpanding(app)));
		assertEquals(asList("ERROR CANCELLED_EXPANDING"), runAndCancel(M40, expand(M40, "tones"),
				() -> Audioplayer_1623506540_baa6eb264b_PlaylistManager.isLoadingOrExpanding(app)));
		// Cancelling leaves the current playlist as it was, and the status left stored is the last
		// one, CANCELLED_EXPANDING.
		assertSame(playlist, Audioplayer_1623506540_baa6eb264b_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1623506540_baa6eb264b_PlaylistManager.readStatus(app));
	}

	@Test
	public void secondManagerKeepsItsMetadataAndCancels() throws Exception {
		// The second manager keeps creator, info, annotation and image through expanding, while
		// sort, repeat, shuffle and autoplay stay at 0, 0, 0, false; its resource arrays give two
		// tracks.
		Playlist source = new Playlist("p36", "Sweeps");
		source.creator = "Creator";
		source.info = "Info";
		source.annotation = "Annotation";
		source.image = "http://localhost:8000/image.png";
		Audioplayer_1623506536_da9339630d_PlaylistManager.setLoadedPlaylist(source);
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(M36, "sweeps")));
		Playlist expanded = Audioplayer_1623506536_da9339630d_PlaylistManager.getLoadedPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals("p36|Sweeps|Creator|Info|Annotation|http://localhost:8000/image.png|0|0|0|false\n"
				+ "Rising tone|http://localhost:8000/rising_tone.ogg|A one-second sine sweep from 300 Hz to 900 Hz.|audio/ogg\n"
				+ "Noise burst|http://localhost:8000/noise_burst.ogg|One second of pink noise.|audio/ogg", dump(expanded));
		Thread.sleep(20);

		Intent stale = intent(M36, "LOAD", "sweeps").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(stale));
		assertEquals(asList("PLAYLIST_LOADED"), run(Audioplayer_1623506536_da9339630d_PlaylistManager.createLoadIntent(app, "sweeps")));
		assertEquals(dump(expanded), dump(Audioplayer_1623506536_da9339630d_PlaylistManager.getLoadedPlaylist()));

		assertEquals(asList("ERROR CANCELLED_EXPANDING"), runAndCancel(M36, expand(M36, "sweeps"),
				() -> Audioplayer_1623506536_da9339630d_PlaylistManager.isLoadingOrExpanding(app)));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audioplayer_1623506536_da9339630d_PlaylistManager.readStatus(app));
		// With no loaded playlist, SAVE on the second manager fails as well.
		Audioplayer_1623506536_da9339630d_PlaylistManager.setLoadedPlaylist(null);
		assertEquals(asList("ERROR ERROR_SAVING"), run(intent(M36, "SAVE", "sweeps")));
	}
}
