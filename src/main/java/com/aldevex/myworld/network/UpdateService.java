/*
 * Takes an intent carrying a url and an md5 extra and keeps the APK copy in the app's files
 * directory matching the server hash. An existing file is hashed first: on a match nothing is
 * downloaded, otherwise the file is deleted and the url is fetched while the same digester hashes
 * the stream. A matching hash posts notification 1, which opens UpdateActivity. A mismatch deletes
 * the file, and any exception both deletes it and cancels that notification.
 */
package com.aldevex.myworld.network;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.aldevex.myworld.R;
import com.aldevex.myworld.UpdateActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;

/**
 * This downloads an update if needed.
 */
public class UpdateService extends IntentService {

    public UpdateService() {
        super("UpdateService");
    } // constructor

    @SuppressLint("WorldReadableFiles")
    @Override
    protected void onHandleIntent(Intent intent) {

        File file = new File(getFilesDir(), "LocOf.apk");

        try {
            boolean download = true;

            String md5_server = intent.getStringExtra("md5");
            String md5_local = "";

            // One digester serves both the local check and the download; digest() resets it, so
            // the download hash starts clean.
            MessageDigest digester = MessageDigest.getInstance("MD5");

            if (file.exists()) {

                InputStream in_digester = new BufferedInputStream(new FileInputStream(file));
                byte[] buffer = new byte[8192];
                int read_length;

                while ((read_length = in_digester.read(buffer)) != -1)
                    digester.update(buffer, 0, read_length);

                in_digester.close();

                byte[] md5 = digester.digest();
                // Each byte becomes two lowercase hex digits: adding 0x100 forces a leading 1 that
                // substring drops, so 0x0a gives "10a" and then "0a".
                for (byte b : md5)
                    md5_local += Integer.toString((b & 0xff) + 0x100, 16).substring(1);

                // If the md5 extra is absent, this never matches, so the file is fetched again and
                // then deleted at the final check.
                if (md5_local.equals(md5_server))
                    download = false; // Indicates that the file exists and is up-to-date
                else {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                    // Notification 1 is cancelled here because the file it announces is being
                    // discarded.
                    file.delete();
                }

            } else
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);

            if (download) {
                // A missing url extra makes this throw, which lands in the catch below and removes
                // any partial file.
                URL url = new URL(intent.getStringExtra("url"));
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(10000); // 10 seconds timeout
                connection.setReadTimeout(600000); // 10 minutes read timeout
                connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "AutoUpdate "
                        + PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getString("user", "") + " 87");
                connection.connect();

                // The digest is computed while downloading:
                InputStream in_download = new DigestInputStream(
                        new BufferedInputStream(connection.getInputStream()), digester);
                // openFileOutput with this name writes to the same path as file, because both use
                // the files directory; MODE_WORLD_READABLE makes the result readable by other
                // apps.
                OutputStream out_download = openFileOutput("LocOf.apk", Context.MODE_WORLD_READABLE);

                byte[] buffer = new byte[8192];
                int read_length;

                // Both streams are closed even when the copy fails, and the exception still
                // reaches the outer catch.
                try {
                    while ((read_length = in_download.read(buffer)) != -1)
                        out_download.write(buffer, 0, read_length);

                    out_download.flush();
                } finally {
                    out_download.close();
                    in_download.close();
                }

                // The digest covers exactly the bytes that passed through the DigestInputStream,
                // which are the bytes written to the file.
                byte[] md5 = digester.digest();
                md5_local = "";
                for (byte b : md5)
                    md5_local += Integer.toString((b & 0xff) + 0x100, 16).substring(1);

                if (connection.getLastModified() != 0) // will be 0 when there is no value
                    file.setLastModified(connection.getLastModified());
                // Defaults to the time it was downloaded.

            } // if (download)

            // md5_local holds whichever hash ran last: the existing file's when it already
            // matched, otherwise the fresh download's.
            if (md5_local.equals(md5_server)) {
                Context context = getApplicationContext();
                NotificationCompat.Builder n = new NotificationCompat.Builder(context);
                n.setSmallIcon(R.drawable.nt_update);
                n.setContentTitle(getString(R.string.update_notification_title));
                n.setContentText("An update is ready to be installed");
                // The timestamp is the server's Last-Modified when one was sent, otherwise the
                // download time.
                n.setWhen(file.lastModified());
                n.setContentIntent(PendingIntent.getActivity(context, 1000,
                        new Intent(context, UpdateActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1, n.build());
            } // showing the notification
            else
                file.delete(); // The download does not match the server's md5, remove

        } catch (Exception e) { // catches any exceptions, eg. network errors
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            file.delete(); // Might have loaded an invalid one, remove
        }

    } // onHandleIntent(Intent)

} // class UpdateService
