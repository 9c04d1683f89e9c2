/*
 * Covers TapForTap.initialize, the user data sent with requests and the request timings. The
 * targeting and timing tests go through checkIn, which initializes again and returns the form of
 * the latest check-in. Each setter's effect therefore shows up on the next request.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Build;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import adserver.AdServer;

public class TapForTapTest extends SdkTestBase {

	@Test
	public void initializeChecksInStoresTheAssetsAndWelcomesANewApp() throws Exception {
		// A key made unique for each run is new to the server, and the app is welcomed with the
		// New App dialog.
		String key = "newapp" + System.nanoTime();
		TapForTap.initialize(activity, key);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("New App", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		Map<String, String> checkIn = received("check-in").get(0).params;
		assertEquals(key, checkIn.get("api_key"));
		assertEquals(TapForTap.SDK_VERSION, checkIn.get("sdk_version"));
		// asset_version is 0 because no assets were stored before this check-in.
		assertEquals("0", checkIn.get("asset_version"));
		assertEquals(Build.MODEL, checkIn.get("device[model]"));
		assertEquals("Android", checkIn.get("device[system]"));

		String page = Files.readString(Paths.get("stubs/pages/app-wall.html")).trim();
		// Both the shared manager and a new one reading the cache dir hold the received page, so
		// the assets were written to disk too.
		for (AssetManager assets : new AssetManager[] { AssetManager.getManager(), new AssetManager(activity.getCacheDir()) }) {
			assertEquals(AdServer.ASSET_VERSION, assets.getVersion());
			assertEquals(page, assets.get("app-wall"));
		}
	}

	@Test
	public void initializeRefusesAMissingKeyAndAnOldAppId() throws Exception {
		// null and the placeholder key fail alike, and the third key is refused as an old app id.
		String[] messages = { "Cannot initialize without", "Cannot initialize without", "Tap for Tap v2 switched" };
		String[] keys = { null, "YOUR API KEY", "an-app-id" };
		for (int i = 0; i < keys.length; i++) {
			TapForTap.initialize(activity, keys[i]);
			// The pause and a single idle let the dialog appear; reset below clears it so each
			// round reads its own dialog.
			Thread.sleep(100);
			await(() -> true);
			String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertTrue(message, message.startsWith(messages[i]));
			ShadowAlertDialog.reset();
		}
		// None of the refused keys got as far as a request.
		assertTrue(server.received.isEmpty());
	}

	@Test
	public void userTargetingGoesOutWithTheNextRequest() {
		// Under a decimal-comma locale the location is still sent with points and nine decimals,
		// so 1.5 and -2.25 give "1.500000000,-2.250000000".
		Locale.setDefault(Locale.GERMANY); // a decimal comma
		Location location = new Location("test");
		location.setLatitude(1.5);
		location.setLongitude(-2.25);
		TapForTap.setYearOfBirth(1990);
		TapForTap.setGender(TapForTap.Gender.FEMALE);
		TapForTap.setLocation(location);
		TapForTap.setUserAccountId("user7");
		Map<String, String> sent = checkIn();
		assertEquals("1990", sent.get("device[year_of_birth]"));
		assertEquals("f", sent.get("device[gender]"));
		assertEquals("1.500000000,-2.250000000", sent.get("device[location]"));
		assertEquals("user7", sent.get("device[user_account_id]"));

		// setAge stores a year of birth of the current year minus 30, which getAge turns back into
		// 30.
		TapForTap.setAge(30);
		TapForTap.setGender(TapForTap.Gender.MALE);
		sent = checkIn();
		assertEquals(30, TapForTap.getAge());
		assertEquals("" + (Calendar.getInstance().get(Calendar.YEAR) - 30), sent.get("device[year_of_birth]"));
		assertEquals("m", sent.get("device[gender]"));

		// Cleared values are still sent, as empty strings, and having no year of birth gives an
		// age of 0.
		TapForTap.setYearOfBirth(0);
		TapForTap.setGender(TapForTap.Gender.NONE);
		TapForTap.setLocation(null);
		TapForTap.setUserAccountId(null);
		sent = checkIn();
		assertEquals(0, TapForTap.getAge());
		for (String field : new String[] { "year_of_birth", "gender", "location", "user_account_id" }) {
			assertEquals("", sent.get("device[" + field + "]"));
		}
	}

	@Test
	public void requestTimesGoOutWithTheNextRequestOnce() {
		// Timings go out one request late. The first check-in has none, the second carries the
		// first's, and the third carries only the second's, a newer entry.
		Map<String, String> first = checkIn();
		assertFalse(first.containsKey("request_times[0][name]"));
		Map<String, String> second = checkIn();
		assertEquals("android", second.get("request_times[0][platform]"));
		assertEquals("check-in", second.get("request_times[0][name]"));
		Map<String, String> third = checkIn();
		assertFalse(third.containsKey("request_times[1][name]"));
		assertFalse(second.get("request_times[0][request_start]").equals(third.get("request_times[0][request_start]")));

		// sent entries are dropped from the front, even when more came in meanwhile
		Utils.clearRequestTimes();
		for (int i = 0; i < 4; i++) {
			Map<String, String> times = new HashMap<String, String>();
			times.put("name", "n" + i);
			Utils.addRequestTimes(times);
		}
		// clearRequestTimes(3) drops the first three of the four entries, leaving n3.
		Utils.clearRequestTimes(3);
		assertEquals(1, Utils.getRequestTimes().size());
		assertEquals("n3", Utils.getRequestTimes().get(0).get("name"));
	}

	/** Checks in and returns what the check-in sent. */
	Map<String, String> checkIn() {
		// Runs initialize again, which sends a new check-in each time.
		initialize();
		return received("check-in").get(received("check-in").size() - 1).params;
	}
}
