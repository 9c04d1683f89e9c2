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

/**
 * A class for showing the Tap for Tap app wall.
 */
public class AppWall {
    private static final String TAG = "com.tapfortap.AppWall";
    private Context context;
    private AppWallListener listener;
    private ImageCache imageCache;

    private boolean loading;
    private Ad ad;
    private boolean stale;
    private boolean showImmediately;
    private boolean bypassDismissListener;

    private boolean isReady = false;
    private final Object adLock = new Object();

    /**
     * A single shared wall is used by the static prepare/show methods; the public constructors
     * create separate walls.
     */
    private static AppWall instance;

    public static void prepare(Context context) {
        prepare(context, null);
    }

    /**
     * Prepares an app wall for later use.
     * @param context the Context that should display the app wall
     * @param listener the listener to receive app wall events
     */
    public static void prepare(Context context, AppWallListener listener) {
        if (instance == null) {
            instance = new AppWall(context, listener);
        } else if (instance.stale) {
            instance.reload();
        }
    }

    public static boolean isPrepared() {
        return instance != null && instance.isReady();
    }

    /**
     * Shows an app wall. This will either show a previously prepared app wall, or load and show a
     * new app wall immediately. This is the recommended method for displaying an app wall - call
     * {@link #prepare(Context)} or {@link #prepare(Context, AppWallListener)} before calling this
     * method for the best experience.
     * @param context the Context that should display the app wall
     */
    public static void show(Context context) {
        prepare(context);
        // The application context is stored so that the singleton does not keep a reference to a
        // short-lived Activity.
        instance.context = context.getApplicationContext();
        instance.show();
    }

    /**
     * Sets the listener that will receive events for the singleton app wall instance - cannot be
     * used until {@link #prepare(Context)} or {@link #prepare(Context, AppWallListener)} are called.
     * @param listener the listener to receive app wall events
     */
    public static void setListener(AppWallListener listener) {
        if (instance != null) {
            instance.listener = listener;
        } else {
            Log.d(TAG, "ERROR: cannot set a listener before calling AppWall.prepare(Context)");
        }
    }

    /**
     * Returns the listener for the singleton app wall instance.
     * @return the listener or null if not set
     */
    public static AppWallListener getListener() {
        return instance != null ? instance.listener : null;
    }

    static void onBackPressed() {
        if (instance != null && instance.listener != null) {
            instance.listener.onDismiss();
        }
    }

    /**
     * Creates a new app wall.
     * @param context the Context that should display the app wall
     * @param listener the listener to receive app wall events
     */
    public AppWall(final Context context, AppWallListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        load();
    }

    /**
     * Creates a new app wall with no listener.
     * @param context the Context that should display the app wall
     */
    public AppWall(Context context) {
        this(context, null);
    }

    public boolean isReady() {
        return isReady;
    }

    void show(boolean bypassDismissListener) {
        this.bypassDismissListener = bypassDismissListener;
        show();
    }

    public void show() {
        // Until an ad and its images are ready, the request is deferred: showImmediately makes the
        // load callback call show again.
        if (!isReady) {
            // Not ready, so load and show when ready
            showImmediately = true;
            load();
        } else {
            showImmediately = false;
            isReady = false;
            TapForTap.showAppWall(context, ad.json, bypassDismissListener);
            bypassDismissListener = false;
            // After showing, the wall immediately starts loading the next one, so a later show is
            // ready sooner.
            reload();
        }
    }

    void reload() {
        synchronized (adLock) {
            ad = null;
        }
        stale = false;
        load();
    }

    void load() {
        String apiKey = TapForTap.getApiKey();

        if (apiKey == null) {
            final String message = "Cannot load the app wall without a Tap for Tap API key. Call TapForTap.initialize() first.";

           if (listener != null) {
               Handler handler = new Handler(Looper.getMainLooper());
               handler.post(new Runnable() {
                   public void run() {
                       listener.onFail(message);
                   }
               });
           }

			Log.e(TAG, message);

            return;
        }

        // Calls are ignored while a load is in progress; the loading flag clears on failure or
        // once every image has resolved.
        if (loading) return;

        loading = true;

        final Request request = new Request("ad/app-wall", new RequestListener() {
            public void onResult(String result, Map<String, String> requestTimes) {
                requestTimes.put("name", "app-wall");
                Utils.addRequestTimes(requestTimes);

                List<String> imageUrls;

                synchronized (adLock) {
                    ad = new Ad(Utils.decodeLine(result));
                    imageUrls = getImageUrls(ad.json);
                }
				
				// Ready is set only after every image URL has produced a local path, or at once when
				// there are no image URLs.
				final CountDownLatch latch = new CountDownLatch(imageUrls.size());
				final Object lock = new Object();
                for (final String imageUrl : imageUrls) {
                    DiskImageCache.getImageCache(getCacheDir()).getPath(imageUrl, new DiskImageCache.DiskImageCacheListener() {
                        @Override
                        public void onFilePath(String path) {
                        	synchronized (lock) {
                                synchronized (adLock) {
                                    // A path equal to the original URL means no local copy exists,
                                    // so the remote URL is kept in the JSON.
                                    if (!path.equals(imageUrl) && ad != null) {
                                        ad.json = replaceUrl(ad.json, imageUrl, "file://" + path);
                                    }
                                }

                                latch.countDown();

                                // The shared lock makes the countdown and the final readiness step
                                // run exactly once across concurrent callbacks.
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
                if (imageUrls.isEmpty()) {
                    isReady = true;
                    loading = false;
                    if (showImmediately) show();
                }
            }
            
            public void onFail(final String reason) {
                if (listener != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onFail(reason);
                        }
                    });
                } else {
                    Log.e(TAG, "Failed to show app wall: " + reason);
                }

                loading = false;
            }
        });
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                new RequestTask().execute(request);
            }
        });
    }
    
    private List<String> getImageUrls(String json) {
        List<String> urls = new ArrayList<String>(10);
        
        Scanner scanner = new Scanner(json);
        
        while (scanner.findWithinHorizon("image_url\"\\s*:\\s*\"([^\"]*)\"", 0) != null) {
            urls.add(scanner.match().group(1));
        }
        
        return urls;
    }
    
    private String replaceUrl(String json, String oldUrl, String newUrl) {
        // Replaces every occurrence of the URL in the JSON, not only the image_url field.
        return json.replace(oldUrl, newUrl);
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
    
    private File getCacheDir() {
        File cacheDir = context.getCacheDir();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            String state = Environment.getExternalStorageState();

            if (state.equals(Environment.MEDIA_MOUNTED)) {
                cacheDir = context.getExternalCacheDir();

            }  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable()) {
                cacheDir = context.getExternalCacheDir();
            }
        }

        return new File(cacheDir, "tft-cache");
    }

    /**
     * A listener for app wall events.
     */
    public interface AppWallListener {
        /**
         * Called when the app wall was dismissed
         */
        void onDismiss();

        /**
         * Called when an app wall failed to show or load
         */
        void onFail(String reason);
    }
}
