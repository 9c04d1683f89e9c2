package com.tapfortap;

import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

class DefaultWebActivityHelper implements WebActivityHelper {

    private static final String TAG = "com.tapfortap.DefaultWebActivityHelper";

    private TapForTapActivity activity;
    private Bundle extras;

    public DefaultWebActivityHelper() {
    }

    public DefaultWebActivityHelper(TapForTapActivity activity) {
        this.activity = activity;
    }

    public void setWebActivity(TapForTapActivity activity) {
        this.activity = activity;
    }

    public TapForTapActivity getActivity() {
        return activity;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    protected Bundle getExtras() {
        return extras;
    }

    public void onReady(TapForTapActivity activity, String url) {
        final Display display = activity.getWindowManager().getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        final float density = metrics.density;

        final int width;
        final int height;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            final Point size = new Point();
            // a new API method that gets rid of the deprecation warning
            display.getSize(size);
            width  = size.x;
            height = size.y;
        } else {
            // deprecated API methods
            width  = display.getWidth(); // deprecated
            height = display.getHeight(); // deprecated
        }

        // The casts truncate after dividing pixels by density: a 1080 by 1920 px screen at density
        // 3.0 passes 360 and 640 to fill.
        activity.getWebView()
            .loadUrl("javascript:fill(" + activity.getJson() + ","
                     + ((int) (width / density)) + ","
                     + ((int) (height / density)) + ")");
    }

    public boolean shouldOverrideUrlLoading(String url) {
        if(url.startsWith("tapfortap://")) {
            // replace strips every occurrence of the scheme text, not only the leading one.
            String rest = url.replace("tapfortap://","");
            String action = rest;
            Map<String, String> args = new HashMap<String, String>();
            if(rest.contains("?")) {
                action = rest.substring(0, rest.indexOf("?"));
                rest = rest.substring(rest.indexOf("?") + 1);
            }
            // If decoding throws, args stays the empty map, so later get calls return null.
            try {
                args = Utils.decodeLine(rest);
            }catch(Exception e) {
            }

            // The back action returns here, before any impression request is sent.
            if(action.equals("back")) {
                    activity.onBackPressed();
                    return true;            
            }

            // An impression_id argument sends a tap/<encoded id> request for any action other than
            // back, in addition to that action's own handling.
            if(args.containsKey("impression_id")) {
                String request_url = "";
                try {
                    request_url = "tap/" + URLEncoder.encode(args.get("impression_id"), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.d(TAG, "Failed to encode url");
                }
                new RequestTask().execute(new Request(request_url));
            }
            if(action.equals("impressions")) {
                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
                nvps.add(new BasicNameValuePair("impression_ids", args.get("impression_ids")));
                new RequestTask().execute(new Request("impressions", nvps));
            } else if(action.equals("pitch")) {
                TapForTap.showPitchPage(activity, args.get("json"));
            } else if(action.equals("web")) {
                // Only the exact string "true" opens the link in a new TapForTapActivity; a
                // missing or other value hands it to Utils.openUrl.
                String internal = "false";
                if(args.containsKey("internal")) {
                    internal = args.get("internal");
                }
                if(internal.equals("true")) {
                    Intent intent = new Intent(activity, TapForTapActivity.class);
                    intent.putExtra("url",args.get("url"));
                    activity.startActivity(intent);
                } else {
                    Utils.openUrl(activity, args.get("url"));
                }
            } else if(action.equals("app-wall")) {
                // With a json argument the wall is shown from that data; otherwise a new AppWall
                // is built for the activity.
                if(args.containsKey("json")) {
                    TapForTap.showAppWall(activity, args.get("json"), true);
                } else {
                    new AppWall(activity).show(true);
                }
            } else {
                Log.e(TAG, "error, unknown action: " + action + " (" + url + ")");
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean onBackPressed() {
        return false;
    }

}
