package com.tapfortap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import adserver.AdServer;

/** Runs the SDK as an app would, against the stand-in ad server started in-process. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	static final String KEY = "testkey";
	/**
	 * Static so one server serves a whole class; a test that restarts it assigns the new one here.
	 */
	static AdServer server;

	Activity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AdServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUpSdk() {
		TapForTap.environment = "development";
		// the SDK's statics outlive a test: each test starts from a fresh app
		for (String field : new String[] { "apiKey", "context", "activity" }) {
			ReflectionHelpers.setStaticField(TapForTap.class, field, null);
		}
		ReflectionHelpers.setStaticField(TapForTap.class, "initializing", false);
		TapForTap.setYearOfBirth(0);
		ReflectionHelpers.setStaticField(AssetManager.class, "defaultManager", null);
		ReflectionHelpers.setStaticField(Interstitial.class, "instance", null);
		ReflectionHelpers.setStaticField(AppWall.class, "instance", null);
		ReflectionHelpers.setStaticField(DiskImageCache.class, "instance", null);
		ReflectionHelpers.setStaticField(AdView.class, "imageCache", null);
		// Request times and the server log are cleared so each test's counts start at zero.
		Utils.clearRequestTimes();
		server.received.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Initializes the SDK with a key and waits for its check-in. */
	void initialize() {
		// A test may check in more than once, so it waits for a new check-in, not any.
		int before = received("check-in").size();
		TapForTap.initialize(activity, KEY);
		await(() -> received("check-in").size() > before && !TapForTap.isInitializing());
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	static void await(Callable<Boolean> condition) {
		try {
			// 500 rounds of a 20 ms sleep: ten seconds plus the idles.
			for (int i = 0; i < 500; i++) {
				// Runs what the SDK posted to the main looper from its background work.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// An exception in the condition fails the test like a failed assertion.
			throw new AssertionError(e);
		}
		fail("timed out");
	}

	static List<AdServer.Received> received(String path) {
		List<AdServer.Received> found = new ArrayList<AdServer.Received>();
		for (AdServer.Received request : server.received) {
			// Prefix match, so "tap/" collects every tap.
			if (request.path.startsWith(path)) {
				found.add(request);
			}
		}
		return found;
	}
}
