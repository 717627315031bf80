package com.elmetor.seekertapper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.GestureDescription;
import android.content.Intent;
import android.graphics.Path;
import android.view.accessibility.AccessibilityEvent;

/**
 * The app's accessibility service. While connected it exposes itself through {@link #sInstance}:
 * the overlay windows (TYPE_ACCESSIBILITY_OVERLAY) need its WindowManager, and the taps are
 * dispatched through it as gestures.
 */
public class AutoTapService extends AccessibilityService {

    /** Set while the service is connected, null once it is unbound or destroyed. */
    static volatile AutoTapService sInstance;

    /** Length of the one stroke that makes a tap. */
    private static final long TAP_DURATION_MS = 1;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        sInstance = this;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        sInstance = null;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        sInstance = null;
        super.onDestroy();
    }

    @Override public void onAccessibilityEvent(AccessibilityEvent event) {}
    @Override public void onInterrupt() {}

    /**
     * Dispatches one tap at screen point (x, y). When {@code target} is given, the landing (or the
     * cancel) is drawn on it. Returns false when the system refused the gesture.
     */
    boolean dispatchTap(float x, float y, TestTargetView target) {
        // A stroke's path may not have negative coordinates.
        float tx = Math.max(0f, x), ty = Math.max(0f, y);
        Path p = new Path();
        p.moveTo(tx, ty);
        GestureDescription g = new GestureDescription.Builder()
                .addStroke(new GestureDescription.StrokeDescription(p, 0, TAP_DURATION_MS))
                .build();
        GestureResultCallback cb = target == null ? null : new GestureResultCallback() {
            @Override public void onCompleted(GestureDescription d) { target.addLandingDot(tx, ty, false); }
            @Override public void onCancelled(GestureDescription d) { target.addLandingDot(tx, ty, true); }
        };
        return dispatchGesture(g, cb, null);
    }

    /** Formats tenths of a millisecond: 4000 gives "400", 125 gives "12.5", 1 gives "0.1". */
    static String formatTenths(int tenths) {
        // Integer arithmetic, so the separator is "." whatever the locale.
        return tenths % 10 == 0 ? String.valueOf(tenths / 10) : (tenths / 10) + "." + (tenths % 10);
    }
}
