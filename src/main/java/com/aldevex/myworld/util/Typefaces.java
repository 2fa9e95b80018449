/*
 * Loads fonts from the app's assets by name and keeps them in a static table for the life of the
 * process. get makes every caller wait on that table, so each font is created at most once.
 */
package com.aldevex.myworld.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Fonts from assets/fonts/NAME.ttf, each loaded once and then shared.
 */
public final class Typefaces
{
    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    /**
     * Gives null (the default font) when the asset can not be loaded.
     */
    public static Typeface get(final Context context, final String name)
    {
        synchronized(cache)
        {
            // A failed load puts nothing in the table, so the next call for that name tries the
            // asset again.
            if(!cache.containsKey(name))
            {
                try
                {
                    // For example, the name Delicious-Bold reads fonts/Delicious-Bold.ttf.
                    cache.put(name, Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf"));
                }
                catch(Exception e)
                {
                    Log.e("MW", "Could not load font '" + name + "': " + e.getMessage());
                    return null;
                }
            }
            return cache.get(name);
        }
    }
}
