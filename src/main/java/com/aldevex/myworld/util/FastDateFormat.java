/*
 * Hands out date formatters that can be shared across threads. getInstance finds one in a static
 * cache keyed by pattern, locale and the current default time zone, and creates it on a miss.
 * format then locks the wrapped SimpleDateFormat for each call, because that class keeps mutable
 * state while formatting.
 */
package com.aldevex.myworld.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared, thread-safe date format. Instances are cached per pattern, locale and the default time
 * zone at the time of the call, so a changed time zone gives a new instance.
 */
public final class FastDateFormat
{
    private static final HashMap<String, FastDateFormat> cache = new HashMap<String, FastDateFormat>();

    private final SimpleDateFormat format;

    private FastDateFormat(final String pattern, final Locale locale)
    {
        format = new SimpleDateFormat(pattern, locale);
    }

    public static FastDateFormat getInstance(final String pattern, final Locale locale)
    {
        // The formatter keeps the default zone it was created with, which is why the zone is part
        // of the key; pattern HH:mm, locale en_US and zone UTC give the key HH:mm|en_US|UTC.
        final String key = pattern + '|' + locale + '|' + TimeZone.getDefault().getID();
        synchronized(cache)
        {
            FastDateFormat instance = cache.get(key);
            if(instance == null)
            {
                instance = new FastDateFormat(pattern, locale);
                cache.put(key, instance);
            }
            return instance;
        }
    }

    /**
     * Formats a time in milliseconds since the epoch.
     */
    public String format(final long millis)
    {
        // The lock is per instance, so callers using different patterns do not wait on each other.
        synchronized(format)
        {
            return format.format(new Date(millis));
        }
    }
}
