/*
 * Runs one POST to the ad server on a background thread and hands the outcome to the request's
 * listener on the main thread. doInBackground adds fixed SDK and device parameters to the
 * request's params, plus any timing records Utils has saved. It sends them form-encoded and parses
 * a line-based reply, passing asset lines to AssetManager and returning the remaining lines.
 * failureReason and requestTimes are kept in fields so that onPostExecute can later choose between
 * onResult and onFail.
 */
package com.tapfortap;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * An Android task which makes a POST request to the Tap for Tap servers.
 */
class RequestTask extends AsyncTask<Request, Integer, String> {

    private static final String TAG = RequestTask.class.getName();

	/**
	 * Text handed to onFail; it stays "network error" unless an initialization, server-supplied or
	 * encoding reason replaces it.
	 */
	private String failureReason;
	private Request request;
	/**
	 * Millisecond timestamps passed to onResult; request_finish is only added once the server has
	 * answered with a 200 status.
	 */
	Map<String, String> requestTimes;

	public RequestTask() {
		super();
		failureReason = "network error";
	}

	@Override
	protected String doInBackground(Request... args) {

		AssetManager manager = AssetManager.getManager();
		// TapForTap.initialize and AssetManager.createManager must both have run; otherwise
		// nothing is sent, and onFail receives this reason.
		if (!TapForTap.hasContext() || manager == null) {
			failureReason = "Tap for Tap is not initialized";
			return null;
		}

		requestTimes = Collections.synchronizedMap(new HashMap<String, String>());
		requestTimes.put("request_start", System.currentTimeMillis() + "");

		// Only the first argument is used, and its params list is appended to in place, so
		// executing the same Request again adds every parameter a second time.
		request = args[0];

		if (TapForTap.testMode) {
			request.params.add(new BasicNameValuePair("test", "true"));
		}

		request.params.add(new BasicNameValuePair("platform_id", "android"));
		request.params.add(new BasicNameValuePair("api_key", TapForTap
				.getApiKey()));
		request.params.add(new BasicNameValuePair("bundle_id", TapForTap
				.getPackageName()));
		request.params.add(new BasicNameValuePair("sdk_version",
				TapForTap.SDK_VERSION));
		request.params.add(new BasicNameValuePair("asset_version", manager
				.getVersion()
				+ ""));
		request.params.add(new BasicNameValuePair("plugin", TapForTap.plugin
				+ ""));
		request.params.add(new BasicNameValuePair("plugin_version",
				TapForTap.pluginVersion + ""));

		request.params.addAll(TapForTap.getDeviceInfo());

		// Add past request times, if any
		int rtIndex = 0;
		// Works on a copy whose size is later passed to Utils.clearRequestTimes, which counts null
		// entries even though they are skipped here. Each record i is sent as fields such as
		// request_times[0][platform]=android and request_times[0][name]=check-in.
		List<Map<String, String>> times = new ArrayList<Map<String, String>>(
				Utils.getRequestTimes());
		for (Map<String, String> rt : times) {
			if (rt == null)
				continue;
			request.params.add(new BasicNameValuePair("request_times["
					+ rtIndex + "][platform]", "android"));
			for (String key : rt.keySet()) {
				request.params.add(new BasicNameValuePair("request_times["
						+ rtIndex + "][" + key + "]", rt.get(key)));
			}
			rtIndex++;
		}

		HttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(TapForTap.urlFor(request.path));

		HttpResponse httpResponse = null;
		try {
			// If building the entity or executing the request throws, httpResponse stays null and
			// control falls to the branch that only logs.
			httpPost.setEntity(new UrlEncodedFormEntity(request.params, "UTF-8"));

			if (!httpPost.containsHeader("Accept-Encoding"))
				httpPost.addHeader("Accept-Encoding", "gzip");

			httpResponse = httpClient.execute(httpPost);

		} catch (ClientProtocolException e) {
			Log.d(TAG, "Failed to request " + request.path, e);
		} catch (IOException e) {
			Log.d(TAG, "Failed to request " + request.path, e);
		}

		// Any other outcome returns null, so onFail receives the default network error.
		if (httpResponse != null
				&& httpResponse.getStatusLine().toString().contains("200")) {

			requestTimes.put("request_finish", System.currentTimeMillis() + "");

			InputStream input = null;
			InputStream inputStream = null;
			InputStreamReader reader = null;
			BufferedReader res = null;
			try {
				input = httpResponse.getEntity().getContent();
				Header contentEncoding = httpResponse
						.getFirstHeader("Content-Encoding");

				if (contentEncoding != null
						&& contentEncoding.getValue().equalsIgnoreCase("gzip"))
					inputStream = new GZIPInputStream(input);

				reader = new InputStreamReader(
						(inputStream != null) ? inputStream : input, "UTF-8");
				res = new BufferedReader(reader, 8192);

				List<String> lines = new ArrayList<String>();
				String tmpLine;
				while ((tmpLine = res.readLine()) != null) {
					lines.add(tmpLine);
				}

				// Clear locally saved request times since they were sent
				Utils.clearRequestTimes(times.size());

				List<String> body = new ArrayList<String>();

				// The first line is the status: "ok" means success, and any other value or an
				// empty body means failure.
				String result = "fail";

				if (lines.size() > 0 && lines.get(0) != null) {
					result = lines.get(0);
				}

				if (result.equals("ok")) {
					for (String line : lines) {
						if (line == null || line.trim().equals("")
								|| line.equals("ok"))
							continue;

						// Assets lines update the asset manager and are left out of the result
						if (line.startsWith("assets")) {
							// Offset 7 skips the "assets " prefix, so "assets 12 a=b" yields
							// version 12, and "a=b" goes to Utils.decodeLine. The line needs a
							// space after the version, and the version must parse as an int.
							int start = 7;
							int divider = line.indexOf(" ", start);

							int assetVersion = Integer.parseInt(line.substring(
									start, divider));
							Map<String, String> assets = Utils
									.decodeLine(line.substring(divider + 1));

							AssetManager.getManager().update(assetVersion,
									assets);
						} else {
							body.add(line);
						}
					}
					// Join the remaining lines into the result
					return TextUtils.join("\n", body);
				}

				// On failure, the second line carries the reason: "reason=bad%20key" has its
				// prefix removed and is URL-decoded to "bad key". With no second line, the earlier
				// reason is kept.
				if (lines.size() > 1) {
					failureReason = URLDecoder.decode(lines.get(1).replace(
							"reason=", ""), "UTF-8");
				}

				Log.d(TAG, "failed to request " + request.path + ": "
						+ failureReason);

			} catch (UnsupportedEncodingException e) {
				Log.d(TAG, "Failed to request " + request.path, e);
				failureReason = "encoding error";
			} catch (IOException e) {
				Log.d(TAG, "Failed to request " + request.path, e);
			} finally {
				try {
					if (input != null)
						input.close();
					if (inputStream != null)
						inputStream.close();
					if (reader != null)
						reader.close();
					if (res != null)
						res.close();
				} catch (IOException e) {
				}
			}
		} else {
			Log.d(TAG, "Failed to request " + request.path);
		}

		return null;
	}

	@Override
	protected void onPostExecute(String html) {
		// Runs on the main thread. When the task stopped before storing a request, or when no
		// listener is set, the outcome is dropped.
		if (request == null || request.listener == null)
			return;

		if (html != null) {
			if (request.listener != null)
				request.listener.onResult(html, requestTimes);
		} else {
			if (request.listener != null)
				request.listener.onFail(failureReason);
		}
	}
}
