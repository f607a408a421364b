/*
 * Draws one stroked arc inside a centered square, starting at mStartAngle degrees (0 is three
 * o'clock) and going clockwise. Its sweep is value percent of a full circle. Each setter stores
 * its value and calls invalidate, so the next frame redraws.
 */
package com.dortevex.ccds.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：从起始角度画出 value（0…100）对应的圆弧。
 */
public class CircleProgress extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    private int mValue;
    private float mPaddingscale = 1f;
    private float mStartAngle;

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xFF248DCD);
    }

    public void setValue(int value) {
        mValue = value;
        invalidate();
    }

    /** 圆环宽度，像素。 */
    public void setProdressWidth(int width) {
        mPaint.setStrokeWidth(width);
        invalidate();
    }

    /** 圆环占控件的比例（0…1）。 */
    public void setPaddingscale(float scale) {
        mPaddingscale = scale;
        invalidate();
    }

    public void setStartAngle(float angle) {
        mStartAngle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centered on the oval's edge, so its width is subtracted to keep it inside.
        // For a 200x100 view with scale 1 and stroke 10, size is 90, left is 55 and top is 5.
        float size = Math.min(getWidth(), getHeight()) * mPaddingscale - mPaint.getStrokeWidth();
        float left = (getWidth() - size) / 2;
        float top = (getHeight() - size) / 2;
        mOval.set(left, top, left + size, top + size);
        // For example, value 25 sweeps 90 degrees. The value is not clamped: 150 gives 540, which
        // Canvas draws as a full ring.
        canvas.drawArc(mOval, mStartAngle, 360f * mValue / 100, false, mPaint);
    }
}
