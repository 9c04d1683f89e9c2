/*
 * Contract for a helper that drives TapForTapActivity: it receives the activity, ready data,
 * extras, URL loads and back presses.
 */
package com.tapfortap;

import android.os.Bundle;

public interface WebActivityHelper {
    void setWebActivity(TapForTapActivity activity);

    void onReady(TapForTapActivity activity, String data);

    boolean shouldOverrideUrlLoading(String url);

    boolean onBackPressed();

    void setExtras(Bundle extras);
}
