package com.elmetor.seekertapper;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Owns the floating controller bubble: the WindowManager view, its layout params
 * and drag interaction, and all of its visual states (collapsed/expanded,
 * play-button state, delay stepper, time-bank, crosshair, slot bar).
 *
 * Everything it needs from the service it pulls through {@link Callback}; the
 * evaluated state it renders is passed in via {@link FloaterState}.
 */
public class OverlayFloaterController {

    /** Immutable snapshot of the service state the floater reads when (re)rendering. */
    public static class FloaterState {
        public final boolean tapping;
        public final boolean infiniteLoop;
        public final boolean crosshairVisible;
        public final boolean hasTimeBank;
        public final boolean timeBankOpen;
        public final boolean hasActiveBoost;
        public final boolean overboostEnabled;
        public final boolean isDiamond;
        public final int delayTenths;
        /** Value shown in the tap-count label. */
        public final int countForDisplay;
        /** Tier floor in tenths. */
        public final int tierFloorTenths;
        public final String tierName;

        public FloaterState(boolean tapping, boolean infiniteLoop, boolean crosshairVisible,
                            boolean hasTimeBank, boolean timeBankOpen, boolean hasActiveBoost,
                            boolean overboostEnabled, boolean isDiamond, int delayTenths,
                            int countForDisplay, int tierFloorTenths, String tierName) {
            this.tapping = tapping;
            this.infiniteLoop = infiniteLoop;
            this.crosshairVisible = crosshairVisible;
            this.hasTimeBank = hasTimeBank;
            this.timeBankOpen = timeBankOpen;
            this.hasActiveBoost = hasActiveBoost;
            this.overboostEnabled = overboostEnabled;
            this.isDiamond = isDiamond;
            this.delayTenths = delayTenths;
            this.countForDisplay = countForDisplay;
            this.tierFloorTenths = tierFloorTenths;
            // A null tier name becomes "", so renderers never see null.
            this.tierName = tierName != null ? tierName : "";
        }
    }

    /** Actions the floater delegates back to the service. */
    public interface Callback {
        /** Play button tapped. {@code start} = true to start tapping, false to stop. */
        void onTappingRequested(boolean start);
        /** A +/- delay-stepper button was tapped. */
        void onDelayStep(int deltaTenths);
        /** A new tap count was entered from the inline input. */
        void onTapCountChanged(int value);
        /** Close (false) or home (true) was requested. */
        void onExitRequested(boolean homeOnly);
        /** Crosshair visibility toggle tapped. */
        void onToggleCrosshair();
        /** Time-bank toggle tapped. */
        void onTimeBankToggled();
        /** Live-boost (overboost) toggle tapped. */
        void onOverboostToggled();
        /** Infinite-loop toggle tapped. */
        void onInfiniteToggled();
        /** A slot button was selected. */
        void onSlotSelected(int slotNumber);
        /** Macro record/stop was tapped. */
        void onMacroRecordToggled();
        /** Current effective delay floor. */
        int getEffectiveFloor();
        /** Current state snapshot. */
        FloaterState getState();
    }

    private final Context mCtx;
    private final Callback mCb;
    /**
     * All posts run on the main thread. detach() clears this handler.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Overlay window
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    private View mOverlayView;
    private TextView mTvProgress;
    private ImageButton mBtnPlayStop;
    private TextView mTvDelay;

    private boolean mCollapsed = true;
    /** The visibility the pending one-frame reveal of show() or remeasureWindow() restores. */
    private int mRevealVis = View.VISIBLE;
    private boolean mDragHandleOnLeft = false;
    private boolean mIsDragging = false;

    // Last play-button visual state, so the GradientDrawable/colors are only
    // rebuilt when tapping or the theme color actually changes.
    private boolean mPlayStateInit = false;
    private int mLastPlayColor = 0;
    private boolean mLastPlayTapping = false;

    // ─── Slot button IDs ──────────────────────────────────────────────────
    static final int[] OV_SLOT_BTN_IDS = {
        R.id.ovBtnSlot1, R.id.ovBtnSlot2, R.id.ovBtnSlot3, R.id.ovBtnSlot4
    };

    public OverlayFloaterController(Context ctx, Callback cb) {
        // The application context is kept so the controller does not hold the caller's context.
        // Starting an activity from it therefore needs FLAG_ACTIVITY_NEW_TASK.
        this.mCtx = ctx.getApplicationContext();
        this.mCb = cb;
    }

    /** No-op. */
    public void register() {}

    /** No-op. */
    public void unregister() {}

    /** Reads the persisted handle-side and collapsed-state preferences. */
    public void loadPrefs() {
        // The key is shared with the long-press flip in wireDragHandle, which also writes it.
        mDragHandleOnLeft = AppPrefs.app(mCtx).getBoolean(AppPrefs.k(mCtx, "overlay_drag_handle_left"), false);
        mCollapsed = AppPrefs.getFloaterCollapsed(mCtx);
    }

    /** Persists the handle-side preference. */
    public void savePrefs() {
        AppPrefs.app(mCtx).edit()
            .putBoolean(AppPrefs.k(mCtx, "overlay_drag_handle_left"), mDragHandleOnLeft)
            .apply();
    }

    /** Re-applies the theme/styling to an already-built floater. */
    public void refresh() {
        applyFloaterTheme();
    }

    /**
     * Builds the overlay view and adds it to the window manager, initially hidden.
     */
    public void build(WindowManager windowManager) {
        mWindowManager = windowManager;
        // Build window params
        mParams = buildLayoutParams();
        applyPosition();

        // Inflate the overlay view
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        mOverlayView = inflater.inflate(R.layout.overlay_controls, null);

        // Wire up views
        mTvProgress   = mOverlayView.findViewById(R.id.ovTvProgress);
        mBtnPlayStop  = mOverlayView.findViewById(R.id.ovBtnPlayStop);
        mTvDelay      = mOverlayView.findViewById(R.id.ovTvDelay);

        View btnClose             = mOverlayView.findViewById(R.id.ovBtnClose);
        View btnExpand            = mOverlayView.findViewById(R.id.ovBtnExpand);
        View btnTimeBankToggle    = mOverlayView.findViewById(R.id.ovBtnTimeBankToggle);
        View btnInfinite          = mOverlayView.findViewById(R.id.ovBtnInfinite);

        // Long-press opens the main activity, quick tap opens the tap count input.
        mTvProgress.setOnLongClickListener(v -> {
            Intent mainIntent = new Intent(mCtx, MainActivity.class);
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mCtx.startActivity(mainIntent);
            return true;
        });
        mTvProgress.setOnTouchListener((v, event) -> {
            // Returns false so the view's own handling (long-clickable, so it keeps the gesture)
            // still runs and the long-press can fire. The tap-count input only opens on a quick tap
            // (a long-press opens the main activity instead), while idle, not tapping and not looping.
            if (event.getAction() == MotionEvent.ACTION_UP
                    && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()) {
                FloaterState s = mCb.getState();
                if (!s.tapping && !s.infiniteLoop) showTapCountInput();
            }
            return false;
        });
        mTvProgress.setText("Ready");

        // Close
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> mCb.onExitRequested(false));
        }
        // Home
        View btnHome = mOverlayView.findViewById(R.id.ovBtnHome);
        if (btnHome != null) {
            btnHome.setOnClickListener(v -> mCb.onExitRequested(true));
        }
        // Crosshair toggle
        View btnCx = mOverlayView.findViewById(R.id.ovBtnCrosshair);
        if (btnCx != null) {
            btnCx.setOnClickListener(v -> mCb.onToggleCrosshair());
        }
        // Expand/collapse toggle
        if (btnExpand != null) {
            btnExpand.setOnClickListener(v -> toggleCollapse());
        }
        // Play/stop
        mBtnPlayStop.setOnTouchListener((v, event) -> {
            // Only UP toggles. Other actions return false so the button's default handling still
            // runs. The state is re-read at tap time, not taken from the last render.
            if (event.getAction() != MotionEvent.ACTION_UP) return false;
            if (mCb.getState().tapping) mCb.onTappingRequested(false);
            else mCb.onTappingRequested(true);
            return true;
        });

        // Delay stepper (values in tenths)
        wireDelayBtn(R.id.ovBtnMinus10, -100);
        wireDelayBtn(R.id.ovBtnMinus1,  -10);
        wireDelayBtn(R.id.ovBtnMinus01, -1);
        wireDelayBtn(R.id.ovBtnPlus01,   1);
        wireDelayBtn(R.id.ovBtnPlus1,   10);
        wireDelayBtn(R.id.ovBtnPlus10, 100);

        // Time Bank toggle button
        if (btnTimeBankToggle != null) {
            btnTimeBankToggle.setOnClickListener(v -> {
                FloaterState s = mCb.getState();
                // On the diamond tier the same button toggles overboost instead of the time bank.
                if (s.isDiamond) mCb.onOverboostToggled();
                else mCb.onTimeBankToggled();
            });
        }

        // Infinity toggle
        if (btnInfinite != null) {
            btnInfinite.setOnClickListener(v -> mCb.onInfiniteToggled());
        }

        // Drag handle
        wireDragHandle();

        // Apply initial collapsed state — sets visibility on the collapsible section
        // (NOT on ovExpandedPanel, which must stay VISIBLE to render its background).
        View sec = mOverlayView.findViewById(R.id.ovCollapsibleSection);
        if (sec != null) {
            sec.setVisibility(mCollapsed ? View.GONE : View.VISIBLE);
        }
        TextView expBtn = mOverlayView.findViewById(R.id.ovBtnExpand);
        if (expBtn != null) {
            expBtn.setText(mCollapsed ? "+" : "−");
        }

        // Apply drag handle side
        if (mDragHandleOnLeft) applyDragHandleSide();

        applyFloaterTheme();
        // Attach hidden; show() reveals it.
        mOverlayView.setVisibility(View.GONE);
        // The view is added while GONE. show() gives it its real size and makes it visible.
        mWindowManager.addView(mOverlayView, mParams);
        wireSlotBtns();
        updateSlotButtons();

        // Keep the window params in sync with the view's measured size.
        mOverlayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (mOverlayView == null) return;
                int mw = mOverlayView.getMeasuredWidth();
                int mh = mOverlayView.getMeasuredHeight();
                if (mw <= 0 || mh <= 0) return;
                if (mParams.width != mw || mParams.height != mh) {
                    mParams.width = mw;
                    mParams.height = mh;
                    try { mWindowManager.updateViewLayout(mOverlayView, mParams); }
                    catch (Exception ignored) {}
                }
            }
        });
    }

    /** Restores state and reveals the built view. */
    public void show(FloaterState state) {
        if (mOverlayView == null) return;
        // Measure synchronously and write params BEFORE the view becomes visible,
        // so the first visible frame is at the correct size.
        mOverlayView.measure(
            View.MeasureSpec.makeMeasureSpec(dp(220), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int mh = mOverlayView.getMeasuredHeight();
        if (mh > 0) {
            mParams.width  = dp(220);
            mParams.height = mh;
        }
        // INVISIBLE, not VISIBLE, for this frame. The post reveals it on the next frame, once the
        // window already has its measured size.
        mRevealVis = View.VISIBLE;
        mOverlayView.setVisibility(View.INVISIBLE);
        mWindowManager.updateViewLayout(mOverlayView, mParams);
        mOverlayView.post(() -> {
            View v = mOverlayView;
            if (v != null) v.setVisibility(View.VISIBLE);
        });
        // Infinite mode shows "∞". Otherwise the count starts at 0, e.g. "0 / 50".
        mTvProgress.setText(state.infiniteLoop ? "\u221E"
            : "0 / " + state.countForDisplay);
        // Restore buttons from current state
        notifyStateChanged(state);
    }

    /** Detaches and releases the overlay view. */
    public void detach() {
        // Cancel any pending floater-controller callbacks.
        mHandler.removeCallbacksAndMessages(null);
        if (mOverlayView != null) {
            if (mWindowManager != null) {
                try { mWindowManager.removeView(mOverlayView); } catch (Exception ignored) {}
            }
            mOverlayView = null;
        }
        // A freshly inflated view has no play state set yet; force a rebuild.
        mPlayStateInit = false;
    }

    /**
     * Full visual re-render given a new state. Safe to call when no overlay is
     * present (no-op).
     */
    public void notifyStateChanged(FloaterState state) {
        if (mOverlayView == null) return;
        updateDelayLabel(state.delayTenths);
        refreshButton(state.tapping);
        refreshCrosshairButton(state.crosshairVisible);
        refreshBankToggleButton(state);
        refreshInfiniteButton(state.infiniteLoop);
        refreshTimeBankStatus(state);
    }

    /** Sets the floater progress/message text directly. */
    public void setProgressText(String text) {
        if (mTvProgress != null) mTvProgress.setText(text);
    }

    /**
     * Sets the progress text after {@code delayMs}. The delayed write is dropped
     * if the overlay was detached in the meantime.
     */
    public void postProgressText(final String text, long delayMs) {
        mHandler.postDelayed(() -> {
            if (mTvProgress != null) mTvProgress.setText(text);
        }, delayMs);
    }

    /**
     * Blocked gate visual: when blocked the play pad shows red.
     */
    public void setPlayButtonBlocked(boolean blocked, boolean capturePending) {
        updatePlayButtonBlocked(blocked, mCb.getState().tapping);
    }

    /**
     * Refreshes the time-bank status line as the delay slider moves.
     */
    public void updateTimeBankMessageOnSlide(FloaterState state) {
        if (mOverlayView == null || state.hasActiveBoost || !state.hasTimeBank) return;
        TextView tv = mOverlayView.findViewById(R.id.ovTvTimeBankStatus);
        if (tv == null) return;
        // A delay below the tier floor is only reachable through the open bank, so the line reads
        // "active" instead of the balance.
        if (state.timeBankOpen && state.delayTenths < state.tierFloorTenths) {
            tv.setText("⧖ Time Bank active");
            tv.setTextColor(ThemeManager.gold(mCtx));
            setTimeBankLineVisible(tv, true);
        } else if (state.timeBankOpen) {
            SessionManager sm = new SessionManager(mCtx);
            long secs = sm.getTimeCredits();
            // Worked example: 5430 s gives 1 h and (5430 % 3600) / 60 = 30 m, shown as "1h 30m".
            // Leftover seconds are dropped, and under an hour only minutes show.
            int hrs  = (int)(secs / 3600L);
            int mins = (int)((secs % 3600L) / 60L);
            tv.setText("⧖ Time Bank: " + (hrs > 0 ? hrs + "h " : "") + mins + "m");
            tv.setTextColor(ThemeManager.muted(mCtx));
            setTimeBankLineVisible(tv, true);
        } else {
            // Slid out of bank range — fall back to the live credit display
            refreshTimeBankStatus(state);
        }
    }

    // ─── Public getters ───────────────────────────────────────────────────

    public Rect getFloaterRect() {
        if (mOverlayView != null && mParams != null) {
            // Before the first layout, params and view may both report 0. The dp(220) × dp(120)
            // fallback keeps the rect non-empty.
            int w = mParams.width  > 0 ? mParams.width  : mOverlayView.getWidth();
            int h = mParams.height > 0 ? mParams.height : mOverlayView.getHeight();
            if (w <= 0) w = dp(220);
            if (h <= 0) h = dp(120);
            return ScreenUtils.rectFromParams(mParams.x, mParams.y, w, h);
        }
        // An empty rect at the origin when the view is not built.
        return new Rect(0, 0, 0, 0);
    }

    public boolean isBuilt() {
        return mOverlayView != null;
    }

    /** Sets the panel visibility (VISIBLE or GONE). */
    public void setPanelVisible(boolean visible) {
        if (mOverlayView == null) return;
        // This uses GONE, not INVISIBLE, so a hidden panel takes no space in its window.
        mOverlayView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isPanelVisible() {
        // During the one-frame INVISIBLE phase of show() and remeasureWindow() this returns false.
        return mOverlayView != null && mOverlayView.getVisibility() == View.VISIBLE;
    }

    // ─── Private helpers ──────────────────────────────────────────────────

    private void toggleCollapse() {
        mCollapsed = !mCollapsed;
        // The collapsed state is persisted on every toggle, so loadPrefs() restores it on the next
        // build.
        AppPrefs.saveFloaterCollapsed(mCtx, mCollapsed);
        applyCollapsedState();
    }

    private void applyCollapsedState() {
        // The collapse toggle hides the inner ovCollapsibleSection, never the panel
        // background (ovExpandedPanel stays VISIBLE). The window is then remeasured
        // so it takes its new size.
        if (mOverlayView == null) return;
        View sec = mOverlayView.findViewById(R.id.ovCollapsibleSection);
        if (sec != null) {
            sec.setVisibility(mCollapsed ? View.GONE : View.VISIBLE);
        }
        TextView expBtn = mOverlayView.findViewById(R.id.ovBtnExpand);
        if (expBtn != null) {
            expBtn.setText(mCollapsed ? "+" : "−");
        }
        // When we just expanded (mCollapsed == false), refresh the inner texts so
        // the user sees current state on the first frame after the toggle.
        if (!mCollapsed) {
            FloaterState s = mCb.getState();
            mTvProgress.setText(s.tapping ? "…" : "Ready");
            refreshTimeBankStatus(s);
            updateDelayLabel(s.delayTenths);
        }
        remeasureWindow();
    }

    /**
     * Re-measures mOverlayView and updates WindowManager layoutparams so the
     * window snaps to the new natural size after a visibility/layout change.
     * mParams.y is shifted by the height delta so the bottom edge stays put,
     * and the view is hidden around the update, then restored on the next frame.
     */
    private void remeasureWindow() {
        if (mOverlayView == null || mParams == null) return;
        int oldH = mParams.height > 0 ? mParams.height : mOverlayView.getHeight();
        // Fixed width, natural (unspecified) height.
        mOverlayView.measure(
            View.MeasureSpec.makeMeasureSpec(dp(220), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int mw = mOverlayView.getMeasuredWidth();
        int mh = mOverlayView.getMeasuredHeight();
        if (mw > 0 && mh > 0) {
            mParams.width  = mw;
            mParams.height = mh;
        }
        // Keep the panel visually pinned: shift the anchor by the height delta so
        // the bottom edge stays put and only the top moves.
        if (oldH > 0 && mh > 0) {
            // Worked example: a panel 300 px tall collapsing to 180 px moves y down by 300 - 180 =
            // 120, so the bottom edge stays where it was. The y >= 0 clamp below can then still
            // shift a panel that sits near the top.
            mParams.y += oldH - mh;
        }
        if (mParams.y < 0) mParams.y = 0;
        // The visibility is captured before hiding, so the panel goes back to the state it was in
        // (a GONE panel stays GONE) rather than being forced to VISIBLE. An INVISIBLE panel is
        // still waiting for an earlier reveal, so that reveal's state is kept.
        if (mOverlayView.getVisibility() != View.INVISIBLE) mRevealVis = mOverlayView.getVisibility();
        // Hidden for one frame while the window resizes so the old size is never drawn with the
        // new content. The post restores it after layout has settled.
        mOverlayView.setVisibility(View.INVISIBLE);
        mWindowManager.updateViewLayout(mOverlayView, mParams);
        // Post-show on next frame so the new layout has settled before reveal.
        mOverlayView.post(() -> {
            View v = mOverlayView;
            if (v != null) v.setVisibility(mRevealVis);
        });
    }

    // ─── Drag ─────────────────────────────────────────────────────────────

    private void wireDragHandle() {
        View handle = mOverlayView.findViewById(R.id.ovBtnDragHandle);
        if (handle == null) return;

        final int[] raw = {0, 0};
        final boolean[] wasDrag = {false};
        final Runnable[] longPressRunnable = {null};

        handle.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    raw[0] = (int) e.getRawX(); raw[1] = (int) e.getRawY();
                    wasDrag[0] = false;
                    mIsDragging = false;

                    // A 3 s hold without dragging flips the handle to the other side.
                    longPressRunnable[0] = () -> {
                        if (!wasDrag[0]) {
                            mDragHandleOnLeft = !mDragHandleOnLeft;
                            AppPrefs.app(mCtx).edit()
                                .putBoolean(AppPrefs.k(mCtx, "overlay_drag_handle_left"), mDragHandleOnLeft)
                                .apply();
                            applyDragHandleSide();
                            applyFloaterTheme();
                        }
                    };
                    // Tracked posts so detach() can cancel them.
                    mHandler.postDelayed(longPressRunnable[0], 3000);
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // raw is reset at the end of every MOVE, so dx/dy and the 6 px threshold
                    // measure movement since the previous event, not since DOWN.
                    int dx = (int)e.getRawX() - raw[0];
                    int dy = (int)e.getRawY() - raw[1];
                    if (Math.abs(dx) > 6 || Math.abs(dy) > 6) {
                        wasDrag[0] = true;
                        mIsDragging = true;
                        if (longPressRunnable[0] != null) {
                            mHandler.removeCallbacks(longPressRunnable[0]);
                            longPressRunnable[0] = null;
                        }
                    }
                    // Once a drag has started, every later MOVE applies its delta, even deltas of
                    // 6 px or less.
                    if (wasDrag[0]) {
                        mParams.x += dx;
                        mParams.y += dy;

                        // Limit movement so ~42dp of handle strip stays visible
                        int visibleStrip = dp(42);
                        // y may go negative only far enough that the bottom dp(42) of the window
                        // stays on screen. Example: a height of 400 px with dp(42) = 126 px gives
                        // a top limit of -274.
                        int topLimit = -(mParams.height - visibleStrip);
                        if (mParams.y < topLimit) mParams.y = topLimit;

                        // Horizontal: keep the handle on screen
                        int scrW = ScreenUtils.screenWidth(mCtx);
                        int ww = mParams.width;
                        // This is the handle's width, measured from the view that received the
                        // touch.
                        int handleW = v.getWidth();
                        // With the handle on the right, x may go negative until only the handle
                        // plus a dp(10) margin stays on screen at the left edge.
                        int offscreenH = ww - (handleW + dp(10)); // 10dp margin
                        if (mDragHandleOnLeft) {
                            // With the handle on the left, x stays between -dp(10) and the point
                            // where the handle still fits at the right edge, minus dp(10).
                            if (mParams.x < -dp(10)) mParams.x = -dp(10);
                            if (mParams.x > scrW - handleW - dp(10)) mParams.x = scrW - handleW - dp(10);
                        } else {
                            if (mParams.x < -offscreenH) mParams.x = -offscreenH;
                            if (mParams.x > scrW - ww + dp(10)) mParams.x = scrW - ww + dp(10);
                        }

                        // Bottom limit
                        int scrH = ScreenUtils.contentHeight(mCtx);
                        // y may exceed the content height by dp(25) minus the window height, so a
                        // small part of the bottom may leave the screen.
                        int bottomLimit = scrH + dp(15) - mParams.height + dp(10);
                        if (mParams.y > bottomLimit) mParams.y = bottomLimit;

                        mWindowManager.updateViewLayout(mOverlayView, mParams);
                    }
                    raw[0] = (int)e.getRawX(); raw[1] = (int)e.getRawY();
                    return true;

                // CANCEL falls through to UP, so an interrupted drag still clears the long-press
                // and saves its last position.
                case MotionEvent.ACTION_CANCEL:
                    // CANCEL is treated as drag-end-with-save so the last known
                    // position persists.
                    android.util.Log.w("DragDebug",
                        "ACTION_CANCEL pointers=" + e.getPointerCount()
                        + " wasDragging=" + wasDrag[0]
                        + " x=" + (int) e.getRawX() + " y=" + (int) e.getRawY());
                    // fall through to the UP handling
                case MotionEvent.ACTION_UP:
                    mIsDragging = false;
                    if (longPressRunnable[0] != null) {
                        mHandler.removeCallbacks(longPressRunnable[0]);
                        longPressRunnable[0] = null;
                    }
                    if (wasDrag[0]) {
                        int scrW = ScreenUtils.screenWidth(mCtx);
                        int scrH = ScreenUtils.contentHeight(mCtx);
                        // The position is stored as a fraction of screen size so it survives
                        // rotation and size changes. Example: x = 540 on a 1080 px wide screen is
                        // stored as 0.5. A zero screen size stores 0.
                        AppPrefs.saveOverlayPosition(mCtx,
                            scrW > 0 ? (float) mParams.x / scrW : 0f,
                            scrH > 0 ? (float) mParams.y / scrH : 0f);
                    }
                    return true;
            }
            return false;
        });
    }

    // ─── Theme ────────────────────────────────────────────────────────────

    private void applyFloaterTheme() {
        if (mOverlayView == null) return;
        int gold  = ThemeManager.gold(mCtx);
        int text  = ThemeManager.text(mCtx);
        int muted = ThemeManager.muted(mCtx);

        // Opacity from settings — alpha channel drives translucency only, background SHAPE untouched
        float opacity = AppPrefs.getFloaterOpacityPct(mCtx);
        // Opacity is a percentage. Example: 80% gives round(0.8 × 255) = 204 (0xCC) as the panel
        // alpha.
        int bgAlpha = Math.round(opacity / 100f * 255f);

        // ovExpandedPanel — apply opacity to its color via programmatic drawable
        View panel = mOverlayView.findViewById(R.id.ovExpandedPanel);
        if (panel != null) {
            GradientDrawable bgDraw = new GradientDrawable();
            // Only the alpha byte comes from the setting. The RGB comes from the theme's bg1.
            bgDraw.setColor((bgAlpha << 24) | (ThemeManager.bg1(mCtx) & 0x00FFFFFF));
            bgDraw.setCornerRadius(dp(14));
            panel.setBackground(bgDraw);
        }

        // Count input display — gold-tinted background
        View countInput = mOverlayView.findViewById(R.id.ovTvProgress);
        if (countInput instanceof TextView) {
            // The theme color's RGB is kept and the alpha is replaced. 0x33 is about 20% here. The
            // other tints use 0x1a (~10%), 0x16 (~9%), 0x22 (~13%) and 0x44 (~27%).
            countInput.setBackground(makeFlatBg((gold & 0x00FFFFFF) | 0x33000000, dp(6)));
            ((TextView)countInput).setTextColor(text);
        }

        if (mTvDelay != null) mTvDelay.setTextColor(gold);

        // ± delay step buttons
        int[] delayBtnIds = {R.id.ovBtnMinus10, R.id.ovBtnMinus1, R.id.ovBtnMinus01,
                             R.id.ovBtnPlus01, R.id.ovBtnPlus1, R.id.ovBtnPlus10};
        int faintBg = (gold & 0x00FFFFFF) | 0x1a000000;
        for (int id : delayBtnIds) {
            View btn = mOverlayView.findViewById(id);
            if (btn instanceof TextView) {
                btn.setBackground(makeFlatBg(faintBg, dp(6)));
                ((TextView)btn).setTextColor(text);
            }
        }

        // Home button — gold ghost
        View home = mOverlayView.findViewById(R.id.ovBtnHome);
        if (home instanceof TextView) {
            home.setBackground(makeBorderedBg((gold & 0x00FFFFFF) | 0x22000000, gold, dp(1), dp(8)));
            ((TextView)home).setTextColor(text);
        }

        // Close button — circular red
        View close = mOverlayView.findViewById(R.id.ovBtnClose);
        if (close instanceof TextView) {
            int red = ThemeManager.red(mCtx);
            ((TextView)close).setTextColor(red);
            GradientDrawable circBg = new GradientDrawable();
            circBg.setShape(GradientDrawable.OVAL);
            circBg.setColor((red & 0x00FFFFFF) | 0x22000000);
            circBg.setStroke(dp(1), red);
            close.setBackground(circBg);
        }

        // + / − expand button — gold-tinted small flat
        View btnExp = mOverlayView.findViewById(R.id.ovBtnExpand);
        if (btnExp != null) {
            int faintGold = (gold & 0x00FFFFFF) | 0x16000000;
            btnExp.setBackground(makeFlatBg(faintGold, dp(6)));
        }
        if (btnExp instanceof TextView) {
            ((TextView)btnExp).setTextColor(muted);
        }

        // ∞ infinity button — background styling; text color handled by refreshInfiniteButton()
        View btnInf = mOverlayView.findViewById(R.id.ovBtnInfinite);
        if (btnInf != null) {
            btnInf.setBackground(makeFlatBg((gold & 0x00FFFFFF) | 0x16000000, dp(6)));
        }

        // ✛ crosshair button — background styling; text color handled by refreshCrosshairButton()
        View btnCx = mOverlayView.findViewById(R.id.ovBtnCrosshair);
        if (btnCx != null) {
            btnCx.setBackground(makeFlatBg((gold & 0x00FFFFFF) | 0x16000000, dp(6)));
        }

        // Time-bank toggle button — background styling; text color handled by refreshBankToggleButton()
        View btnBank = mOverlayView.findViewById(R.id.ovBtnTimeBankToggle);
        if (btnBank != null) {
            int faintGoldBank = (gold & 0x00FFFFFF) | 0x16000000;
            btnBank.setBackground(makeFlatBg(faintGoldBank, dp(6)));
        }

        // Drag handle — gold-tinted background, gold text
        View dragHandle = mOverlayView.findViewById(R.id.ovBtnDragHandle);
        if (dragHandle instanceof TextView) {
            dragHandle.setBackground(makeFlatBg((gold & 0x00FFFFFF) | 0x44000000, dp(6)));
            ((TextView)dragHandle).setTextColor(gold);
        }

        // Refresh dynamic state after theme re-application
        FloaterState s = mCb.getState();
        refreshCrosshairButton(s.crosshairVisible);
        refreshBankToggleButton(s);
        refreshInfiniteButton(s.infiniteLoop);
    }

    private void applyDragHandleSide() {
        if (mOverlayView == null) return;
        LinearLayout btnRow = mOverlayView.findViewById(R.id.ovBottomRow);
        if (btnRow == null) return;

        View expBtn  = mOverlayView.findViewById(R.id.ovBtnExpand);
        View dragBtn = mOverlayView.findViewById(R.id.ovBtnDragHandle);
        if (expBtn == null || dragBtn == null) return;

        // Both views are removed and re-added at the ends of the row, so the other children keep
        // their relative order between them.
        btnRow.removeView(expBtn);
        btnRow.removeView(dragBtn);

        // Width 0 with weight 1 gives both buttons equal shares of the row's leftover space.
        LinearLayout.LayoutParams expLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams drgLp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f);

        // margins to separate them
        drgLp.setMarginStart(dp(4));

        if (mDragHandleOnLeft) {
            dragBtn.setLayoutParams(expLp); // use same layout params for sizing
            expBtn.setLayoutParams(drgLp);
            btnRow.addView(dragBtn, 0);
            btnRow.addView(expBtn, btnRow.getChildCount());
        } else {
            expBtn.setLayoutParams(expLp);
            dragBtn.setLayoutParams(drgLp);
            btnRow.addView(expBtn, 0);
            btnRow.addView(dragBtn, btnRow.getChildCount());
        }
    }

    // ─── Slot bar ─────────────────────────────────────────────────────────

    private void wireSlotBtns() {
        if (mOverlayView == null) return;
        for (int i = 0; i < OV_SLOT_BTN_IDS.length; i++) {
            final int slot = i+1;
            View b = mOverlayView.findViewById(OV_SLOT_BTN_IDS[i]);
            if (b != null) b.setOnClickListener(v -> mCb.onSlotSelected(slot));
        }
        View rec = mOverlayView.findViewById(R.id.ovBtnMacroRec);
        if (rec != null) rec.setOnClickListener(v -> mCb.onMacroRecordToggled());
    }

    /**
     * loadPrefs() must run first, because the steps below read mDragHandleOnLeft and mCollapsed.
     * The theme is applied last so its state refresh sees the re-applied layout.
     */
    void adoptSlot() {
        // Re-read UI prefs (drag-handle side, collapsed) and re-apply them
        loadPrefs();
        applyDragHandleSide();
        applyCollapsedState();
        updateSlotButtons();
        applyFloaterTheme();
    }

    void updateSlotButtons() {
        if (mOverlayView == null) return;
        // Slots are 1-based: button index i is slot i + 1.
        int active = AppPrefs.getActiveSlot(mCtx);
        for (int i = 0; i < OV_SLOT_BTN_IDS.length; i++) {
            TextView b = mOverlayView.findViewById(OV_SLOT_BTN_IDS[i]);
            if (b == null) continue;
            boolean isActive = (i+1)==active;
            b.setTextColor(isActive ? ThemeManager.gold(mCtx) : ThemeManager.muted(mCtx));
            b.setBackground(makeBorderedBg(ThemeManager.bg(mCtx),
                isActive ? ThemeManager.gold(mCtx) : ThemeManager.muted(mCtx),
                dp(1), dp(4)));
        }
        // macro record button
        TextView rec = mOverlayView.findViewById(R.id.ovBtnMacroRec);
        if (rec != null) {
            boolean isMacroSlot = AppPrefs.isMacroSlot(active);
            int points = isMacroSlot ? AppPrefs.getMacroPointCount(mCtx) : 0;
            // A macro slot with recorded points shows the count after the dot, e.g. "●12".
            // Otherwise it shows only the dot, with a muted border.
            String recLabel = points > 0 ? "\u25cf" + points : "\u25cf";
            rec.setText(recLabel);
            rec.setTextColor(0xFFE1483A);
            rec.setBackground(makeBorderedBg(ThemeManager.bg(mCtx),
                points > 0 ? 0xFFE1483A : ThemeManager.muted(mCtx), dp(1), dp(4)));
        }
    }

    // ─── Delay stepper ────────────────────────────────────────────────────

    private void wireDelayBtn(int viewId, final int delta) {
        View btn = mOverlayView.findViewById(viewId);
        if (btn == null) return;
        btn.setOnClickListener(v -> mCb.onDelayStep(delta));
    }

    // ─── Tap count input ──────────────────────────────────────────────────

    private void showTapCountInput() {
        if (mOverlayView == null) return;
        // Never open the IME mid-drag.
        if (mIsDragging) return;
        EditText et = mOverlayView.findViewById(R.id.ovEtTapCount);
        if (et == null) return;

        // Clear NOT_FOCUSABLE so the input can receive focus + keyboard events.
        mParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowManager.updateViewLayout(mOverlayView, mParams);

        et.setText(String.valueOf(mCb.getState().countForDisplay));
        et.setVisibility(View.VISIBLE);
        mTvProgress.setVisibility(View.GONE);
        et.requestFocus();
        et.selectAll();

        // Show keyboard
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);

        // This replaces any previous listener. Non-numeric, out-of-int-range and non-positive
        // entries are ignored, but the input still closes.
        et.setOnEditorActionListener((view, actionId, event) -> {
            try {
                int val = Integer.parseInt(et.getText().toString().trim());
                if (val > 0) mCb.onTapCountChanged(val);
            } catch (NumberFormatException ignored) {}
            hideTapCountInput();
            return true;
        });
    }

    private void hideTapCountInput() {
        if (mOverlayView == null) return;
        EditText et = mOverlayView.findViewById(R.id.ovEtTapCount);
        if (et != null) et.setVisibility(View.GONE);
        FloaterState s = mCb.getState();
        mTvProgress.setVisibility(View.VISIBLE);
        mTvProgress.setText(s.infiniteLoop ? "\u221E"
            : "0 / " + s.countForDisplay);

        // Re-add NOT_FOCUSABLE so the overlay doesn't steal input focus back.
        mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowManager.updateViewLayout(mOverlayView, mParams);

        // Hide keyboard explicitly; the IME can otherwise stay visible after
        // the window becomes not focusable.
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the overlay's window token. It is hidden explicitly because the IME can stay up
        // after focus is dropped.
        if (imm != null) imm.hideSoftInputFromWindow(mOverlayView.getWindowToken(), 0);
    }

    // ─── Refresh helpers ──────────────────────────────────────────────────

    /** Single write-point for the play-button pad/icon. Rebuilds the
     *  GradientDrawable only when the color or tapping state actually changed. */
    private void applyPlayButtonState(int color, boolean tapping) {
        if (mBtnPlayStop == null) return;
        // The first call always draws, because mPlayStateInit is false. Later calls with an
        // unchanged color and tapping flag change nothing.
        if (mPlayStateInit && color == mLastPlayColor && tapping == mLastPlayTapping) return;
        mPlayStateInit = true;
        mLastPlayColor = color;
        mLastPlayTapping = tapping;
        GradientDrawable pad = new GradientDrawable();
        pad.setShape(GradientDrawable.OVAL);
        // The fill is the same color at alpha 0x22 (about 13%), with a full-opacity 2 dp ring.
        pad.setColor((color & 0x00FFFFFF) | 0x22000000);
        pad.setStroke(dp(2), color);
        mBtnPlayStop.setBackground(pad);
        mBtnPlayStop.setColorFilter(color);
        mBtnPlayStop.setImageResource(tapping
            ? android.R.drawable.ic_media_pause
            : android.R.drawable.ic_media_play);
    }

    private void refreshButton(boolean tapping) {
        int color = tapping ? ThemeManager.gold(mCtx) : ThemeManager.green(mCtx);
        applyPlayButtonState(color, tapping);
    }

    /** Blocked gate visual: red when blocked, otherwise the normal play colors. */
    private void updatePlayButtonBlocked(boolean blocked, boolean tapping) {
        if (blocked) {
            applyPlayButtonState(ThemeManager.red(mCtx), tapping);
        } else {
            refreshButton(tapping);
        }
    }

    private void refreshCrosshairButton(boolean visible) {
        if (mOverlayView == null) return;
        TextView btn = mOverlayView.findViewById(R.id.ovBtnCrosshair);
        if (btn != null) {
            btn.setTextColor(visible ? ThemeManager.gold(mCtx) : ThemeManager.muted(mCtx));
        }
    }

    private void refreshBankToggleButton(FloaterState s) {
        if (mOverlayView == null) return;
        TextView btn = mOverlayView.findViewById(R.id.ovBtnTimeBankToggle);
        if (btn == null) return;
        int gold      = ThemeManager.gold(mCtx);
        int faintBg   = (gold & 0x00FFFFFF) | 0x1a000000;
        int borderGlw = (gold & 0x00FFFFFF) | 0x22000000;
        // Diamond tier shows "B" (boost toggle); without a time bank the button is greyed.
        if (s.isDiamond)           btn.setText("B");
        // Without a time bank, and not on the diamond tier, the text is greyed by dropping the
        // alpha to 0x44 and nothing else is evaluated.
        if (!s.hasTimeBank && !s.isDiamond) {
            btn.setTextColor((ThemeManager.muted(mCtx) & 0x00FFFFFF) | 0x44000000);
            btn.setBackground(makeFlatBg(faintBg, dp(6)));
            return;
        }
        // Diamond always counts as in-bank, so the gold-bordered look there depends only on
        // overboostEnabled.
        boolean inBank = s.isDiamond || s.hasActiveBoost || s.timeBankOpen;
        boolean ob     = inBank && s.overboostEnabled;
        if (ob) {
            // Overboost enabled → gold-bordered background
            btn.setTextColor(gold);
            btn.setBackground(makeBorderedBg(borderGlw, gold, dp(1), dp(6)));
        } else if (inBank) {
            // Gold text on faint background
            btn.setTextColor(gold);
            btn.setBackground(makeFlatBg(faintBg, dp(6)));
        } else {
            btn.setTextColor(ThemeManager.muted(mCtx));
            btn.setBackground(makeFlatBg(faintBg, dp(6)));
        }
    }

    private void refreshInfiniteButton(boolean active) {
        if (mOverlayView == null) return;
        TextView tv = mOverlayView.findViewById(R.id.ovBtnInfinite);
        if (tv != null) {
            tv.setTextColor(active ? ThemeManager.gold(mCtx) : ThemeManager.muted(mCtx));
        }
    }

    private void updateDelayLabel(int delayTenths) {
        if (mTvDelay == null) return;
        // The delay is stored in tenths: 125 prints "12.5 ms". String.format uses the default
        // locale, so the decimal separator can differ.
        mTvDelay.setText(String.format("%.1f ms", delayTenths / 10.0));
    }

    /**
     * Shows/hides a time-bank status line, remeasuring the panel only on an actual
     * visibility change.
     */
    private void setTimeBankLineVisible(TextView tv, boolean visible) {
        int vis = visible ? View.VISIBLE : View.GONE;
        // An unchanged visibility returns early, so repeated refreshes do not trigger window
        // remeasures.
        if (tv.getVisibility() == vis) return;
        tv.setVisibility(vis);
        // The window is remeasured only while expanded.
        if (!mCollapsed) remeasureWindow();
    }

    private void refreshTimeBankStatus(FloaterState s) {
        // Only the inner ovTvTimeBankStatus row is toggled, never the outer panel;
        // nothing is updated while collapsed.
        if (mCollapsed) return;
        if (mOverlayView == null) return;
        TextView tv = mOverlayView.findViewById(R.id.ovTvTimeBankStatus);
        if (tv == null) return;
        // Priority order: live boost, then open bank, then idle balance. With no bank the line is
        // hidden.
        if (s.hasActiveBoost) {
            tv.setText("\u26A1 Live Boost active");
            tv.setTextColor(ThemeManager.gold(mCtx));
            setTimeBankLineVisible(tv, true);
        } else if (s.timeBankOpen) {
            tv.setText("\u29D6 Time Bank open");
            tv.setTextColor(ThemeManager.gold(mCtx));
            setTimeBankLineVisible(tv, true);
        } else if (s.hasTimeBank) {
            // Not currently open — show idle credit display
            SessionManager sm = new SessionManager(mCtx);
            long secs = sm.getTimeCredits();
            int hrs  = (int)(secs / 3600L);
            int mins = (int)((secs % 3600L) / 60L);
            String display = hrs > 0 ? hrs + "h " + mins + "m" : mins + "m";
            tv.setText("\u29D6 Time Bank: " + display);
            tv.setTextColor(ThemeManager.muted(mCtx));
            setTimeBankLineVisible(tv, true);
        } else {
            setTimeBankLineVisible(tv, false);
        }
    }

    // ─── Screen bounds ────────────────────────────────────────────────────
    void applyPosition() {
        if (mParams == null) return;
        float fx = AppPrefs.getOverlayFracX(mCtx); // stored as fraction of screen
        float fy = AppPrefs.getOverlayFracY(mCtx);
        // A negative fraction means no position is stored. The launch guard below writes -1 to
        // reset it.
        if (fx >= 0f && fy >= 0f) {
            // Launch guard: a stored position that would put the bubble off-screen
            // is discarded instead of restored.
            int sw = ScreenUtils.screenWidth(mCtx);
            int sh = ScreenUtils.contentHeight(mCtx);
            // Example: fx = 0.5 on a 1080 px wide screen gives rx = 540.
            int rx = Math.round(fx * sw);
            int ry = Math.round(fy * sh);
            // Offsets up to a full panel width (dp(220)) left of the screen, or dp(158) above it,
            // are still accepted. These bounds go past the drag clamps but stop a window being
            // restored completely off screen.
            boolean unsafe = rx < -dp(220) || rx > sw
                          || ry < -dp(158) || ry > sh + dp(15);
            if (unsafe) {
                Log.w("SEEKKR", "Launch guard: unsafe restore pos rx="+rx+" ry="+ry
                    +" sw="+sw+" ch="+sh+" — reset to default");
                // Neutralize persisted value so the next read also returns default
                AppPrefs.saveOverlayPosition(mCtx, -1f, -1f);
            } else {
                mParams.x = rx; mParams.y = ry;
            }
        }
        // Re-apply to the live view if it's already added to the window manager.
        if (mOverlayView != null && mWindowManager != null) {
            // build() calls this before the view exists, so only the params change. Later calls
            // also move the live window, ignoring errors if it was removed.
            try {
                mWindowManager.updateViewLayout(mOverlayView, mParams);
            } catch (Exception ignored) {}
        }
    }

    private WindowManager.LayoutParams buildLayoutParams() {
        // Windows of this type can only be added through an accessibility service's WindowManager,
        // which build() receives.
        int type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
            dp(220),
            WindowManager.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        );
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner. The defaults
        // 24 and 216 are raw pixels, not dp.
        lp.gravity = Gravity.TOP | Gravity.START;
        lp.x = 24;
        lp.y = 216;
        return lp;
    }

    private GradientDrawable makeFlatBg(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    private GradientDrawable makeBorderedBg(int fill, int strokeColor, int strokeWidth, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(strokeWidth, strokeColor);
        d.setCornerRadius(radius);
        return d;
    }

    private int dp(int dp) { return ScreenUtils.dp(mCtx, dp); }
}
