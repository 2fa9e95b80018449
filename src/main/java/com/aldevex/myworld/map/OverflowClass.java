/*
 * Opens a popup menu from an overflow button on a click or when the finger is held on the button.
 * A touch-down posts this Runnable after a delay halfway between the tap and long-press timeouts.
 * Lifting or cancelling before then removes it; otherwise run shows the menu. Menu item clicks go
 * to the Activity, which must implement PopupMenu.OnMenuItemClickListener or the constructor
 * throws ClassCastException.
 */
package com.aldevex.myworld.map;

import android.app.Activity;
import android.support.annotation.MenuRes;
import android.support.v7.widget.PopupMenu;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class OverflowClass implements View.OnTouchListener, View.OnClickListener, Runnable {

    /**
     * True while a delayed run is posted for the current press, so a repeated ACTION_DOWN does not
     * post it twice.
     */
    private boolean mTriggerLongPress;
    private final View overflowButton;
    private final PopupMenu popup;

    OverflowClass(Activity a, View overflow, @MenuRes int menu) {
        overflow.setOnTouchListener(this);
        overflow.setOnClickListener(this);
        overflowButton = overflow;
        popup = new PopupMenu(a, overflowButton, Gravity.END);
        popup.getMenuInflater().inflate(menu, popup.getMenu());
        popup.setOnMenuItemClickListener((PopupMenu.OnMenuItemClickListener) a);
    }

    public void onClick(View v) {
        popup.show();
    }

    public boolean onTouch(View v, MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!mTriggerLongPress) {
                    mTriggerLongPress = true;
                    // With a 100 ms tap timeout and a 500 ms long-press timeout, the menu opens
                    // after 300 ms.
                    v.postDelayed(this, (ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout()) / 2);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.removeCallbacks(this);
                mTriggerLongPress = false;
                break;
        }
        // Returning false lets the View still handle the events and report a normal click to
        // onClick.
        return false;
    }

    public void run() {
        popup.show();
        // Keeps the parent from taking over the gesture while the menu opens.
        overflowButton.getParent().requestDisallowInterceptTouchEvent(true);
        // The synthetic ACTION_CANCEL ends the button's own press, so the later finger-up is not
        // also handled as a click that would show the menu again.
        MotionEvent cancelEvent = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_CANCEL, 0.0F, 0.0F, 0);
        overflowButton.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

}
