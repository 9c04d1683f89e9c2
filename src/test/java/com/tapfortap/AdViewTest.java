/*
 * Drives AdView on a Robolectric activity against the in-process server from SdkTestBase, covering
 * loading, failures, retries, pausing, measuring and taps. shownAdView wires up a listener that
 * turns each callback into a string in events. await then idles the main looper until events or
 * the server's received requests reach the expected state. The tap helper sends a touch at a given
 * x and waits for both the server's tap report and the listener before it returns the Intent the
 * tap started.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import adserver.AdServer;

public class AdViewTest extends SdkTestBase {
	/**
	 * Callbacks in arrival order: "received", the error text, or "tapped". Views in one test may
	 * share this list through getListener.
	 */
	final List<String> events = new ArrayList<String>();

	AdView shownAdView() {
		AdView adView = new AdView(activity);
		adView.setListener(new AdView.AdViewListener() {
			public void onReceiveAd() { events.add("received"); }
			public void onFailToReceiveAd(String error) { events.add(error); }
			public void onTapAd() { events.add("tapped"); }
		});
		activity.setContentView(adView);
		return adView;
	}

	@Test
	public void loadsFetchesAndDrawsBothBannerAds() {
		initialize();
		AdView adView = shownAdView();
		await(() -> events.contains("received"));
		adView.stopLoadingAds();
		// A view that holds no ads yet asks for a 320x50 banner with has-ads false.
		AdServer.Received banner = received("ad/banner").get(0);
		assertEquals("320x50", banner.params.get("dimensions"));
		assertEquals("false", banner.params.get("has-ads"));
		assertEquals(KEY, banner.params.get("api_key"));
		assertEquals(List.of("received"), events);

		// Cache files are named after the image URL with its colons and slashes dropped, so
		// .../images/pitch.png becomes httpdev.adsdk.example4004imagespitch.png.
		File cache = new File(activity.getExternalCacheDir(), "tft-cache");
		for (String image : new String[] { "pitch", "app-wall" }) {
			assertTrue(new File(cache, "httpdev.adsdk.example4004images" + image + ".png").exists());
		}
		// The bitmap is sampled at mid-height in the middle of each half (x 80 and x 240); the two
		// colors differ, so the halves show different images.
		Bitmap drawn = Bitmap.createBitmap(320, 50, Bitmap.Config.ARGB_8888);
		adView.draw(new Canvas(drawn));
		assertEquals(0xffc82828, drawn.getPixel(80, 25));
		assertEquals(0xff2850c8, drawn.getPixel(240, 25));
	}

	@Test
	public void failsToLoadBeforeInitialize() {
		shownAdView();
		await(() -> !events.isEmpty());
		assertTrue(events.get(0).startsWith("Cannot load ads without"));
	}

	@Test
	public void retriesAfterANetworkErrorButNotAfterAnInvalidKey() throws Exception {
		AdView adView;
		// With the server down, the load fails as "network error" and the refresh timer stays set,
		// so a retry is pending.
		server.stop();
		try {
			TapForTap.initialize(activity, "unknownkey");
			adView = shownAdView();
			await(() -> events.contains("network error"));
			assertNotNull(ReflectionHelpers.getField(adView, "refreshTimer"));
		} finally {
			server = AdServer.start();
		}
		// The new server has never seen "unknownkey", so this load fails as "invalid api key" and
		// the view drops its timer instead of retrying.
		adView.loadAds();
		await(() -> events.contains("invalid api key"));
		assertNull(ReflectionHelpers.getField(adView, "refreshTimer"));
	}

	@Test
	public void stopLoadingAdsHoldsTheLoadUntilLoadAds() throws Exception {
		initialize();
		AdView adView = shownAdView();
		adView.stopLoadingAds();
		// After the pause, await(() -> true) idles the main looper once, so posted work runs
		// before the check.
		Thread.sleep(1500);
		await(() -> true);
		assertTrue(received("ad/banner").isEmpty());
		adView.loadAds();
		await(() -> events.contains("received"));
		adView.stopLoadingAds();
	}

	@Test
	public void aRateLimitedFirstLoadFails() {
		initialize();
		AdView unshown = new AdView(activity);
		unshown.autoRollover = false;
		AdView adView = shownAdView();
		// Both views now report into events, so two entries mean one answer from each; which load
		// gets limited is not fixed, hence containsAll.
		unshown.setListener(adView.getListener());
		await(() -> events.size() == 2);
		unshown.stopLoadingAds();
		adView.stopLoadingAds();
		assertTrue(events.containsAll(List.of("received", "rate limit")));
	}

	@Test
	public void aRemovedViewStopsLoadingUntilItIsBack() {
		initialize();
		AdView adView = shownAdView();
		// Detaching the view clears its refresh timer at once; reattaching it brings a fresh load.
		activity.setContentView(new View(activity));
		assertNull(ReflectionHelpers.getField(adView, "refreshTimer"));
		activity.setContentView(adView);
		await(() -> events.contains("received"));
		adView.stopLoadingAds();
	}

	@Test
	public void measuresTheBannerShape() {
		AdView adView = new AdView(activity);
		adView.stopLoadingAds();
		// The view keeps the 320:50 shape inside the given size: 640x200 gives 640x100, bounded by
		// width, and 640x50 gives 320x50, bounded by height.
		adView.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		assertEquals("640x100", adView.getMeasuredWidth() + "x" + adView.getMeasuredHeight());
		adView.measure(MeasureSpec.makeMeasureSpec(640, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));
		assertEquals("320x50", adView.getMeasuredWidth() + "x" + adView.getMeasuredHeight());
	}

	@Test
	public void tapsReportAndOpenEachAdsTarget() {
		initialize();
		AdView adView = shownAdView();
		await(() -> events.contains("received"));

		// On the first load, x 10 hits the left ad, a pitch page, and x 300 hits the right one,
		// the app wall; each page's JSON opens with the impression id just reported.
		Intent pitch = tap(adView, 10);
		assertEquals(TapForTapActivity.class.getName(), pitch.getComponent().getClassName());
		assertEquals(DefaultWebActivityHelper.class.getName(), pitch.getStringExtra("helper-class"));
		assertEquals(AssetManager.getManager().get("app"), pitch.getStringExtra("html"));
		assertTrue(pitch.getStringExtra("json").startsWith("{\"impression_id\":\"" + tapped + "\","));
		assertTrue(pitch.getStringExtra("json").endsWith("\"image_url\":\"" + AdServer.BASE + "/images/pitch.png\"}"));
		Intent wall = tap(adView, 300);
		assertEquals(AppWallHelper.class.getName(), wall.getStringExtra("helper-class"));
		assertEquals(AssetManager.getManager().get("app-wall"), wall.getStringExtra("html"));
		assertTrue(wall.getStringExtra("json").startsWith("{\"impression_id\":\"" + tapped + "\",\"apps\""));

		// the next load, with ads shown, brings a web ad of each kind
		adView.loadAds();
		// At this point events holds received, tapped, tapped, so a "received" past index 2 comes
		// from this second load.
		await(() -> received("ad/banner").size() == 2 && events.lastIndexOf("received") > 2);
		adView.stopLoadingAds();
		Intent internal = tap(adView, 10);
		assertEquals(TapForTapActivity.class.getName(), internal.getComponent().getClassName());
		assertEquals(AdServer.BASE + "/images/internal.png", internal.getStringExtra("url"));
		Intent external = tap(adView, 300);
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("market://details?id=com.example.external", external.getDataString());
		assertEquals(4, received("tap/").stream().map(tap -> tap.path).distinct().count());
	}

	/**
	 * The impression id of the latest tap; substring(4) drops the "tap/" from its report path.
	 */
	String tapped;

	/** Taps the banner at x and returns what the tap started, once its report reached the server. */
	Intent tap(AdView adView, float x) {
		int taps = received("tap/").size();
		int heard = Collections.frequency(events, "tapped");
		adView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20, 0));
		adView.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 20, 0));
		await(() -> received("tap/").size() > taps && Collections.frequency(events, "tapped") > heard);
		// Exactly one new report per tap. Its coordinates are the float x joined with y 20, so x
		// 10 gives "10.0,20.0".
		assertEquals(taps + 1, received("tap/").size());
		AdServer.Received tap = received("tap/").get(taps);
		assertEquals(x + ",20.0", tap.params.get("coordinates"));
		tapped = tap.path.substring(4);
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}
}
