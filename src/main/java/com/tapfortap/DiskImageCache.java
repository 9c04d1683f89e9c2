package com.tapfortap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

/**
 * A DiskImageCache is an ImageCache that caches files on disk.
 * 
 */
class DiskImageCache extends ImageCache {

    private final static String TAG = "com.tapfortap.DiskImageCache";

    private int diskHits = 0;
    private int diskMisses = 0;
    private File cacheDir;

    /**
     * An interface for receiving the file path of the requested image.
     */
    interface DiskImageCacheListener {

        /**
         * Callback invoked when the file path is ready.
         * 
         * @param path the path to the cached file
         */
        void onFilePath(String path);

    }

    /**
     * Shared instance; whichever cacheDir and maxSize the first call passes are kept, and later
     * arguments are ignored.
     */
    private static DiskImageCache instance;

    /**
     * Gets an instance of the DiskImageCache using the default maximum size of 100.
     * If you wish to specify the maximum number of images to cache, then use
     * {@link #getImageCache(File, int)} for the first call.
     * 
     * @param cacheDir the cache directory
     * @return a cache instance ready for use
     */
    public static DiskImageCache getImageCache(File cacheDir) {
        return getImageCache(cacheDir, DEFAULT_MAX_SIZE);
    }

    /**
     * Gets an instance of the DiskImageCache with a given maximum size.
     * 
     * @param cacheDir the cache directory
     * @param maxSize the maximum number of items in the cache
     * @return a cache instance ready for use
     */
    public static DiskImageCache getImageCache(File cacheDir, int maxSize) {
        if (instance == null) {
            instance = new DiskImageCache(cacheDir, maxSize);
        }
        return instance;
    }

    /**
     * Creates a new disk image cache with a default maximum size of 100.
     * 
     * @param cacheDir the cache directory
     */
    public DiskImageCache(File cacheDir) {
        this(cacheDir, DEFAULT_MAX_SIZE);
    }

    /**
     * Creates a new disk image cache.
     * 
     * @param cacheDir the cache directory
     * @param maxSize the maximum number of items to store in the cache
     */
    public DiskImageCache(File cacheDir, int maxSize) {
        // Creates the directory before the first listing and trims leftover files from earlier
        // runs down to maxSize.
        super(maxSize);
        cacheDir.mkdirs();
        this.cacheDir = cacheDir;
        trim();
    }

    /**
     * Clears the memory map and deletes every file in cacheDir, including files this cache did not
     * write.
     */
    @Override
    public void evictAll() {
        super.evictAll();
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    @Override
    public void dumpStatsHeader() {
        Log.d(TAG, ">>> DiskImageCache(" + cacheDir + ", " + maxSize + ")");
    }

    @Override
    public void dumpStatsBody() {
        super.dumpStatsBody();
        Log.d(TAG, ">>> disk hits:     " + diskHits);
        Log.d(TAG, ">>> disk misses:   " + diskMisses);
    }

    /**
     * Provides the path to a cached file given the URL.
     * 
     * @param url the URL of the image to load
     * @param listener the listener to receive the path
     */
    public void getPath(final String url, final DiskImageCacheListener listener) {
        // The listener is called synchronously on a disk hit, and on the fetch thread otherwise.
        final File file = cacheFile(getKey(url));
        if (file.exists()) {
            listener.onFilePath(file.getAbsolutePath());
        } else {
            internalGet(url, new ImageCacheListener() {
                @Override
                public void onBitmapReady(String url, Bitmap bitmap) {
                    listener.onFilePath(file.getAbsolutePath());
                }

                @Override
                public void onBitmapFailed(String url, String reason) {
                    // fall back to the remote URL
                    listener.onFilePath(url);
                }
            });
        }
    }

    @Override
    protected void internalGet(String url, ImageCacheListener listener) {
        String key = getKey(url);
        Bitmap bitmap = readBitmapFromDisk(key);
        if (bitmap != null) {
            diskHits += 1;
            cache.put(key, new CacheItem(key, bitmap, new Date().getTime()));
            evictOldest();
            listener.onBitmapReady(url, bitmap);
        } else {
            diskMisses += 1;
            super.internalGet(url, listener);
        }
    }

    @Override
    protected void remove(String key) {
        super.remove(key);
        File file = cacheFile(key);
        if (file.exists()) {
            file.delete();
        }
    }

    private Bitmap readBitmapFromDisk(String key) {
        File file = cacheFile(key);
        if (file.exists()) {
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } else {
            return null;
        }
    }

    /**
     * Writes at quality 100; PNG ignores the quality value anyway. A failed open only logs,
     * leaving the image in memory only.
     */
    private void writeBitmapToDisk(String key, Bitmap bitmap) {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(cacheFile(key));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Cannot cache the file.", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }

    private File cacheFile(String key) {
        return new File(cacheDir, key);
    }

    @Override
    protected void put(String key, Bitmap bitmap) {
        super.put(key, bitmap);
        writeBitmapToDisk(key, bitmap);
    }

    /**
     * Keeps the newest maxSize files by modification time, e.g. 105 files with maxSize 100 deletes
     * the 5 oldest.
     */
    private void trim() {
        File[] files = cacheDir.listFiles();
        if (files == null || files.length <= maxSize) {
            return;
        }

        // sort the files by their last modified time, oldest first
        Comparator<File> comparator = new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long l1 = f1.lastModified();
                long l2 = f2.lastModified();
                return l1 < l2 ? -1 : l1 == l2 ? 0 : 1;
            }
        };
        Arrays.sort(files, comparator);

        int end = files.length - maxSize;
        for (int i = 0; i < end; i++) {
            evicted += 1;
            files[i].delete();
        }

    }
}
