package com.tapfortap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An ImageCache is an in-memory cache of images.
 */
class ImageCache {

    private static final String TAG = "com.tapfortap.ImageCache";

    protected static final int DEFAULT_MAX_SIZE = 100;

    static class CacheItem {

        public String key;
        public Bitmap bitmap;
        public long timestamp;

        public CacheItem(String key, Bitmap bitmap, long timestamp) {
            this.key = key;
            this.bitmap = bitmap;
            this.timestamp = timestamp;
        }
    }

    interface ImageCacheListener {

        public void onBitmapReady(String url, Bitmap bitmap);

        public void onBitmapFailed(String url, String reason);

    }

    /**
     * Shared instance; the first caller's maxSize is kept.
     */
    protected static ImageCache instance = null;

    protected Map<String, CacheItem> cache;
    protected int maxSize;

    protected int added = 0;
    protected int removed = 0;
    protected int evicted = 0;
    protected int gets = 0;
    protected int memoryHits = 0;
    protected int memoryMisses = 0;

    /**
     * Gets an instance of ImageCache.
     * 
     * @return an instance of the image cache
     */
    public static ImageCache getImageCache() {
        return getImageCache(DEFAULT_MAX_SIZE);
    }

    /**
     * Gets an instance of ImageCache.
     * 
     * @return an instance of the image cache
     */
    public static ImageCache getImageCache(int maxSize) {
        if (instance == null) {
            instance = new ImageCache(maxSize);
        }
        return instance;
    }

    /**
     * Creates a new image cache with a default maximum size.
     */
    public ImageCache() {
        this(DEFAULT_MAX_SIZE);
    }

    /**
     * Creates a new image cache with a given maximum size.
     * 
     * @param maxSize the maximum number of items to store in the cache; all additional items will be
     *            evicted automatically
     */
    public ImageCache(int maxSize) {
        this.maxSize = maxSize;
        this.cache = Collections.synchronizedMap(new HashMap<String, ImageCache.CacheItem>());
    }

    /**
     * Gets an image given an image URL.
     * 
     * @param url the image URL
     * @param listener a listener that will be notified of success or failure
     */
    public void get(final String url, final ImageCacheListener listener) {
        gets += 1;
        final String key = getKey(url);

        if (cache.containsKey(key)) {
            memoryHits += 1;
            listener.onBitmapReady(url, cache.get(key).bitmap);
        } else {
            memoryMisses += 1;
            internalGet(url, listener);
        }
    }

    /**
     * Removes all items from the cache.
     */
    public void evictAll() {
        this.cache = Collections.synchronizedMap(new HashMap<String, ImageCache.CacheItem>());
    }

    /**
     * Removes an item from the cache.
     * 
     * @param url the url of the image to remove
     */
    protected void remove(String url) {
        final String key = getKey(url);
        if (cache.containsKey(key)) {
            removed += 1;
            cache.remove(key);
        }
    }

    /**
     * Gets the current size of the cache.
     * 
     * @return the number of items in the cache
     */
    public int size() {
        return cache.size();
    }

    /**
     * Writes cache statistics to the log.
     */
    public void dumpStats() {
        dumpStatsHeader();
        dumpStatsBody();
    }

    public void dumpStatsHeader() {
        Log.d(TAG, ">>> ImageCache(" + maxSize + ")");
    }

    public void dumpStatsBody() {
        Log.d(TAG, ">>> added:         " + added);
        Log.d(TAG, ">>> removed:       " + removed);
        Log.d(TAG, ">>> evicted:       " + evicted);
        Log.d(TAG, ">>> gets:          " + gets);
        Log.d(TAG, ">>> memory hits:   " + memoryHits);
        Log.d(TAG, ">>> memory misses: " + memoryMisses);
    }

    protected void internalGet(String url, ImageCacheListener listener) {
        fetchBitmap(url, listener);
    }

    /**
     * put does not evict by itself, so the memory map can grow past maxSize until evictOldest
     * runs.
     */
    protected void put(String key, Bitmap bitmap) {
        added += 1;
        cache.put(key, new CacheItem(key, bitmap, new Date().getTime()));
    }

    /**
     * Drops the entries with the oldest timestamps until size equals maxSize, e.g. 103 entries
     * with maxSize 100 removes 3.
     */
    protected void evictOldest() {
        if (cache.size() <= maxSize) {
            return;
        }
        List<CacheItem> items = new ArrayList<ImageCache.CacheItem>();
        items.addAll(cache.values());

        // sort the items by their timestamp, oldest first
        Comparator<CacheItem> comparator = new Comparator<CacheItem>() {
            @Override
            public int compare(CacheItem item1, CacheItem item2) {
                long t1 = item1.timestamp;
                long t2 = item2.timestamp;
                return t1 < t2 ? -1 : t1 == t2 ? 0 : 1;
            }
        };
        Collections.sort(items, comparator);

        int end = items.size() - maxSize;
        for (int i = 0; i < end; i++) {
            evicted += 1;
            remove(items.get(i).key);
        }
    }

    /**
     * Strips characters that are not allowed in file names, so the key doubles as the disk file
     * name; different URLs can end up with the same key.
     */
    protected String getKey(String url) {
        return url.replaceAll("[\\\\/:\"*?<>|]+", "");
    }

    protected void fetchBitmap(final String url, final ImageCacheListener listener) {
        fetchBitmap(url, listener, true);
    }

    /**
     * Downloads on a new thread, so the listener runs off the main thread. If decoding throws, it
     * tries once more with retry set to false.
     */
    protected void fetchBitmap(final String url, final ImageCacheListener listener, final boolean retry) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream input = null;
                try {
                    URL imageUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    input = connection.getInputStream();
                } catch (IOException e) {
                    Log.d(TAG, "Failed to fetch image at " + url + ".", e);
                    // After a connection failure input stays null, so the block below is skipped
                    // and onBitmapFailed is reported only once.
                    listener.onBitmapFailed(url, "network error");
                }
                if (input != null) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = BitmapFactory.decodeStream(input);
                    } catch (Exception e) {
                        if (retry) {
                            fetchBitmap(url, listener, false);
                            return;
                        }
                    } finally {
                        try {
                            input.close();
                        } catch (IOException e) {
                            // ignore
                        }
                    }
                    if (bitmap != null) {
                        final String key = getKey(url);
                        put(key, bitmap);
                        listener.onBitmapReady(url, bitmap);
                    } else {
                        listener.onBitmapFailed(url, "network error");
                    }
                }
            }
        }).start();
    }

}
