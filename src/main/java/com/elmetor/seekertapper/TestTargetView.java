package com.elmetor.seekertapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Draws a faint grid background so the drawing area is clearly visible,
 * records landing points and draws a small solid dot for each using the
 * configured colors. Older dots fade out.
 */
public class TestTargetView extends View {

    private static final int DOT_RADIUS_DP = 3;
    private static final int MAX_DOTS = 300;

    private final Deque<Dot> mDots = new ArrayDeque<>();
    private final Paint mDotOkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mDotCancelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDp;

    private static final class Dot {
        final float x, y;
        final boolean cancelled;
        Dot(float x, float y, boolean cancelled) {
            this.x = x; this.y = y; this.cancelled = cancelled;
        }
    }

    public TestTargetView(Context c) { super(c); init(); }
    public TestTargetView(Context c, AttributeSet a) { super(c, a); init(); }
    public TestTargetView(Context c, AttributeSet a, int d) { super(c, a, d); init(); }

    private void init() {
        mDp = getResources().getDisplayMetrics().density;
        mDotOkPaint.setColor(0xFF3DD68C);
        mDotOkPaint.setStyle(Paint.Style.FILL);
        mDotCancelPaint.setColor(0xFFE85D4A);
        mDotCancelPaint.setStyle(Paint.Style.FILL);
    }

    public void setColors(int ok, int cancel) {
        mDotOkPaint.setColor(ok);
        mDotCancelPaint.setColor(cancel);
        invalidate();
    }

    /** Record a landing at the caller-supplied screen coordinates.
     *  Only the newest MAX_DOTS landings are kept. */
    public void addLandingDot(float x, float y, boolean cancelled) {
        // The caller may be on any thread; posting keeps every change to mDots on the UI thread,
        // the same thread onDraw iterates it on.
        post(() -> {
            // Evicting the oldest before adding keeps the deque at MAX_DOTS or fewer.
            if (mDots.size() >= MAX_DOTS) mDots.removeFirst();
            mDots.addLast(new Dot(x, y, cancelled));
            invalidate();
        });
    }

    public void clearDots() {
        post(() -> { mDots.clear(); invalidate(); });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Faint grid background — confirms the drawing area exists
        Paint gridPaint = new Paint();
        gridPaint.setColor(0x0FFFFFFF);
        gridPaint.setStrokeWidth(1f);
        // Grid spacing is 40 dp in pixels, e.g. density 2.0 gives an 80 px step.
        int step = (int) (40 * mDp);
        for (int x = 0; x < getWidth(); x += step)
            canvas.drawLine(x, 0, x, getHeight(), gridPaint);
        for (int y = 0; y < getHeight(); y += step)
            canvas.drawLine(0, y, getWidth(), y, gridPaint);

        // Draw landing dots — small solid circles using configured color
        float dotRadius = DOT_RADIUS_DP * mDp;
        int n = mDots.size();
        int i = 0;
        for (Dot d : mDots) {
            i++;
            // The ramp runs from 0.3 + 0.7/n for the oldest dot to 1.0 for the newest. With n =
            // 300 that is about 0.302 (alpha 77) up to 255. The loop body only runs when n > 0, so
            // there is no division by zero.
            float alpha = 0.3f + 0.7f * (i / (float) n);
            Paint p = d.cancelled ? mDotCancelPaint : mDotOkPaint;
            // This overwrites the alpha of any color passed to setColors on every draw.
            p.setAlpha((int) (alpha * 255));
            canvas.drawCircle(d.x, d.y, dotRadius, p);
        }
    }

    // No-op
    public void setTargetPos(float x, float y) {}
    public void setSprayRadius(int radiusDp) {}
}
