/*
 * Holds a response's content type and raw bytes, with helpers that decode them as UTF-8 text or
 * JSON.
 */
package com.pelrenex.android.adsdk.request.http;

import com.pelrenex.android.adsdk.core.util.JsonUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class ResponseBody {

    private final String contentType;

    private final byte[] bytes;

    ResponseBody(final String contentType, final byte[] bytes) {
        this.contentType = contentType;
        this.bytes = bytes;
    }

    public final String getContentType() {
        return contentType;
    }

    /**
     * Returns the stored array itself, so changes to it show in later getString calls.
     */
    public final byte[] getBytes() {
        return bytes;
    }

    public final String getString() {
        try {
            return new String(bytes, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // should never happen
        }

        return null;
    }

    /**
     * Decodes the bytes as UTF-8 and hands the text to JsonUtils.parseOrEmpty.
     */
    public final JSONObject getJson() {
        return JsonUtils.parseOrEmpty(getString());
    }

}
