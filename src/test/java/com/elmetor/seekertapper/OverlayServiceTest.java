package com.elmetor.seekertapper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAccessibilityService.GestureDispatch;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The floating controls and the tapper, started as MainActivity starts them. */
public class OverlayServiceTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AutoTapService ats;
    private MainActivity a;
    private Intent started;
    private ServiceController<OverlayService> sc;

    @After
    public void stopService() {
        if (sc != null && OverlayService.sRunning) sc.destroy();
    }

    /** Shows the controls from MainActivity's button; with {@code connected}, AutoTapService runs first. */
    private OverlayService start(boolean connected) {
        if (connected) {
            ats = Robolectric.setupService(AutoTapService.class);
            ReflectionHelpers.callInstanceMethod(ats, "onServiceConnected");
        }
        if (a == null) {
            a = Robolectric.buildActivity(MainActivity.class).setup().get();
            a.btnPanelClassic.performClick();
            started = shadowOf(app).getNextStartedService();
            assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        }
        sc = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        return sc.get();
    }

    private View floaterView(OverlayService s, int id) {
        OverlayFloaterController f = ReflectionHelpers.getField(s, "mFloater");
        View root = ReflectionHelpers.getField(f, "mOverlayView");
        return root.findViewById(id);
    }

    private String progress(OverlayService s) {
        return ((TextView) floaterView(s, R.id.ovTvProgress)).getText().toString();
    }

    private List<GestureDispatch> taps() {
        return shadowOf(ats).getGesturesDispatched();
    }

    private static PointF at(GestureDispatch d) {
        RectF b = new RectF();
        d.description().getStroke(0).getPath().computeBounds(b, true);
        return new PointF(b.left, b.top);
    }

    private static boolean touch(View v, int action, long downTime, float rawX, float rawY, float x, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, rawX, rawY, 0);
        e.setLocation(x, y);
        return v.dispatchTouchEvent(e);
    }

    /** Runs a tap run to its end: the first tap at once, the rest at the delay. */
    private void runToEnd(OverlayService s, long ms) {
        touch(floaterView(s, R.id.ovBtnPlayStop), MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 1, 1, 1, 1);
        assertTrue(OverlayService.sTapping);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    private String login(String wallet) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        String[] token = new String[1];
        new ApiClient().login(wallet, "sig", "msg", new ApiClient.LoginCallback() {
            @Override public void onSuccess(String t, String tier, int credits) { token[0] = t; done.countDown(); }
            @Override public void onError(String m) { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNotNull(token[0]);
        return token[0];
    }

    // ─── Floating controls ────────────────────────────────────────────────

    @Test
    public void controlsAppearWithPointer_closeStops_homeAndLongPressOpenMain() {
        OverlayService none = start(false);
        assertEquals("Allow Tapper in Accessibility settings first", ShadowToast.getTextOfLatestToast());
        assertFalse(OverlayService.sRunning);
        assertTrue(shadowOf(none).isStoppedBySelf());

        new SessionManager(app).saveTapCredits(100);
        new SessionManager(app).saveTimeCredits(5400);
        OverlayService s = start(true);
        assertTrue(OverlayService.sRunning);
        assertTrue(AppPrefs.getPanelOpen(app));
        OverlayFloaterController f = ReflectionHelpers.getField(s, "mFloater");
        PointerManager pm = ReflectionHelpers.getField(s, "mPointer");
        assertTrue(f.isPanelVisible());
        assertTrue(pm.isAttached() && pm.isVisible());
        // Expanding also shows the time bank's line; the panel is still shown after both resizes.
        floaterView(s, R.id.ovBtnExpand).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(f.isPanelVisible());

        shadowOf(app).clearNextStartedActivities();
        floaterView(s, R.id.ovBtnHome).performClick();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A real long-press on the progress text: DOWN, the long-press timeout, UP.
        View tv = floaterView(s, R.id.ovTvProgress);
        long t = SystemClock.uptimeMillis();
        touch(tv, MotionEvent.ACTION_DOWN, t, 5, 5, 5, 5);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
        touch(tv, MotionEvent.ACTION_UP, t, 5, 5, 5, 5);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertNotNull("long-press opened nothing", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A long-press is not the quick tap that opens the count input.
        assertEquals(View.GONE, floaterView(s, R.id.ovEtTapCount).getVisibility());
        t = SystemClock.uptimeMillis();
        touch(tv, MotionEvent.ACTION_DOWN, t, 5, 5, 5, 5);
        touch(tv, MotionEvent.ACTION_UP, t, 5, 5, 5, 5);
        assertEquals(View.VISIBLE, floaterView(s, R.id.ovEtTapCount).getVisibility());

        s.onTappingRequested(true);
        assertTrue(OverlayService.sTapping);
        floaterView(s, R.id.ovBtnClose).performClick();
        assertFalse(OverlayService.sTapping);
        assertTrue(shadowOf(s).isStoppedBySelf());
        sc.destroy();
        assertFalse(OverlayService.sRunning);
        assertFalse(pm.isAttached());
        assertFalse(AppPrefs.getPanelOpen(app));
    }

    // ─── A tap run ────────────────────────────────────────────────────────

    @Test
    public void runTapsAtPointerAtTheDelayAndStopsAtCount_shotgunStaysInRadius() {
        new SessionManager(app).saveTapCredits(100);
        AppPrefs.saveTapCount(app, 3);
        AppPrefs.saveDelayTenths(app, 4000, Tier.FREE.name());
        OverlayService s = start(true);
        PointerManager pm = ReflectionHelpers.getField(s, "mPointer");

        touch(floaterView(s, R.id.ovBtnPlayStop), MotionEvent.ACTION_UP, SystemClock.uptimeMillis(), 1, 1, 1, 1);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(1, taps().size());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(3, taps().size());
        assertFalse(OverlayService.sTapping);
        assertEquals("3 / 3", progress(s));
        for (GestureDispatch d : taps()) {
            assertEquals(pm.getTapX(), at(d).x, 0.5f);
            assertEquals(pm.getTapY(), at(d).y, 0.5f);
        }

        // Shotgun from the main screen: filled taps fall inside the radius, ring taps on it.
        a.btnPatternShotgun.performClick();
        ShadowLooper.idleMainLooper();
        float r = ScreenUtils.dp(app, a.mTap.getSprayRadiusDp());
        for (View patternBtn : new View[]{a.btnSprayFilled, a.btnSprayRing}) {
            patternBtn.performClick();
            taps().clear();
            runToEnd(s, 1000);
            assertEquals(3, taps().size());
            for (GestureDispatch d : taps()) {
                double dist = Math.hypot(at(d).x - pm.getTapX(), at(d).y - pm.getTapY());
                if (patternBtn == a.btnSprayRing) assertEquals(r, dist, 0.01);
                else assertTrue("tap at " + dist + " outside " + r, dist <= r + 0.01);
            }
        }
    }

    // ─── Credits per run ──────────────────────────────────────────────────

    @Test
    public void runSpendsCreditsAndSyncs_noRunAtZeroCredits() throws Exception {
        AppPrefs.saveTapCount(app, 5);
        AppPrefs.saveDelayTenths(app, 4000, Tier.FREE.name());
        OverlayService s = start(true);

        // No credits: no run.
        s.onTappingRequested(true);
        ShadowLooper.idleMainLooper();
        assertFalse(OverlayService.sTapping);
        assertEquals(0, taps().size());
        assertEquals("No tap credits", progress(s));

        // Signed in: the stand-in holds 5000 taps, the phone believes 100 until the sync.
        SessionManager session = new SessionManager(app);
        session.saveLoginResponse(login("walletCredits"), "walletCredits", "free", 100);
        runToEnd(s, 2000);
        assertEquals(5, taps().size());
        // What the stand-in answers (5000 - 5) replaces the local balance.
        waitFor(() -> session.getTapCredits() == 4995);
    }

    // ─── Floater controls ─────────────────────────────────────────────────

    @Test
    public void stepperKeepsFreeFloorUntilBankOpens_andChangesReachMain() {
        SessionManager session = new SessionManager(app);
        session.saveTapCredits(100);
        session.saveTimeCredits(600);
        AppPrefs.saveDelayTenths(app, 4000, Tier.FREE.name());
        OverlayService s = start(true);
        List<Integer> sent = new ArrayList<>();
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override public void onReceive(android.content.Context c, Intent i) {
                sent.add(i.getIntExtra("delay_tenths", -1));
            }
        }, new android.content.IntentFilter("com.seekertapper.overlay.DELAY_CHANGED"),
                android.content.Context.RECEIVER_NOT_EXPORTED);

        floaterView(s, R.id.ovBtnMinus10).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(4000, s.getState().delayTenths);
        assertEquals(List.of(4000), sent);

        floaterView(s, R.id.ovBtnTimeBankToggle).performClick();
        assertTrue(MainWalletController.sTimeBankOpen);
        floaterView(s, R.id.ovBtnMinus10).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3900, AppPrefs.getDelayTenths(app, 0));
        assertEquals(3900, a.mTap.getDelayTenths());

        floaterView(s, R.id.ovBtnTimeBankToggle).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(MainWalletController.sTimeBankOpen);
        assertEquals(4000, s.getState().delayTenths);
    }

    // ─── Main-screen changes ──────────────────────────────────────────────

    @Test
    public void mainScreenChangesReachRunningOverlay() {
        OverlayService s = start(true);
        PointerManager pm = ReflectionHelpers.getField(s, "mPointer");

        a.btnInfinite.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(s.getState().infiniteLoop);
        assertEquals("\u221E", progress(s));

        // The active pointer style again: the overlay's crosshair is hidden at once.
        a.pointerStyleBtns[AppPrefs.getPointerStyle(app)].performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(OverlayService.sCrosshairVisible);
        assertFalse(pm.isVisible());
    }

    @Test
    public void countTypedOnMainScreenIsUsedByTheNextRun() {
        new SessionManager(app).saveTapCredits(100);
        AppPrefs.saveTapCount(app, 12);
        AppPrefs.saveDelayTenths(app, 4000, Tier.FREE.name());
        OverlayService s = start(true);
        assertEquals("0 / 12", progress(s));
        a.etTapCount.setText("3");
        runToEnd(s, 3000);
        assertEquals(3, taps().size());
        assertEquals("3 / 3", progress(s));
    }

    @Test
    public void slotChosenOnMainScreenIsFollowedAndNoSlotTakesAnothersPoint() {
        AppPrefs.app(app).edit().putFloat("tap_x_s1", 100f).putFloat("tap_y_s1", 200f)
                .putFloat("tap_x_s2", 150f).putFloat("tap_y_s2", 250f).commit();
        OverlayService s = start(true);
        PointerManager pm = ReflectionHelpers.getField(s, "mPointer");
        assertEquals(100f, pm.getTapX(), 0);

        a.findViewById(R.id.btnSlot2).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(150f, pm.getTapX(), 0);
        assertEquals(250f, pm.getTapY(), 0);
        // Hiding the controls saves their point under the slot they now run.
        sc.destroy();
        assertEquals(250f, AppPrefs.app(app).getFloat("tap_y_s2", 0), 0);
        assertEquals(200f, AppPrefs.app(app).getFloat("tap_y_s1", 0), 0);
    }

    // ─── Dragging the pointer ─────────────────────────────────────────────

    @Test
    @Config(qualifiers = "420dpi")
    public void draggingPointerMovesTapPointAndTellsMain_doubleTapEntersOrbit() {
        OverlayService s = start(true);
        int distanceDp = AppPrefs.getHandleDistanceDp(app);
        PointerManager pm = ReflectionHelpers.getField(s, "mPointer");
        View handle = ReflectionHelpers.getField(pm, "mTouchView");
        WindowManager.LayoutParams p = ReflectionHelpers.getField(pm, "mTouchParams");
        float c = p.width / 2f, rx = p.x + c, ry = p.y + c;
        float x0 = pm.getTapX(), y0 = pm.getTapY();

        long t = SystemClock.uptimeMillis();
        assertTrue(touch(handle, MotionEvent.ACTION_DOWN, t, rx, ry, c, c));
        touch(handle, MotionEvent.ACTION_MOVE, t, rx - 40, ry - 30, c - 40, c - 30);
        ShadowLooper.idleMainLooper();
        assertEquals(x0 - 40, a.mTap.getTapX(), 1f);
        assertEquals(y0 - 30, a.mTap.getTapY(), 1f);
        touch(handle, MotionEvent.ACTION_UP, t, rx - 40, ry - 30, c - 40, c - 30);
        assertEquals(pm.getTapX(), AppPrefs.getTapX(app, -1), 0f);
        assertEquals(x0 - 40, AppPrefs.getTapX(app, -1), 1f);
        assertEquals(y0 - 30, AppPrefs.getTapY(app, -1), 1f);

        // Two quick taps on the handle (now at its new place) enter orbit mode.
        p = ReflectionHelpers.getField(pm, "mTouchParams");
        rx = p.x + c;
        ry = p.y + c;
        for (int k = 0; k < 2; k++) {
            long d = SystemClock.uptimeMillis();
            touch(handle, MotionEvent.ACTION_DOWN, d, rx, ry, c, c);
            touch(handle, MotionEvent.ACTION_UP, d, rx, ry, c, c);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue((Boolean) ReflectionHelpers.getField(pm, "mOrbitMode"));
        // A tap leaves orbit mode and saves the placement: at 2.625 px per dp the distance is unchanged.
        long d = SystemClock.uptimeMillis();
        touch(handle, MotionEvent.ACTION_DOWN, d, rx, ry, c, c);
        touch(handle, MotionEvent.ACTION_UP, d, rx, ry, c, c);
        assertFalse((Boolean) ReflectionHelpers.getField(pm, "mOrbitMode"));
        assertEquals(distanceDp, AppPrefs.getHandleDistanceDp(app));
    }

    // ─── formatTenths ─────────────────────────────────────────────────────

    @Test
    public void formatTenthsGivesMillisecondsWithPointInAnyLocale() {
        Locale saved = Locale.getDefault();
        try {
            for (Locale l : new Locale[]{Locale.US, Locale.GERMANY}) {
                Locale.setDefault(l);
                assertEquals("400", AutoTapService.formatTenths(4000));
                assertEquals("0.1", AutoTapService.formatTenths(1));
                assertEquals("12.5", AutoTapService.formatTenths(125));
            }
        } finally {
            Locale.setDefault(saved);
        }
    }
}
