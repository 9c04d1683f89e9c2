/*
 * Displays banner ads and refreshes them on a timer. Each timer task posts loadAdsWithApiKey to
 * the main thread, which either requests "ad/banner" or reschedules itself. Response lines become
 * Ad objects or a refresh delay. displayAds then fetches each ad's image through a shared image
 * cache. Once every image has arrived, the view redraws and tells the listener. onDraw lays the
 * bitmaps side by side, and onTouchEvent maps a tap to one ad and opens its target.
 */
package com.tapfortap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A view that displays Tap for Tap ads.
 */
public class AdView extends View {
    private static final String TAG = "com.tapfortap.AdView";
    /**
     * Timing map from the latest banner response; image start and finish times are added to it, it
     * is handed to Utils.addRequestTimes once, and then it is cleared to null.
     */
    private Map<String, String> requestTimes;

    /**
     * Ads currently shown, in left-to-right order; positions in this list are the indices that
     * getImage callbacks use to attach bitmaps.
     */
    private List<Ad> ads;
    /**
     * Static, so a single cache is shared by every AdView once the first view creates it.
     */
    private static ImageCache imageCache;
	/**
	 * Null means no load is scheduled; onDetachedFromWindow relies on this to decide whether
	 * loading should resume.
	 */
	private Timer refreshTimer;
	/**
	 * Counts image callbacks for the current ads; when it equals ads.size() the view redraws and
	 * reports onReceiveAd.
	 */
	private int bitmapsLoaded;
	private AdViewListener listener;
	private boolean stoppedOnDetach;
    /**
     * When false, ads are requested even if the view is hidden or the screen is off, and refresh
     * lines from the server are ignored.
     */
    public boolean autoRollover = true;

    /**
     * Create a new AdView
     *
     * @param context
     */
    public AdView(Context context) {
        super(context);
        // The first request runs one second later, from a timer task.
        loadAds();
    }

    /**
     * Create a new AdView
     *
     * @param context
     * @param apiKey Your Tap for Tap API key
     */
    public AdView(Context context, String apiKey) {
        this(context);
        // The API key is read only when the scheduled task runs, so initializing after
        // this(context) still lets that first load find it.
        TapForTap.initialize(context, apiKey);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAds();
    }

    /**
     * Load ads
     */
    public void loadAds() {
        getRefreshTimer().schedule(new RefreshTimerTask(), 1000);
    }

    /**
     * Call this method if you want to temporarily stop ads from being loaded. Unless you must do
     * this, you probably don't need to call it since ads are loaded automatically when appropriate.
     *
     * Calling {@link #loadAds()} after this will restart ad loading.
     */
    public void stopLoadingAds() {
        if (refreshTimer != null) {
            // A cancelled Timer accepts no new tasks, so the field is cleared and getRefreshTimer
            // creates a fresh one on the next schedule.
            getRefreshTimer().cancel();
            refreshTimer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Loading that stopped when the view left its window starts again when it is back.
        if (stoppedOnDetach) {
            stoppedOnDetach = false;
            loadAds();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Records whether loading was active, so reattaching resumes only loading that was running
        // before.
        stoppedOnDetach = refreshTimer != null;
        stopLoadingAds();
    }

    public AdViewListener getListener() {
        return listener;
    }

    public void setListener(AdViewListener l) {
        listener = l;
    }

	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
        int action = motionEvent.getAction();

        // Every event is consumed so the view keeps receiving the gesture; only the finger lifting
        // acts as a tap.
        if (action != MotionEvent.ACTION_UP) {
            return true;
        }

        if (ads == null) {
            return true;
        }

        if (ads.size() == 0) {
        	return true;
        }

        float x = motionEvent.getX();

        // The view is split by ad count and the left share picks the first ad, anything else the
        // second; for example, width 640 with two ads sends x below 320 to index 0.
        int adIndex = x < (getWidth() / ads.size()) ? 0 : 1;

        // With one ad the threshold is the full width, so only x at or past the right edge gives
        // 1, which is clamped back to 0.
        if (adIndex > ads.size() - 1) {
        	adIndex = ads.size() - 1;
        }

        Ad ad = ads.get(adIndex);

        if (ad != null) {
            didTapAd();

            // A tap report with "x,y" coordinates is sent only for ads that have an impression id;
            // navigation below happens either way.
            if (ad.hasTapPath()) {
                List<NameValuePair> parameters = new ArrayList<NameValuePair>();
                parameters.add(new BasicNameValuePair("coordinates", "" + motionEvent.getX() + "," + motionEvent.getY()));

                Request tapForTapRequest = new Request(ad.getTapPath(), parameters);
                new RequestTask().execute(tapForTapRequest);
            }

            // Pitch and app-wall targets open from the ad's JSON. Otherwise the url opens in
            // TapForTapActivity when internal, or through Utils.openUrl when not. With no url and
            // no known target, nothing opens.
            final String target = ad.target;
            if (target != null && target.equals("pitch")) {
                TapForTap.showPitchPage(getContext(), ad.json);
            } else if (target != null && target.equals("app-wall")) {
                TapForTap.showAppWall(getContext(), ad.json);
            } else if (ad.url != null) {
                if (ad.internal) {
                    Intent intent = new Intent(getContext(), TapForTapActivity.class);
                    intent.putExtra("url", ad.url);

                    getContext().startActivity(intent);
                } else {
                    Utils.openUrl(getContext(), ad.url);
                }
            }

        }

        return true;
	}

    @Override
    protected void onDraw(Canvas canvas) {
        if (ads == null) {
            super.onDraw(canvas);
        	return;
        }

        int maxWidth = getWidth();
        int maxHeight = getHeight();
        int previousLeftBound = 0;

        // Each ad is scaled into its width share at full height, and the next ad starts at the
        // right edge of the drawn bitmap. An ad without a bitmap advances by the whole view width,
        // so any ad after it starts at or beyond the right edge.
        for (Ad ad : ads) {
        	if (ad.bitmap != null) {
                Bitmap scaledBitmap = scale(ad.bitmap, ad.getWidth(maxWidth), maxHeight);
                canvas.drawBitmap(scaledBitmap, previousLeftBound, 0, null);

                previousLeftBound += scaledBitmap.getWidth();
        	} else {
        		previousLeftBound += maxWidth;
        	}
        }
    }
    
    private void loadAdsWithApiKey(String apiKey) {
        // No retry is scheduled here, so loading stays stopped until loadAds is called again.
        if (apiKey == null) {
            didFailToReceiveAd("Cannot load ads without a Tap for Tap API key. Call TapForTap.initialize() first.");
            return;
        }

    	// Any pending task is dropped so that only the branches below decide the next run.
    	getRefreshTimer().cancel();
    	refreshTimer = null;
    	
    	PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    	boolean isScreenOn = powerManager.isScreenOn();

        // && binds tighter than ||, so this reads (shown and screen on) or not autoRollover.
        boolean readyToDisplayAds = isShown() && isScreenOn || !autoRollover;

    	if (readyToDisplayAds) {
    		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("dimensions", getAdDimensions()));
            parameters.add(new BasicNameValuePair("coordinates", getAdCoordinates()));
            parameters.add(new BasicNameValuePair("opacity", getAdOpacity()));
            parameters.add(new BasicNameValuePair("network", Utils.getNetwork(getContext())));
            parameters.add(new BasicNameValuePair("orientation", Utils.getOrientation(getContext())));
            // Tells the server whether ads are already on screen.
            parameters.add(new BasicNameValuePair("has-ads", hasAds() ? "true" : "false"));

            final Request tapForTapRequest = new Request("ad/banner", parameters, new RequestListener() {
                @Override
                public void onResult(String result, Map<String, String> requestTimes) {
                    requestTimes.put("name", "banner");
                    AdView.this.requestTimes = requestTimes;

                    String[] lines = TextUtils.split(result, "\n");

                    List<Ad> ads = new ArrayList<Ad>();

                    for (String line : lines) {
                        // A line "refresh N" sets the delay in seconds until the next load, so
                        // "refresh 30" schedules 30000 ms; every other line is decoded into one
                        // Ad, in order.
                        if (line.startsWith("refresh")) {
                            if (autoRollover) {
                                long millis = Long.parseLong(line.replace("refresh ", "")) * 1000;
                                getRefreshTimer().schedule(new RefreshTimerTask(), millis);
                            }
                        } else {
                            ads.add(new Ad(Utils.decodeLine(line)));
                        }
                    }

                    // An empty list draws nothing and never reaches the bitmap count that triggers
                    // onReceiveAd.
                    displayAds(ads);
                }

                @Override
                public void onFail(String reason) {
                    // On a rate limit the current ads are displayed again, and their images
                    // refetched, instead of reporting a failure.
                    if (reason.equals("rate limit") && ads != null) {
                        // When rate-limited, keep showing the ads that are already loaded, if any.
                        displayAds(ads);
                    } else {
                        didFailToReceiveAd(reason);
                    }

                    // Every failure except an invalid key retries after 30 seconds; an invalid key
                    // stops loading.
                    if (!reason.equals("invalid api key")) {
                        getRefreshTimer().schedule(new RefreshTimerTask(), 30*1000);
                    }
                }
            });

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    new RequestTask().execute(tapForTapRequest);
                }
            });
    	} else {
    		// When not ready to show ads, checks again after 1 second while the screen is on, or
    		// after 5 seconds when it is off.
    		getRefreshTimer().schedule(new RefreshTimerTask(), isScreenOn ? 1000 : 5000);
    	}
    }

    private void didFailToReceiveAd(final String reason) {
        // The listener is checked again inside the posted runnable, because it may be cleared
        // before the post runs; without a listener the reason is only logged.
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onFailToReceiveAd(reason);
                    }
                }
            });
        } else {
            Log.e(TAG, "Failed to fill ads: " + reason);
        }
    }

    private void didReceiveAd() {
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onReceiveAd();
                    }
                }
            });
        }
    }

    private void didTapAd() {
        if (listener != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (listener != null) {
                        listener.onTapAd();
                    }
                }
            });
        }
    }

    private String getAdDimensions() {
    	return "" + getWidth() + "x" + getHeight();
    }

    private String getAdCoordinates() {
    	// Sent as top then left, in pixels within the parent.
    	return "" + getTop() + "x" + getLeft();
    }

    private String getAdOpacity() {
    	try {
            // Two decimals in the US locale keep a '.' separator, so 0.5 becomes "0.50"; where
            // getAlpha does not exist, the NoSuchMethodError falls back to full opacity.
            return String.format(Locale.US, "%1.2f", getAlpha());
		} catch (NoSuchMethodError e) {
			return "1.0";
		}
    }

    private boolean hasAds() {
        return ads != null && ads.size() > 0;
    }
    
    private void displayAds(List<Ad> ads) {
    	// The counter and list are reset before fetching, so callbacks count against the new list;
    	// i ties each image to its ad's position.
    	bitmapsLoaded = 0;
    	this.ads = ads;

    	int i = 0;

    	if (requestTimes != null) {
    		requestTimes.put("images_start", "" + System.currentTimeMillis());
    	}

    	for (Ad ad: ads) {
    		getImage(ad.imageUrl, i);
    		i += 1;
    	}
    }
    
    private void getImage(final String url, final int i) {
        getImageCache().get(url, new ImageCache.ImageCacheListener() {
            public void onBitmapReady(String url, final Bitmap bitmap) {
            	// Drops the result if the list has been cleared or replaced by one too short to
            	// hold index i.
            	if (ads == null || ads.size() < i + 1) return;

            	if (requestTimes != null) {
            		requestTimes.put("image_" + i + "_finish", "" + System.currentTimeMillis());
            	}

                // The ad and the counter change on the main thread, where onDraw and onTouchEvent
                // read them.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        Ad ad = ads.get(i);
                        if (ad != null) {
                            ad.bitmap = bitmap;
                        }
                        bitmapsLoaded += 1;

                        // On the last image the timings are submitted once and cleared, and then
                        // the view redraws before telling the listener.
                        if (bitmapsLoaded == ads.size()) {
                            if (requestTimes != null) {
                                requestTimes.put("images_finish", "" + System.currentTimeMillis());
                                Utils.addRequestTimes(requestTimes);
                                requestTimes = null;
                            }
                            invalidate();
                            didReceiveAd();
                        }
                    }
                });
            }
            
            public void onBitmapFailed(String url, String reason) {
                // The counter does not advance for a failed image, so this round never reaches the
                // redraw and onReceiveAd step.
                didFailToReceiveAd("failed to fetch image");
            }
        });
    }

    /**
     * Fits the bitmap inside the box while keeping its aspect ratio; the larger ratio decides the
     * bound. For example, 600x100 into 320x100 gives ratios 1.875 and 1, so the result is 320 wide
     * and (320/600)*100 = 53 high.
     */
    private Bitmap scale(Bitmap bitmap, int desiredWidth, int desiredHeight) {
        int scaledWidth, scaledHeight;

        float widthRatio = (float)bitmap.getWidth() / desiredWidth;
        float heightRatio = (float)bitmap.getHeight() / desiredHeight;

        if (widthRatio >= heightRatio) {
            scaledWidth = desiredWidth;
            scaledHeight = (int)(((float)scaledWidth / bitmap.getWidth()) * bitmap.getHeight());
        } else {
            scaledHeight = desiredHeight;
            scaledWidth = (int)(((float)scaledHeight / bitmap.getHeight()) * bitmap.getWidth());
        }

        // A size rounded down to zero returns the original bitmap, since createBitmap rejects zero
        // dimensions.
        if (scaledWidth == 0 || scaledHeight == 0) {
        	return bitmap; 
        }

        Bitmap scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);

        float ratioX = (float)scaledWidth / bitmap.getWidth();
        float ratioY = (float)scaledHeight / bitmap.getHeight();
        float middleX = scaledWidth / 2.0f;
        float middleY = scaledHeight / 2.0f;

        Matrix scaleMatrix = new Matrix();
        // Scaling about the target's centre maps the bitmap, which is drawn centred on that point,
        // exactly onto the full new bitmap.
        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.setMatrix(scaleMatrix);
        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }
    
    private ImageCache getImageCache() {
        // Built on first use and then shared by all AdView instances through the static field.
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
        // The internal cache is the default; external cache is used when storage is mounted, or,
        // on Gingerbread and later, when it is not removable. Either way the result is the
        // "tft-cache" subfolder.
        File cacheDir = getContext().getCacheDir();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        	String state = Environment.getExternalStorageState();

        	if (state.equals(Environment.MEDIA_MOUNTED)) {
        		cacheDir = getContext().getExternalCacheDir();

        	}  else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable()) {
        		cacheDir = getContext().getExternalCacheDir();
        	}
        }

        return new File(cacheDir, "tft-cache");
    }

    private Timer getRefreshTimer() {
        // Called again after a cancel, this creates a new timer because the old one is unusable.
        if (refreshTimer == null) {
        	refreshTimer = new Timer();
        }
        
        return refreshTimer;
    }
    
    /**
     * Timer tasks run on the timer's own thread, so each run posts the load to the main looper,
     * where the view state is read and changed.
     */
    private class RefreshTimerTask extends TimerTask {
        @Override
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    loadAdsWithApiKey(TapForTap.getApiKey());
                }
            });
        }
    }

    /**
     * Every callback is posted to the main thread.
     */
    public interface AdViewListener {
        /**
         * Called when an ad is received and successfully loaded.
         */
        void onReceiveAd();

        /**
         * Called when an ad fails to load.
         * @param error an error string
         */
        void onFailToReceiveAd(String error);

        /**
         * Called when an ad is tapped
         */
        void onTapAd();
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// For example, with density 2, width 720 and height 200, the ratios are 1.125 and 2, so
    	// the height becomes ceil(0.15625*720) = 113. Either branch keeps the 320:50 shape in
    	// pixels.
    	int height = MeasureSpec.getSize(heightMeasureSpec);
    	int width = MeasureSpec.getSize(widthMeasureSpec);

        /*
        Compare the available space, in density-independent pixels, against a standard 320x50 ad
        and shrink the less constrained dimension to fit.
         */
        float density = getResources().getDisplayMetrics().density;

        double widthRatio = width / (320.0 * density);     // Available width in dp / 320dp
        double heightRatio = height / (50.0 * density);    // Available height in dp / 50dp

        if (widthRatio <= heightRatio) {
            // Height derived from the width (50/320)
            height = (int)Math.ceil(0.15625 * width);
        } else {
            // Width derived from the height
            width = (int)Math.ceil(height / 0.15625);
        }

        setMeasuredDimension(width, height);
    }
}
