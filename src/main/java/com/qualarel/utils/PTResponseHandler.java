/*
 * Receives a whole reply body as text, on PTHttpClient's worker thread.
 */
package com.qualarel.utils;

public interface PTResponseHandler {
    void handle(String response);
}
