/*
 * A process-wide entry point that builds HttpRequest objects and hands them to HttpRequest.send.
 * Every method therefore returns at once, and results arrive later through the callback on the
 * main thread.
 */
package com.pelrenex.android.adsdk.request;

import com.pelrenex.android.adsdk.request.http.HttpRequest;
import com.pelrenex.android.adsdk.request.http.JsonBody;

import org.json.JSONObject;

public final class RequestSender {

    private static volatile RequestSender instance;

    private RequestSender() {}

    public static RequestSender getInstance() {
        // Double-checked locking. The volatile field makes the fully built instance visible to
        // other threads.
        if (instance == null) {
            synchronized (RequestSender.class) {
                if (instance == null) {
                    instance = new RequestSender();
                }
            }
        }

        return instance;
    }

    public void get(final String url) {
        get(url, null);
    }

    public void get(final String url, final RequestCallbackAdapter callback) {
        new HttpRequest(url, HttpRequest.METHOD_GET).send(callback);
    }

    /**
     * Sends a JsonBody wrapping null. With a non-null callback,
     * RequestCallbackAdapter.onPreExecute replaces the null with an empty object before anything
     * is written.
     */
    public void post(final String url, final RequestCallbackAdapter callback) {
        post(url, null, callback);
    }

    public void post(final String url, final JSONObject data, final RequestCallbackAdapter callback) {
        final JsonBody body = new JsonBody(data);
        final HttpRequest request = new HttpRequest(url, HttpRequest.METHOD_POST);
        request.setBody(body);

        request.send(callback);
    }

}
