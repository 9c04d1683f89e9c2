package com.tapfortap;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * An Interstitial is a full screen ad that can be manually shown at any time.
 * 
 */
public class Interstitial {

    private static final String TAG = "com.tapfortap.Interstitial";

    // the static singleton instance
    private static Interstitial instance;

    /**
     * An interface for communicating ad loading events to the developer.
     */
    public interface InterstitialListener {

        /**
         * Callback invoked when an ad fails to load.
         * 
         * @param reason a description of the error
         */
        void onFail(String reason);

        /**
         * Callback invoked when the user dismisses the interstitial.
         */
        void onDismiss();
    }

    /**
     * Prepares an interstitial to be shown later. Use the singleton mode of {@link #isReady()},
     * {@link #show(Context)}, and {@link #setListener(InterstitialListener)} when using this method
     * to load an interstitial.
     * 
     * @param context the current activity
     */
    public static void prepare(Context context) {
        prepare(context, null);
    }

    /**
     * Prepares an interstitial to be shown later. Use the singleton mode of {@link #isReady()} and
     * {@link #show(Context)} when using this method to load an interstitial.
     * 
     * @param context the current activity
     * @param listener an object that implements {@link InterstitialListener} to receive loading
     *            events
     */
    public static void prepare(Context context, InterstitialListener listener) {
        // Only the first call's listener is kept; later calls reload the instance only if it is
        // marked stale.
        if (instance == null) {
            instance = new Interstitial(context, listener);
        } else {
            if (instance.stale) {
                instance.reload();
            }
        }
    }

    /**
     * Check if an ad is loaded and ready to be shown.
     * 
     * @return true if an ad is ready, false if not
     */
    public static boolean isPrepared() {
        return instance != null && instance.isReady();
    }

    /**
     * Shows the interstitial UI if an ad is loaded. If no ad is loaded, this method starts
     * downloading one to be shown immediately upon completion.
     * 
     * @param context the current activity
     */
    public static void show(Context context) {
        // Shows the singleton, creating and loading it first if needed, in which case it appears
        // once loading completes.
        prepare(context);
        instance.context = context.getApplicationContext();
        instance.show();
    }

    /**
     * Changes the current interstitial listener.
     * 
     * @param listener an object that implements {@link InterstitialListener} to receive loading
     *            events
     */
    public static void setListener(InterstitialListener listener) {
        if (instance != null) {
            instance.listener = listener;
        } else {
            Log.d(TAG, "ERROR: cannot set a listener before calling Interstitial.prepare(Context)");
        }
    }

    public static InterstitialListener getListener() {
        if (instance != null) {
            return instance.listener;
        } else {
            return null;
        }
    }

    static void onBackPressed() {
        if (instance != null && instance.listener != null) {
            instance.listener.onDismiss();
        }
    }

    private Context context;

    private InterstitialListener listener;
    private ImageCache imageCache;

    private Ad ad;
    private boolean showImmediately;
    private boolean bypassDismissListener;
    private boolean stale;
    private boolean loading;
    private boolean isReady = false;
    private final Object adLock = new Object();

    /**
     * Creates a new interstitial object with a listener for ad events. An interstitial can be reused
     * once it has been shown.
     * 
     * @param context the current activity
     * @param listener an object that implements {@link InterstitialListener} to receive loading
     *            events
     */
    public Interstitial(Context context, InterstitialListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        load();
    }

    /**
     * Creates a new interstitial. An interstitial can be reused once it has been shown.
     * 
     * @param context the current activity
     */
    public Interstitial(Context context) {
        this(context, null);
    }

    /**
     * Returns if the interstitial is ready to be shown.
     * 
     * @return true if an ad is loaded and ready, false otherwise.
     */
    public boolean isReady() {
        return isReady;
    }

    /**
     * Shows this interstitial.
     * 
     * @param bypassDismissListener if true then the {@link InterstitialListener#onDismiss()} method
     * is not invoked upon dismissing the interstitial UI
     */
    /* package */void show(boolean bypassDismissListener) {
        this.bypassDismissListener = bypassDismissListener;
        show();
    }

    /**
     * Shows this interstitial.
     */
    public void show() {
        // Without a ready ad this starts a load, or joins the one in progress, and shows as soon as
        // all images are resolved.
        if (!isReady) {
            showImmediately = true;
            load();
        } else {
            showImmediately = false;
            // After showing, the next ad is loaded right away so the instance is ready to reuse.
            TapForTap.showInterstitial(context, ad.json, bypassDismissListener);
            isReady = false;
            bypassDismissListener = false;
            reload();
        }
    }

    /* package */void reload() {
        synchronized (adLock) {
            ad = null;
        }
        stale = false;
        load();
    }

    /* package */void load() {
        // A null key reports failure on the main thread; a second call while a load is in progress
        // is ignored.
        final String key = TapForTap.getApiKey();
        // empty api key: quit
        if (key == null) {
            final String reason = "Cannot load an interstitial without a Tap for Tap API key. Call TapForTap.initialize() first.";
            if (listener != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFail(reason);
                    }
                });
            } else {
                Log.e(TAG, reason);
            }
            return;
        } else if (loading) {
            // the ad is already loading: quit
            return;
        }
        loading = true;
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("network", Utils.getNetwork(context)));
        nvps.add(new BasicNameValuePair("orientation", Utils.getOrientation(context)));
        final Request request = new Request("ad/interstitial", nvps, new RequestListener() {
            @Override
            public void onResult(String result, Map<String, String> times) {
                times.put("name", "interstitial");
                Utils.addRequestTimes(times);
                final List<String> urls = new ArrayList<String>();
                // The ad is replaced under adLock because image callbacks may edit ad.json on
                // other threads.
                synchronized (adLock) {
                    ad = new Ad(Utils.decodeLine(result));
                    urls.addAll(getImageUrls(ad.json));
                }
                // The latch counts one per image, and the ad is marked ready only after every
                // image has replied, locally or by its remote URL, or at once with no images.
                final CountDownLatch latch = new CountDownLatch(urls.size());
                final Object lock = new Object();
                for (final String url : urls) {
                    DiskImageCache.getImageCache(getCacheDir()).getPath(url, new DiskImageCache.DiskImageCacheListener() {
                        @Override
                        public void onFilePath(String path) {
                            synchronized (lock) {
                                synchronized (adLock) {
                                    // A reply equal to the URL means the download failed, so the
                                    // JSON keeps the remote address.
                                    if (!path.equals(url) && ad != null) {
                                        ad.json = replaceUrl(ad.json, url, "file://" + path);
                                    }
                                }
                                latch.countDown();
                                if (latch.getCount() <= 0) {
                                    isReady = true;
                                    loading = false;
                                    stale = false;
                                    if (showImmediately) {
                                        showImmediately = false;
                                        show();
                                    }
                                }
                            }
                        }

                    });
                }
                if (urls.isEmpty()) {
                    isReady = true;
                    loading = false;
                    if (showImmediately) show();
                }
            }

            @Override
            public void onFail(final String reason) {
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail(reason);
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to load interstitial: " + reason);
                }
                loading = false;
            }
        });
        // The request is started from the main thread's Handler.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                new RequestTask().execute(request);
            }
        });
    }

    /**
     * Reads the JSON text rather than parsing it: X is taken from each "image_url":"X", wherever
     * the member stands and with any spaces around its colon.
     */
    private List<String> getImageUrls(String json) {
        List<String> urls = new ArrayList<String>(10);
        Scanner scanner = new Scanner(json);
        while (scanner.findWithinHorizon("image_url\"\\s*:\\s*\"([^\"]*)\"", 0) != null) {
            urls.add(scanner.match().group(1));
        }
        return urls;
    }

    private String replaceUrl(String json, String url, String path) {
        return json.replace(url, path);
    }

    private ImageCache getImageCache() {
        if (imageCache == null) {
            File cacheDir = getCacheDir();
            if (cacheDir == null) {
                imageCache = ImageCache.getImageCache();
            } else {
                imageCache = DiskImageCache.getImageCache(cacheDir);
            }
        }
        return imageCache;
    }

    /**
     * Prefers external cache storage when it is mounted or built in, else internal cache storage,
     * with tft-cache below it.
     */
    private File getCacheDir() {
        File cacheDir = context.getCacheDir();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = context.getExternalCacheDir();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable()) {
                cacheDir = context.getExternalCacheDir();
            }
        }
        return new File(cacheDir, "tft-cache");
    }

}
