/*
 * Sends OkHttp requests synchronously and returns the body in one of three forms. post reads the
 * whole body as a string and turns any failure into "". The source and reader variants hand over
 * the open stream and let IOException reach the caller. All three go through execute, which turns
 * a non-2xx status into an IOException after closing the error body.
 */
package com.aldevex.myworld.network;

import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.io.Reader;

import okio.Source;

/**
 * Runs requests on one shared OkHttpClient. The calls block, so they belong off the UI thread.
 */
public final class PostRequest {

    /**
     * One client for every call, so all requests share its connection pool and settings.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Gives the response body as text, or "" when the request fails or the server answers with an
     * error status.
     */
    public static String post(Request request) {
        try {
            // string() reads the body to the end and closes it, so nothing stays open on this
            // path.
            return execute(request).string();
        } catch (IOException e) {
            Log.w("MW", "Request to " + request.urlString() + " failed: " + e.getMessage());
            return "";
        }
    }

    /**
     * The caller reads and closes the source.
     */
    public static Source postAndReturnSource(Request request) throws IOException {
        return execute(request).source();
    }

    /**
     * The caller reads and closes the reader.
     */
    public static Reader postAndReturnCharStream(Request request) throws IOException {
        return execute(request).charStream();
    }

    /**
     * Returns the body of a successful response only. On success, closing it is left to whoever
     * consumes it.
     */
    private static ResponseBody execute(Request request) throws IOException {
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            // Closed before throwing so the connection is released; the caller never gets this
            // body.
            response.body().close();
            throw new IOException("Server answered " + response.code() + " " + response.message());
        }
        return response.body();
    }

} // class PostRequest
