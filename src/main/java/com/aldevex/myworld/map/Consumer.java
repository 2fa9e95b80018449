/*
 * Releases readers without throwing: a plain Reader is read to its end and then closed, a
 * JsonReader is only closed, null is ignored and any IOException is swallowed.
 */
package com.aldevex.myworld.map;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.Reader;

class Consumer {

    static void consumeAndClose(Reader r) {
        if (r != null)
            try {
                // The data read is discarded; only reaching the end of the stream matters.
                char[] buffer = new char[2048];
                //noinspection StatementWithEmptyBody
                while (r.read(buffer) != -1)
                    ;
                r.close();
            } catch (IOException e) {
                // ignore
            }
    }
    static void consumeAndClose(JsonReader r) {
        if (r != null)
            try {
                r.close();
            } catch (IOException e) {
                // ignore
            }
    }
}
