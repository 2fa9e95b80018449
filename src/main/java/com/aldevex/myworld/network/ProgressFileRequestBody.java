/*
 * Streams a file as an OkHttp request body while reporting upload percentage through local
 * broadcasts. The constructor measures the file and broadcasts -1. writeTo then copies the file
 * into the sink in reads of at most 2048 bytes, flushing after each one. It broadcasts the integer
 * percent only when that value changes, reusing one intent for every update.
 */
package com.aldevex.myworld.network;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * Request body for a file that broadcasts the upload progress in percent.
 */
public class ProgressFileRequestBody extends RequestBody {

    private final File file;
    private static final int SEGMENT_SIZE = 2048;

    private final long bytesTotal;
    private long bytesSent;
    private int progress;

    private final LocalBroadcastManager broadcast;
    private Intent flagStatusIntent;

    public ProgressFileRequestBody(File file, LocalBroadcastManager broadcast) {
        this.file = file;
        // contentLength reads file.length(), so file must be assigned before this call, and the
        // total stays fixed even if the file later changes.
        this.bytesTotal = contentLength();
        this.progress = -1; // Uninitialized state
        this.broadcast = broadcast;
        flagStatusIntent = new Intent("com.aldevex.myworld.GPSService.action.FLAG_STATUS");
        broadcast.sendBroadcast(flagStatusIntent.putExtra("EXTRA", progress));
    } // constructor

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);
            // Reset so that a repeated writeTo counts from zero again.
            bytesSent = 0;
            long read_count;
            while ((read_count = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                bytesSent += read_count;
                sink.flush();
                // Send update if progress changed:
                if (progress != (progress = (int) ((bytesSent / (float) bytesTotal) * 100f))) {
                    // The old progress is read before the assignment, so the test fires only when
                    // the truncated percent moved; for a 5000-byte file, reads of 2048, 2048 and
                    // 904 broadcast 40, 81 and 100.
                    broadcast.sendBroadcast(flagStatusIntent.putExtra("EXTRA", progress));
                }
            }
        } finally {
            Util.closeQuietly(source);
        }
    } // writeTo

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("text/x-markdown; charset=utf-8");
    }

} // class ProgressFileRequestBody
