/*
 * The worker run on the RequestExecutor pool for one request. It adds the advertising id to POST
 * URLs and runs HttpConnector. On a host-lookup or timeout failure it retries once with longer
 * timeouts. Outcomes are posted to the main thread: only 200 counts as success and only 302 as a
 * redirect. Every other code reaches onError, as do IOExceptions.
 */
package com.pelrenex.android.adsdk.request.http;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelrenex.android.adsdk.core.util.GoogleAdId;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

public final class RequestTask implements Runnable {

    /**
     * Bound to the main looper at class load, so callbacks run on the UI thread whichever worker
     * finished.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final HttpConnector connector = new HttpConnector();
    private HttpRequest request;
    private ResponseCallback callback;

    public RequestTask setRequest(final HttpRequest request) {
        this.request = request;
        return this;
    }

    public void setCallback(final ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        // Runs before execute, so dvid sits in the URL ahead of the parameters onPreExecute
        // appends.
        attachDeviceId();

        HttpResponse response = null;

        try {
            response = connector.execute(request, callback);
        } catch (final IOException e) {
            // Reported even when a retry follows, so a callback can see onError and then onSuccess
            // for the same request.
            notifyError(e);

            if (e instanceof UnknownHostException || e instanceof SocketTimeoutException) {
                // try again with large connect/read timeout setting
                response = retryRequest();
            }
        }

        if (response != null) {
            // For example, a 201 or a 404 falls to default and is reported as an error with its
            // code and message.
            switch (response.getCode()) {
                case HttpURLConnection.HTTP_OK:
                    notifySuccess(response);
                    break;

                case HttpURLConnection.HTTP_MOVED_TEMP:
                    notifyRedirect(response);
                    break;

                default:
                    notifyError(new IOException("HTTP " + response.getCode()  + ' ' + response.getMessage()));
                    break;
            }
        }
    }

    /**
     * callback may be null, as with RequestSender.get(url). Each notify method then posts a
     * runnable that does nothing.
     */
    private void notifySuccess(final HttpResponse response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess(response);
                }
            }
        });
    }

    private void notifyRedirect(final HttpResponse response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onRedirect(response);
                }
            }
        });
    }

    private void notifyError(final Exception e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(request, e);
                }
            }
        });
    }

    private void attachDeviceId() {
        final String deviceId = GoogleAdId.getAdvertisingId();

        if (TextUtils.equals(request.getMethod(), HttpRequest.METHOD_POST)) {
            final RequestParams params = new RequestParams();
            params.put("dvid", deviceId);

            request.setUrl(RequestParams.appendTo(request.getUrl(), params));
        }
    }

    /**
     * A single retry with 60 s connect and read timeouts. onPreExecute runs again because execute
     * calls it. A failure here produces a second onError and a null result.
     */
    private HttpResponse retryRequest() {
        request.setConnectTimeout(60, TimeUnit.SECONDS);
        request.setReadTimeout(60, TimeUnit.SECONDS);

        HttpResponse response = null;
        try {
            response = connector.execute(request, callback);
        } catch (final IOException e) {
            notifyError(e);
        }

        return response;
    }

}
