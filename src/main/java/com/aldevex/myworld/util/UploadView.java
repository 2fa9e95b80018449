/*
 * A fixed-size progress box, sized to fit the text "175 %" at 16dp, that draws a black outline, a
 * blue gradient fill proportional to the value, and the percentage text in white over a black
 * shadow. setValue updates the value and the label and requests a redraw.
 */
package com.aldevex.myworld.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class UploadView extends View
{
    /**
     * Vertical gradient from fully transparent blue at the top to mostly opaque blue at the bottom
     * edge.
     */
    private LinearGradient grad;

    private Paint paint;
    private int width;
    private int height;
    private int value = 0;
    private String text = "";

    public UploadView(Context context)
    {
        this(context, null);
    }

    public UploadView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public UploadView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        if(!this.isInEditMode())
            this.paint.setTypeface(Typefaces.get(this.getContext(), "Delicious-Bold"));

        this.paint.setTextAlign(Paint.Align.CENTER);
        this.paint.setStrokeWidth(0.0f);

        final float scale = getResources().getDisplayMetrics().density;
        this.paint.setTextSize(16 * scale);
        
        final Rect textBounds = new Rect();
        
        // The box size is fixed from this widest expected label and never follows the current
        // text.
        this.paint.getTextBounds("175 %", 0, 5, textBounds);

        this.width = textBounds.width() + (int) (4 * scale);
        this.height = textBounds.height() + (int) (4 * scale);
        this.grad = new LinearGradient(0, 0, 0, this.height, 0x33B5E5, 0xE133B5E5, Shader.TileMode.MIRROR);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setColor(Color.BLACK);

        canvas.drawRect(0, 0, this.width, this.height, this.paint);

        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setShader(this.grad);

        // Fill width is value/100 of width − 1; for example, 50 fills about half, and values above
        // 100 run past the outline to the view's edge.
        canvas.drawRect(1, 1, (this.value / 100.0f) * (this.width - 1), this.height - 1, this.paint);

        this.paint.setShader(null);
        // This first pass still uses the black set for the outline, offset one pixel right and
        // down, so it forms a shadow under the white text.
        canvas.drawText(this.text, (this.width / 2.0f) + 1, this.height - this.paint.descent(), this.paint);

        this.paint.setColor(Color.WHITE);
        canvas.drawText(this.text, (this.width / 2.0f), this.height - this.paint.descent() - 1, this.paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The parent's measure specs are ignored, so the box always keeps its size from the
        // constructor.
        this.setMeasuredDimension(this.width, this.height);
    }

    public void setValue(final int percentage)
    {
        this.value = percentage;
        this.text = Integer.toString(this.value) + " %";

        this.invalidate();
    }
}
