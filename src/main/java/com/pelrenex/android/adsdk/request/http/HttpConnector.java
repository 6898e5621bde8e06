/*
 * Runs one HttpRequest synchronously over HttpURLConnection and turns the outcome into an
 * HttpResponse. execute first lets the callback edit the request, then opens the connection,
 * copies headers, writes a POST body and reads the status. A 302 or a code without a body returns
 * early with only a message. Any other code is read fully into a ResponseBody. Reading goes
 * through DisconnectingInputStream, so closing the stream also releases the connection, and a
 * shared ByteArrayPool supplies the read buffer.
 */
package com.pelrenex.android.adsdk.request.http;

import android.text.TextUtils;

import com.pelrenex.android.adsdk.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

class HttpConnector {

    /**
     * Buffer pool for reuse constantly
     */
    private static final ByteArrayPool bufferPool = new ByteArrayPool();

    /**
     * This call blocks, so call it off the main thread. IOExceptions from connecting, writing or
     * reading propagate to the caller after the exchange is logged.
     */
    public HttpResponse execute(final HttpRequest request, final ResponseCallback callback) throws IOException {

        if (callback != null) {
            // This must run before openConnection, because the callback may rewrite the URL and
            // body and the connection is opened from request.getUrl().
            callback.onPreExecute(request);
        }

        final long startTime = System.currentTimeMillis();

        final HttpURLConnection connection = openConnection(request);

        HttpResponse response = null;

        boolean responseReceived = false;

        try {
            // Headers must be added before the body is written or the code is read. Either of
            // those calls connects, and request properties cannot be set once connected.
            for (int i = 0, size = request.getHeaders().size(); i < size; i++) {
                connection.addRequestProperty(request.getHeaders().keyAt(i),
                        request.getHeaders().valueAt(i));
            }

            // Write out the request body for POST
            if (TextUtils.equals(request.getMethod(), HttpRequest.METHOD_POST)) {
                request.getBody().writeTo(connection.getOutputStream());
            }

            // getResponseCode gives -1 when the reply cannot be read as valid HTTP.
            final int code = connection.getResponseCode();
            if (code == -1) {
                throw new IOException("Could not get response code from HttpUrlConnection");
            }

            // For a 302, the Location header is carried as the response message and no body is
            // read.
            if (code == HttpURLConnection.HTTP_MOVED_TEMP) {
                final String location = connection.getHeaderField("Location");
                response = new HttpResponse(code, location);
                return response;
            }

            // For example, 204, 304 or 150 return here with only the status message.
            if (!isSuccessCode(code)) {
                response = new HttpResponse(code, connection.getResponseMessage());
                return response;
            }

            // From here the body stream owns the connection: DisconnectingInputStream disconnects
            // when closed, so the finally block must not disconnect as well.
            responseReceived = true;

            final String contentType = connection.getContentType();
            final byte[] responseBytes = readFully(new DisconnectingInputStream(connection));
            final ResponseBody responseBody = new ResponseBody(contentType, responseBytes);

            response = new HttpResponse(code, connection.getResponseMessage(), responseBody);
            return response;
        } finally {
            // This covers the early returns and any exception raised before the body stage.
            if (!responseReceived) {
                connection.disconnect();
            }

            // When an exception escaped, response is still null here, so the log shows null for
            // it.
            Logger.info("\n%s\n%s\nTotal Time Used => %s ms", request, response,
                    System.currentTimeMillis() - startTime);
        }
    }

    private HttpURLConnection openConnection(final HttpRequest request) throws IOException {
        // disable proxy
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection(Proxy.NO_PROXY);

        // 连接超时 => connectTimeout, socket 读取超时 => readTimeout
        connection.setConnectTimeout(request.getConnectTimeoutMillis());
        connection.setReadTimeout(request.getReadTimeoutMillis());

        connection.setRequestMethod(request.getMethod());
        // Lets an installed platform response cache serve or store this exchange.
        connection.setUseCaches(true);

        return connection;
    }

    /**
     * Returns true for codes below 100 or from 200 upward, except 204 and 304. For example, 404
     * gives true, so an error page is read as a body, while 150 gives false.
     */
    private static boolean isSuccessCode(final int code) {
        // 1xx, 204 and 304 responses carry no body
        return (100 > code || code >= 200) && code != HttpURLConnection.HTTP_NO_CONTENT && code != HttpURLConnection.HTTP_NOT_MODIFIED;
    }

    /**
     * Ties the connection's lifetime to the body stream, so the close in readFully releases it.
     */
    private static class DisconnectingInputStream extends FilterInputStream {

        private final HttpURLConnection connection;

        DisconnectingInputStream(final HttpURLConnection connection) throws IOException {
            super(getResponseStream(connection));
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            super.close();
            this.connection.disconnect();
        }

    }

    /**
     * getInputStream throws for error statuses such as 404, and the error stream then supplies the
     * body. If there is none, the connection is dropped and the original exception is rethrown.
     */
    private static InputStream getResponseStream(final HttpURLConnection connection) throws IOException {
        InputStream responseStream;
        try {
            responseStream = connection.getInputStream();
        } catch (final IOException e) {
            responseStream = connection.getErrorStream();
            if (responseStream == null) {
                connection.disconnect();
                throw e;
            }
        }

        return responseStream;
    }

    /**
     * Reads the whole stream through a pooled buffer of at least 512 bytes. A larger pooled buffer
     * may come back, and read then fills its full length. The buffer returns to the pool only
     * after the loop and close complete.
     */
    private static byte[] readFully(final InputStream in) throws IOException {
        final byte[] buffer = bufferPool.getBuf(512);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int count;
        try {
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // Closing a DisconnectingInputStream also disconnects its connection.
            in.close();
        }
        bufferPool.returnBuf(buffer);
        final byte[] ret = bytes.toByteArray();
        bytes.close();
        return ret;
    }

}
