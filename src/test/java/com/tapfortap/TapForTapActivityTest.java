package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TapForTapActivityTest extends SdkTestBase {
	/**
	 * One ad with impression id imp-9, used both as the wall's content and as the json parameter
	 * of page actions.
	 */
	static final String JSON = "{\"impression_id\":\"imp-9\",\"image_url\":\"file:///x.png\",\"url\":\"market://details?id=a\"}";

	TapForTapActivity page;
	WebViewClient client;

	/** Opens the app wall page as AdView does, and returns its web view client. */
	void openWall() {
		TapForTap.showAppWall(activity, JSON);
		page = Robolectric.buildActivity(TapForTapActivity.class, nextStarted()).setup().get();
		client = shadowOf(page.getWebView()).getWebViewClient();
	}

	Intent nextStarted() {
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	boolean open(String url) {
		// True means the page handled the URL itself rather than letting the web view load it.
		return client.shouldOverrideUrlLoading(page.getWebView(), url);
	}

	@Test
	public void fillsThePageWhenItHasLoaded() {
		initialize();
		openWall();
		WebView webView = page.getWebView();
		assertEquals(AssetManager.getManager().get("app-wall"), shadowOf(webView).getLastLoadDataWithBaseURL().data);
		client.onPageFinished(webView, "about:blank");
		// Once the page has loaded, it is filled by a javascript: URL that passes the JSON
		// unchanged, followed by 320 and 470.
		assertEquals("javascript:fill(" + JSON + ",320,470)", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void actionsOfThePageDoTheirPart() throws Exception {
		initialize();
		openWall();
		assertTrue(open("tapfortap://impressions?impression_ids=imp-9"));
		await(() -> received("impressions").size() == 1);
		assertEquals("imp-9", received("impressions").get(0).params.get("impression_ids"));

		// The JSON goes in URL-encoded and arrives decoded and unchanged in the pitch Intent, and
		// the tap is reported under the given impression id.
		assertTrue(open("tapfortap://pitch?json=" + URLEncoder.encode(JSON, "UTF-8") + "&impression_id=imp-9"));
		Intent pitch = nextStarted();
		assertEquals(AssetManager.getManager().get("app"), pitch.getStringExtra("html"));
		assertEquals(JSON, pitch.getStringExtra("json"));
		await(() -> received("tap/").size() == 1);
		assertEquals("tap/imp-9", received("tap/").get(0).path);

		assertTrue(open("tapfortap://web?internal=true&url=http%3A%2F%2Fexample.com%2F"));
		Intent internal = nextStarted();
		assertEquals(TapForTapActivity.class.getName(), internal.getComponent().getClassName());
		assertEquals("http://example.com/", internal.getStringExtra("url"));
		// Without internal=true, and for market and store links, the URL goes to whatever handles
		// ACTION_VIEW.
		for (String url : new String[] { "tapfortap://web?url=http%3A%2F%2Fexample.com%2F", "market://details?id=a",
				"https://play.google.com/store/apps/details?id=a" }) {
			assertTrue(open(url));
			assertEquals(Intent.ACTION_VIEW, nextStarted().getAction());
		}

		// With json the wall opens straight away; without it, the wall is fetched from the server
		// first. Both skip the dismiss listener.
		assertTrue(open("tapfortap://app-wall?json=" + URLEncoder.encode(JSON, "UTF-8")));
		Intent wall = nextStarted();
		assertEquals(JSON, wall.getStringExtra("json"));
		assertTrue(wall.getBooleanExtra("bypass-dismiss-listener", false));
		assertTrue(open("tapfortap://app-wall"));
		await(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		assertFalse(received("ad/app-wall").isEmpty());
		assertTrue(nextStarted().getBooleanExtra("bypass-dismiss-listener", false));

		// An unknown action is swallowed without starting anything, while a plain http link is
		// left to the web view.
		assertTrue(open("tapfortap://unknown"));
		assertNull(nextStarted());
		assertFalse(open("http://example.com/"));
	}

	@Test
	public void backFinishesAndTellsTheHelper() {
		initialize();
		List<String> dismissed = new ArrayList<String>();
		AppWall.prepare(activity, new AppWall.AppWallListener() {
			public void onDismiss() { dismissed.add("wall"); }
			public void onFail(String reason) { }
		});
		await(AppWall::isPrepared);
		openWall();
		// This wall page was opened without bypass, so back both finishes it and reaches the
		// listener given to prepare.
		assertTrue(open("tapfortap://back"));
		assertTrue(page.isFinishing());
		assertEquals(List.of("wall"), dismissed);
	}
}
