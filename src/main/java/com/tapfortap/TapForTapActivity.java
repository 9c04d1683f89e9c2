package com.tapfortap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * An Activity that holds a simple WebView. This class should not be used
 * directly, it just holds ad interstitials and opens the market app.
 * 
 */
public class TapForTapActivity extends Activity {

	private static final String TAG = TapForTapActivity.class.getName();

	private WebView webView;
	private WebActivityHelper helper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layout = new LinearLayout(this);

		webView = new WebView(this);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);

		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Handle external links
		webView.setWebViewClient(new MyWebViewClient());
		
		// Handle alerts
		webView.setWebChromeClient(new MyWebChromeClient());

		// Load the HTML data or just a URL
		if (hasHtml()) {
			// A null base URL loads the page as about:blank, which onPageFinished checks for.
			webView.loadDataWithBaseURL(null, getHtml(), "text/html", "UTF-8",
					null);
		} else {
			webView.loadUrl(getUrl());
		}
		
		layout.addView(webView);

		setContentView(layout);
	}
	
	@Override
    public void onBackPressed() {
		// The helper may consume the back press and keep the activity open.
		if (getHelper().onBackPressed())
			return;
		super.onBackPressed();
	}
	
	/** Returns web view URL */
	public String getUrl() {
		// Assumes the intent has extras, as showHTMLWebActivity always gives.
		return getIntent().getExtras().getString("url");
	}

	/** Whether HTML is included in the Extras with key "html" */
	public boolean hasHtml() {
		return getIntent().getExtras().containsKey("html");
	}
	
	/** Returns web view HTML content */
	public String getHtml() {
		return getIntent().getExtras().getString("html");
	}

	/** Returns JSON data */
	public String getJson() {
		return getIntent().getExtras().getString("json");
	}
	
	/** Returns WebView */
	public WebView getWebView() {
		return webView;
	}
	
	/**
	 * Finds and returns a helper object that can interact with the WebView
	 */
	public WebActivityHelper getHelper() {

		// Created once. The class named in "helper-class" needs a public no-argument constructor;
		// if lookup or creation fails, the default helper is used.
		if (helper == null) {
			String className = getIntent().getExtras()
					.getString("helper-class");
			if (className != null) {
				try {
					Class<?> helperClass = Class.forName(className);
					helper = (WebActivityHelper) helperClass.newInstance();
				} catch (InstantiationException e) {
					Log.d(TAG, "invalid helper class", e);
				} catch (IllegalAccessException e) {
					Log.d(TAG, "invalid helper class", e);
				} catch (ClassNotFoundException e) {
					Log.d(TAG, "invalid helper class", e);
				}
			}

			if (helper == null) {
				helper = new DefaultWebActivityHelper(this);
			}
			helper.setWebActivity(this);
			helper.setExtras(getIntent().getExtras());
		}
		return helper;
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Don't override the base URL
			if (url.equals(getUrl()))
				return false;

			// Store links are passed to Utils.openUrl instead of being loaded in the WebView.
			if (url.startsWith("market://") || url.contains("play.google.com")) {
				Utils.openUrl(TapForTapActivity.this, url);
				return true;
			}
			
			if (getHelper().shouldOverrideUrlLoading(url)) {
				return true;
			}

			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			
			// Have helper optionally take action on first page ready callback
			if ((hasHtml() && url.equals("about:blank"))
					|| (getUrl() != null && getUrl().equals(url))) {
				if (getHelper() != null)
					getHelper().onReady(TapForTapActivity.this, url);
			}
			
			super.onPageFinished(view, url);
		}
	}

	private class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Log.d(TAG, "JS alert from " + url + ": " + message);
			return super.onJsAlert(view, url, message, result);
		}
	}
}
