/*
 * Checks DiskImageCache. getPath answers through a callback with a local file path, and a second
 * cache on the same directory finds the file without a new download. A failed download answers
 * with the URL itself, and the size limit keeps the newest files and items.
 */
package com.tapfortap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import adserver.AdServer;

public class ImageCacheTest extends SdkTestBase {

	/**
	 * The answer may come later, so await runs until the first one arrives.
	 */
	String pathOf(DiskImageCache cache, String url) {
		List<String> paths = new ArrayList<String>();
		cache.getPath(url, paths::add);
		await(() -> !paths.isEmpty());
		return paths.get(0);
	}

	@Test
	public void anImageIsFetchedOnceThenReadFromDisk() {
		File dir = new File(activity.getCacheDir(), "images");
		String url = AdServer.BASE + "/images/app1.png";
		String path = pathOf(new DiskImageCache(dir), url);
		assertEquals(new File(dir, "httpdev.adsdk.example4004imagesapp1.png").getAbsolutePath(), path);
		assertEquals(1, received("images/").size());
		// A new instance makes no second request, so the file already on disk is reused.
		assertEquals(path, pathOf(new DiskImageCache(dir), url));
		assertEquals(1, received("images/").size());
	}

	@Test
	public void aFailedDownloadAnswersWithTheRemoteUrl() {
		String url = AdServer.BASE + "/images/missing.png";
		assertEquals(url, pathOf(new DiskImageCache(activity.getCacheDir()), url));
	}

	@Test
	public void trimAndEvictOldestKeepTheNewest() throws Exception {
		File dir = new File(activity.getCacheDir(), "trimmed");
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			File file = new File(dir, "f" + i);
			file.createNewFile();
			file.setLastModified(1000000L * (i + 1));
		}
		// A limit of 2 trims the directory at once, and f0, last modified at 1000000 ms, is the
		// oldest and goes.
		DiskImageCache cache = new DiskImageCache(dir, 2);
		List<String> left = Arrays.asList(dir.list());
		assertEquals(2, left.size());
		assertFalse(left.contains("f0"));

		Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		for (int i = 3; i >= 1; i--) {
			// Items are added newest first, yet evictOldest drops f1, so age comes from the third
			// argument, not insertion order.
			cache.cache.put("f" + i, new ImageCache.CacheItem("f" + i, bitmap, i));
		}
		cache.evictOldest();
		assertEquals(2, cache.size());
		assertFalse(cache.cache.containsKey("f1"));
		assertFalse(new File(dir, "f1").exists());
		assertTrue(cache.cache.containsKey("f3"));
	}
}
