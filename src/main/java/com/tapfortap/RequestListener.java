/*
 * Callback for a Request: onResult gets the response text and timings, onFail a reason.
 */
package com.tapfortap;

import java.util.Map;

interface RequestListener {
    void onResult(String result, Map<String, String> times);

    void onFail(String reason);
}
