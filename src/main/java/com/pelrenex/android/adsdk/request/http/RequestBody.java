/*
 * Holds a request payload; subclasses supply its content type and how it is written.
 */
package com.pelrenex.android.adsdk.request.http;

import java.io.OutputStream;

@SuppressWarnings("unchecked")
public abstract class RequestBody<T> {

    /**
     * Package-private so JsonBody and HttpRequest.toString read it directly.
     */
    T body;

    protected abstract String getContentType();

    protected abstract void writeTo(final OutputStream outputStream);

    public T getBody() {
        return body;
    }

    public void setBody(final T body) {
        this.body = body;
    }

}
