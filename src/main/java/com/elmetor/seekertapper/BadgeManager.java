package com.elmetor.seekertapper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central manager for badge tracking, evaluation, and notification display.
 *
 * Architecture — client collects, server decides:
 *   - The client tracks raw session/interaction events (tap counts, patterns, etc.)
 *   - On session end it sends a BadgeEvent to the server for badge evaluation.
 *   - Simple one-shot triggers (wallet, leaderboard, palette, rank) are posted immediately
 *     as badge events with a "type" field.
 *   - The server returns newly-unlocked badges.
 *   - BadgeManager fires the BadgeUnlockListener so the active Activity can show them.
 *
 * Session lifecycle:
 *   onSessionStart()  → records start time, resets per-session counters
 *   onTapDispatched() → called each time a tap is dispatched while running
 *   onSessionStop()   → called when user explicitly stops
 *   onSessionEnd()    → sends BadgeEvent to server
 *
 * Simple events (call individually):
 *   onWalletConnected()    → POST wallet_connected
 *   onWalletCycled()       → POST wallet_cycle
 *   onLeaderboardOpened()  → POST leaderboard_open
 *   onPaletteRandomized()  → POST palette_randomized
 *   onRankUpdated(rank)    → POST rank_update
 */
public final class BadgeManager {

    private static final String TAG = "BadgeManager";

    private static volatile BadgeManager sInstance;

    /**
     * Double-checked locking on a volatile field creates a single instance. Only the first
     * caller's context is used. The application context is kept so the singleton does not hold an
     * Activity.
     */
    public static BadgeManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (BadgeManager.class) {
                if (sInstance == null) {
                    sInstance = new BadgeManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * Listener callbacks and queue drains are posted here so they always run on the UI thread,
     * whatever thread ApiClient calls back on.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Context    mCtx;
    private final ApiClient  mApi;

    /**
     * Null means unlocked badges are saved to the pending queue in prefs instead of being shown.
     */
    private BadgeUnlockListener mListener;

    // ── Per-session state (reset by onSessionStart) ───────────────────────────
    private long mSessionStartMs       = 0L;
    private int  mSessionTargetTaps    = 0;
    private int  mSessionTapPattern    = 0;   // 0=Sniper, 1=Spray
    private int  mSniperTaps           = 0;
    private int  mSprayMaxTaps         = 0;
    private int  mMaxSprayRadius       = 0;
    private int  mSessionStopCount     = 0;
    private int  mStopsBefore20Pct     = 0;
    private int  mPatternSwitchCount   = 0;
    /**
     * onSessionStart overwrites this with the starting pattern. A switch on the first tap of a
     * session is therefore counted.
     */
    private int  mLastPattern          = -1;  // -1 = first tap not yet seen
    private int  mConcurrentBenchmarks = 0;
    private boolean mBenchmarkUnchanged = false;
    private boolean mTimeBankDrained    = false;
    private boolean mHadBoost           = false;

    // ── Session start time/date (captured at session begin) ───────────────────
    private int mStartHour   = 0;
    private int mStartMinute = 0;
    private int mStartMonth  = 1;
    private int mStartDay    = 1;

    private BadgeManager(Context ctx) {
        mCtx  = ctx;
        mApi  = new ApiClient();
    }

    public void setUnlockListener(BadgeUnlockListener listener) {
        mListener = listener;
    }

    // ── Session lifecycle ─────────────────────────────────────────────────────

    /** Call when a session actually starts. */
    public void onSessionStart(int targetTaps, int tapPattern, int maxSprayRadius, boolean hadBoost) {
        // This is wall-clock time. onSessionEnd subtracts it to get durationMs, so the duration
        // depends on this having been set by a prior start.
        mSessionStartMs       = System.currentTimeMillis();
        mSessionTargetTaps    = targetTaps;
        mSessionTapPattern    = tapPattern;
        mMaxSprayRadius       = maxSprayRadius;
        mSniperTaps           = 0;
        mSprayMaxTaps         = 0;
        mSessionStopCount     = 0;
        mStopsBefore20Pct     = 0;
        mPatternSwitchCount   = 0;
        mLastPattern          = tapPattern;
        mConcurrentBenchmarks = 0;
        mBenchmarkUnchanged   = false;
        mTimeBankDrained      = false;
        mHadBoost             = hadBoost;

        // Record start time/hour/day for timed and date-based badges
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance() uses the device's default time zone, so hour and day are local
        // values.
        mStartHour   = cal.get(Calendar.HOUR_OF_DAY);
        mStartMinute = cal.get(Calendar.MINUTE);
        mStartMonth  = cal.get(Calendar.MONTH) + 1; // 0-indexed → 1–12
        mStartDay    = cal.get(Calendar.DAY_OF_MONTH);

        // Mark current cosmetic preferences as "used" for collector badges
        AppPrefs.markPointerStyleUsed(mCtx, AppPrefs.getPointerStyle(mCtx));
        AppPrefs.markThemeUsed(mCtx, ThemeManager.getStyle(mCtx),ThemeManager.isLight(mCtx));
    }

    /**
     * Call every time a tap is dispatched while the session is running.
     *
     * @param pattern        0=Sniper, 1=Spray
     * @param sprayRadius    current spray radius
     * @param maxSprayRadius the maximum radius at which "max sprays" is counted
     */
    public void onTapDispatched(int pattern, int sprayRadius, int maxSprayRadius) {
        // mLastPattern is only -1 before any session starts. After that every change of pattern
        // counts as one switch.
        if (mLastPattern >= 0 && pattern != mLastPattern) {
            mPatternSwitchCount++;
        }
        mLastPattern = pattern;
        if (pattern == 0) {
            mSniperTaps++;
        } else {
            // Any pattern other than 0 is treated as spray. A maxSprayRadius of 0 or less never
            // counts a max-radius tap.
            if (maxSprayRadius > 0 && sprayRadius >= maxSprayRadius) {
                mSprayMaxTaps++;
            }
        }
    }

    /**
     * Call when the session is explicitly stopped by the user (before onSessionEnd).
     *
     * @param taps tap count when stopped
     */
    public void onSessionStop(int taps) {
        mSessionStopCount++;
        // With a target of 100, a stop at 19 taps counts and a stop at 20 does not. A target of 0
        // never counts.
        if (mSessionTargetTaps > 0 && taps < mSessionTargetTaps * 0.20f) {
            mStopsBefore20Pct++;
        }
    }

    /** Call when the time bank runs out. */
    public void onTimeBankDrained() {
        mTimeBankDrained = true;
    }

    /** Call when a benchmark is stored while a tap session is running. */
    public void onConcurrentBenchmark() {
        mConcurrentBenchmarks++;
    }

    /**
     * Call when a benchmark-derived tap speed is applied.
     *
     * @param sameAsCurrent true if the computed delay matches the current delay
     */
    public void onBenchmarkApplied(boolean sameAsCurrent) {
        // The last call wins. A later false overwrites an earlier true within the same session.
        mBenchmarkUnchanged = sameAsCurrent;
    }

    /**
     * Call on session end.
     * Builds a BadgeEvent and sends it to the server for evaluation.
     * Does nothing if no JWT is available.
     */
    public void onSessionEnd(int taps, int delayTenths, boolean isInfinite, boolean hadBoost) {

        // Without a JWT nothing is sent and the quadrant is not marked. Per-session counters keep
        // their values until the next onSessionStart.
        String jwt = new SessionManager(mCtx).getJwt();
        if (jwt == null) return;

        long durationMs = System.currentTimeMillis() - mSessionStartMs;
        float tapX = AppPrefs.getTapX(mCtx, -1f);
        float tapY = AppPrefs.getTapY(mCtx, -1f);

        // Mark this quadrant as visited
        if (tapX >= 0f && tapY >= 0f) {
            AppPrefs.markQuadrantUsed(mCtx, tapX, tapY);
        }

        // Build BadgeEvent — client collects data, server decides which badges to unlock
        BadgeEvent event = new BadgeEvent.Builder()
            .sessionTaps(taps)
            .sessionTargetTaps(mSessionTargetTaps)
            .sessionDelayTenths(delayTenths)
            .sessionDurationMs(durationMs)
            .sessionIsInfinite(isInfinite)
            .hadBoost(hadBoost || mHadBoost)
            .timeBankDrainedToZero(mTimeBankDrained)
            .sessionStartHour(mStartHour)
            .sessionStartMinute(mStartMinute)
            .sessionStartMonth(mStartMonth)
            .sessionStartDay(mStartDay)
            .sessionTapPattern(mSessionTapPattern)
            .sniperTaps(mSniperTaps)
            .sprayMaxTaps(mSprayMaxTaps)
            .sessionStopCount(mSessionStopCount)
            .sessionStopBelow20pct(mStopsBefore20Pct >= 10)
            .patternSwitchCount(mPatternSwitchCount)
            .pointerStyleMask(AppPrefs.getPointerStyleMask(mCtx))
            .themeStyleMask(AppPrefs.getThemeStyleMask(mCtx))
            .quadrantMask(AppPrefs.getQuadrantMask(mCtx))
            .sessionThemeStyle(ThemeManager.getStyle(mCtx))
            .sessionIsLightMode(ThemeManager.isLight(mCtx))
            .concurrentBenchmarkCount(mConcurrentBenchmarks)
            .benchmarkAppliedUnchanged(mBenchmarkUnchanged)
            .tapX(tapX)
            .tapY(tapY)
            .isCentrist(tapX >= 0f && tapY >= 0f && AppPrefs.isCentrist(mCtx, tapX, tapY))
            .sessionHandleSizeDp(AppPrefs.getHandleSizeDp(mCtx))
            .build();

        // Send to server for evaluation
        try {
            // toJson can throw, for example on a NaN coordinate. The catch below logs it, nothing
            // is sent, and the caller sees no exception.
            String eventJson = event.toJson().toString();
            mApi.evaluateBadges(jwt, eventJson, new ApiClient.BadgeEvaluateCallback() {
                @Override
                public void onSuccess(List<JSONObject> unlocked) {
                    // An empty result does not reach the listener or the pending queue.
                    if (!unlocked.isEmpty()) notifyListener(unlocked);
                }
                @Override
                public void onError(String error) {
                    Log.w(TAG, "evaluate error: " + error);
                    // Fire-and-forget: session stats are best-effort, no local queue
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "onSessionEnd build failed", e);
        }
    }

    // ── Simple event triggers (POST immediately) ──────────────────────────────

    /**
     * Call when a wallet is successfully connected.
     * Posts a badge event with type "wallet_connected".
     */
    public void onWalletConnected(String walletId) {
        try {
            JSONObject data = buildEvent("wallet_connected");
            // Only these three tags are forwarded. Any other non-empty value is logged, and the
            // event is still posted without walletType.
            if ("phantom".equals(walletId) || "solflare".equals(walletId) || "mwa".equals(walletId)) {
                // Known wallet tag — forward it
                data.put("walletType", walletId);
            } else if (walletId != null && !walletId.isEmpty()) {
                // Unrecognised value — log so the mismatch is visible rather than silent
                Log.w(TAG, "onWalletConnected: unrecognised walletType '" + walletId
                        + "' \u2014 not forwarded, badge will not unlock");
            }
            // null or empty walletId: field omitted
            postEvent(data);
        } catch (JSONException e) {
            Log.w(TAG, "onWalletConnected build failed", e);
        }
    }

    /**
     * Call when the user cycles the wallet type.
     * Posts a badge event with type "wallet_cycle".
     */
    public void onWalletCycled() {
        postEvent(buildEvent("wallet_cycle"));
    }

    /**
     * Call when the leaderboard is opened.
     * Posts a badge event with type "leaderboard_open".
     */
    public void onLeaderboardOpened() {
        postEvent(buildEvent("leaderboard_open"));
    }

    /**
     * Call when the user randomizes the palette.
     * Posts a badge event with type "palette_randomized".
     */
    public void onPaletteRandomized() {
        postEvent(buildEvent("palette_randomized"));
    }

    /**
     * Call after a leaderboard fetch to keep rank-based badges up to date.
     * Posts a badge event with type "rank_update" and the user's current rank position.
     */
    public void onRankUpdated(int rank) {
        // Zero or negative ranks are treated as "no rank", and no event is posted.
        if (rank <= 0) return;
        try {
            JSONObject data = buildEvent("rank_update").put("rank", rank);
            postEvent(data);
        } catch (JSONException e) {
            Log.w(TAG, "onRankUpdated build failed", e);
        }
    }

    /**
     * If put fails, an empty object without "type" is returned and still posted.
     */
    private JSONObject buildEvent(String eventType) {
        try {
            return new JSONObject().put("type", eventType);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** POST a simple badge event to the server. */
    private void postEvent(JSONObject event) {
        // buildEvent never returns null, so this guard matters only for other callers.
        if (event == null) return;
        String jwt = new SessionManager(mCtx).getJwt();
        if (jwt == null) {
            // No JWT — drop the event
            return;
        }
        // This callback reports unlocks only. A failed post produces no notification and is not
        // retried.
        mApi.postBadgeEvent(jwt, event.toString(), new ApiClient.BadgeEventCallback() {
            @Override
            public void onUnlocked(List<JSONObject> unlocked) {
                if (!unlocked.isEmpty()) notifyListener(unlocked);
            }
        });
    }

    // ── Listener / UI ─────────────────────────────────────────────────────────

    private void notifyListener(List<JSONObject> unlocked) {
        // The listener is checked again inside the posted task because it can be cleared before
        // the task runs. In that case the badges go to the pending queue instead of being lost.
        if (mListener != null) {
            mMainHandler.post(() -> {
                BadgeUnlockListener listener = mListener;
                if (listener != null) {
                    listener.onBadgesUnlocked(unlocked);
                } else {
                    // Listener was cleared before the posted task ran. Queue for deferred delivery.
                    appendToPendingQueue(unlocked);
                }
            });
        } else {
            // No listener: persist for later delivery
            appendToPendingQueue(unlocked);
        }
    }

    /**
     * The queue is written before the drain is posted so the badges stay in prefs if no listener
     * ever appears. New badges are appended to whatever is already stored, not written over it.
     * Every read-and-change of the stored queue holds this instance's lock, since unlock callbacks
     * arrive on network threads.
     */
    private synchronized void appendToPendingQueue(List<JSONObject> unlocked) {
        // Write synchronously so the data is stored immediately, then drain on main thread.
        try {
            String existing = AppPrefs.getPendingBadgeQueue(mCtx);
            // If the stored queue cannot be parsed, the catch logs and this batch is not saved.
            JSONArray arr = existing != null ? new JSONArray(existing) : new JSONArray();
            for (JSONObject b : unlocked) arr.put(b);
            AppPrefs.savePendingBadgeQueue(mCtx, arr.toString());
        } catch (Exception e) {
            Log.w(TAG, "appendToPendingQueue failed", e);
        }
        // This delivers only if a listener exists when the task runs. Otherwise the queue stays in
        // prefs for drainPendingBadgeQueue.
        mMainHandler.post(() -> {
            if (mListener == null) return;
            String json;
            synchronized (this) {
                json = AppPrefs.getPendingBadgeQueue(mCtx);
                if (json == null) return;
                // The queue is cleared before parsing, so stored JSON that fails to parse is
                // dropped rather than kept for a retry.
                AppPrefs.clearPendingBadgeQueue(mCtx);
            }
            try {
                JSONArray arr = new JSONArray(json);
                List<JSONObject> badges = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) badges.add(arr.getJSONObject(i));
                mListener.onBadgesUnlocked(badges);
            } catch (Exception e) {
                Log.w(TAG, "appendToPendingQueue deferred drain failed", e);
            }
        });
    }

    /**
     * Shows any badges that were queued while no listener was available.
     */
    public synchronized void drainPendingBadgeQueue(Activity activity) {
        // The queue is cleared before the badges are shown, so each stored badge is handed to
        // BadgeNotifier at most once. An empty stored array is cleared and nothing is shown.
        String json = AppPrefs.getPendingBadgeQueue(mCtx);
        if (json == null) return;
        AppPrefs.clearPendingBadgeQueue(mCtx);
        try {
            JSONArray arr = new JSONArray(json);
            if (arr.length() == 0) return;
            // The badges are shown 800 ms later on the main thread, using the Activity passed in
            // here.
            List<JSONObject> badges = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                badges.add(arr.getJSONObject(i));
            }
            // Delay slightly before showing the popup
            mMainHandler.postDelayed(() -> BadgeNotifier.show(activity, badges), 800L);
        } catch (Exception e) {
            Log.w(TAG, "drainPendingBadgeQueue: bad JSON", e);
        }
    }

    /** Implement this to react to newly earned badges. */
    public interface BadgeUnlockListener {
        void onBadgesUnlocked(List<JSONObject> unlockedBadges);
    }
}
