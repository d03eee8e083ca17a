package com.draberen.Pecellele;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Map;

/** The audio players (jobs A1–A4), opened from the launcher; pictures of their screens go to target/. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioplayerTest {
	final Application app = RuntimeEnvironment.getApplication();
	SharedPreferences.OnSharedPreferenceChangeListener leaver;

	/** The PlaylistManager the app started last, ready to handle its intent. */
	@SuppressWarnings("unchecked")
	IntentServiceController<IntentService> manager() throws Exception {
		Intent intent = shadowOf(app).getNextStartedService();
		return Robolectric.buildIntentService((Class<IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create();
	}

	void runManager() throws Exception {
		manager().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String row(ListView tracks, int position, String key) {
		return ((Map<?, ?>) tracks.getItemAtPosition(position)).get(key).toString();
	}

	static void picture(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		View decor = activity.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void a1EachPlayerExpandsAndSavesItsPlaylistThenLoadsItAndCancelsWhenLeft() throws Exception {
		RecyclerView pages = (RecyclerView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.pages);
		for (int page = 1; page <= 2; page++) {
			pages.getChildAt(page).performClick();
			Intent open = shadowOf(app).getNextStartedActivity();
			for (int run = 0; run < 2; run++) {
				Activity player = Robolectric.buildActivity((Class<Activity>) Class.forName(open.getComponent().getClassName()), open).setup().get();
				runManager();
				if (run == 0)
					runManager();
				assertNull(shadowOf(app).getNextStartedService());
				ListView tracks = (ListView) player.findViewById(R.id.tracks);
				assertEquals(page == 1 ? "Low tone" : "Rising tone", row(tracks, 0, "title"));
				assertEquals(page == 1 ? 3 : 2, tracks.getCount());
				picture(player, player.getLocalClassName());
			}
		}

		ActivityController<Audioplayer_1623506540_baa6eb264b> left = Robolectric.buildActivity(Audioplayer_1623506540_baa6eb264b.class).setup();
		IntentServiceController<IntentService> loading = manager();
		leaver = (preferences, key) -> {
			if (Audioplayer_1623506540_baa6eb264b_PlaylistManager.isLoading(app)) {
				left.destroy();
				loading.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
			}
		};
		app.getSharedPreferences(PlaylistManagerTest.M40, 0).registerOnSharedPreferenceChangeListener(leaver);
		loading.handleIntent();
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audioplayer_1623506540_baa6eb264b_PlaylistManager.readStatus(app));
	}
}
