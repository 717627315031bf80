/*
 * Asks the backend, through ApiClient.sgtRelink, whether the signed-in account holds an SGT tier.
 * It does so in two flows that differ only in how they report. The check animates a pulse and ends
 * as verified, not found or unavailable. The re-link ends as verified, or as failed with a
 * message. Every result is posted to the main looper before the Callback is called. The pulse
 * Runnable is the only mutable state, and startPulse and stopPulse keep at most one of them
 * scheduled.
 */
package com.elmetor.seekertapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Owns the SGT ownership check and re-link; both ask the backend through ApiClient.sgtRelink. */
public class ShopSgtController {

    // ── Callback ─────────────────────────────────────────────────────────────

    /** Every method is called on the main thread. */
    public interface Callback {
        void onSgtCheckBegan();
        void onSgtPulseTick(boolean showDots);
        void onSgtVerified(String newTier, boolean isPermanent);
        void onSgtCheckUnavailable();
        void onSgtNotFound(boolean isSaved);
        void onSgtCheckRestored();
        void onRelinkBegan();
        void onRelinkVerified(String newTier, boolean isPermanent);
        void onRelinkFailed(String errorMsg);
        void onError(String message);
        String getAuthToken();
    }

    // ── Fields ────────────────────────────────────────────────────────────────

    private static final long PULSE_MS = 500;

    private final Context  mAppCtx;
    private final Callback mCb;
    /**
     * Bound to the main looper, so replies are handed to the UI thread whatever thread ApiClient
     * calls back on; the pulse also runs here.
     */
    private final Handler  mMain = new Handler(Looper.getMainLooper());
    /**
     * The pulse currently scheduled, or null when none runs; stopPulse needs this same instance to
     * remove it.
     */
    private Runnable mPulse;

    /**
     * The activity serves both as the Callback and as the source of the application context that
     * notFound gives to SessionManager.
     */
    public ShopSgtController(ShopActivity activity) {
        mAppCtx = activity.getApplicationContext();
        mCb     = activity;
    }

    // ── Check ─────────────────────────────────────────────────────────────────

    /**
     * A tier the server reports as SGT verifies (isPermanent = tierGranted); a success without one is
     * not found; an error means the check could not run.
     */
    public void startCheck() {
        mCb.onSgtCheckBegan();
        startPulse();
        // The token is read once, when the request starts, so a token changed later does not
        // affect this request.
        new ApiClient().sgtRelink(mCb.getAuthToken(), new ApiClient.SgtRelinkCallback() {
            @Override public void onSuccess(String tier, boolean tierGranted) {
                mMain.post(() -> {
                    // The pulse stops before the outcome callback, so no tick arrives after the
                    // result is shown; both run on the main thread, so nothing can interleave.
                    stopPulse();
                    // tierGranted is passed on as isPermanent: an SGT tier with tierGranted false
                    // is reported as verified but not permanent.
                    if (Tier.fromString(tier).isSgt()) mCb.onSgtVerified(tier, tierGranted);
                    else notFound();
                });
            }
            @Override public void onError(String message) {
                mMain.post(() -> {
                    stopPulse();
                    mCb.onSgtCheckUnavailable();
                });
            }
        });
    }

    private void notFound() {
        // isSaved: this device had an SGT tier stored, so the link may have moved to another account.
        mCb.onSgtNotFound(new SessionManager(mAppCtx).getTier().isSgt());
    }

    // ── Re-link ───────────────────────────────────────────────────────────────

    public void startRelink() {
        // This flow has no pulse, so none of its callbacks needs stopPulse.
        mCb.onRelinkBegan();
        new ApiClient().sgtRelink(mCb.getAuthToken(), new ApiClient.SgtRelinkCallback() {
            @Override public void onSuccess(String tier, boolean tierGranted) {
                mMain.post(() -> {
                    // Unlike the check, a success without an SGT tier becomes a failure with a
                    // fixed message rather than a not-found result.
                    if (Tier.fromString(tier).isSgt()) mCb.onRelinkVerified(tier, tierGranted);
                    else mCb.onRelinkFailed("No SGT found in this wallet");
                });
            }
            @Override public void onError(String message) {
                // The backend's error message reaches the activity unchanged.
                mMain.post(() -> mCb.onRelinkFailed(message));
            }
        });
    }

    // ── Pulse ─────────────────────────────────────────────────────────────────

    private void startPulse() {
        // Any earlier pulse is cancelled first, so a second startCheck doesn't leave two runnables
        // alternating the same display.
        stopPulse();
        mPulse = new Runnable() {
            // Starts true and flips before each tick, so the first tick, 500 ms after the start,
            // reports false, the next true, and so on.
            private boolean mDots = true;
            @Override public void run() {
                mDots = !mDots;
                mCb.onSgtPulseTick(mDots);
                // Reschedules itself; the chain ends only when stopPulse removes it.
                mMain.postDelayed(this, PULSE_MS);
            }
        };
        mMain.postDelayed(mPulse, PULSE_MS);
    }

    private void stopPulse() {
        // removeCallbacks drops the pending post, and clearing the field makes a repeated stop do
        // nothing.
        if (mPulse != null) mMain.removeCallbacks(mPulse);
        mPulse = null;
    }
}
