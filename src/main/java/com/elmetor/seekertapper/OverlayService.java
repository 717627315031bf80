package com.elmetor.seekertapper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Random;

/**
 * Foreground service behind the floating controls. It hosts the floater
 * (OverlayFloaterController) and the pointer (PointerManager) in AutoTapService's overlay windows,
 * runs the taps, spends and syncs tap credits, and keeps the overlay and the main screen in step
 * through the com.seekertapper.overlay.* broadcasts.
 */
public class OverlayService extends Service
        implements OverlayFloaterController.Callback, PointerManager.DragCallback {

    static volatile boolean sRunning = false;
    static volatile boolean sCrosshairVisible = false;
    /** True while a run dispatches taps; the shared time-bank drain reads it. */
    static volatile boolean sTapping = false;

    private static final int NOTIFICATION_ID = 1;
    private static final int MAX_DELAY_TENTHS = 10_000;
    /** The spray seekbar's upper clamp (MainListenerController): a tap at it is a max spray. */
    private static final int MAX_SPRAY_RADIUS_DP = 100;
    private static final String ACTION = "com.seekertapper.overlay.";
    /** What the main screen sends to the running overlay. */
    private static final String[] RECEIVED = {
        "ACCENT_CHANGED", "OVERBOOST_CHANGED", "TAP_ANIM_TOGGLE", "INFINITE_TOGGLE",
        "DELAY_UPDATE", "SETTINGS_UPDATE", "TOGGLE_CROSSHAIR", "POINTER_REFRESH",
        "HANDLE_SIZE", "INTERSECTION_TINT", "HANDLE_OFFSET", "ORBIT_MODE", "SLOT_SELECTED"
    };

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Random mRandom = new Random();
    private final ApiClient mApi = new ApiClient();
    private SessionManager mSession;
    private WindowManager mWm;
    /** Null when the service stopped at once for lack of AutoTapService. */
    private OverlayFloaterController mFloater;
    private PointerManager mPointer;
    /** Landing dots while the tap animation is on; null otherwise. */
    private TestTargetView mTarget;

    // Active slot's tap settings
    private int mSlot;
    private int mTapCount;
    private int mDelayTenths;
    private boolean mInfinite;
    private int mTapPattern;
    private int mSprayPattern;
    private int mSprayRadiusPx;

    // Run state
    private int mTapsDone;
    /** Due time of the next tap, in tenths of a millisecond of uptime. */
    private long mNextDueTenths;
    private long mTimeCreditsAtStart;
    /** The slot's macro points (x, y pairs) for this run; null taps at the pointer. */
    private float[] mMacro;
    /** Points recorded so far; null unless recording. */
    private ArrayList<Float> mMacroRec;

    @Override
    public void onCreate() {
        super.onCreate();
        // Called first even when the service stops at once: startForegroundService demands it.
        AppPrefs.createClassicChannel(this);
        startForeground(NOTIFICATION_ID, AppPrefs.buildClassicNotification(this));
        AutoTapService svc = AutoTapService.sInstance;
        if (svc == null) {
            Toast.makeText(this, "Allow Tapper in Accessibility settings first",
                    Toast.LENGTH_LONG).show();
            stopSelf();
            return;
        }
        mWm = (WindowManager) svc.getSystemService(Context.WINDOW_SERVICE);
        mSession = new SessionManager(this);
        loadSlot();
        sRunning = true;
        sCrosshairVisible = true;
        AppPrefs.setPanelOpen(this, true);

        mFloater = new OverlayFloaterController(this, this);
        mFloater.loadPrefs();
        mFloater.build(mWm);
        mFloater.show(getState());
        mPointer = new PointerManager(this);
        attachPointer();
        refreshFloater();

        MainWalletController.sOverlayBankListener = mBankListener;
        IntentFilter filter = new IntentFilter();
        for (String a : RECEIVED) filter.addAction(ACTION + a);
        registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDestroy() {
        if (mFloater != null) {
            stopRun(false);
            unregisterReceiver(mReceiver);
            MainWalletController.sOverlayBankListener = null;
            mHandler.removeCallbacksAndMessages(null);
            mHideTarget.run();
            mFloater.savePrefs();
            mFloater.detach();
            mPointer.detach();
            AppPrefs.setPanelOpen(this, false);
        }
        sRunning = false;
        sCrosshairVisible = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // ─── Slot and views ───────────────────────────────────────────────────

    /** Reads the active slot's tap settings; the delay is kept at or above the floor. */
    private void loadSlot() {
        mSlot          = AppPrefs.getActiveSlot(this);
        mTapCount      = AppPrefs.getTapCount(this, 5000);
        mDelayTenths   = Math.max(AppPrefs.getDelayTenths(this, 600), getEffectiveFloor());
        mInfinite      = AppPrefs.getInfiniteLoop(this);
        mTapPattern    = AppPrefs.getTapPattern(this);
        mSprayPattern  = AppPrefs.getSprayPattern(this);
        mSprayRadiusPx = ScreenUtils.dp(this, AppPrefs.getSprayRadiusDp(this));
    }

    /** Attaches the pointer at the active slot's saved tap point. */
    private void attachPointer() {
        mPointer.attach(mWm, -1f, -1f, false, mTapPattern, mSprayRadiusPx, this);
        if (!sCrosshairVisible) mPointer.hide();
    }

    private void setCrosshairVisible(boolean visible) {
        sCrosshairVisible = visible;
        if (visible) mPointer.show(false);
        else mPointer.hide();
    }

    /** Re-renders the floater; an empty tap-credit balance shows on the play button. */
    private void refreshFloater() {
        mFloater.notifyStateChanged(getState());
        if (mSession.getTapCredits() <= 0) mFloater.setPlayButtonBlocked(true, false);
    }

    private String idleProgress() {
        return mInfinite ? "\u221E" : "0 / " + mTapCount;
    }

    private void showTarget() {
        mHandler.removeCallbacks(mHideTarget);
        if (mTarget != null) return;
        mTarget = new TestTargetView(this);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.START;
        mWm.addView(mTarget, lp);
    }

    private final Runnable mHideTarget = () -> {
        if (mTarget == null) return;
        try { mWm.removeView(mTarget); } catch (Exception ignored) {}
        mTarget = null;
    };

    /** Sends one of the broadcasts the main screen listens for. */
    private void send(Intent i) {
        i.setPackage(getPackageName());
        sendBroadcast(i);
    }

    /** Keeps the delay between the floor and the maximum, saves it and tells the main screen. */
    private void setDelay(int tenths) {
        mDelayTenths = Math.max(getEffectiveFloor(), Math.min(MAX_DELAY_TENTHS, tenths));
        AppPrefs.saveDelayTenths(this, mDelayTenths, mSession.getTier().name());
        Intent i = new Intent(ACTION + "DELAY_CHANGED");
        i.putExtra("delay_tenths", mDelayTenths);
        send(i);
    }

    private void clampDelayToFloor() {
        if (mDelayTenths < getEffectiveFloor()) setDelay(mDelayTenths);
    }

    /** Runs after every open, close and drain tick of the shared time bank. */
    private final Runnable mBankListener = () -> {
        // Closing the bank raises the saved delay to the floor.
        mDelayTenths = Math.max(AppPrefs.getDelayTenths(this, mDelayTenths), getEffectiveFloor());
        refreshFloater();
    };

    // ─── Tap run ──────────────────────────────────────────────────────────

    private void startRun() {
        if (sTapping) return;
        if (mSession.getTapCredits() <= 0) {
            mFloater.setProgressText("No tap credits");
            mFloater.postProgressText(idleProgress(), 2000);
            refreshFloater();
            return;
        }
        sTapping = true;
        mTapsDone = 0;
        // The main screen saves a typed count at once without telling the controls.
        mTapCount = AppPrefs.getTapCount(this, mTapCount);
        mTimeCreditsAtStart = mSession.getTimeCredits();
        mMacro = AppPrefs.isMacroSlot(AppPrefs.getActiveSlot(this)) ? AppPrefs.getMacroPoints(this) : null;
        BadgeManager.getInstance(this).onSessionStart(mInfinite ? 0 : mTapCount, mTapPattern,
                ScreenUtils.dp(this, MAX_SPRAY_RADIUS_DP), mSession.hasActiveBoost());
        if (AppPrefs.getShowTapAnim(this)) showTarget();
        mPointer.setTapping(true);
        mNextDueTenths = SystemClock.uptimeMillis() * 10;
        mHandler.post(mTapTick);
        refreshFloater();
    }

    /** Ends the run: badge session events, then the credits spent go to the backend. */
    private void stopRun(boolean byUser) {
        if (!sTapping) return;
        sTapping = false;
        mHandler.removeCallbacks(mTapTick);
        mPointer.setTapping(false);
        BadgeManager bm = BadgeManager.getInstance(this);
        if (byUser) bm.onSessionStop(mTapsDone);
        bm.onSessionEnd(mTapsDone, mDelayTenths, mInfinite, mSession.hasActiveBoost());
        syncCredits(mTapsDone, (int) Math.max(0L, mTimeCreditsAtStart - mSession.getTimeCredits()));
        // The landing dots stay a moment after the last tap.
        mHandler.postDelayed(mHideTarget, 1000);
        refreshFloater();
    }

    private final Runnable mTapTick = new Runnable() {
        @Override
        public void run() {
            AutoTapService svc = AutoTapService.sInstance;
            float[] p = nextTapPoint();
            if (svc == null || !svc.dispatchTap(p[0], p[1], mTarget)) {
                stopRun(false);
                return;
            }
            mTapsDone++;
            long left = mSession.deductTapCredits(1);
            BadgeManager.getInstance(OverlayService.this).onTapDispatched(mTapPattern,
                    mSprayRadiusPx, ScreenUtils.dp(OverlayService.this, MAX_SPRAY_RADIUS_DP));
            mFloater.setProgressText(mTapsDone + " / " + (mInfinite ? "\u221E" : mTapCount));
            if (left <= 0 || (!mInfinite && mTapsDone >= mTapCount)) {
                stopRun(false);
                return;
            }
            // Due times are kept in tenths of a millisecond so sub-millisecond delays keep their
            // rate; a late tick starts the next delay from now instead of bunching taps up.
            int delay = Math.max(mDelayTenths, getEffectiveFloor());
            mNextDueTenths = Math.max(mNextDueTenths + delay, SystemClock.uptimeMillis() * 10);
            mHandler.postAtTime(this, mNextDueTenths / 10);
        }
    };

    /** The pointer, or the slot's next macro point, spread by the shotgun pattern. */
    private float[] nextTapPoint() {
        float x, y;
        if (mMacro != null) {
            int k = (mTapsDone % (mMacro.length / 2)) * 2;
            x = mMacro[k];
            y = mMacro[k + 1];
        } else {
            x = mPointer.getTapX();
            y = mPointer.getTapY();
        }
        if (mTapPattern != 1 || mSprayRadiusPx <= 0) return new float[]{x, y};
        double a, r;
        switch (mSprayPattern) {
            case 1: // ring: on the circle
                a = mRandom.nextDouble() * 2 * Math.PI;
                r = mSprayRadiusPx;
                break;
            case 2: // directional: from the centre toward the handle
                a = Math.toRadians(AppPrefs.getHandleAngleDeg(this));
                r = mRandom.nextDouble() * mSprayRadiusPx;
                break;
            default: // filled: evenly over the disc
                a = mRandom.nextDouble() * 2 * Math.PI;
                r = Math.sqrt(mRandom.nextDouble()) * mSprayRadiusPx;
        }
        return new float[]{(float) (x + r * Math.cos(a)), (float) (y + r * Math.sin(a))};
    }

    /** Sends what the run spent; the backend's balances then replace the local ones. */
    private void syncCredits(int taps, int timeSeconds) {
        String jwt = mSession.getJwt();
        if (jwt == null) return;
        // Callbacks run on OkHttp's thread: prefs are written there, views on the main thread.
        mApi.syncCredits(jwt, taps, timeSeconds, new ApiClient.SyncCreditsCallback() {
            @Override public void onSuccess(int creditsRemaining, int timeRemaining) {
                mSession.setCredits(creditsRemaining);
                if (timeRemaining >= 0) mSession.setTimeCredits(timeRemaining);
                mHandler.post(OverlayService.this::refreshFloater);
            }
            @Override public void onError(String message) {
                // A 401 signs out as on the main screen; other errors keep the local balances.
                if (!"UNAUTHORIZED".equals(message)) return;
                mSession.clearAuthKeepingPurchase();
                mHandler.post(OverlayService.this::refreshFloater);
            }
        });
    }

    // ─── Main screen → overlay ────────────────────────────────────────────

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            switch (i.getAction().substring(ACTION.length())) {
                case "ACCENT_CHANGED":
                    mFloater.refresh();
                    mPointer.refreshAccent();
                    break;
                case "OVERBOOST_CHANGED":
                    // The main screen saved the flag; the delay follows the new floor.
                    clampDelayToFloor();
                    break;
                case "TAP_ANIM_TOGGLE":
                    if (!AppPrefs.getShowTapAnim(ctx)) mHideTarget.run();
                    else if (sTapping) showTarget();
                    break;
                case "INFINITE_TOGGLE":
                    mInfinite = i.getBooleanExtra("infinite_loop", mInfinite);
                    if (!sTapping) mFloater.setProgressText(idleProgress());
                    break;
                case "DELAY_UPDATE":
                    mDelayTenths = i.getIntExtra("delay_tenths", mDelayTenths);
                    refreshFloater();
                    mFloater.updateTimeBankMessageOnSlide(getState());
                    return;
                case "SETTINGS_UPDATE":
                    mTapPattern = i.getIntExtra("tap_pattern", mTapPattern);
                    mSprayRadiusPx = i.getIntExtra("spray_radius", mSprayRadiusPx);
                    mSprayPattern = i.getIntExtra("spray_pattern", mSprayPattern);
                    mPointer.refreshSprayRing(mTapPattern, mSprayRadiusPx, false);
                    break;
                case "TOGGLE_CROSSHAIR":
                    if (i.getBooleanExtra("force_show", false)) {
                        // Rebuilt, so a new pointer style shows.
                        mPointer.refresh(mTapPattern, mSprayRadiusPx);
                        setCrosshairVisible(true);
                    } else {
                        setCrosshairVisible(!sCrosshairVisible);
                    }
                    break;
                case "POINTER_REFRESH":
                    mSprayRadiusPx = i.getIntExtra("spray_radius", mSprayRadiusPx);
                    mPointer.refreshInPlace(mTapPattern, i.getIntExtra("pointer_size_px",
                            ScreenUtils.dp(ctx, AppPrefs.getPointerSizeDp(ctx))), mSprayRadiusPx);
                    break;
                case "HANDLE_SIZE":
                    mPointer.refreshHandleSize(i.getIntExtra("handle_size_dp", AppPrefs.getHandleSizeDp(ctx)));
                    break;
                case "INTERSECTION_TINT":
                    mPointer.setIntersectionTint(i.getBooleanExtra("intersection_tint", false));
                    break;
                case "HANDLE_OFFSET":
                    mPointer.setHandleOffset(
                            i.getFloatExtra("handle_angle_deg", AppPrefs.getHandleAngleDeg(ctx)),
                            i.getIntExtra("handle_distance_dp", AppPrefs.getHandleDistanceDp(ctx)));
                    break;
                case "ORBIT_MODE":
                    mPointer.setOrbitMode(i.getBooleanExtra("orbit_mode_enabled", false));
                    break;
                case "SLOT_SELECTED":
                    // The main screen has switched already: the controls' slot is made active again
                    // so that their pointer and recording are saved under it before they follow.
                    AppPrefs.setActiveSlot(ctx, mSlot);
                    onSlotSelected(i.getIntExtra("slot", mSlot));
                    return;
            }
            refreshFloater();
        }
    };

    // ─── OverlayFloaterController.Callback ────────────────────────────────

    @Override
    public void onTappingRequested(boolean start) {
        if (start) startRun();
        else stopRun(true);
    }

    @Override
    public void onDelayStep(int deltaTenths) {
        setDelay(mDelayTenths + deltaTenths);
        refreshFloater();
        mFloater.updateTimeBankMessageOnSlide(getState());
    }

    @Override
    public void onTapCountChanged(int value) {
        mTapCount = value;
        AppPrefs.saveTapCount(this, value);
        Intent i = new Intent(ACTION + "COUNT_CHANGED");
        i.putExtra("display_count", value);
        send(i);
        refreshFloater();
    }

    @Override
    public void onExitRequested(boolean homeOnly) {
        if (homeOnly) {
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            return;
        }
        stopRun(true);
        stopSelf();
    }

    @Override
    public void onToggleCrosshair() {
        setCrosshairVisible(!sCrosshairVisible);
        refreshFloater();
    }

    @Override
    public void onTimeBankToggled() {
        // Opening needs time credits and starts the shared drain; the bank listener refreshes
        // the floater.
        MainWalletController.setTimeBankOpen(this, !MainWalletController.sTimeBankOpen);
    }

    @Override
    public void onOverboostToggled() {
        boolean on = !AppPrefs.getOverboostEnabled(this);
        AppPrefs.saveOverboostEnabled(this, on);
        Intent i = new Intent(ACTION + "OVERBOOST_TOGGLE");
        i.putExtra("overboost_enabled", on);
        i.putExtra("source", "overlay");
        send(i);
        clampDelayToFloor();
        refreshFloater();
    }

    @Override
    public void onInfiniteToggled() {
        mInfinite = !mInfinite;
        AppPrefs.saveInfiniteLoop(this, mInfinite);
        Intent i = new Intent(ACTION + "OVERLAY_INFINITE_CHANGED");
        i.putExtra("infinite_loop", mInfinite);
        send(i);
        if (!sTapping) mFloater.setProgressText(idleProgress());
        refreshFloater();
    }

    @Override
    public void onSlotSelected(int slotNumber) {
        stopRun(true);
        // A recording is saved to the slot it was made on.
        if (mMacroRec != null) onMacroRecordToggled();
        // Detaching saves the pointer under the old slot.
        mPointer.detach();
        AppPrefs.setActiveSlot(this, slotNumber);
        loadSlot();
        attachPointer();
        mFloater.adoptSlot();
        mFloater.setProgressText(idleProgress());
        refreshFloater();
    }

    @Override
    public void onMacroRecordToggled() {
        if (!AppPrefs.isMacroSlot(AppPrefs.getActiveSlot(this))) return;
        if (mMacroRec == null) {
            mMacroRec = new ArrayList<>();
            mFloater.setProgressText("\u25cf REC");
            return;
        }
        float[] pts = new float[mMacroRec.size()];
        for (int k = 0; k < pts.length; k++) pts[k] = mMacroRec.get(k);
        AppPrefs.saveMacroPoints(this, pts);
        mMacroRec = null;
        mFloater.updateSlotButtons();
        mFloater.setProgressText(idleProgress());
    }

    /** MainTapController.getCurrentFloor's rule, read from the shared state. */
    @Override
    public int getEffectiveFloor() {
        int floor = (mSession.hasActiveBoost() || MainWalletController.sTimeBankOpen)
                ? 1 : mSession.getTier().delayFloorTenths;
        return AppPrefs.getOverboostEnabled(this) ? floor : Math.max(floor, 10);
    }

    @Override
    public OverlayFloaterController.FloaterState getState() {
        Tier tier = mSession.getTier();
        return new OverlayFloaterController.FloaterState(sTapping, mInfinite, sCrosshairVisible,
                mSession.hasTimeBank(), MainWalletController.sTimeBankOpen,
                mSession.hasActiveBoost(), AppPrefs.getOverboostEnabled(this), tier.isDiamond(),
                mDelayTenths, mTapCount, tier.delayFloorTenths, tier.displayName());
    }

    // ─── PointerManager.DragCallback ──────────────────────────────────────

    @Override
    public boolean onDragStart() {
        // A run pauses while the pointer moves.
        if (sTapping) mHandler.removeCallbacks(mTapTick);
        return sTapping;
    }

    @Override
    public void onDragMove(float newX, float newY) {
        Intent i = new Intent(ACTION + "POINTER_MOVED");
        i.putExtra("pointer_x", newX);
        i.putExtra("pointer_y", newY);
        send(i);
    }

    @Override
    public void onDragEnd(boolean wasExecuting) {
        if (mMacroRec != null) {
            mMacroRec.add(mPointer.getTapX());
            mMacroRec.add(mPointer.getTapY());
            mFloater.setProgressText("\u25cf REC " + mMacroRec.size() / 2);
        }
        if (wasExecuting && sTapping) {
            mNextDueTenths = SystemClock.uptimeMillis() * 10;
            mHandler.post(mTapTick);
        }
    }

    @Override
    public boolean shouldPassThrough(float rawX, float rawY) {
        return mFloater.isPanelVisible()
                && ScreenUtils.overlapsRect(mFloater.getFloaterRect(), 0, rawX, rawY, 0, 0);
    }

    @Override
    public void onHandlePlayTapped() {
        onTappingRequested(!sTapping);
    }

    @Override
    public void onHandleControlsTapped() {
        mFloater.setPanelVisible(!mFloater.isPanelVisible());
    }
}
