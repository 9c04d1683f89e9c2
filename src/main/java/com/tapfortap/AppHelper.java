/*
 * Web activity helper that adds only a private log tag to the inherited behavior of
 * DefaultWebActivityHelper.
 */
package com.tapfortap;

public class AppHelper extends DefaultWebActivityHelper {
    private static final String TAG = "com.tapfortap.AppHelper";
}
