/*
 * Builds a toast and moves it to the top centre of the screen, pushed down by the theme's action
 * bar height so it does not cover the bar; the caller still has to show it.
 */
package com.aldevex.myworld.util;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Toast for menu actions, shown at the top just below the action bar.
 */
public final class MenuToast
{
    public static Toast makeText(final Context context, final String text, final int duration)
    {
        final Toast toast = Toast.makeText(context, text, duration);
        final TypedValue actionBarSize = new TypedValue();
        // This stays 0 when the theme defines no actionBarSize, which leaves the toast at the very
        // top.
        int offset = 0;
        if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, actionBarSize, true))
            offset = TypedValue.complexToDimensionPixelSize(actionBarSize.data, context.getResources().getDisplayMetrics());
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, offset);
        return toast;
    }
}
