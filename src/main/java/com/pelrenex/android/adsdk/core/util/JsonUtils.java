package com.pelrenex.android.adsdk.core.util;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {

    public static void putSafely(JSONObject json, String key, Object value) {
        try {
            // A failed put is logged and skipped, so callers never handle JSONException.
            json.put(key, value);
        } catch (JSONException e) {
            Logger.info("json put %s failed: %s", key, e);
        }
    }

    /**
     * The parsed object, or an empty one for null or invalid text; never null.
     */
    public static JSONObject parseOrEmpty(String text) {
        // Null text skips parsing and goes straight to the empty object.
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                Logger.info("invalid json: %s", text);
            }
        }
        return new JSONObject();
    }
}
