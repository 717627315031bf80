package com.elmetor.seekertapper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

/**
 * Draws the pointer inside its square overlay window: the reticle for the pointer style,
 * centred in the window, the spray ring, the handle disc and the handle's play and controls
 * buttons. PointerManager owns the windows; its hit tests assume exactly this geometry.
 */
public class CrosshairView extends View {

    /** The default tap point: the centre of the content area, {x, y}. */
    static float[] screenCenter(Context ctx) {
        return new float[]{ScreenUtils.centerX(ctx), ScreenUtils.centerY(ctx)};
    }

    static Reticle create(Context ctx, int pointerStyle, int sprayRadiusPx, int pointerSizePx,
                          int windowSizePx) {
        CrosshairView v = new CrosshairView(ctx);
        v.mStyle = pointerStyle;
        v.mSprayPx = sprayRadiusPx;
        v.mSizePx = pointerSizePx;
        return new Reticle(v, windowSizePx);
    }

    /** A reticle view and the square window it is drawn in. */
    static final class Reticle {
        final View view;
        private final CrosshairView mCv;
        private final int mWindowSize;

        private Reticle(CrosshairView cv, int windowSizePx) {
            view = cv;
            mCv = cv;
            mWindowSize = windowSizePx;
        }

        /** The window is placed by its top-left corner, so the reticle centre lands on the tap point. */
        WindowManager.LayoutParams buildParams(float tapX, float tapY) {
            // FLAG_LAYOUT_NO_LIMITS keeps the window centred on a point near the screen edge.
            WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                    mWindowSize, mWindowSize,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                    PixelFormat.TRANSLUCENT);
            p.gravity = Gravity.TOP | Gravity.START;
            p.x = (int) (tapX - mWindowSize / 2);
            p.y = (int) (tapY - mWindowSize / 2);
            return p;
        }

        void update(int sizePx, int sprayRadiusPx) {
            mCv.mSizePx = sizePx;
            mCv.mSprayPx = sprayRadiusPx;
            mCv.invalidate();
        }

        void updateColors(int accent, int intersect) {
            mCv.mAccent = accent;
            mCv.mIntersect = intersect;
            mCv.invalidate();
        }

        void updateHandle(int offXPx, int offYPx, boolean visible, int radiusPx) {
            mCv.mHandleOffX = offXPx;
            mCv.mHandleOffY = offYPx;
            mCv.mHandleVisible = visible;
            mCv.mHandleRadius = radiusPx;
            mCv.invalidate();
        }

        void updateButtons(int btnRadiusPx, int btnOffsetPx, boolean btnOnLeft, boolean showingPause) {
            mCv.mBtnRadius = btnRadiusPx;
            mCv.mBtnOffset = btnOffsetPx;
            mCv.mBtnOnLeft = btnOnLeft;
            mCv.mShowingPause = showingPause;
            mCv.invalidate();
        }

        void setShowIntersectionTint(boolean show) {
            mCv.mShowTint = show;
            mCv.invalidate();
        }

        void setHandleRecording(boolean recording) {
            mCv.mRecording = recording;
            mCv.invalidate();
        }
    }

    private final Paint mLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mGlyph = new Path();

    /** 0 cross, 1 ring with a centre dot, 2 dot, 3 square, 4 diagonal cross. */
    private int mStyle;
    private int mSizePx;
    private int mSprayPx;
    private int mAccent;
    private int mIntersect;
    private boolean mShowTint = false;
    private boolean mRecording = false;

    private int mHandleOffX, mHandleOffY, mHandleRadius;
    private boolean mHandleVisible = false;
    private int mBtnRadius, mBtnOffset;
    private boolean mBtnOnLeft = false;
    private boolean mShowingPause = false;

    private CrosshairView(Context ctx) {
        super(ctx);
        mLine.setStyle(Paint.Style.STROKE);
        mLine.setStrokeWidth(ScreenUtils.dp(ctx, 2f));
        mFill.setStyle(Paint.Style.FILL);
        // Same colours as PointerManager.refreshAccent.
        mAccent = ThemeManager.gold(ctx);
        mIntersect = ThemeManager.isChaos(ctx) ? ThemeManager.text(ctx) : 0xCCFFFFFF;
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = mSizePx / 2f;
        float dot = ScreenUtils.dp(getContext(), 3f);

        if (mSprayPx > 0) {
            mLine.setColor((mAccent & 0x00FFFFFF) | 0x66000000);
            c.drawCircle(cx, cy, mSprayPx, mLine);
        }

        mLine.setColor(mAccent);
        mFill.setColor(mAccent);
        switch (mStyle) {
            case 1:
                c.drawCircle(cx, cy, r - mLine.getStrokeWidth(), mLine);
                c.drawCircle(cx, cy, dot, mFill);
                break;
            case 2:
                c.drawCircle(cx, cy, r / 3f, mFill);
                break;
            case 3:
                c.drawRect(cx - r, cy - r, cx + r, cy + r, mLine);
                break;
            case 4: {
                float d = r * 0.7071f;
                c.drawLine(cx - d, cy - d, cx + d, cy + d, mLine);
                c.drawLine(cx - d, cy + d, cx + d, cy - d, mLine);
                break;
            }
            default: {
                // Arms with a gap, so the tap point itself stays visible.
                float gap = r / 4f;
                c.drawLine(cx - r, cy, cx - gap, cy, mLine);
                c.drawLine(cx + gap, cy, cx + r, cy, mLine);
                c.drawLine(cx, cy - r, cx, cy - gap, mLine);
                c.drawLine(cx, cy + gap, cx, cy + r, mLine);
            }
        }
        if (mShowTint) {
            mFill.setColor(mIntersect);
            c.drawCircle(cx, cy, dot, mFill);
        }

        if (!mHandleVisible || mHandleRadius <= 0) return;
        float hx = cx + mHandleOffX, hy = cy + mHandleOffY;
        mFill.setColor(mRecording ? MainHandleController.CLR_ORBIT_ACTIVE
                : (mAccent & 0x00FFFFFF) | 0xAA000000);
        c.drawCircle(hx, hy, mHandleRadius, mFill);
        if (mBtnRadius <= 0) return;
        // Both buttons sit on the handle's side, diagonally: play above, controls below.
        float d = (float) (mBtnOffset * Math.sqrt(0.5));
        float bx = hx + (mBtnOnLeft ? -d : d);
        drawPlayButton(c, bx, hy - d);
        drawControlsButton(c, bx, hy + d);
    }

    private void drawPlayButton(Canvas c, float x, float y) {
        int green = ThemeManager.green(getContext());
        mFill.setColor((green & 0x00FFFFFF) | 0xCC000000);
        c.drawCircle(x, y, mBtnRadius, mFill);
        mFill.setColor(ThemeManager.text(getContext()));
        float g = mBtnRadius * 0.45f;
        if (mShowingPause) {
            c.drawRect(x - g, y - g, x - g / 3f, y + g, mFill);
            c.drawRect(x + g / 3f, y - g, x + g, y + g, mFill);
        } else {
            mGlyph.reset();
            mGlyph.moveTo(x - g * 0.7f, y - g);
            mGlyph.lineTo(x + g, y);
            mGlyph.lineTo(x - g * 0.7f, y + g);
            mGlyph.close();
            c.drawPath(mGlyph, mFill);
        }
    }

    private void drawControlsButton(Canvas c, float x, float y) {
        int muted = ThemeManager.muted(getContext());
        mFill.setColor((muted & 0x00FFFFFF) | 0xCC000000);
        c.drawCircle(x, y, mBtnRadius, mFill);
        // Three bars: the floating controls.
        mFill.setColor(ThemeManager.text(getContext()));
        float g = mBtnRadius * 0.45f, h = Math.max(1f, g / 4f);
        for (int i = -1; i <= 1; i++) {
            float by = y + i * g * 0.7f;
            c.drawRect(x - g, by - h, x + g, by + h, mFill);
        }
    }
}
