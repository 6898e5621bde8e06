/*
 * A request body that serialises a JSONObject as UTF-8 JSON text.
 */
package com.pelrenex.android.adsdk.request.http;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

public class JsonBody extends RequestBody<JSONObject> {

    public JsonBody(final JSONObject body) {
        super.body = body;
    }

    @Override
    protected String getContentType() {
        return "application/json; charset=UTF-8";
    }

    @Override
    protected void writeTo(final OutputStream outputStream) {
        // A null body writes nothing and leaves the stream open.
        try {
            if (body != null) {
                try {
                    outputStream.write(body.toString().getBytes("UTF-8"));
                    outputStream.flush();
                }
                finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            }
        }
        catch (final IOException e) {
            // hand the write failure on to the caller unchanged
            throw JsonBody.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * Rethrows a checked exception without declaring it. T is inferred as RuntimeException at the
     * call site, and the cast is erased at run time, so the original IOException reaches
     * HttpConnector.execute and the IOException handler in RequestTask. It always throws; the
     * return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

}
