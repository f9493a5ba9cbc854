/*
 * Sends a UTF-8 form body by POST on a new thread for each call. It tries the first address and,
 * only if that throws and a second address is given, the second one. The first reply body that
 * arrives goes to the handler set beforehand, on that worker thread. Failures are only logged.
 */
package com.qualarel.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * POSTs a form body on a background thread and hands the whole reply body to the response handler
 * on that thread. A failure is logged and calls no handler.
 */
public class PTHttpClient {

    private static final String TAG = "PTHttpClient";

    /**
     * Shared by every request this instance sends; while it is null, replies are dropped.
     */
    private PTResponseHandler responseHandler;

    public void setResponseHandler(PTResponseHandler responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void sendHttpRequest(String url, String plainText) {
        // Without statUrl only url is tried, and type shows in the log as null.
        sendHttpRequest(url, plainText, null, null);
    }

    // When url fails and a statUrl is given, the same request goes to statUrl, the second server.
    // type names the request in the log.
    public void sendHttpRequest(final String url, final String plainText, final String statUrl, final String type) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String response = null;
                // One or two targets, in order; the break after a success means the second is
                // contacted only when the first threw.
                for (String target : statUrl == null ? new String[] {url} : new String[] {url, statUrl}) {
                    try {
                        response = post(target, plainText);
                        break;
                    } catch (IOException e) {
                        Log.w(TAG, "The " + type + " request to " + target + " failed", e);
                    }
                }
                // response stays null when every target threw, so the handler runs at most once
                // per request; an empty body is still non-null and is delivered.
                if (response != null && responseHandler != null) {
                    responseHandler.handle(response);
                }
            }
        }).start();
    }

    /**
     * Opens a fresh connection, writes the whole body, then reads the reply in 4096-byte chunks
     * until end of stream. getInputStream throws IOException for an error status such as 404, and
     * that is what sends the caller on to the next target.
     */
    private static String post(String url, String plainText) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(plainText.getBytes("UTF-8"));
            out.close();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs on success and failure alike, so the connection is released even when writing
            // or reading throws.
            connection.disconnect();
        }
    }
}
