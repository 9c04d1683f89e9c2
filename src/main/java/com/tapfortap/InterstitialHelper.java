/*
 * Notifies Interstitial's dismiss listener on back press unless the bypass-dismiss-listener extra
 * is true, then returns false.
 */
package com.tapfortap;

import android.os.Bundle;

class InterstitialHelper extends DefaultWebActivityHelper {

    private static final String TAG = "com.tapfortap.InterstitialHelper";

    @Override
    public boolean onBackPressed() {
        Bundle extras = getExtras();
        if (!extras.getBoolean("bypass-dismiss-listener")) {
            Interstitial.onBackPressed();
        }
        return false;
    }

}
