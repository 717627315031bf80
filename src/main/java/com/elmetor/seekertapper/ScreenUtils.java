/*
 * Converts dp values to pixels with the display density, reads the screen width and the content
 * height (display height minus the platform status bar height), and pulls points back inside the
 * screen edges. The Rect helpers build a rectangle from a position and a size, then test whether a
 * point lands inside it with optional padding. Nothing is cached: every call reads the current
 * display metrics from the given Context.
 */
package com.elmetor.seekertapper;

import android.content.Context;
import android.graphics.Rect;

/**
 * Shared screen geometry helpers.
 */
class ScreenUtils {

    static int dp(Context ctx, int value) {
        float d = ctx.getResources().getDisplayMetrics().density;
        // The int overload rounds to the nearest pixel, e.g. 10 dp at density 2.75 gives 27.5,
        // which becomes 28; the float overload keeps the fraction.
        return Math.round(value * d);
    }

    static float dp(Context ctx, float value) {
        return value * ctx.getResources().getDisplayMetrics().density;
    }

    static int screenWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    static int statusBarHeight(Context ctx) {
        int height = 0;
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when no such resource exists, so the height stays 0 and
        // contentHeight falls back to the full display height.
        if (id > 0) {
            height = ctx.getResources().getDimensionPixelSize(id);
        }
        return height;
    }

    static int contentHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels - statusBarHeight(ctx);
    }

    static float centerX(Context ctx) {
        return screenWidth(ctx) / 2f;
    }

    static float centerY(Context ctx) {
        return contentHeight(ctx) / 2f;
    }

    static float clampX(Context ctx, float x, int viewWidthPx) {
        int sw = screenWidth(ctx);
        // Keeps x within [viewWidthPx, sw - viewWidthPx], e.g. sw 1080 and view 100 turn x 20 into
        // 100 and x 1050 into 980; if the view is wider than half the screen, the lower bound wins
        // and viewWidthPx is returned.
        return Math.max(viewWidthPx, Math.min(sw - viewWidthPx, x));
    }

    static float clampX(Context ctx, int x, int viewWidthPx) {
        return clampX(ctx, (float) x, viewWidthPx);
    }

    static float clampY(Context ctx, float y, int viewHeightPx) {
        int sh = contentHeight(ctx);
        return Math.max(viewHeightPx, Math.min(sh - viewHeightPx, y));
    }

    static float clampY(Context ctx, int y, int viewHeightPx) {
        return clampY(ctx, (float) y, viewHeightPx);
    }

    static Rect rectFromParams(int x, int y, int w, int h) {
        Rect r = new Rect();
        r.left = x;
        r.top = y;
        r.right = x + w;
        r.bottom = y + h;
        return r;
    }

    /**
     * @param padPx extra padding outside rect
     * @param mode the extra padding applies only when this is 1
     * @param extraPadPx additional padding used when mode is 1
     */
    static boolean overlapsRect(Rect rect, int padPx, float fx, float fy,
            int mode, int extraPadPx) {
        if (rect == null) return false;
        // Every edge test is inclusive; e.g. left 100, padPx 10, extraPadPx 20 in mode 1 accepts
        // fx 70, while any other mode needs fx of at least 90.
        int extraPad = mode == 1 ? extraPadPx : 0;
        return fx >= rect.left - padPx - extraPad && fx <= rect.right + padPx + extraPad
                && fy >= rect.top - padPx - extraPad && fy <= rect.bottom + padPx + extraPad;
    }
}
