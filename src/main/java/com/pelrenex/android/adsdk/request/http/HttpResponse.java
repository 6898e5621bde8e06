package com.pelrenex.android.adsdk.request.http;

/**
 * Result of one connection. The body is null for 302, 1xx, 204 and 304 responses.
 */
public final class HttpResponse {

    private final int code;

    private final String message;

    private final ResponseBody body;

    /**
     * Constructs a response with http code and message, without body
     *
     * @param code The http response code
     * @param message The http response message
     */
    HttpResponse(final int code, final String message) {
        this(code, message, null);
    }

    HttpResponse(final int code, final String message, final ResponseBody body) {
        this.code = code;
        this.message = message;
        this.body = body;
    }

    /**
     * Returns the HTTP status code.
     */
    public final int getCode() {
        return this.code;
    }

    /**
     * Returns the HTTP status message, or the redirect location for 302.
     */
    public final String getMessage() {
        return this.message;
    }

    public final ResponseBody getBody() {
        return this.body;
    }

    @Override
    public String toString() {
        // Image content types print the type instead of decoding binary bytes as text.
        return body == null ? String.format("HTTP %s %s", code, message) :
                String.format("HTTP %s %s => %s", code, message, body.getContentType() != null &&
                        body.getContentType().contains("image") ? body.getContentType() : body.getString());
    }

}
