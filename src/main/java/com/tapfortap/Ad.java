/*
 * Holds one ad built from a map of decoded string fields, with the bitmap filled in later by the
 * view that loads its image. The width fraction sizes the ad's share of a banner, and the
 * impression id, when present, forms the path used to report a tap.
 */
package com.tapfortap;

import android.graphics.Bitmap;

import java.util.Map;

class Ad {
    public String type = null;
    public String target = null;
    public String impressionId = null;
    public String imageUrl = null;
    public String url = null;
    public boolean internal = false;
    public Bitmap bitmap = null;
    public float widthRatio = 0;
    public String json = null;

    Ad(Map<String, String> parts) {
        this.type = parts.get("type");
        this.target = parts.get("target");
        this.impressionId = parts.get("impression_id");
        this.imageUrl = parts.get("image_url");
        this.url = parts.get("url");
        String internalString = parts.get("internal");
        this.internal = internalString != null && internalString.equals("true");
        String widthString = parts.get("width");
        // A missing width means half the banner; for example, "0.25" with getWidth(640) gives 160
        // pixels. A value that is not a number makes parseFloat throw.
        this.widthRatio = widthString == null ? 0.5f : Float.parseFloat(widthString);
        this.json = parts.get("json");
    }

    public boolean hasTapPath() {
        // An impression id that is empty counts the same as a missing one, so no tap report is
        // sent for it.
        return impressionId != null && impressionId.length() > 0;
    }

    public String getTapPath() {
        return "tap/" + impressionId;
    }

    public int getWidth(int maxWidth) {
        return (int)(widthRatio * maxWidth);
    }
}
