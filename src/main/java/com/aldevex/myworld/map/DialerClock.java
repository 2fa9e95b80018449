/*
 * Draws an analogue clock face with hour, minute and second hands plus a digital time line, and
 * turns circular drags on it into step callbacks. setTimestamp converts a time into fractional
 * hand positions and text, then invalidates so onDraw repaints. onGlobalLayout has to run with a
 * non-zero size before the first draw, because it sets the radius and hand lengths that onDraw
 * reads. Touch moves compare successive angles about the centre and report each change to the
 * hosting Context when it implements OnDialerChangeListener.
 */
package com.aldevex.myworld.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.aldevex.myworld.util.Typefaces;

import java.util.Date;

class DialerClock extends View implements View.OnTouchListener,ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Radians per hour on a 12-hour dial: 3 hours gives about 1.571, where sin is 1 and cos 0, so
     * the hand points straight right.
     */
    private static final float hourRadians = 0.5235988f;
    /**
     * Radians per step on a 60-step dial, used for minutes and seconds; 15 gives the same
     * right-pointing angle.
     */
    private static final float minsecRadians = 0.10471976f;
    /**
     * Null until a layout reports a non-zero size.
     */
    private float[] handLengths;
    private String timeText = "";
    private float screenDensity;
    private float hours;
    private float minutes;
    private float seconds;
    private Paint paint;
    private TextPaint textPaint;
    /**
     * Half the smaller side, used as the x and y of the centre and as the radius, so the dial
     * fills the top-left square of the view.
     */
    private float dialerCenter;
    private Date date = new Date();
    private OnDialerChangeListener callback;
    /**
     * Degrees of the last touch point, counter-clockwise from the positive x axis with y turned to
     * point up.
     */
    private double startAngle;

    @SuppressLint("ClickableViewAccessibility")
    public DialerClock(Context context) {
        super(context);
        if (context instanceof OnDialerChangeListener)
            callback = (OnDialerChangeListener) context;
        screenDensity = getResources().getDisplayMetrics().density;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typefaces.get(context, "Delicious-Bold"));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(0x64000000);
        textPaint.setTextSize(17 * screenDensity);
        textPaint.setShadowLayer(10f,1,1,0xdaffffff);
        setOnTouchListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x64dddddd);
        // Insetting the radius by one dp keeps the one-dp outline drawn next inside the view
        // bounds.
        canvas.drawCircle(dialerCenter, dialerCenter, dialerCenter - (1 * screenDensity), paint);

        paint.setStrokeWidth(1 * screenDensity);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x64222222);
        canvas.drawCircle(dialerCenter, dialerCenter, dialerCenter - (1 * screenDensity), paint);

        // The time text's baseline sits 35% of the radius below the centre, under the hub.
        canvas.drawText(timeText, dialerCenter, dialerCenter * 1.35f, textPaint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x640000ff);

        paint.setStrokeWidth(2.67f * screenDensity);
        // x adds sin and y subtracts cos, so angle 0 points to twelve o'clock and grows clockwise;
        // at hours 3 the hand ends at (centre + length, centre).
        float angle = hours * hourRadians;
        canvas.drawLine(dialerCenter,
                dialerCenter,
                dialerCenter + (handLengths[0] * (float) Math.sin(angle)),
                dialerCenter -(handLengths[0] * (float) Math.cos(angle)),
                paint);

        paint.setStrokeWidth(1.67f * screenDensity);
        angle = minutes * minsecRadians;
        canvas.drawLine(dialerCenter,
                dialerCenter,
                dialerCenter + (handLengths[1] * (float) Math.sin(angle)),
                dialerCenter -(handLengths[1] * (float) Math.cos(angle)),
                paint);

        paint.setColor(0x64ff0000);
        paint.setStrokeWidth(1 * screenDensity);
        angle = seconds * minsecRadians;
        canvas.drawLine(dialerCenter,
                dialerCenter,
                dialerCenter + (handLengths[2] * (float) Math.sin(angle)),
                dialerCenter -(handLengths[2] * (float) Math.cos(angle)),
                paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x80000000);
        canvas.drawCircle(dialerCenter, dialerCenter, 1.33f * screenDensity, paint);
    }
    @Override
    public void onGlobalLayout() {
        // Uses the smaller side as the diameter. The listener stays until a non-zero size arrives,
        // and onDraw depends on handLengths being set here first.
        dialerCenter = Math.min(getWidth(), getHeight()) / 2;
        if (dialerCenter != 0) {
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
            handLengths = new float[] {(dialerCenter * 0.6f), (dialerCenter * 0.8f), (dialerCenter * 0.9f)};
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Screen y grows downward, so it is subtracted from the centre to get a
                // conventional angle, converted to degrees in -180..180.
                startAngle = Math.atan2(dialerCenter - motionEvent.getY(), motionEvent.getX() - dialerCenter) * (180 / Math.PI);
                break;
            case MotionEvent.ACTION_MOVE:
                double currentAngle = Math.atan2(dialerCenter - motionEvent.getY(), motionEvent.getX() - dialerCenter) * (180 / Math.PI);
                // Positive when the finger moves clockwise, because the conventional angle shrinks
                // in that direction.
                double diffAngle = startAngle - currentAngle;

                if (diffAngle != 0) {
                    // Crossing the left side makes the angle jump by about 360: moving clockwise
                    // from -179 to 179 gives -358, read as clockwise (true), and the reverse gives
                    // +358, read as anti-clockwise.
                    if (diffAngle > 300) {
                        // wrap angle
                        callback.onDialerChanged(false);
                    } else if (diffAngle < -300) {
                        // wrap angle
                        callback.onDialerChanged(true);
                    } else {
                        callback.onDialerChanged(diffAngle > 0);
                    }
                    // Each move is measured from the previous move, so every event with any motion
                    // fires one callback whatever its size.
                    startAngle = currentAngle;
                }
                break;
        }
        // Consuming every event keeps the drag delivering move events to this view.
        return true;
    }


    public void setTimestamp(long timestamp) {
        date.setTime(timestamp);
        // Minutes and hours carry the fraction of the smaller unit so the hands move smoothly:
        // 14:30:30 gives minutes 30.5 and hours 2 + 30.5/60, about 2.508.
        seconds = date.getSeconds();
        minutes = date.getMinutes() + (seconds / 60f);
        hours = (date.getHours() % 12) + (minutes / 60f);

        // The text uses the 24-hour value, unlike the 12-hour hand, e.g. 14:30:30.
        timeText = String.format("%02d:%02d:%02d", date.getHours(), date.getMinutes(), (int)seconds);

        invalidate();
    }

}
