/*
 * Holds one API call for RequestTask: a path, a parameter list and a listener. The shorter
 * constructors supply an empty list or a listener that ignores both result and failure, so callers
 * that need neither can omit them.
 */
package com.tapfortap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

class Request {
    String path;
    List<NameValuePair> params;
    RequestListener listener;

    Request(String path) {
        this(path, new ArrayList<NameValuePair>(), new RequestListener() {
            @Override
            public void onResult(String result, Map<String, String> times) { }

            @Override
            public void onFail(String reason) { }
        });
    }

    Request(String path, RequestListener listener) {
        this(path, new ArrayList<NameValuePair>(), listener);
    }

    Request(String path, List<NameValuePair> params) {
        this(path, params, new RequestListener() {
            @Override
            public void onResult(String result, Map<String, String> times) { }

            @Override
            public void onFail(String reason) { }
        });
    }

    /**
     * The list is stored as passed, so the caller's later changes show in the request.
     */
    Request(String path, List<NameValuePair> params, RequestListener listener) {
        this.path     = path;
        this.params   = params;
        this.listener = listener;
    }

}
