/*
 * Web activity helper for the app wall: on back, it sends the app wall listener's onDismiss unless
 * the launch extras set "bypass-dismiss-listener", and then returns false.
 */
package com.tapfortap;

public class AppWallHelper extends DefaultWebActivityHelper {
    private static final String TAG = "com.tapfortap.AppWallHelper";

    @Override
    public boolean onBackPressed() {
        boolean bypassDismissListener = getExtras().getBoolean("bypass-dismiss-listener");
        if (!bypassDismissListener) AppWall.onBackPressed();
        return false;
    }
}
