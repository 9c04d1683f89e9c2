/*
 * Static helpers that parse an ampersand-separated key=value string into a map, describe the
 * network and screen orientation as short strings, and open a URL through an ACTION_VIEW intent
 * with error reporting. They also keep one shared list of request-time maps. Adding and both clear
 * methods lock on that list, so a caller can read its size and later clear only that many entries
 * while entries added in between survive.
 */
package com.tapfortap;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Utils {
    private static final String TAG = "com.tapfortap.Utils";
    /**
     * Static, so every caller in the process shares it; entries stay in insertion order, oldest at
     * index 0.
     */
    private static final List<Map<String, String>> requestTimes =
            new ArrayList<Map<String, String>>();

    static Map<String, String> decodeLine(String s) {
        Map<String, String> data = new HashMap<String, String>();
        String[] params = TextUtils.split(s, "&");

        for (String param : params) {
            // A piece like "a=1=2" splits into {a,1,2} and only "1" is kept; a bare "b" maps to
            // the empty string.
            String[] parts = TextUtils.split(param, "=");

            try {
                String key = parts.length > 0 ? URLDecoder.decode(parts[0], "UTF-8") : "";
                String value = parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "";

                // Empty keys, as from "&&" or "=x", are skipped, and a repeated key keeps its last
                // value, e.g. "a=1&a=2" gives a=2.
                if (key.length() > 0) {
                    data.put(key, value);
                }
            } catch (UnsupportedEncodingException ignored) {
            }
        }

        return data;
    }

    static String getNetwork(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // With no active network the result is offline; types other than Wi-Fi and mobile give
        // unknown.
        if (networkInfo == null) {
            return "offline";
        }

        int networkType = networkInfo.getType();

        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return "cell";
        }

        return "unknown";
    }

    @SuppressWarnings("deprecation")
	static String getOrientation(Context context) {
    	/*
         * Surface.ROTATION_90 = 1: 1/4
         * Surface.ROTATION_180 = 2: 1/2
         * Surface.ROTATION_270 = 3: 3/4
         * Surface.ROTATION_0 = 0:
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	Display display =
                (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay());

        	switch (display.getRotation()) {
	            case Surface.ROTATION_0:
	            case Surface.ROTATION_180:
	                return "portrait";
	            case Surface.ROTATION_90:
	            case Surface.ROTATION_270:
	                return "landscape";
        	}
        } else {
        	Configuration config = context.getResources().getConfiguration();

            switch (config.orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    return "landscape";
                case Configuration.ORIENTATION_PORTRAIT:
                    return "portrait";
            }
        }

        // Reached when the value matches no case above, such as an undefined configuration
        // orientation.
        return "portrait";
    }

    static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            reportRedirectError(context, url, e);
        }
    }

    static void reportRedirectError(Context context, String url, Exception e) {
        // In the emulator a market link has no handler, so the user sees a notice instead of only
        // a log line.
        if (url.startsWith("market://") && Build.MODEL.equals("google_sdk")) {
            TapForTap.notify(context, "No Google Play", "This link normally goes to Google Play, but there is no Google Play app in the Android emulator.");
        } else if (e != null) {
            Log.d(TAG, "Failed to open url: " + url, e);
        } else {
            Log.d(TAG, "Failed to open url: " + url);
        }
    }

    static List<Map<String, String>> getRequestTimes() {
        // Returns the shared list itself, not a copy, and takes no lock.
        return requestTimes;
    }

    static void clearRequestTimes() {
    	synchronized (requestTimes) {
    		requestTimes.clear();
    	}
    }

    /**
     * The size check runs under the same lock as the removal, so an entry added meanwhile is kept.
     */
    static void clearRequestTimes(int size) {
    	synchronized (requestTimes) {
    		if (size == requestTimes.size()) {
    			// Java monitors are re-entrant, so this nested call does not block on the lock
    			// already held.
    			clearRequestTimes();
    		} else {
	    		// Drop the oldest entries from the front of the list.
	            for (int i = 0; i < size && !requestTimes.isEmpty(); i++) {
	                // E.g. size 3 with five entries removes the first three and keeps the two
	                // newest.
	                requestTimes.remove(0);
	            }
    		}
    	}
    }

    static void addRequestTimes(Map<String, String> item) {
    	synchronized (requestTimes) {
    		requestTimes.add(item);
    	}
    }
}
