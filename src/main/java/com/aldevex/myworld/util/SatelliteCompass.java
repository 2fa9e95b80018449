/*
 * Draws a satellite sky plot and a signal chart. The plot is a disc whose edge colour fades over
 * 500 ms toward a target set by setGreen, with rings at 30° and 60° elevation and one marker per
 * satellite placed by azimuth and elevation. Along the bottom is a tick scale with one bar per
 * satellite, sized by signal strength. Satellites, maxSNR, the colour animation and
 * GpsStatusListener's counters are all static, so every instance draws the same data and callers
 * must update them and trigger a redraw. onSizeChanged sets the centre, radius and pixels per
 * degree before onDraw uses them, and onDraw keeps scheduling redraws until the colour blend
 * finishes.
 */
package com.aldevex.myworld.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;

import com.aldevex.myworld.R;
import com.aldevex.myworld.service.GpsStatusListener;
import com.aldevex.myworld.service.Satellite;

public class SatelliteCompass extends View
{
    private Paint paint;
    private float centerX;
    private float centerY;
    private float radius;
    /**
     * Pixels per degree of elevation, radius / 90, so 0° lies on the rim and 90° at the centre.
     */
    private float degree;
    private float itemRadius;
    private float textX;
    private float textY;
    private float screenDensity;
    /**
     * Height of "36°" at 16dp; ring labels are shifted down by this much so they sit below their
     * anchor point.
     */
    private int degreeHeight;

    /**
     * Upper bound on the view height, from the shorter display side minus the action bar, the
     * status bar and a 7dp margin.
     */
    private int maxHeight = 0;

    private static final int framesPerSecond = 60;
    /**
     * Length of the colour blend in milliseconds.
     */
    private static final int animDuration = 500;
    private static long animStart;
    /**
     * currentRGB is never reassigned, so it serves as the lock that setGreen and onDraw share.
     */
    private static int[] currentRGB = { 228, 228, 229 };
    private static int[] sourceRGB = { 228, 228, 229 };
    private static int[] targetRGB = { 228, 228, 229 };
    /**
     * The last value given to setGreen; -1 is the neutral grey, and repeating the same value
     * doesn't restart the blend.
     */
    private static int green = -1;

    /**
     * Divisor for the signal bars: a satellite whose snr equals maxSNR gets the full 15dp bar on
     * top of the 10dp base.
     */
    public static float maxSNR;
    public static Iterable<Satellite> sats;

    public SatelliteCompass(Context context)
    {
        this(context, null);
    }

    public SatelliteCompass(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SatelliteCompass(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // The context must be an Activity because it is cast to one here to read the display size
        // and theme.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        maxHeight = Math.min(display.getWidth(), display.getHeight());

        TypedValue tv = new TypedValue();
        int[] actionBarSizeAttr = new int[] { R.attr.actionBarSize };
        TypedArray a = ((Activity) context).obtainStyledAttributes(tv.data, actionBarSizeAttr);
        maxHeight -= a.getDimensionPixelSize(0, 0);
        a.recycle();

        // The status bar height is subtracted only when the platform defines that dimension.
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0)
            maxHeight -= getResources().getDimensionPixelSize(resourceId);

        screenDensity = getResources().getDisplayMetrics().density;
        // maxHeight is an int, so subtracting 7dp in floating point truncates the result.
        maxHeight -= 7 * screenDensity;
        itemRadius = 4.5f * screenDensity;
        textX = 6.5f * screenDensity;
        textY = 3.5f * screenDensity;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The custom typeface is skipped in the layout editor.
        if(!isInEditMode())
            paint.setTypeface(Typefaces.get(context, "Delicious-Bold"));

        final Rect textBounds = new Rect();
        paint.setTextSize(16.0f * screenDensity);
        paint.setStyle(Paint.Style.FILL);
        paint.getTextBounds("36°", 0, 3, textBounds);

        degreeHeight = textBounds.height();
    }

    /**
     * Sets the colour the rim will fade to and restarts the blend from whatever colour is showing
     * now, even mid-fade. For example, percent 100 targets (155, 70, 0), percent 0 targets pure
     * red, and -1 targets grey (228, 228, 229). No redraw is requested here.
     */
    public static void setGreen(final int percent)
    {
        if(SatelliteCompass.green != percent)
        {
            synchronized(SatelliteCompass.currentRGB)
            {
                SatelliteCompass.sourceRGB = SatelliteCompass.currentRGB.clone();

                SatelliteCompass.green = percent;
                SatelliteCompass.animStart = SystemClock.elapsedRealtime();

                if(percent == -1)
                {
                    SatelliteCompass.targetRGB[0] = 228;
                    SatelliteCompass.targetRGB[1] = 228;
                    SatelliteCompass.targetRGB[2] = 229;
                }
                else
                {
                    SatelliteCompass.targetRGB[0] = 255 - percent;
                    SatelliteCompass.targetRGB[1] = (int) (percent * 0.7);
                    SatelliteCompass.targetRGB[2] = 0;
                }
            }
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Fraction of the blend elapsed, clamped to 1. For example, 250 ms after setGreen a red
        // channel going from 228 to 155 becomes 228 − 73 × 0.5 = 191.5, stored as 191.
        final float change = (float) (SystemClock.elapsedRealtime() - SatelliteCompass.animStart) / animDuration;
        final float animationPercentage = Math.min(change, 1.0f);

        synchronized(SatelliteCompass.currentRGB)
        {
            SatelliteCompass.currentRGB[0] = (int) (SatelliteCompass.sourceRGB[0] + (SatelliteCompass.targetRGB[0] - SatelliteCompass.sourceRGB[0]) * animationPercentage);
            SatelliteCompass.currentRGB[1] = (int) (SatelliteCompass.sourceRGB[1] + (SatelliteCompass.targetRGB[1] - SatelliteCompass.sourceRGB[1]) * animationPercentage);
            SatelliteCompass.currentRGB[2] = (int) (SatelliteCompass.sourceRGB[2] + (SatelliteCompass.targetRGB[2] - SatelliteCompass.sourceRGB[2]) * animationPercentage);

            // Radial gradient from a translucent near-white centre to the blended colour at alpha
            // 228 on the rim.
            paint.setShader(new RadialGradient(centerX, centerY, radius, 0x55FCFCFC, Color.argb(228, SatelliteCompass.currentRGB[0], SatelliteCompass.currentRGB[1], SatelliteCompass.currentRGB[2]), Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX, centerY, radius, paint);
            paint.setShader(null);
        }

        paint.setStrokeWidth(screenDensity);
        paint.setTextSize(20.0f * screenDensity);
        paint.setTextAlign(Paint.Align.CENTER);

        float x;
        // N sits 15dp inside the top of the rim and S 4dp inside the bottom; each is drawn first
        // as a dark-grey outline and then filled on top.
        float y = centerY - (radius - (15 * screenDensity));
        float y_s = centerY + (radius - (4 * screenDensity));

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawText("N", centerX, y, paint);
        canvas.drawText("S", centerX, y_s, paint);

        paint.setColor(Color.BLACK);
        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.RED);
        canvas.drawText("N", centerX, y, paint);

        paint.setColor(Color.WHITE);
        canvas.drawText("S", centerX, y_s, paint);

        paint.setColor(0xA8AAAAAA);
        canvas.drawCircle(centerX, centerY, screenDensity, paint);

        paint.setTextSize(16.0f * screenDensity);
        paint.setTextAlign(Paint.Align.LEFT);

        // Elevation 30° maps to radius − 30 × radius/90, which is 2/3 of the radius, and 60° maps
        // to 1/3. The labels go at azimuth 135°.
        float mp_rad = radius * 0.66667f;
        double mp_deg = 135;

        // Azimuth is measured clockwise from north at the top, so x uses sin and y subtracts cos.
        x = (float) (centerX + mp_rad * Math.sin(Math.toRadians(mp_deg)));
        y = (float) (centerY - mp_rad * Math.cos(Math.toRadians(mp_deg)));
        canvas.drawText("30°", x, y + degreeHeight, paint);

        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerX, centerY, mp_rad, paint);

        mp_rad = radius * 0.33334f;
        canvas.drawCircle(centerX, centerY, mp_rad, paint);

        x = (float) (centerX + mp_rad * Math.sin(Math.toRadians(mp_deg)));
        y = (float) (centerY - mp_rad * Math.cos(Math.toRadians(mp_deg)));

        paint.setStyle(Paint.Style.FILL);
        canvas.drawText("60°", x, y + degreeHeight, paint);

        // The chart runs between 4px from the left and right edges, on a baseline 4px above the
        // bottom.
        final int baseline = getMeasuredHeight() - 4;
        final int right = getMeasuredWidth() - 4;

        canvas.drawLine(4, baseline, right, baseline, paint);

        // There are 64 slots, or 96 once any GLONASS satellite is seen. For example, right = 400
        // with 64 slots gives spacing 396 / 64 = 6.1875px. The loop draws count + 1 ticks, with a
        // long tick every fifth one.
        float spacing = ((right - 4.0f) / (GpsStatusListener.glonass_seen > 0 ? 96 : 64));
        x = right;

        for(int i = (GpsStatusListener.glonass_seen > 0 ? 96 : 64); i >= 0; --i)
        {
            canvas.drawLine(x, baseline - ((i % 5 == 0 ? 8 : 4) * screenDensity), x, baseline, paint);
            x -= spacing;
        }

        /* SATELLITE COMPASS. */
        if(SatelliteCompass.sats != null && SatelliteCompass.sats.iterator().hasNext())
        {
            /* Satellite strength chart, draw header. */
            if(GpsStatusListener.gps_seen + GpsStatusListener.glonass_seen > 0)
            {
                final String text[] =
                {
                    Integer.toString(GpsStatusListener.gps_used + GpsStatusListener.glonass_used) + " Satellites used ",
                    GpsStatusListener.gps_seen > 0 ? "GPS " + GpsStatusListener.gps_used + " / " + GpsStatusListener.gps_seen: "",
                    (GpsStatusListener.gps_seen > 0 ? " " : "") + (GpsStatusListener.glonass_seen > 0 ? "GLONASS " + GpsStatusListener.glonass_used + " / " + GpsStatusListener.glonass_seen: "")
                };

                final float width[] =
                {
                        paint.measureText(text[0]),
                        paint.measureText(text[1]),
                        paint.measureText(text[2])
                };

                // The three header parts are centred as one line but never start left of 0; each
                // is drawn over a translucent white copy offset right and down.
                x = Math.max(0, centerX - (width[0] + width[1] + width[2]) / 2);
                y = 18 * screenDensity;

                paint.setColor(0x88FFFFFF);
                canvas.drawText(text[0], x + screenDensity, y + (0.5f * screenDensity), paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(text[0], x, y, paint);

                x += width[0];
                paint.setColor(0x88FFFFFF);
                canvas.drawText(text[1], x + screenDensity, y + (0.5f * screenDensity), paint);
                paint.setColor(0x880000FF);
                canvas.drawText(text[1], x, y, paint);

                x += width[1];
                paint.setColor(0x88FFFFFF);
                canvas.drawText(text[2], x + screenDensity, y + (0.5f * screenDensity), paint);
                paint.setColor(0x88FF0000);
                canvas.drawText(text[2], x, y, paint);
            }

            // Bars are one pixel narrower than their slot so neighbours stay apart; the stroke
            // width set here also widens the label text lines.
            final float segmentWidth = spacing - 1;
            final int snrBaseline = baseline - 1;
            int prn;

            paint.setStrokeWidth(segmentWidth);

            for(Satellite sat : sats)
            {
                /* Satellite compass. */
                mp_rad = radius - (sat.elv * degree);
                // For example, elevation 45° lands at radius / 2 from the centre.
                mp_deg = sat.azi % 360;

                // The first pass, shifted one dp right and down, is the white shadow; the position
                // is shifted back before the coloured pass.
                x = (float) (centerX + mp_rad * Math.sin(Math.toRadians(mp_deg))) + screenDensity;
                y = (float) (centerY - mp_rad * Math.cos(Math.toRadians(mp_deg))) + screenDensity;

                final String text = Integer.toString(sat.prn);
                paint.setColor(0x88FFFFFF);

                if(sat.prn < 64)
                    canvas.drawCircle(x, y, itemRadius, paint);
                else
                    canvas.drawRect(x - itemRadius, y - itemRadius, x + itemRadius, y + itemRadius, paint);

                canvas.drawText(text, x + textX, y + textY, paint);
                x -= screenDensity;
                y -= screenDensity;
                // Used satellites below PRN 64 take the header's GPS blue, used ones at 64 and
                // above its GLONASS red, and unused ones grey; PRNs of 64 and up are drawn as
                // squares.
                paint.setColor(sat.used ? (sat.prn < 64 ? 0x880000FF : 0x88FF0000) : 0x88888888);

                if(sat.prn < 64)
                    canvas.drawCircle(x, y, itemRadius, paint);
                else
                    canvas.drawRect(x - itemRadius, y - itemRadius, x + itemRadius, y + itemRadius, paint);

                canvas.drawText(text, x + textX, y + textY, paint);

                /* Satellite strength chart. */
                prn = sat.prn - 1; // Adjust for zero-based starting point.
                // PRN 1 falls in the middle of the first slot; a PRN above the slot count lands
                // past the right end of the scale.
                x = 4 + (0.5f * spacing) + (prn * spacing);
                // The bar top sits (10 + 15 × snr / maxSNR) dp above the bottom edge, so snr equal
                // to maxSNR reaches 25dp.
                y = getMeasuredHeight() - (10 + ((sat.snr / SatelliteCompass.maxSNR) * 15)) * screenDensity;

                canvas.drawLine(x, y, x, snrBaseline, paint);
            }
        }

        // Redraws every 8 ms until the blend fraction reaches 1.
        if(!SatelliteCompass.currentRGB.equals(SatelliteCompass.targetRGB) && (animationPercentage < 1.0f))
            postInvalidateDelayed(8);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The view is square at the given width, with the height capped by maxHeight.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = width;

        if((maxHeight > 0) && (maxHeight < height))
            height = maxHeight;

        setMeasuredDimension(width, (height < width) ? height : width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // The centre is first raised 15dp to size the radius, which leaves room for the marker and
        // label margins, and then lowered 12dp, for a net offset of 3dp upward.
        this.centerX = (w / 2.0f);
        this.centerY = (h / 2.0f) - (15 * screenDensity);
        this.radius = Math.min(centerY, centerX) - (2 * screenDensity) - itemRadius - (6 * screenDensity);
        centerY += 12 * screenDensity;
        degree = radius / 90;
    }

    public void setMaxHeight(int h)
    {
    }
}
