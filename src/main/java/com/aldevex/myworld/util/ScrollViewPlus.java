/*
 * A ScrollView whose touch scrolling a caller turns off and on with setScrollingEnabled. While it
 * is off, both touch hooks return false; programmatic scrolls are not affected.
 */
package com.aldevex.myworld.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling by touch can be switched off. Its children still get their touches.
 */
public class ScrollViewPlus extends ScrollView
{
    private boolean scrollingEnabled = true;

    public ScrollViewPlus(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setScrollingEnabled(boolean enabled)
    {
        scrollingEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Returning false means the gesture is never taken from a child, and the super call is
        // skipped when scrolling is off.
        return scrollingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        // Without this, a drag that starts on the view itself would still scroll it.
        return scrollingEnabled && super.onTouchEvent(ev);
    }
}
