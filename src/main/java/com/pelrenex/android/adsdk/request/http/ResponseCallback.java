package com.pelrenex.android.adsdk.request.http;

/**
 * onPreExecute runs on the worker thread; RequestTask posts the other three to the main thread.
 * onError can fire more than once per request.
 */
public interface ResponseCallback {

    /**
     * Invoke on pre-execute request process, use to modify the request object.
     *
     * @param request The http request object
     */
    void onPreExecute(HttpRequest request);

    /**
     * Invoke on request failure.
     *
     * @param e The exception
     */
    void onError(HttpRequest request, Exception e);

    /**
     * Invoke on success, response http code -> 200
     *
     * @param response The http response
     */
    void onSuccess(HttpResponse response);

    /**
     * Invoke on redirect, response http code -> 302
     *
     * @param response The http response
     */
    void onRedirect(HttpResponse response);

}
