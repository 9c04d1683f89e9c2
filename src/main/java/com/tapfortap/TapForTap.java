/*
 * Holds the SDK's process-wide static state along with helpers that the other classes call.
 * initialize must run first: it stores the application context, the API key and a test mode taken
 * from the app's debuggable flag, creates the AssetManager, then posts one check-in RequestTask to
 * the main thread. RequestTask later reads urlFor, getApiKey, getPackageName and getDeviceInfo
 * from here. getDeviceInfo merges cached device values with the optional user profile set through
 * the public setters. The show methods start TapForTapActivity, passing an HTML asset, JSON and a
 * helper class name as intent extras.
 */
package com.tapfortap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Entry point of the Tap for Tap SDK. Use this class to get things set up and
 * to customize specific user features.
 * 
 * Make sure to call {@link #initialize} before using the other methods.
 */
public class TapForTap {
	private static final String TAG = TapForTap.class.getName();

	public final static String API_VERSION = "v2";
	public final static String SDK_VERSION = "2.2.0";

	/**
	 * Default endpoint; urlFor swaps in another host and port when environment is "development".
	 */
	private static final String DOMAIN = "api.adsdk.example";
	private static final String PORT = "443";

	/**
	 * Set only when initialize receives an Activity, so that notify can show dialogs; notify
	 * clears it after each dialog it shows.
	 */
	private static Activity activity;
	/**
	 * Holds the application context rather than the caller's; hasContext treats a non-null value
	 * as initialized.
	 */
	private static Context context;
	private static String apiKey;
	/**
	 * The device fields below are looked up on first use and reused after that, so later calls
	 * ignore the context they are given.
	 */
	private static String androidId;
	private static String telephonyId;
	private static String macAddress;
	private static String deviceClass;
	private static String deviceResolution;
	private static String deviceScreenScale;

	/**
	 * True from the moment a check-in is dispatched until its listener reports a result or
	 * failure; while set, initialize skips starting another check-in.
	 */
	private static boolean initializing;

	public static String bundleId;

	public enum Gender {
		NONE, MALE, FEMALE
	};

	/**
	 * 0 means unknown; only positive values are sent or turned into an age.
	 */
	private static int yearOfBirth = 0;
	private static Gender gender = Gender.NONE;
	private static Location location = null;
	private static String userAccountId = null;

	/**
	 * "development" changes both the server address and which package name is reported.
	 */
	public static String environment = "production";
	/**
	 * Overwritten by initialize from the debuggable flag; when true, RequestTask adds test=true to
	 * every request.
	 */
	public static boolean testMode = false;

	public static String plugin = "android";
	public static String pluginVersion = SDK_VERSION;

	/**
	 * Initializes Tap for Tap with a Context and API Key. This must be called
	 * before any other Tap for Tap methods.
	 * 
	 * @param context
	 *            the Android context
	 * @param apiKey
	 *            the Tap for Tap API key
	 */
	public static void initialize(Context context, String apiKey) {
		if (context == null) {
			Log.e(TAG, "Cannot initialize without a context.");
			return;
		}
		if (context instanceof Activity) {
			TapForTap.activity = (Activity) context;
		}

		TapForTap.context = context.getApplicationContext();

		// A null or placeholder key stops initialization here: the context is already stored, but
		// no key, test mode or asset manager is set.
		if (apiKey == null || apiKey.equals("YOUR API KEY")) {
			Log.e(TAG, "Cannot initialize without a Tap for Tap API key.");
			notify(TapForTap.activity, "Error",
					"Cannot initialize without a Tap for Tap API key.");
			return;
		}

		// Keys containing a hyphen are rejected as old-style app IDs, with the same log-and-dialog
		// response.
		if (apiKey.contains("-")) {
			Log.e(TAG,
					"Tap for Tap v2 switched from an app ID to an API key. "
							+ "Please use your API key from http://adsdk.example/account");
			notify(TapForTap.activity, "Error",
					"Tap for Tap v2 switched from an app ID to an API key. "
							+ "Please use your API key from http://adsdk.example/account");
			return;
		}

		TapForTap.apiKey = apiKey;
		testMode = ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		// Runs on every valid call, even when a check-in is already in flight and the rest of the
		// method is skipped.
		AssetManager.createManager(context.getCacheDir());

		if (initializing)
			return;
		initializing = true;

		final Request request = new Request("check-in",
				new RequestListener() {
					@Override
					public void onResult(String html,
							Map<String, String> requestTimeData) {

						// Tags these timings and saves them through Utils; the next request sends
						// them as request_times entries and clears them after a 200 reply.
						requestTimeData.put("name", "check-in");
						Utils.addRequestTimes(requestTimeData);

						initializing = false;

						// A body starting with "created" means the server registered a new app;
						// the dialog appears only if an Activity is still held.
						if (html.startsWith("created")) {
							TapForTap.notify(
									activity,
									"New App",
									"Alright, we created your app! You can manage it at adsdk.example/developer.",
									"Sweet!");
						}
					}

					@Override
					public void onFail(String reason) {
						initializing = false;
					}
				});

		// Posting to the main looper means the task is created and executed there, whatever thread
		// called initialize.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				new RequestTask().execute(request);
			}
		});
	}

	/** Returns the URL required for a particular endpoint */
	static String urlFor(String path) {
		String domain = DOMAIN;
		String port = PORT;

		if (environment.equals("development")) {
			domain = "dev.adsdk.example";
			port = "4004";
		}

		// Port 443 means https, and any other port means http. Production therefore uses https
		// with DOMAIN on port 443, and development uses http on port 4004; both append /v2/ and
		// then the path.
		String protocol = (port.equals("443") ? "https" : "http");

		return protocol + "://" + domain + ":" + port + "/" + API_VERSION + "/"
				+ path;
	}

	/**
	 * Relies on the stored application context, so initialize must have run.
	 */
	static List<NameValuePair> getDeviceInfo() {
		return getDeviceInfo(context);
	}

	/**
	 * Builds the device[...] form fields. Unknown identifiers and profile values are sent as empty
	 * strings rather than being left out.
	 */
	static List<NameValuePair> getDeviceInfo(Context applicationContext) {

		Locale locale = Locale.getDefault();

		List<NameValuePair> deviceInfo = new ArrayList<NameValuePair>();
		deviceInfo.add(new BasicNameValuePair("device[device_id]",
				getTelephonyId(applicationContext)));
		deviceInfo.add(new BasicNameValuePair("device[android_id]",
				getAndroidId(applicationContext)));
		deviceInfo.add(new BasicNameValuePair("device[mac_address]",
				getMacAddress(applicationContext)));
		deviceInfo.add(new BasicNameValuePair("device[make]", Build.MANUFACTURER));
		deviceInfo.add(new BasicNameValuePair("device[model]", Build.MODEL));
		deviceInfo.add(new BasicNameValuePair("device[system]", "Android"));
		deviceInfo.add(new BasicNameValuePair("device[version]",
				Build.VERSION.RELEASE));
		deviceInfo.add(new BasicNameValuePair("device[class]",
				getDeviceClass(applicationContext)));
		deviceInfo.add(new BasicNameValuePair("device[resolution]",
				getDeviceResolution(applicationContext)));
		deviceInfo.add(new BasicNameValuePair("device[screen_scale]",
				getDeviceScreenScale(applicationContext)));
		deviceInfo.add(new BasicNameValuePair("device[country]", locale
				.getCountry()));
		deviceInfo.add(new BasicNameValuePair("device[language]", locale
				.getLanguage()));
		// The raw offset ignores daylight saving and is converted from milliseconds to minutes, so
		// UTC-5 gives -18000000 / 1000 / 60 = -300.
		deviceInfo.add(new BasicNameValuePair("device[timezone]", TimeZone
				.getDefault().getRawOffset()
				/ 1000 / 60 + ""));
		deviceInfo.add(new BasicNameValuePair("device[year_of_birth]",
				getYearOfBirthString()));
		deviceInfo.add(new BasicNameValuePair("device[gender]",
				getGenderString()));
		deviceInfo.add(new BasicNameValuePair("device[location]",
				getLocationString()));
		deviceInfo.add(new BasicNameValuePair("device[user_account_id]",
				getUserAccountIdString()));

		return deviceInfo;
	}

	/** Is Tap for Tap initialized? */
	static boolean hasContext() {
		return context != null;
	}

	/** Is Tap for Tap in process of initializing? */
	static boolean isInitializing() {
		return initializing;
	}

	static String getApiKey() {
		return apiKey;
	}

	static String getPackageName() {
		// bundleId replaces the real package name only in the development environment.
		if (environment.equals("development") && bundleId != null) {
			return bundleId;
		} else {
			return context.getApplicationContext().getPackageName();
		}
	}

	/** Shows the pitch page */
	static void showPitchPage(Context context, String json) {
		showHTMLWebActivity(context, DefaultWebActivityHelper.class.getName(),
				"app", json);
	}

	static void showAppWall(Context context, String json,
			boolean bypassDismissListener) {
		showHTMLWebActivity(context, AppWallHelper.class.getName(), "app-wall",
				json, bypassDismissListener);
	}

	static void showAppWall(Context context, String json) {
		showHTMLWebActivity(context, AppWallHelper.class.getName(), "app-wall",
				json);
	}

	static void showInterstitial(Context context, String json,
			boolean bypassDismissListener) {
		showHTMLWebActivity(context, InterstitialHelper.class.getName(),
				"interstitial", json, bypassDismissListener);
	}

	/**
	 * Only an Activity can host the dialog; for any other context, or null, the title and message
	 * are only logged.
	 */
	static void notify(Context context, final String title,
			final String message, final String buttonTitle) {

		if (context != null && context instanceof Activity) {

			// The dialog is built on the main looper so that callers on other threads can use
			// notify.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(context)
							.setTitle(title)
							.setMessage(message)
							.setNegativeButton(buttonTitle,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
										}
									}).show();

					// Clears the stored Activity whichever context was passed, so later notify
					// calls that pass TapForTap.activity only log until initialize receives an
					// Activity again.
					activity = null;
				}
			});
		} else {
			Log.d(TAG, title + ": " + message);
		}
	}

	static void notify(Context context, String title, String message) {
		notify(context, title, message, "OK");
	}

	private static String getPrefsKey() {
		return getPackageName() + "-initialized-" + SDK_VERSION + "-" + apiKey;
	}

	private static void showHTMLWebActivity(Context context, String helperClass, String htmlKey,
			String json) {
		showHTMLWebActivity(context, helperClass, htmlKey, json, false);
	}
	
	private static void showHTMLWebActivity(Context context, String helperClass, String htmlKey,
			String json, boolean bypassDismissListener) {
		
		// Without an asset manager, nothing is started and the call returns silently.
		AssetManager assets = AssetManager.getManager();
		if (assets == null)
			return;

		Intent intent = new Intent(context, TapForTapActivity.class);
		intent.putExtra("helper-class", helperClass);
		// htmlKey selects the cached page ("app", "app-wall" or "interstitial"). TapForTapActivity
		// reads these same extra names and creates the helper class by reflection.
		intent.putExtra("html", assets.get(htmlKey));
		intent.putExtra("json", json);
		intent.putExtra("bypass-dismiss-listener", bypassDismissListener);
		if (!(context instanceof Activity)) {
			// Starting an activity from outside an Activity needs a new task
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	private static String getAndroidId(Context applicationContext) {
		// A null system value is stored as an empty string, so the lookup is not repeated.
		if (androidId == null) {
			androidId = Settings.Secure.getString(applicationContext.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				androidId = "";
			}
		}
		return androidId;
	}

	private static String getTelephonyId(Context applicationContext) {
		if (telephonyId == null) {
			try {
				TelephonyManager tm = (TelephonyManager) applicationContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Any exception, such as a missing permission, is stored as an empty string. A
				// null device ID leaves the field null, so the lookup runs again on the next call.
				telephonyId = tm.getDeviceId();
			} catch (Exception e) {
				telephonyId = "";
			}
		}
		return telephonyId;
	}

	private static String getDeviceClass(Context applicationContext) {
		if (deviceClass == null) {
			int screenLayout = applicationContext.getResources()
					.getConfiguration().screenLayout;

			// Reports tablet only for a large or extra-large screen on Honeycomb or later; every
			// other combination reports phone.
			boolean isLarge = ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
					|| ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
			boolean isHoneycomb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);

			if (isLarge && isHoneycomb)
				deviceClass = "tablet";
			else
				deviceClass = "phone";
		}
		return deviceClass;
	}

	private static String getDeviceResolution(Context applicationContext) {
		if (deviceResolution == null) {
			WindowManager windowManager = (WindowManager) applicationContext
					.getSystemService(Context.WINDOW_SERVICE);

			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			deviceResolution = metrics.widthPixels + "x"
					+ metrics.heightPixels;
		}
		return deviceResolution;
	}

	private static String getDeviceScreenScale(Context applicationContext) {
		if (deviceScreenScale == null) {
			WindowManager windowManager = (WindowManager) applicationContext
					.getSystemService(Context.WINDOW_SERVICE);

			DisplayMetrics metrics = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(metrics);
			// Formats the density to two decimals with the US locale, so 1.5 becomes "1.50"
			// whatever the device locale is.
			deviceScreenScale = String.format(Locale.US, "%1.2f", metrics.density);
		}
		return deviceScreenScale;
	}

	private static String getMacAddress(Context applicationContext) {
		if (macAddress == null) {
			try {
				WifiManager wifiMan = (WifiManager) applicationContext
						.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMan.getConnectionInfo();
				// Failures are stored as an empty string, while a null address keeps the field
				// null and is looked up again next time.
				macAddress = wifiInfo.getMacAddress();
			} catch (Exception e) {
				macAddress = "";
			}
		}
		return macAddress;
	}

	private static String getYearOfBirthString() {
		if (yearOfBirth > 0) {
			return "" + yearOfBirth;
		}
		return "";
	}

	private static String getGenderString() {
		if (gender == Gender.MALE) {
			return "m";
		} else if (gender == Gender.FEMALE) {
			return "f";
		}
		return "";
	}

	private static String getLocationString() {
		if (location != null) {
			// Writes nine decimal places with a dot as the separator: latitude, a comma, then
			// longitude.
			return String.format(Locale.US, "%1.9f,%1.9f", location.getLatitude(),
					location.getLongitude());
		}
		return "";
	}

	private static String getUserAccountIdString() {
		return (userAccountId == null) ? "" : userAccountId;
	}

	private static int thisYear() {
		return Calendar.getInstance().get(Calendar.YEAR);
	}

	/** Returns the user's age, or 0 if not known */
	public static int getAge() {
		if (yearOfBirth > 0) {
			// Computed against the current calendar year, so an age given to setAge reads back
			// unchanged within the same year.
			return thisYear() - yearOfBirth;
		}
		return 0;
	}

	/** Sets the user's age */
	public static void setAge(int age) {
		// Stored as a year of birth: an age of 30 gives the current year minus 30. Any age of 0 or
		// more yields a positive year and therefore counts as known.
		yearOfBirth = thisYear() - age;
	}

	/** Sets the user's year of birth */
	public static void setYearOfBirth(int yearOfBirth) {
		TapForTap.yearOfBirth = yearOfBirth;
	}

	/** Returns the user's gender, or NONE if not known */
	public static Gender getGender() {
		return gender;
	}

	/** Sets the user's gender */
	public static void setGender(Gender gender) {
		TapForTap.gender = gender;
	}

	/** Returns the user's location, or null if not known */
	public static Location getLocation() {
		return location;
	}

	/** Sets the user's location */
	public static void setLocation(Location location) {
		TapForTap.location = location;
	}

	/** Sets a user account ID */
	public static void setUserAccountId(String userAccountId) {
		TapForTap.userAccountId = userAccountId;
	}
}
