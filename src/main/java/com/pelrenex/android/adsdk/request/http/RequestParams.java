/*
 * Collects query parameters and renders them URL-encoded for appending to a request URL.
 */
package com.pelrenex.android.adsdk.request.http;

import com.pelrenex.android.adsdk.core.util.ThreadUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestParams {

    private final Object lock = new Object();

    private final android.support.v4.util.ArrayMap<String, Object> params = new android.support.v4.util.ArrayMap<String, Object>();

    /**
     * The value is stored as given and turned into text only when rendered.
     */
    public void put(final String key, final Object value) {
        ThreadUtils.checkMapArgs(key, String.valueOf(value));

        synchronized (lock) {
            params.put(key, value);
        }
    }

    @Override
    public String toString() {
        // Each pair ends with '&'; for example, a=1 and b="x y" give "a=1&b=x+y&". Pairs follow
        // the ArrayMap's index order, which need not be insertion order.
        final StringBuilder sb = new StringBuilder();

        try {
            for (int i = 0, count = params.size(); i < count; i++) {
                sb.append(URLEncoder.encode(params.keyAt(i), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(params.valueAt(i).toString(), "UTF-8"))
                        .append('&');
            }
        } catch (final UnsupportedEncodingException e) {
            // impossible
        }

        return sb.toString();
    }

    /**
     * Adds '?' only when the URL has none, then the pairs. Because each rendering ends in '&',
     * appending b=2 to "h/p?a=1&" yields "h/p?a=1&b=2&".
     */
    public static String appendTo(final String url, final RequestParams params) {
        final StringBuilder sbUrl = new StringBuilder(url);

        if (!url.contains("?")) {
            sbUrl.append('?');
        }

        sbUrl.append(params.toString());
        return sbUrl.toString();
    }

}
