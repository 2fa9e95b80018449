/*
 * Downloads the response of a request into a file while showing a progress dialog. The constructor
 * chooses the target name and starts the task itself. If the file already exists, a dialog offers
 * overwriting, a new name, or cancelling, and cancelling never starts the task. doInBackground
 * streams the body to disk in 4 KB chunks and publishes the running byte count. onPostExecute
 * reports success, or deletes the file and shows the error.
 */
package com.aldevex.myworld.map;

import android.content.Context;
import android.os.AsyncTask;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.aldevex.myworld.R;
import com.aldevex.myworld.network.PostRequest;
import com.aldevex.myworld.service.Helpers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.internal.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

class TrackDownloader extends AsyncTask<Void,Long,Long> {

    private Context context;
    private MaterialDialog dialog;
    private Request req;
    /**
     * Set by doInBackground on failure and read in onPostExecute; AsyncTask makes writes from the
     * background step visible to that UI-thread callback.
     */
    private Exception error;
    /**
     * Reassigned by each pickFilename attempt before execute runs.
     */
    private File save;

    /**
     * Must run on the UI thread, since it may call execute and show dialogs.
     */
    TrackDownloader(Context context, final File directory, final String filenameBase, final String fileext, Request req) {
        this.context = context;
        this.req = req;
        pickFilename(directory, filenameBase, fileext, 0);
    }

    void pickFilename(final File directory, final String filenameBase, final String fileext, final int counter) {
        // Counter 0 gives the bare name and n gives base-n, so base "track", extension ".gpx" and
        // counter 2 give "track-2.gpx". fileext is appended as is, so it must include its own dot.
        save = new File(directory, filenameBase + (counter > 0 ? ("-" + Integer.toString(counter)) : "") + fileext);
        if(save.exists()) new MaterialDialog.Builder(context)
                .title("File already exists")
                .content("File '" + save.getName() + "' (" + Helpers.humanReadableByteCount(save.length()) + ") already exists.")
                .positiveText("Overwrite")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Keeps the current name; an AsyncTask can be executed only once per
                        // instance.
                        execute();
                    }
                })
                .neutralText(R.string.word_cancel)
                .negativeText("Change filename")
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                        // Retries with the next counter, so the dialog repeats until a free name
                        // is found or overwrite is chosen.
                        pickFilename(directory, filenameBase, fileext, counter+1);
                    }
                })
                .show();
        else execute();
    }

    @Override
    protected void onPreExecute() {
        // Non-cancelable indeterminate dialog that stays open until onPostExecute dismisses it.
        dialog = new MaterialDialog.Builder(context)
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .title("Downloading")
                .content("Starting download..")
                .show();
    }

    @Override
    protected Long doInBackground(Void... voids) {
        BufferedSink sink = null;
        OutputStream fileOut = null;
        BufferedSource input = null;
        long downloaded = 0L;
        try {
            // Passing false truncates any existing file, which the overwrite choice relies on.
            fileOut = new FileOutputStream(save, false);
            sink = Okio.buffer(Okio.sink(fileOut));
            input = Okio.buffer(PostRequest.postAndReturnSource(req));
            byte[] buffer = new byte[4096];
            int c;
            // read returns -1 at end of stream; each chunk is written before the cumulative total
            // is published.
            while ((c = input.read(buffer)) > -1) {
                sink.write(buffer, 0, c);
                downloaded += c;
                publishProgress(downloaded);
            }
        } catch (Exception e) {
            // The exception is kept instead of rethrown, and the partial byte count is still
            // returned.
            error = e;
        } finally {
            //close files
            if(sink != null) Util.closeQuietly(sink);
            // fileOut is closed after the sink, whose close flushes its buffered bytes into
            // fileOut.
            if(fileOut != null) Util.closeQuietly(fileOut);
            if(input != null) Util.closeQuietly(input);
        }
        return downloaded;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        // values[0] is the running total from doInBackground.
        dialog.setContent("Downloaded " + Helpers.humanReadableByteCount(values[0]) + "..");
    }

    @Override
    protected void onPostExecute(Long result) {
        dialog.dismiss();
        if (error != null) {
            // A failed download leaves no partial file behind.
            save.delete();
            new MaterialDialog.Builder(context)
                    .title("Download failed")
                    .content(error.getMessage())
                    .positiveText(R.string.word_ok)
                    .show();
        } else {
            // The message shows the number of bytes received next to the saved file's length on
            // disk.
            new MaterialDialog.Builder(context)
                .title("Download complete")
                .content("Downloaded " + Helpers.humanReadableByteCount(result) + " and decompressed the file to "
                        + Helpers.humanReadableByteCount(save.length()) + "." +
                        "\n\nFile '" + save.getName() + "' has been saved to your Downloads folder.\n\n" +
                        "Thank you for using LocOf Premium functionality!")
                .positiveText(R.string.word_ok)
                .show();
        }
    }

}
