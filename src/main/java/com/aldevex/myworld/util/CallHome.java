/*
 * Sends one named event to the server on a background thread that starts itself from the
 * constructor, so creating an instance is the whole call. run posts only when Login.check returns
 * true, and reads Login.idkey only after that check.
 */
package com.aldevex.myworld.util;

import android.content.Context;

import com.aldevex.myworld.network.PostRequest;
import com.squareup.okhttp.Request;

/**
 * Reports an event (e.g. "First Login") to the server in the background, together with the basic
 * device data. Logs in first when no session key is held; the reply is not used.
 */
public class CallHome extends Thread
{
    private final Context context;
    private final String event;

    public CallHome(final Context context, final String event)
    {
        // Only the application context is kept, so the running thread does not hold on to the
        // calling screen.
        this.context = context.getApplicationContext();
        this.event = event;
        start();
    }

    @Override
    public void run()
    {
        if(Login.check(context))
            PostRequest.post(new Request.Builder().url(Constants.LOCOF_CHM_URL).post(Login.getBasicPostData(context)
                    .add("i", Login.idkey)
                    .add("e", event)
                    .build()).build());
    }
}
