/*
 * Robolectric tests that start MainActivity, read its grid of entries, and check the first entry's
 * icon and label and what tapping it starts. They call Googleplay_1623506544_618efb090f.runIntent
 * directly, with package-manager and build shadows set, to see which store URI it picks or which
 * toast it shows. They also cover the grid's column count across screen widths and after
 * reattaching, adapter release on detach, title wrapping of CustomCheckboxPreference, and Glide's
 * decode format. The helpers openStore, pages and spanCount idle the paused main looper before
 * reading anything.
 */
package com.draberen.Pecellele;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

/** The launcher, the store link and the controls (jobs L1–L6); the first test also writes target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
	/**
	 * The Robolectric application, shared by every test; intents registered on its package manager
	 * shadow decide what counts as resolvable.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void launcherListsThePagesAndTheStoreEntryOpensTheStore() throws Exception {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RecyclerView pages = (RecyclerView) activity.findViewById(R.id.pages);
		ImageView icon = (ImageView) pages.getChildAt(0).findViewById(R.id.icon);
		// Glide decodes the icon on its own threads and hands it over on the main looper.
		for (int i = 0; i < 100 && icon.getDrawable() == null; i++) {
			// The real sleep lets Glide's worker threads finish, and idleFor runs what they posted
			// to the paused main looper; at most 100 rounds, about 5 s, before the assertNotNull
			// below fails.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertNotNull(icon.getDrawable());
		assertEquals("Rate this app", ((TextView) pages.getChildAt(0).findViewById(R.id.label)).getText().toString());
		// The picture is taken only once the drawable is set, so it includes the icon.
		AudioplayerTest.picture(activity.getWindow(), "launcher");

		// The activity shadow records the started intent instead of launching it, so its data
		// string shows which store link the default build chose.
		pages.getChildAt(0).performClick();
		assertEquals("market://details?id=com.draberen.Pecellele", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void storeLinkFallsBackToTheWebAndFollowsTheDevicesStore() {
		// With checking on, an intent that nothing resolves makes startActivity fail; only the web
		// intent is registered, so the test expects runIntent to fall back to the web URI.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.draberen.Pecellele"));
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
		assertEquals(web.getData(), openStore(context));

		// With checking off every intent counts as resolvable, so the URI chosen for each
		// manufacturer string is the one observed.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		ShadowBuild.setManufacturer("Amazon");
		assertEquals("amzn://apps/android?p=com.draberen.Pecellele", openStore(context).toString());
		ShadowBuild.setManufacturer("HUAWEI");
		assertEquals("appmarket://details?id=com.draberen.Pecellele", openStore(context).toString());
	}

	@Test
	public void amazonDeviceWithNoIdInTheSublinkShowsAToast() {
		ShadowBuild.setManufacturer("Amazon");
		// Every getString returns the same fixed sublink, and the stub is reachable only through
		// getApplicationContext().getResources(); the assertions expect no activity started and
		// the unable_to_open_market_link toast.
		final Resources resources = new Resources(context.getAssets(), context.getResources().getDisplayMetrics(), null) {
			@Override
			public String getString(int id) {
				return "dev?id=1";
			}
		};
		new Googleplay_1623506544_618efb090f().runIntent(new ContextWrapper(context) {
			@Override
			public Context getApplicationContext() {
				return new ContextWrapper(context) {
					@Override
					public Resources getResources() {
						return resources;
					}
				};
			}
		});
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(context.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void wideGridHasMoreColumnsThanANarrowOne() {
		// The narrow count uses the default qualifiers; setQualifiers only affects activities
		// built afterwards, hence the second pages() call.
		int narrow = spanCount(pages());
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp");
		RecyclerView pages = pages();
		int wide = spanCount(pages);
		assertTrue(wide > narrow);
		// Attached again, the grid keeps its count.
		ViewGroup parent = (ViewGroup) pages.getParent();
		// Removing and re-adding runs the detach and attach callbacks again; spanCount idles
		// first, so any layout posted on attach has run.
		parent.removeView(pages);
		parent.addView(pages);
		assertEquals(wide, spanCount(pages));
	}

	@Test
	public void listLetsGoOfItsAdapterWhenDetached() {
		RecyclerView pages = (RecyclerView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.pages);
		((ViewGroup) pages.getParent()).removeView(pages);
		// Checked right after removeView without idling, so the adapter must be released during
		// detach itself.
		assertNull(pages.getAdapter());
	}

	@Test
	public void checkboxPreferenceTitleIsNotSingleLine() {
		// A plain AppCompatActivity hosts the fragment so that the only row in the list is the
		// preference under test; commitNow creates it at once and idle lets the list lay out its
		// first child.
		AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
		Preferences preferences = new Preferences();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, preferences).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		TextView title = (TextView) preferences.getListView().getChildAt(0).findViewById(android.R.id.title);
		assertFalse(title.isSingleLine());
	}

	@Test
	public void glideAppliesGlideConfiguration() throws Exception {
		// getDecodeFormat is not public, so it is reached by reflection; Glide.get builds the
		// singleton with the app's configuration applied.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(Glide.get(context)));
	}

	/**
	 * Public and static so the fragment manager can re-create it through its no-argument
	 * constructor.
	 */
	public static class Preferences extends PreferenceFragmentCompat {
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
			CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
			preference.setTitle("Download tracks over mobile data as well as over Wi-Fi");
			screen.addPreference(preference);
			setPreferenceScreen(screen);
		}
	}

	/**
	 * Each call consumes one recorded intent, so consecutive calls see only their own; if none was
	 * started, getData throws NullPointerException.
	 */
	private Uri openStore(Context context) {
		new Googleplay_1623506544_618efb090f().runIntent(context);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData();
	}

	private RecyclerView pages() {
		return (RecyclerView) Robolectric.setupActivity(MainActivity.class).findViewById(R.id.pages);
	}

	private int spanCount(RecyclerView pages) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((GridLayoutManager) pages.getLayoutManager()).getSpanCount();
	}
}
