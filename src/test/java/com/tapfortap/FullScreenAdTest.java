/*
 * Checks the interstitial and the app wall, from prepare or show through to the page they start.
 * The listeners turn each callback into a prefixed string in events. assertShown then inspects the
 * Intent the show started, and assertDismissedOnBack builds TapForTapActivity from that Intent and
 * presses back. Tests that expect a page initialize first, because without a key both fail
 * straight away.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;

import adserver.AdServer;

/** The interstitial and the app wall, which load, cache and show their ads alike. */
public class FullScreenAdTest extends SdkTestBase {
	final List<String> events = new ArrayList<String>();

	final Interstitial.InterstitialListener interstitialListener = new Interstitial.InterstitialListener() {
		public void onFail(String reason) { events.add("interstitial: " + reason); }
		public void onDismiss() { events.add("interstitial dismissed"); }
	};

	final AppWall.AppWallListener wallListener = new AppWall.AppWallListener() {
		public void onFail(String reason) { events.add("wall: " + reason); }
		public void onDismiss() { events.add("wall dismissed"); }
	};

	@Test
	public void interstitialShowsItsPreparedAdFromTheDiskCache() {
		initialize();
		Interstitial.prepare(activity, interstitialListener);
		await(Interstitial::isPrepared);
		Interstitial.show(activity);
		// The interstitial's JSON carries one cached image, and the wall's JSON carries one per
		// app, app1 to app3.
		Intent shown = assertShown("interstitial", InterstitialHelper.class, "interstitial");
		assertDismissedOnBack(shown, "interstitial dismissed");
	}

	@Test
	public void appWallShowsItsPreparedAdFromTheDiskCache() {
		initialize();
		AppWall.prepare(activity, wallListener);
		await(AppWall::isPrepared);
		AppWall.show(activity);
		Intent shown = assertShown("app-wall", AppWallHelper.class, "app1", "app2", "app3");
		assertDismissedOnBack(shown, "wall dismissed");
	}

	@Test
	public void showWithoutPrepareShowsOnceLoaded() {
		initialize();
		// Neither one was prepared, so each show loads first. Which page starts first is not
		// fixed, so the await collects started Intents as they come and the check compares sets.
		Interstitial.show(activity);
		AppWall.show(activity);
		List<String> helpers = new ArrayList<String>();
		await(() -> {
			Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
			if (started != null) {
				helpers.add(started.getStringExtra("helper-class"));
			}
			return helpers.size() == 2;
		});
		assertEquals(Set.of(InterstitialHelper.class.getName(), AppWallHelper.class.getName()), Set.copyOf(helpers));
	}

	@Test
	public void anEmptyWallIsReadyAndShows() {
		TapForTap.setAge(8); // the stand-in's apps are rated 13+
		initialize();
		AppWall.prepare(activity, wallListener);
		await(AppWall::isPrepared);
		AppWall.show(activity);
		// A wall with no apps still counts as prepared and shows, with an empty apps array.
		assertTrue(assertShown("app-wall", AppWallHelper.class).getStringExtra("json").endsWith("\"apps\":[]}"));
	}

	@Test
	public void failsWithoutAKeyAndWithAnInvalidOne() throws Exception {
		Interstitial.prepare(activity, interstitialListener);
		AppWall.prepare(activity, wallListener);
		// Without a key both fail at once, and each message names what it loads.
		await(() -> events.size() == 2);
		assertTrue(events.contains("interstitial: Cannot load an interstitial without a Tap for Tap API key. Call TapForTap.initialize() first."));
		assertTrue(events.contains("wall: Cannot load the app wall without a Tap for Tap API key. Call TapForTap.initialize() first."));

		initialize();
		server.stop();
		server = AdServer.start(); // a new server knows no key
		// show takes no listener, yet the failures reach the listeners given to prepare above,
		// which brings events to four entries.
		Interstitial.show(activity);
		AppWall.show(activity);
		await(() -> events.size() == 4);
		assertTrue(events.containsAll(List.of("interstitial: invalid api key", "wall: invalid api key")));
	}

	/** Checks the page that was started, with each image read from the disk cache. */
	Intent assertShown(String page, Class<?> helper, String... images) {
		// Takes a started Intent out of Robolectric's record, so a later call will not see it
		// again.
		Intent shown = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(TapForTapActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(helper.getName(), shown.getStringExtra("helper-class"));
		assertEquals(AssetManager.getManager().get(page), shown.getStringExtra("html"));
		File cache = new File(activity.getExternalCacheDir(), "tft-cache");
		for (String image : images) {
			// The path is built the same way as the cache file names; the JSON must point at it
			// with a file URL.
			String path = new File(cache, "httpdev.adsdk.example4004images" + image + ".png").getAbsolutePath();
			assertTrue(new File(path).exists());
			assertTrue(shown.getStringExtra("json").contains("\"image_url\":\"file://" + path + "\""));
		}
		// No server URL is left in the JSON, so the page reads every image from disk.
		assertFalse(shown.getStringExtra("json").contains(AdServer.BASE));
		return shown;
	}

	/** Goes back from the page: the listener hears of it, unless the show bypassed it. */
	void assertDismissedOnBack(Intent shown, String dismissed) {
		// setup runs the page through its start lifecycle; back must finish it and tell the
		// listener exactly once.
		Activity page = Robolectric.buildActivity(TapForTapActivity.class, shown).setup().get();
		page.onBackPressed();
		assertTrue(page.isFinishing());
		assertEquals(List.of(dismissed), events);

		// The same page with bypass-dismiss-listener set: going back adds nothing to events.
		shown.putExtra("bypass-dismiss-listener", true);
		Robolectric.buildActivity(TapForTapActivity.class, shown).setup().get().onBackPressed();
		assertEquals(List.of(dismissed), events);
	}
}
