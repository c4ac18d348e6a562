/*
 * Draws a light gray full ring and, over it, a green arc that starts at the top and sweeps
 * clockwise in proportion to a 0-100 value; the stroke scales with the view's size.
 */
package com.neusoft.neuchild.series.sgyy.customerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top with the download's progress in percent.
 */
public class RoundProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mProgress = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * @param percent 0-100
     */
    public void setProgress(int percent) {
        // Out-of-range values are clamped, so 150 shows a full ring and -5 an empty one;
        // postInvalidate allows calls from any thread.
        mProgress = Math.max(0, Math.min(100, percent));
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mPaint.setStrokeWidth(stroke);
        // Insetting by the stroke keeps the thick line inside the view: a 200x100 view gives
        // stroke 10 and an oval from (10,10) to (190,90).
        mOval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mOval, 0, 360, false, mPaint);
        mPaint.setColor(Color.rgb(0x2e, 0x9d, 0x4a));
        canvas.drawArc(mOval, -90, 360 * mProgress / 100f, false, mPaint);
    }
}
