/*
 * Holds the pointer handle's angle, distance and size, plus an orbit-mode flag, and keeps them
 * mirrored in AppPrefs. Each change goes to the overlay service as a package-scoped broadcast when
 * the callback reports it running, and otherwise straight to the PointerManager. The host activity
 * answers the running and target-visibility questions through Callback and receives button and
 * label refreshes back. Fields start at PointerManager defaults, so loadPrefs should run before
 * refresh or any button is used. Several methods re-read the angle from prefs instead of trusting
 * the field, because orbit mode or the pointer can save a new angle without going through this
 * class.
 */
package com.elmetor.seekertapper;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;

public class MainHandleController {

    public static final int CLR_ORBIT_ACTIVE = 0xFFD44040;

    /**
     * Supplied by the host. getPointer may return null, and every caller here checks for that
     * before using it.
     */
    public interface Callback {
        boolean isOverlayRunning();
        boolean isShowingTarget();
        void onHandleButtonsChanged();
        void onHandleDistanceLabelChanged(String text);
        void onHandleSizeLabelChanged(String text);
        PointerManager getPointer();
    }

    private final Context mCtx;
    private final Callback mCb;

    /**
     * Set and cleared by the orbit button. Preset buttons, cancelOrbitRecording and
     * adoptOrbitModeFromPointer also clear it.
     */
    private boolean mOrbitModeActive   = false;
    // Angle restored by the orbit button while the target is hidden.
    private float mLastOrbitAngleDeg  = PointerManager.HANDLE_DEFAULT_ANGLE_DEG;
    private float mHandleAngleDeg     = PointerManager.HANDLE_DEFAULT_ANGLE_DEG;
    private int   mHandleDistanceDp   = PointerManager.HANDLE_DEFAULT_DISTANCE_DP;
    private int   mHandleSizeDp              = PointerManager.HANDLE_SIZE_DP;
    // Angle the handle had just before entering orbit mode; used to restore it on cancel.
    private float mOrbitStartAngleDeg = PointerManager.HANDLE_DEFAULT_ANGLE_DEG;

    public MainHandleController(Context ctx, Callback cb) {
        // Only the application context is kept, and all prefs reads, writes and broadcasts use it.
        mCtx = ctx.getApplicationContext();
        mCb  = cb;
    }

    public void loadPrefs() {
        mHandleAngleDeg   = AppPrefs.getHandleAngleDeg(mCtx);
        mHandleDistanceDp = AppPrefs.getHandleDistanceDp(mCtx);
        mHandleSizeDp     = AppPrefs.getHandleSizeDp(mCtx);
        // Seed lastOrbit from saved angle so the first orbit entry uses where the handle was.
        mLastOrbitAngleDeg = mHandleAngleDeg;
    }

    /**
     * The distance label has no space before "dp" but the size label does, matching the strings
     * built in adoptOrbitModeFromPointer and onSizeLive.
     */
    public void refresh() {
        mCb.onHandleButtonsChanged();
        mCb.onHandleDistanceLabelChanged(mHandleDistanceDp + "dp");
        mCb.onHandleSizeLabelChanged(mHandleSizeDp + " dp");
    }

    public float getAngleDeg() { return mHandleAngleDeg; }
    public int   getDistanceDp() { return mHandleDistanceDp; }
    public int   getSizeDp()   { return mHandleSizeDp; }
    public boolean isOrbitModeActive() { return mOrbitModeActive; }
    public float getLastOrbitAngle() { return mLastOrbitAngleDeg; }

    /** Reload angle from prefs without recalculating orbit position. */
    public void syncAngleFromPrefs() {
        mHandleAngleDeg = AppPrefs.getHandleAngleDeg(mCtx);
        // Also resets the restore angle, so the next orbit click while the target is hidden
        // returns to this freshly loaded angle.
        mLastOrbitAngleDeg = mHandleAngleDeg;
    }

    /**
     * Syncs the orbit mode flag and the saved angle and distance after the
     * pointer changed them, without pushing a new offset back to it.
     */
    public void adoptOrbitModeFromPointer(boolean orbitMode) {
        mOrbitModeActive = orbitMode;
        mHandleAngleDeg  = AppPrefs.getHandleAngleDeg(mCtx);
        mHandleDistanceDp = AppPrefs.getHandleDistanceDp(mCtx);
        mLastOrbitAngleDeg = mHandleAngleDeg;
        // The start angle is only captured on entry, so a later cancelOrbitRecording reverts to
        // where the pointer began orbiting.
        if (orbitMode) {
            mOrbitStartAngleDeg = mHandleAngleDeg;
        }
        mCb.onHandleButtonsChanged();
        mCb.onHandleDistanceLabelChanged(mHandleDistanceDp + "dp");
    }

    // ---------------------------------------------------------------
    // Button wiring
    // ---------------------------------------------------------------

    public void wireHandleButton(Button btn, final float angleDeg) {
        if (btn == null) return;
        btn.setOnClickListener(v -> {
            // If in orbit mode, disable it when a preset button is clicked.
            if (mOrbitModeActive) {
                // Orbit mode is switched off on the overlay or pointer before the preset offset is
                // applied, so the fixed angle is sent to a handle that is no longer orbiting.
                mOrbitModeActive = false;
                if (mCb.isOverlayRunning()) {
                    notifyOrbitModeUpdate(false);
                } else {
                    PointerManager p = mCb.getPointer();
                    if (p != null) p.setOrbitMode(false);
                }
            }
            mHandleAngleDeg = angleDeg;
            applyHandleOffset(angleDeg, mHandleDistanceDp);
            mCb.onHandleButtonsChanged();
        });
    }

    public void onOrbitButtonClick() {
        // While the target is hidden the orbit flag is left untouched. For example, with last
        // orbit angle 45 and distance 80, this only saves and pushes 45/80.
        if (!mCb.isShowingTarget()) {
            // Hidden: restore last selected angle, preserve current distance.
            applyHandleOffset(mLastOrbitAngleDeg, mHandleDistanceDp);
        } else {
            mOrbitModeActive = !mOrbitModeActive;
            if (mOrbitModeActive) {
                // Entering orbit: remember the current angle so a cancel can restore it.
                mOrbitStartAngleDeg = mHandleAngleDeg;
                mLastOrbitAngleDeg = AppPrefs.getHandleAngleDeg(mCtx);
            } else {
                // Exiting orbit: resume from wherever the handle drifted during orbit.
                mHandleAngleDeg = AppPrefs.getHandleAngleDeg(mCtx);
                mLastOrbitAngleDeg = mHandleAngleDeg;
            }
            // Same routing as the other actions: broadcast when the overlay runs, direct pointer
            // call otherwise.
            if (mCb.isOverlayRunning()) {
                notifyOrbitModeUpdate(mOrbitModeActive);
            } else {
                PointerManager p = mCb.getPointer();
                if (p != null) p.setOrbitMode(mOrbitModeActive);
            }
        }
        // Runs in both branches, so the buttons reflect the new flag or angle either way.
        mCb.onHandleButtonsChanged();
    }

    // ---------------------------------------------------------------
    // Shared actions
    // ---------------------------------------------------------------

    public void applyHandleOffset(float angleDeg, int distanceDp) {
        mHandleAngleDeg  = angleDeg;
        mHandleDistanceDp = distanceDp;
        // Saved first, so prefs already hold the new offset by the time the pointer or overlay is
        // told. The direct pointer path also requires the pointer to be attached.
        AppPrefs.saveHandleOffset(mCtx, angleDeg, distanceDp);
        if (!mCb.isOverlayRunning()) {
            PointerManager p = mCb.getPointer();
            if (p != null && p.isAttached()) p.setHandleOffset(angleDeg, distanceDp);
        }
        if (mCb.isOverlayRunning()) notifyHandleOffsetUpdate(angleDeg, distanceDp);
    }

    /** Called on every distance SeekBar change. Notifies service live. */
    public void onDistanceLive(int distanceDp) {
        mHandleDistanceDp = distanceDp;
        // The angle is re-read from prefs, so dragging the distance slider keeps an angle saved
        // elsewhere, for example during orbit, instead of pushing a stale one.
        mHandleAngleDeg   = AppPrefs.getHandleAngleDeg(mCtx);
        mCb.onHandleDistanceLabelChanged(mHandleDistanceDp + "dp");
        applyHandleOffset(mHandleAngleDeg, mHandleDistanceDp);
    }

    /** Called on every size SeekBar change. Saves immediately. */
    public void onSizeLive(int sizeDp) {
        mHandleSizeDp = sizeDp;
        mCb.onHandleSizeLabelChanged(sizeDp + " dp");
        AppPrefs.saveHandleSizeDp(mCtx, sizeDp);
        // Size has its own broadcast and does not go through applyHandleOffset. The direct path
        // calls refreshHandleSize without the isAttached check used for offsets.
        if (mCb.isOverlayRunning()) {
            Intent sizeIntent = new Intent("com.seekertapper.overlay.HANDLE_SIZE");
            sizeIntent.setPackage(mCtx.getPackageName());
            sizeIntent.putExtra("handle_size_dp", sizeDp);
            mCtx.sendBroadcast(sizeIntent);
        } else {
            PointerManager p = mCb.getPointer();
            if (p != null) p.refreshHandleSize(sizeDp);
        }
    }

    /**
     * If orbit mode is active, exits it and restores the angle the handle had
     * before orbit mode was entered.
     */
    public void cancelOrbitRecording() {
        // Returns early when not orbiting, so style and pattern handlers can call this
        // unconditionally.
        if (!mOrbitModeActive) return;
        mOrbitModeActive = false;
        // Revert to the angle the handle had before entering orbit.
        mHandleDistanceDp = AppPrefs.getHandleDistanceDp(mCtx);
        applyHandleOffset(mOrbitStartAngleDeg, mHandleDistanceDp);
        if (mCb.isOverlayRunning()) {
            notifyOrbitModeUpdate(false);
        } else {
            PointerManager p = mCb.getPointer();
            if (p != null) p.setOrbitMode(false);
        }
        mCb.onHandleButtonsChanged();
    }

    /** Broadcast INTERSECTION_TINT to overlay (or call directly if service not running). */
    public void notifyIntersectionTint(boolean active) {
        // Used by the seekbar listeners to turn the tint on while a drag is in progress and off
        // when it ends.
        if (mCb.isOverlayRunning()) {
            Intent tint = new Intent("com.seekertapper.overlay.INTERSECTION_TINT");
            tint.setPackage(mCtx.getPackageName());
            tint.putExtra("intersection_tint", active);
            mCtx.sendBroadcast(tint);
        } else {
            PointerManager p = mCb.getPointer();
            if (p != null) p.setIntersectionTint(active);
        }
    }

    // ---------------------------------------------------------------
    // Overlay broadcasts
    // ---------------------------------------------------------------

    private void notifyHandleOffsetUpdate(float angleDeg, int distanceDp) {
        // setPackage limits delivery to this app. The action and extra names must match what the
        // overlay receiver reads.
        Intent intent = new Intent("com.seekertapper.overlay.HANDLE_OFFSET");
        intent.setPackage(mCtx.getPackageName());
        intent.putExtra("handle_angle_deg",  angleDeg);
        intent.putExtra("handle_distance_dp", distanceDp);
        mCtx.sendBroadcast(intent);
    }

    private void notifyOrbitModeUpdate(boolean enabled) {
        Intent intent = new Intent("com.seekertapper.overlay.ORBIT_MODE");
        intent.setPackage(mCtx.getPackageName());
        intent.putExtra("orbit_mode_enabled", enabled);
        mCtx.sendBroadcast(intent);
    }

    /** Returns true if the given absolute angle matches one of the 8 preset angles (within 1°). */
    public boolean isPresetAngle(float angleDeg) {
        // These are the same eight angles passed to the handle buttons in MainListenerController.
        final float[] PRESET_ANGLES = {270f, 315f, 0f, 45f, 90f, 135f, 180f, 225f};
        // Example: angle 44.5 against preset 45 gives (-0.5 % 360 + 540) % 360 - 180 = -0.5. Its
        // absolute value is under 1, so the method returns true.
        for (float p : PRESET_ANGLES) {
            // The difference is wrapped into [-180, 180), so 359.5 and -0.5 both match 0.
            if (Math.abs(((angleDeg - p) % 360f + 540f) % 360f - 180f) < 1f) return true;
        }
        return false;
    }
}
