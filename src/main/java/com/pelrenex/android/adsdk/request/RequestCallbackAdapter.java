/*
 * A base ResponseCallback that decorates each POST just before HttpConnector opens the connection.
 * It appends device and app values to the query string and adds the platform, app key and uuid
 * fields to the JSON body. GET requests pass through unchanged. Subclasses must supply onError and
 * onSuccess, and redirects are ignored unless overridden.
 */
package com.pelrenex.android.adsdk.request;

import android.os.Build;
import android.text.TextUtils;

import com.pelrenex.android.adsdk.core.app.AppEnvironment;
import com.pelrenex.android.adsdk.core.ad.Policy;
import com.pelrenex.android.adsdk.core.util.JsonUtils;
import com.pelrenex.android.adsdk.request.http.HttpRequest;
import com.pelrenex.android.adsdk.request.http.HttpResponse;
import com.pelrenex.android.adsdk.request.http.RequestParams;
import com.pelrenex.android.adsdk.request.http.ResponseCallback;

import org.json.JSONObject;

public abstract class RequestCallbackAdapter implements ResponseCallback {

    @Override
    public void onPreExecute(final HttpRequest request) {
        if (TextUtils.equals(request.getMethod(), HttpRequest.METHOD_POST)) {
            // common parameter
            final RequestParams urlParams = new RequestParams();
            urlParams.put("osvs", Build.VERSION.SDK_INT);
            urlParams.put("svs", 104);
            urlParams.put("osid", AppEnvironment.getAndroidId());
            urlParams.put("avs", AppEnvironment.getVersionName());

            // append common paramter to url
            request.setUrl(RequestParams.appendTo(request.getUrl(), urlParams));

            // post(url, callback) wraps null in its JsonBody, so an empty object is created here.
            // Without it the common fields below would have nowhere to go and no body would be
            // written.
            if (request.getBody().getBody() == null) {
                request.getBody().setBody(new JSONObject());
            }

            // common paramter
            JsonUtils.putSafely((JSONObject) request.getBody().getBody(), "platform", "android");
            // app key
            JsonUtils.putSafely((JSONObject) request.getBody().getBody(), "key", AppEnvironment.getMetaData("com.pelrenex.android.adsdk.AppKey"));
            // uuid
            JsonUtils.putSafely((JSONObject) request.getBody().getBody(), "uuid", Policy.getInstance().getUuid());
        }
    }

    /**
     * Does nothing by default. On a 302 the response message carries the Location header value.
     */
    @Override
    public void onRedirect(final HttpResponse response) {}

}
