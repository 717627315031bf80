package com.elmetor.seekertapper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

/**
 * Owns the two overlay windows that make up the pointer:
 *   - the reticle draw window (non-touchable)
 *   - the handle touch window, which carries the handle disc and its two buttons
 */
public final class PointerManager {

    /**
     * onDragEnd can also come from detach, refresh or setTouchable(false), not only from the
     * drag's UP or CANCEL.
     */
    public interface DragCallback {
        /** Called on ACTION_DOWN over the handle disc. The result is kept for
         * the drag and handed back to {@link #onDragEnd}. */
        boolean onDragStart();
        /** Called on each ACTION_MOVE that moves the pointer. No-op by default. */
        default void onDragMove(float newX, float newY) {}
        /** Called once when a drag ends, with the value onDragStart returned. */
        void onDragEnd(boolean wasExecuting);
        /** Called when handle-rotate (orbit) mode is entered or left. */
        default void onOrbitModeChanged(boolean active) {}
        /** Called first on ACTION_DOWN. Returns true to let the touch fall through. */
        boolean shouldPassThrough(float rawX, float rawY);
        /** Fired on ACTION_DOWN over the play button. */
        void onHandlePlayTapped();
        /** Fired on ACTION_DOWN over the controls button. */
        void onHandleControlsTapped();
    }

    static final int HANDLE_SIZE_DP = 20;
    static final int HANDLE_MIN_DISTANCE_DP = 20;
    static final int HANDLE_MAX_DISTANCE_DP = 110;
    static final int HANDLE_DEFAULT_DISTANCE_DP = 90;
    /** 270° = up: the handle sits above the reticle by default. */
    static final float HANDLE_DEFAULT_ANGLE_DEG = 270f;

    /** The draw window is sized for the largest reticle plus the largest spray ring. */
    private static final int MAX_POINTER_SIZE_DP = 180;
    private static final int MAX_SPRAY_RADIUS_DP = 80;
    private int mFixedWindowSize;
    private int mHandleTouchWindowSize;

    private static final int BTN_MIN_RADIUS_DP = 9;

    private static final long TAP_MAX_MS = 300;
    /** A second DOWN sooner than this after the last UP is not a double tap. */
    private static final long DOUBLE_TAP_MIN_MS = 40;
    /** Button radius as a fraction of the handle radius. */
    private static final float BTN_RADIUS_FRAC = 0.55f;

    private WindowManager mWm;
    private WindowManager.LayoutParams mDrawParams;
    private WindowManager.LayoutParams mTouchParams;
    private View mDrawView;
    private View mTouchView;
    /**
     * Null whenever the windows are torn down; most refresh methods return early on null.
     */
    private CrosshairView.Reticle mReticle;

    private final Context mCtx;
    private final int mTouchSlopPx;
    private final int mDoubleTapSlopPx;
    private final long mDoubleTapMaxMs;

    /** Signed offset from reticle centre to handle centre, in px. */
    private int mHandleOffsetXPx = 0;
    private int mHandleOffsetYPx = 0;
    private int mHandleDrawRadiusPx = 0;
    /**
     * Set by touchWindowSizeFor; while 0 the button hit tests are skipped.
     */
    private int mBtnRadiusPx = 0;
    private int mBtnOffsetPx = 0;
    /** True when the handle is left of the reticle; the buttons' x offset
     *  then points left too. */
    private boolean mBtnOnLeft = false;

    private boolean mIntersectionTintActive = false;

    private float mTapX = -1f;
    private float mTapY = -1f;
    /** Spray ring radius; 0 unless spray mode is 1. */
    private int mSprayRadius = 0;

    private boolean mVisible = false;
    private boolean mAttached = false;

    private DragCallback mDragCallback;
    /**
     * Half the pointer size in px: the screen-edge margin for clamping while dragging.
     */
    private int mPtrRadius = 0;

    /** Value returned by onDragStart for the current drag; handed to onDragEnd. */
    private boolean mDragWasTapping = false;
    /** Handle-rotate mode. Entered by a double tap on the handle and left by
     * the next tap. While on, dragging the handle rotates it about the reticle
     * centre and changes its distance; the placement is persisted on UP. */
    private boolean mOrbitMode = false;
    /**
     * Valid only after a DOWN made while orbit mode is on, and read by the MOVEs that follow it.
     */
    private double mOrbitDownFingerAngleRad;
    private double mOrbitDownHandleAngleRad;
    private double mOrbitDownFingerRadiusPx;
    private double mOrbitDownHandleRadiusPx;

    /** Timestamp of the last handle-tap ACTION_UP; 0 when there is no
     * double-tap candidate. */
    private long mLastTapUpTime = 0L;
    /** Handle-tap down point, for double-tap slop check. */
    private float mLastTapDownX = 0f;
    private float mLastTapDownY = 0f;
    private boolean mShowingPause = false;

    public PointerManager(Context ctx) {
        // The application context is kept so the manager does not hold on to a shorter-lived
        // context.
        mCtx = ctx.getApplicationContext();
        ViewConfiguration vc = ViewConfiguration.get(mCtx);
        mTouchSlopPx = vc.getScaledTouchSlop();
        mDoubleTapSlopPx = vc.getScaledDoubleTapSlop();
        mDoubleTapMaxMs = ViewConfiguration.getDoubleTapTimeout();
    }

    // ---- attach / detach -----------------------------------------------

    public void attach(WindowManager wm, float tapX, float tapY, boolean checkKbr, int sprayMode, int sprayRadius,
                       DragCallback dragCallback) {
        // Re-attaching first detaches, which ends any drag and saves the current position.
        if (mAttached) detach();
        mWm = wm;
        mSprayRadius = (sprayMode == 1) ? sprayRadius : 0;
        mDragCallback = dragCallback;

        // Odd size so the window has a centre pixel.
        int fixedSize = ScreenUtils.dp(mCtx, MAX_POINTER_SIZE_DP) + ScreenUtils.dp(mCtx, MAX_SPRAY_RADIUS_DP) * 2;
        // Example: at 2 px per dp, 360 + 2 × 160 = 680, so the window is 681 px.
        mFixedWindowSize = (fixedSize % 2 == 0) ? fixedSize + 1 : fixedSize;
        // Must run before buildWindow. Besides returning the size, it sets mBtnRadiusPx and
        // mBtnOffsetPx, which the reticle buttons and the button hit tests read.
        mHandleTouchWindowSize = touchWindowSizeFor(AppPrefs.getHandleSizeDp(mCtx));

        // Fall back to the persisted position (screen centre by default).
        if (tapX < 0 || tapY < 0) {
            tapX = AppPrefs.getTapX(mCtx, ScreenUtils.centerX(mCtx));
            tapY = AppPrefs.getTapY(mCtx, ScreenUtils.centerY(mCtx));
        }
        mTapX = tapX;
        mTapY = tapY;

        // Both views must be added before setVisible. It clears FLAG_NOT_TOUCHABLE on the touch
        // window through updateViewLayout, which throws for a view the WindowManager does not
        // hold.
        buildWindow();
        mWm.addView(mDrawView, mDrawParams);
        mWm.addView(mTouchView, mTouchParams);
        setVisible(true);
        mAttached = true;
    }

    /** Clear the drag latch and notify the receiver. No-op when no drag is
     *  active. */
    private void endDragIfActive(String reason) {
        if (mDragActive) {
            // The latch and the stored value are cleared before the callback, so a callback that
            // ends the drag again finds nothing active. onDragEnd fires once per drag.
            mDragActive = false;
            boolean wasExecuting = mDragWasTapping;
            mDragWasTapping = false; // one-shot per drag
            // Ends other than UP or CANCEL come from detach, refresh or setTouchable(false), where
            // no UP will reach the listener.
            if (!"up".equals(reason) && !"cancel".equals(reason)) {
                Log.w("PointerManager",
                        "drag ended by " + reason + " (no UP/CANCEL) "
                        + "— releasing dispatch latch");
            }
            if (mDragCallback != null) mDragCallback.onDragEnd(wasExecuting);
        }
    }

    public void detach() {
        if (!mAttached) return;
        // The drag is ended while the callback and views still exist.
        endDragIfActive("detach");
        AppPrefs.saveTapPosition(mCtx, mTapX, mTapY);
        if (mDrawView != null) {
            try { mWm.removeView(mDrawView); } catch (Exception ignored) {}
            mDrawView = null;
            mDrawParams = null;
            mReticle = null;
        }
        if (mTouchView != null) {
            try { mWm.removeView(mTouchView); } catch (Exception ignored) {}
            mTouchView = null;
            mTouchParams = null;
        }
        mAttached = false;
        mShowingPause = false;
        // The views are null by now, so this only records the hidden state.
        setVisible(false);
    }

    // ---- visibility (doesn't destroy the windows) ----------------------

    public void show(boolean checkKbr) {
        if (!mAttached || mDrawView == null) return;
        setVisible(true);
    }

    public void hide() {
        if (!mAttached || mDrawView == null) return;
        setVisible(false);
    }

    /** Flip the touch window between interactive and pass-through
     *  (FLAG_NOT_TOUCHABLE). Making it pass-through ends any drag in progress. */
    public void setTouchable(boolean touchable) {
        // The drag is ended before the null check, so it is released even when the windows are
        // already gone.
        if (!touchable) endDragIfActive("setTouchable(false)");
        if (mTouchView == null || mTouchParams == null) return;
        if (touchable) {
            mTouchParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            mTouchParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        try { mWm.updateViewLayout(mTouchView, mTouchParams); } catch (Exception ignored) {}
    }

    /** Move the reticle and the handle touch window to a new tap point. */
    public void moveTo(float tapX, float tapY) {
        mTapX = tapX;
        mTapY = tapY;
        // The point is kept even without windows. Unlike buildWindow, this does not clamp it to
        // the screen.
        if (mDrawView == null || mDrawParams == null) return;

        int fw2 = mFixedWindowSize / 2;
        int hr  = mHandleTouchWindowSize / 2;
        // Windows are placed by their top-left corner, so half the window size is subtracted to
        // centre each one.
        mDrawParams.x  = (int) (tapX - fw2);
        mDrawParams.y  = (int) (tapY - fw2);
        mTouchParams.x = (int) (tapX + mHandleOffsetXPx - hr);
        mTouchParams.y = (int) (tapY + mHandleOffsetYPx - hr);
        try { mWm.updateViewLayout(mDrawView,  mDrawParams);  } catch (Exception ignored) {}
        try { mWm.updateViewLayout(mTouchView, mTouchParams); } catch (Exception ignored) {}
    }

    // ---- rebuild / in-place refresh -------------------------------------

    /** Tear down draw + touch windows and rebuild them around the current
     *  {@link #mTapX}/{@link #mTapY}. Visibility is preserved across the
     *  rebuild. */
    public void refresh(int sprayMode, int sprayRadius) {
        if (!mAttached) return;
        // The old touch view's listener goes with the view, so no UP would ever end a drag in
        // progress.
        endDragIfActive("refresh");

        mSprayRadius = (sprayMode == 1) ? sprayRadius : 0;

        // buildWindow makes new views and a touch window that starts untouchable. setVisible below
        // reapplies both visibility and touchability.
        boolean savedVisible = mVisible;

        if (mDrawView != null) {
            try { mWm.removeView(mDrawView); } catch (Exception ignored) {}
            mDrawView = null;
            mDrawParams = null;
            mReticle = null;
        }
        if (mTouchView != null) {
            try { mWm.removeView(mTouchView); } catch (Exception ignored) {}
            mTouchView = null;
            mTouchParams = null;
        }
        // The rebuild keeps mHandleTouchWindowSize and the button geometry from the last
        // touchWindowSizeFor call. buildWindow also re-clamps the tap point, so the reticle can
        // shift inward.
        buildWindow();
        mWm.addView(mDrawView, mDrawParams);
        mWm.addView(mTouchView, mTouchParams);
        setVisible(savedVisible);
    }

    /** Re-apply the current theme colors to the reticle without rebuilding
     * the windows. */
    public void refreshAccent() {
        if (!mAttached || mReticle == null) return;

        int goldFill = ThemeManager.gold(mCtx);

        // Intersect arms: Chaos uses the theme text color; every other theme
        // uses translucent white. ARGB ints.
        int intersect = ThemeManager.isChaos(mCtx)
                ? ThemeManager.text(mCtx)
                : 0xCCFFFFFF;

        mReticle.updateColors(goldFill, intersect);
    }

    /** Update the spray ring at the current pointer size. {@code huntMode} is
     *  not consulted. */
    public void refreshSprayRing(int sprayMode, int sprayRadius, boolean huntMode) {
        refreshInPlace(sprayMode, ScreenUtils.dp(mCtx, AppPrefs.getPointerSizeDp(mCtx)), sprayRadius);
    }

    /** Update pointer size and spray ring on the live reticle without
     *  rebuilding the windows. */
    public void refreshInPlace(int sprayMode, int sizePx, int sprayRadius) {
        if (!mAttached || mReticle == null) return;
        // Spray radius is zeroed unless sprayMode is 1, as in attach and refresh.
        int cappedSpray = (sprayMode == 1) ? sprayRadius : 0;

        mSprayRadius = cappedSpray;
        mReticle.update(sizePx, cappedSpray);
        // mPtrRadius is the edge margin used while dragging, so it follows the new size. The
        // current point is not re-clamped here.
        mPtrRadius = sizePx / 2;
    }

    /** Set the handle's polar offset from the reticle centre, move the touch
     * window onto it, redraw the handle and persist the placement. The
     * distance is capped at {@link #HANDLE_MAX_DISTANCE_DP}. */
    public void setHandleOffset(float angleDeg, int distanceDp) {
        if (!mAttached) return;
        if (distanceDp > HANDLE_MAX_DISTANCE_DP) distanceDp = HANDLE_MAX_DISTANCE_DP;
        double rad = Math.toRadians(angleDeg);
        // Example: 90 dp at 2 px per dp and 270° gives x = 0 (the cosine's tiny residue truncates)
        // and y = -180, so the handle sits 180 px above the centre.
        mHandleOffsetXPx = (int) (ScreenUtils.dp(mCtx, distanceDp) * Math.cos(rad));
        mHandleOffsetYPx = (int) (ScreenUtils.dp(mCtx, distanceDp) * Math.sin(rad));

        if (mTouchView != null && mTouchParams != null) {
            int hr = mHandleTouchWindowSize / 2;
            mTouchParams.x = (int) (mTapX + mHandleOffsetXPx - hr);
            mTouchParams.y = (int) (mTapY + mHandleOffsetYPx - hr);
            try { mWm.updateViewLayout(mTouchView, mTouchParams); } catch (Exception ignored) {}
        }
        if (mReticle != null) {
            mReticle.updateHandle(mHandleOffsetXPx, mHandleOffsetYPx,
                    true, mHandleDrawRadiusPx);
            pushButtonGeometry();
        }
        // The angle and the capped distance are saved as given, not recomputed from the truncated
        // pixel offsets.
        AppPrefs.saveHandleOffset(mCtx, angleDeg, distanceDp);
    }

    // ---- Rotate orbit mode ---------------------------------------------

    /** Enter / exit handle-rotate mode and tell the reticle to show it. */
    public void setOrbitMode(boolean on) {
        mOrbitMode = on;
        if (mReticle != null) mReticle.setHandleRecording(on);
    }

    /** Stored here so window rebuilds preserve it, then applied to the
     * current reticle. */
    public void setIntersectionTint(boolean showIntersectionTint) {
        mIntersectionTintActive = showIntersectionTint;
        if (mReticle != null) mReticle.setShowIntersectionTint(showIntersectionTint);
    }

    /** Resize the handle touch window for a new handle size and re-centre it
     * on the handle, without rebuilding the windows. */
    public void refreshHandleSize(int handleSizeDp) {
        if (!mAttached || mReticle == null || mTouchView == null) return;

        mHandleTouchWindowSize = touchWindowSizeFor(handleSizeDp);
        // The handle size in dp is the disc radius, not its diameter.
        mHandleDrawRadiusPx = ScreenUtils.dp(mCtx, handleSizeDp);

        int hr = mHandleTouchWindowSize / 2;
        mTouchParams.width = mHandleTouchWindowSize;
        mTouchParams.height = mHandleTouchWindowSize;
        mTouchParams.x = (int) (mTapX + mHandleOffsetXPx - hr);
        mTouchParams.y = (int) (mTapY + mHandleOffsetYPx - hr);
        // This layout update is not wrapped in a try, so a failure reaches the caller.
        mWm.updateViewLayout(mTouchView, mTouchParams);

        mReticle.updateHandle(mHandleOffsetXPx, mHandleOffsetYPx,
                true, mHandleDrawRadiusPx);
        pushButtonGeometry();
    }

    public float getTapX() { return mTapX; }
    public float getTapY() { return mTapY; }

    public boolean isAttached() { return mAttached; }
    public boolean isVisible() { return mVisible; }

    private void setVisible(boolean visible) {
        mVisible = visible;
        if (mDrawView != null) mDrawView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (mTouchView != null) mTouchView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        setTouchable(visible);
    }

    // ---- window construction -------------------------------------------

    private void buildWindow() {
        int ptrStyle = AppPrefs.getPointerStyle(mCtx);
        int ptrSizeDp = AppPrefs.getPointerSizeDp(mCtx);

        CrosshairView.Reticle reticle = CrosshairView.create(
                mCtx, ptrStyle, mSprayRadius, ScreenUtils.dp(mCtx, ptrSizeDp),
                mFixedWindowSize);

        // Keep the whole reticle on screen.
        int adjust = ScreenUtils.dp(mCtx, ptrSizeDp) / 2;
        // Clamping writes back to mTapX and mTapY, so a point too near an edge is stored moved
        // inward.
        mTapX = ScreenUtils.clampX(mCtx, mTapX, adjust);
        mTapY = ScreenUtils.clampY(mCtx, mTapY, adjust);

        mDrawParams = reticle.buildParams(mTapX, mTapY);
        // The draw window never takes touches; only the handle window does.
        mDrawParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        mDrawView = reticle.view;
        mReticle = reticle;
        mPtrRadius = adjust;

        int distanceDp = AppPrefs.getHandleDistanceDp(mCtx);
        if (distanceDp > HANDLE_MAX_DISTANCE_DP) distanceDp = HANDLE_MAX_DISTANCE_DP;
        float angleDeg = AppPrefs.getHandleAngleDeg(mCtx);
        double rad = Math.toRadians(angleDeg);
        mHandleOffsetXPx = (int) (ScreenUtils.dp(mCtx, distanceDp) * Math.cos(rad));
        mHandleOffsetYPx = (int) (ScreenUtils.dp(mCtx, distanceDp) * Math.sin(rad));

        mHandleDrawRadiusPx = ScreenUtils.dp(mCtx, AppPrefs.getHandleSizeDp(mCtx));
        reticle.updateHandle(mHandleOffsetXPx, mHandleOffsetYPx, true, mHandleDrawRadiusPx);
        // A handle straight above or below (x offset 0) puts the buttons on the right.
        mBtnOnLeft = mHandleOffsetXPx < 0;
        reticle.updateButtons(mBtnRadiusPx, mBtnOffsetPx, mBtnOnLeft, mShowingPause);
        if (mIntersectionTintActive) reticle.setShowIntersectionTint(true);
        if (mOrbitMode) reticle.setHandleRecording(true);

        int hr = mHandleTouchWindowSize / 2;
        mTouchParams = buildTouchWindowParams(
                mTapX + mHandleOffsetXPx, mTapY + mHandleOffsetYPx, hr);
        mTouchView = new View(mCtx);
        mTouchView.setOnTouchListener(makeTouchListener());
    }

    /** cos(45°): the buttons sit diagonally from the handle centre. */
    private static final double DIAG = Math.sqrt(0.5);

    /** Sets the button radius and offset for the given handle size and returns
     *  a touch window size that holds the handle disc and both diagonal
     *  buttons. The size is odd so the window has a centre pixel. */
    private int touchWindowSizeFor(int handleSizeDp) {
        // Example at 2 px per dp with a 20 dp handle: radius 40, button radius max(18, 22) = 22,
        // offset 62. Reach is ceil(62 × 0.7071) + 22 = 66, so the size is 132, returned as 133.
        int handleRadius  = ScreenUtils.dp(mCtx, handleSizeDp);
        mBtnRadiusPx = Math.max(
                ScreenUtils.dp(mCtx, BTN_MIN_RADIUS_DP),
                Math.round(handleRadius * BTN_RADIUS_FRAC));
        // Each button touches the disc edge: the centre distance is the sum of both radii.
        mBtnOffsetPx = mBtnRadiusPx + handleRadius;
        int maxOuterReach = (int) Math.ceil(mBtnOffsetPx * DIAG) + mBtnRadiusPx;
        int size = Math.max(handleRadius, maxOuterReach) * 2;
        return (size % 2 == 0) ? size + 1 : size;
    }

    /** Button centre in touch-window coordinates (window centre = handle
     *  centre); x goes toward the handle's side. */
    private float btnCx(boolean playButton) {
        return mHandleTouchWindowSize / 2f
                + (float) (mBtnOffsetPx * DIAG) * (mBtnOnLeft ? -1f : 1f);
    }
    /** The play button sits above the handle, the controls button below. */
    private float btnCy(boolean playButton) {
        return mHandleTouchWindowSize / 2f
                + (float) (mBtnOffsetPx * DIAG) * (playButton ? -1f : 1f);
    }

    private WindowManager.LayoutParams buildTouchWindowParams(
            float handleCenterX, float handleCenterY, int half) {
        int w = mHandleTouchWindowSize;
        // This window type is accepted only from an accessibility service's WindowManager. The
        // window starts untouchable; setVisible(true) clears the flag after addView.
        // FLAG_LAYOUT_NO_LIMITS lets it extend past the screen edges, so it stays centred on a
        // handle near an edge.
        WindowManager.LayoutParams p = new WindowManager.LayoutParams(
                w, w,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        p.gravity = Gravity.TOP | Gravity.START;
        p.x = (int) (handleCenterX - half);
        p.y = (int) (handleCenterY - half);
        return p;
    }

    /** Switch the play button between play and pause. */
    public void setTapping(boolean showingPause) {
        // Same state returns early without redrawing.
        if (mShowingPause == showingPause) return;
        mShowingPause = showingPause;
        pushButtonGeometry();
    }

    private void pushButtonGeometry() {
        if (mReticle == null) return;
        // Recomputed from the live offset, so the buttons switch sides when the handle crosses the
        // vertical through the reticle centre.
        mBtnOnLeft = mHandleOffsetXPx < 0;
        mReticle.updateButtons(mBtnRadiusPx, mBtnOffsetPx, mBtnOnLeft, mShowingPause);
    }

    private float pxPerDp() {
        // The exact density, not a rounded whole number: at 2.625 px per dp, 184 px is 70 dp.
        return ScreenUtils.dp(mCtx, 1f);
    }

    private float handleAngleDeg() {
        // The result lies in (-180, 180]. A negative angle is saved as is and gives the same cos
        // and sin. A zero offset gives 0.
        return (float) Math.toDegrees(Math.atan2(mHandleOffsetYPx, mHandleOffsetXPx));
    }

    private int handleDistanceDp() {
        int dp = (int) Math.round(Math.hypot(mHandleOffsetXPx, mHandleOffsetYPx) / pxPerDp());
        // Clamped to [20, 110] dp, so a saved orbit placement is always within the handle distance
        // limits.
        return Math.max(HANDLE_MIN_DISTANCE_DP, Math.min(dp, HANDLE_MAX_DISTANCE_DP));
    }

    /** Persist the current handle placement. */
    private void commitOrbitPlacement() {
        // Both values come from the truncated pixel offsets, so what is saved can differ slightly
        // from the placement that was set.
        AppPrefs.saveHandleOffset(mCtx, handleAngleDeg(), handleDistanceDp());
    }

    private void commitAndExitOrbit() {
        commitOrbitPlacement();
        setOrbitMode(false);
        if (mDragCallback != null) mDragCallback.onOrbitModeChanged(false);
    }

    /** True between an accepted ACTION_DOWN on the handle and the UP, CANCEL,
     * detach or rebuild that ends the drag. onDragStart/onDragEnd fire once
     * per drag. */
    private boolean mDragActive = false;

    private View.OnTouchListener makeTouchListener() {
        return new View.OnTouchListener() {
            // MOVE is ignored unless DOWN landed on the handle disc; a button press does not set
            // this.
            private boolean mDownAccepted = false;
            private int lastRawX, lastRawY;
            private long downTime = 0L;
            private float downX = 0f, downY = 0f;
            private boolean movedPastSlop = false;
            /** True if this ACTION_DOWN may be the second tap of a double tap
             * on the handle. Cleared once the finger moves past the slop. */
            private boolean dblCandidate = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float rawX = event.getRawX();
                float rawY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // Checked before any hit test, so a pass-through touch can neither press a
                        // button nor start a drag.
                        if (mDragCallback != null && mDragCallback.shouldPassThrough(rawX, rawY))
                            return false;
                        if (mTouchParams == null) return false;
                        float touchX = event.getX(), touchY = event.getY();
                        // Button hit tests: squared distance, no sqrt.
                        float r2hit = (float) mBtnRadiusPx * mBtnRadiusPx;
                        if (mBtnRadiusPx > 0
                                && dist2(touchX, touchY, btnCx(true), btnCy(true)) <= r2hit) {
                            // A button press breaks any double tap in progress.
                            mLastTapUpTime = 0;
                            if (mDragCallback != null) mDragCallback.onHandlePlayTapped();
                            return true;
                        }
                        if (mBtnRadiusPx > 0
                                && dist2(touchX, touchY, btnCx(false), btnCy(false)) <= r2hit) {
                            mLastTapUpTime = 0; // see above
                            if (mDragCallback != null) mDragCallback.onHandleControlsTapped();
                            return true;
                        }
                        // Handle disc hit zone, floored at 8dp so a tiny handle
                        // stays reachable.
                        float touchR = Math.max(mHandleDrawRadiusPx,
                                ScreenUtils.dp(mCtx, 8));
                        float wTouch = mHandleTouchWindowSize / 2f;
                        // Returning false on DOWN declines the gesture, so no MOVE or UP for it
                        // reaches this listener.
                        if (dist2(touchX, touchY, wTouch, wTouch) > touchR * touchR) return false;
                        lastRawX = (int) rawX;
                        lastRawY = (int) rawY;
                        // Runs on every accepted DOWN, including both taps of a double tap. The
                        // result is held until endDragIfActive hands it to onDragEnd.
                        mDragWasTapping = mDragCallback != null && mDragCallback.onDragStart();
                        mDownAccepted = true;
                        mDragActive = true;
                        // Double tap: this DOWN lands within the double-tap
                        // timeout of the previous UP, near the previous DOWN.
                        long now = event.getEventTime();
                        downX = rawX; downY = rawY; movedPastSlop = false;
                        float slopSq = (float) mDoubleTapSlopPx * mDoubleTapSlopPx;
                        boolean isDouble = mLastTapUpTime != 0L
                                && (now - mLastTapUpTime) <= mDoubleTapMaxMs
                                && (now - mLastTapUpTime) >= DOUBLE_TAP_MIN_MS
                                && dist2(rawX, rawY, mLastTapDownX, mLastTapDownY) <= slopSq;
                        // Stored on every accepted DOWN, double or not, so the next DOWN is
                        // compared against this one.
                        mLastTapDownX = rawX; mLastTapDownY = rawY;
                        dblCandidate = isDouble;
                        downTime = now;
                        // The snapshot is taken only on a DOWN made while orbit mode is already
                        // on. The double tap that enters orbit mode switches it on at UP, so its
                        // own DOWN takes none.
                        if (mOrbitMode) {
                            // Snapshot the down-state so MOVE applies
                            // (current - down) as a delta.
                            mOrbitDownFingerAngleRad =
                                    Math.atan2(rawY - mTapY, rawX - mTapX);
                            mOrbitDownHandleAngleRad =
                                    Math.atan2(mHandleOffsetYPx, mHandleOffsetXPx);
                            mOrbitDownFingerRadiusPx =
                                    Math.hypot(rawX - mTapX, rawY - mTapY);
                            mOrbitDownHandleRadiusPx =
                                    Math.hypot(mHandleOffsetXPx, mHandleOffsetYPx);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        if (!mDownAccepted) return false;
                        if (!movedPastSlop && dist2(rawX, rawY, downX, downY)
                                > (float) mTouchSlopPx * mTouchSlopPx) {
                            movedPastSlop = true;
                            dblCandidate = false;
                        }

                        if (mOrbitMode) {
                            // Rotate by the change in finger angle about the
                            // reticle centre since DOWN.
                            double fingerAngle = Math.atan2(rawY - mTapY, rawX - mTapX);
                            // Example: DOWN at 170° and now at -170° gives a raw delta of -340°.
                            // Adding 360° turns it into +20°, so the handle turns the short way.
                            double angleDelta = fingerAngle - mOrbitDownFingerAngleRad;
                            // Wrap to [-π, π].
                            while (angleDelta >  Math.PI) angleDelta -= 2 * Math.PI;
                            while (angleDelta < -Math.PI) angleDelta += 2 * Math.PI;

                            // Radius follows the change in finger distance since
                            // DOWN, clamped to the min/max handle distance.
                            double fingerR = Math.hypot(rawX - mTapX, rawY - mTapY);
                            // Example: a finger now 30 px further from the centre than at DOWN
                            // pushes the handle 30 px further out.
                            double newRadius = mOrbitDownHandleRadiusPx
                                    + (fingerR - mOrbitDownFingerRadiusPx);
                            int minRadiusPx = ScreenUtils.dp(mCtx, HANDLE_MIN_DISTANCE_DP);
                            int maxRadiusPx = ScreenUtils.dp(mCtx, HANDLE_MAX_DISTANCE_DP);
                            if (newRadius < minRadiusPx) newRadius = minRadiusPx;
                            if (newRadius > maxRadiusPx) newRadius = maxRadiusPx;

                            double newAngle = mOrbitDownHandleAngleRad + angleDelta;
                            mHandleOffsetXPx = (int) (newRadius * Math.cos(newAngle));
                            mHandleOffsetYPx = (int) (newRadius * Math.sin(newAngle));
                            if (mReticle != null) {
                                mReticle.updateHandle(mHandleOffsetXPx,
                                        mHandleOffsetYPx, true, mHandleDrawRadiusPx);
                                pushButtonGeometry();
                            }
                            return true;
                        }

                        // Raw screen coordinates, not view-local ones, so the deltas do not depend
                        // on where the touch window sits. Deltas are whole pixels since the
                        // previous MOVE.
                        int curX = (int) rawX;
                        int deltaX = curX - lastRawX;
                        int curY = (int) rawY;
                        int deltaY = curY - lastRawY;
                        lastRawX = curX;
                        lastRawY = curY;
                        // Events from any view other than the current touch view (one replaced by
                        // a rebuild) are not applied.
                        if (v == mTouchView && mTouchParams != null && mDrawParams != null) {
                            int hr = mHandleTouchWindowSize / 2;
                            int fw2 = mFixedWindowSize / 2;
                            mTouchParams.x += deltaX;
                            mTouchParams.y += deltaY;
                            // Reticle centre follows the handle, kept on screen.
                            int handleX = mTouchParams.x + hr;
                            int handleY = mTouchParams.y + hr;
                            int newTapX = (int) ScreenUtils.clampX(mCtx,
                                    handleX - mHandleOffsetXPx, mPtrRadius);
                            int newTapY = (int) ScreenUtils.clampY(mCtx,
                                    handleY - mHandleOffsetYPx, mPtrRadius);
                            // The window position is recomputed from the clamped centre, so the
                            // handle stops where the reticle meets the screen edge instead of
                            // running ahead of it.
                            mTouchParams.x = mHandleOffsetXPx + newTapX - hr;
                            mTouchParams.y = mHandleOffsetYPx + newTapY - hr;
                            mDrawParams.x = newTapX - fw2;
                            mDrawParams.y = newTapY - fw2;
                            // Only the draw window is relaid out while dragging. The touch window
                            // keeps the gesture it took on DOWN, and its updated params are
                            // applied at UP.
                            try { mWm.updateViewLayout(mDrawView, mDrawParams); } catch (Exception ignored) {}
                            mTapX = newTapX;
                            mTapY = newTapY;
                            if (mDragCallback != null) mDragCallback.onDragMove(mTapX, mTapY);
                            return true;
                        }
                        return false;
                    }
                    case MotionEvent.ACTION_UP: {
                        mDownAccepted = false;
                        // The touch window only moves here: snap it back onto the handle.
                        if (mTouchParams != null) {
                            int hr = mHandleTouchWindowSize / 2;
                            mTouchParams.x = (int) (mTapX + mHandleOffsetXPx - hr);
                            mTouchParams.y = (int) (mTapY + mHandleOffsetYPx - hr);
                            try { mWm.updateViewLayout(mTouchView, mTouchParams); } catch (Exception ignored) {}
                        }
                        // Saved on every UP, whether or not the reticle moved.
                        AppPrefs.saveTapPosition(mCtx, mTapX, mTapY);
                        if (mOrbitMode) commitOrbitPlacement();
                        long now = event.getEventTime();
                        // A tap is an UP within TAP_MAX_MS of DOWN without passing the touch slop.
                        // An orbit-mode drag that is not a tap saved its placement above and stays
                        // in orbit mode.
                        if (!movedPastSlop && now - downTime <= TAP_MAX_MS) {
                            if (mOrbitMode) {
                                // A tap in orbit mode leaves it.
                                mLastTapUpTime = 0;
                                commitAndExitOrbit();
                            } else if (dblCandidate) {
                                // Handle double tap enters orbit mode.
                                mLastTapUpTime = 0;
                                setOrbitMode(true);
                                if (mDragCallback != null) mDragCallback.onOrbitModeChanged(true);
                            } else {
                                // Recorded only for a plain tap, so the next DOWN can be checked
                                // as its second half.
                                mLastTapUpTime = now;
                            }
                        } else {
                            mLastTapUpTime = 0;
                        }
                        dblCandidate = false;
                        endDragIfActive("up");
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        // A cancelled gesture never counts toward a double tap.
                        mLastTapUpTime = 0;
                        dblCandidate = false;
                        endDragIfActive("cancel");
                        return false;
                    }
                    default:
                        return false;
                }
            }
        };
    }

    private static float dist2(float ax, float ay, float bx, float by) {
        float dx = ax - bx, dy = ay - by;
        return dx * dx + dy * dy;
    }
}
