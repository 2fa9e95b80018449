/*
 * Builds the bar in code and adds it to the activity's content FrameLayout. Its tag lets a later
 * call find it and remove it. One listener serves both the bar and the action label: it always
 * removes the bar and runs the action only for the label. A removal posted on the bar closes it
 * after DURATION.
 */
package com.aldevex.myworld.snackbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar at the bottom of the activity with a message, an optional bold title line and an optional
 * action. It disappears after a few seconds or when tapped; a new one replaces the one shown.
 */
public final class Snack {

    private static final String TAG = "snack";
    /**
     * Milliseconds until the posted removal runs.
     */
    private static final int DURATION = 5000;

    public static void snack(Activity activity, String msg) {
        snack(activity, null, msg, null, null);
    }

    public static void snack(Activity activity, String title, String msg) {
        snack(activity, title, msg, null, null);
    }

    /**
     * title and actionText may be null; the action also closes the bar.
     */
    public static void snack(Activity activity, String title, String msg, String actionText, final View.OnClickListener action) {
        final FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        final View old = content.findViewWithTag(TAG);
        // Removing by tag keeps at most one bar in the content view.
        if (old != null) content.removeView(old);

        // 16 dp in pixels. At density 2.0 this gives 32 px at the sides and 16 px at the top and
        // bottom.
        final int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        final LinearLayout bar = new LinearLayout(activity);
        bar.setTag(TAG);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(0xF0323232);
        bar.setPadding(padding, padding / 2, padding, padding / 2);
        final View.OnClickListener dismiss = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                content.removeView(bar);
                // v != bar tells a tap on the action label from a tap on the bar itself, which
                // only dismisses.
                if (v != bar && action != null) action.onClick(v);
            }
        };
        bar.setOnClickListener(dismiss);

        final TextView text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        if (title == null) {
            text.setText(msg);
        } else {
            final SpannableString s = new SpannableString(title + "\n" + msg);
            // Bold covers exactly the title characters, up to the newline.
            s.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setText(s);
        }
        // Width 0 with weight 1 lets the message fill the space the action label leaves.
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        if (actionText != null) {
            final TextView button = new TextView(activity);
            button.setText(actionText);
            button.setTextColor(0xFFFFC107);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setPadding(padding, padding / 2, 0, padding / 2);
            button.setOnClickListener(dismiss);
            bar.addView(button);
        }

        // MATCH_PARENT width and BOTTOM gravity place the bar along the bottom edge, over the
        // content.
        content.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // Runs whether or not the bar was tapped or replaced earlier, so the removal may find it
        // already gone.
        bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                content.removeView(bar);
            }
        }, DURATION);
    }

} // class Snack
