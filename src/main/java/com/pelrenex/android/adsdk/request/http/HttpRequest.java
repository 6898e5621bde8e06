/*
 * A mutable description of one HTTP call (URL, method, headers, body and timeouts) that
 * HttpConnector reads when it opens the connection. Callers set it up, then send queues it on the
 * shared RequestExecutor. RequestTask and the callback's onPreExecute may still change its URL,
 * body and timeouts on the worker thread before the connection is made.
 */
package com.pelrenex.android.adsdk.request.http;

import android.text.TextUtils;

import com.pelrenex.android.adsdk.core.util.ThreadUtils;

import java.util.concurrent.TimeUnit;

public final class HttpRequest {

    public static final String METHOD_GET = "GET";
    public static final String METHOD_POST = "POST";

    private final android.support.v4.util.ArrayMap<String, String> headers;
    private final String method;

    private String url;
    private RequestBody body;

    private int connectTimeoutMillis;
    private int readTimeoutMillis;

    /**
     * Constructs a request with url and http method
     *
     * @param url The url
     * @param method The http method
     */
    public HttpRequest(final String url, final String method) {
        this.url = url;
        this.method = method;
        this.headers = new android.support.v4.util.ArrayMap<String, String>();
        // Every request starts with this header; setBody may add Content-Type.
        addHeader("Connection", "Keep-Alive");

        // default connect and read timeout
        setConnectTimeout(30, TimeUnit.SECONDS);
        // Both timeouts start at 30 s (30000 ms). RequestTask raises them to 60 s for a retry.
        setReadTimeout(30, TimeUnit.SECONDS);
    }

    /**
     * Send the current http request to the remote server.
     */
    public void send(final ResponseCallback callback) {
        // Returns immediately. The worker thread reads this object, and may alter it, after send
        // returns.
        final RequestTask task = new RequestTask();
        task.setRequest(this)
                .setCallback(callback);

        RequestExecutor.getInstance().execute(task);
    }

    public final void setUrl(final String url) {
        this.url = url;
    }

    public final String getUrl() {
        return url;
    }

    public final String getMethod() {
        return method;
    }

    /**
     * A repeated name replaces the earlier value in the map, so calling setBody twice leaves one
     * Content-Type.
     */
    private void addHeader(final String name, final String value) {
        ThreadUtils.checkMapArgs(name, value);
        headers.put(name, value);
    }

    public final android.support.v4.util.ArrayMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * For POST the body must be non-null, since its content type is read here. For GET the body is
     * stored, but HttpConnector never writes it.
     */
    public final void setBody(final RequestBody body) {
        this.body = body;

        if (TextUtils.equals(method, METHOD_POST)) {
            addHeader("Content-Type", this.body.getContentType());
        }
    }

    public final RequestBody getBody() {
        return this.body;
    }

    public final void setConnectTimeout(final int timeout, final TimeUnit unit) {
        // Converts to milliseconds and truncates to int; for example, 30 SECONDS gives 30000.
        this.connectTimeoutMillis = (int) unit.toMillis(timeout);
    }

    public final int getConnectTimeoutMillis() {
        return this.connectTimeoutMillis;
    }

    public final void setReadTimeout(final int timeout, final TimeUnit unit) {
        this.readTimeoutMillis = (int) unit.toMillis(timeout);
    }

    public final int getReadTimeoutMillis() {
        return this.readTimeoutMillis;
    }

    @Override
    public String toString() {
        // Reads the package-private body field directly, so a POST prints the JSON text.
        return TextUtils.equals(method, METHOD_POST) ? String.format("HTTP POST %s\nPOST DATA %s", url, body.body) :
                String.format("HTTP GET %s", url);
    }

}
