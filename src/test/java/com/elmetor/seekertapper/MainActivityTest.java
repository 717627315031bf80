/*
 * Drives MainActivity under Robolectric against the local StubBackend and checks what the screen
 * shows, stores and sends. Tests act through view clicks and the drag helper. They then read
 * per-slot SharedPreferences through AppPrefs, the application's broadcast log, started services
 * and activities, or text found under a window's decor view. Assertions that depend on the network
 * go through waitFor, and UI that depends on time goes through idleFor. The statics that AppTest
 * resets, such as OverlayService.sRunning and MainWalletController.sTimeBankOpen, are set directly
 * to put the screen into the state a test needs.
 */
package com.elmetor.seekertapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The main screen's jobs and the rules they rest on, started as the launcher starts it, on a
 * 1080 x 2400 px screen (the first-launch tap point 770, 1600 lies on it).
 */
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class MainActivityTest extends AppTest {

    /**
     * Used both for the login request and for the saved session; the screens show it cut to its
     * first and last four characters, which is what the 9xQe…VFin checks expect.
     */
    private static final String PUBKEY = "9xQeWvG816bUx9EPjHmaT23yvVM2ZWbrrpZb9PusVFin";
    /**
     * Every overlay broadcast action is this prefix plus a name, and lastBroadcast joins them the
     * same way.
     */
    private static final String OVERLAY = "com.seekertapper.overlay.";

    /** Badge cards still queued by an earlier test's activity would stand before this test's. */
    @Before
    public void clearBadgeCards() {
        ((java.util.Queue<?>) ReflectionHelpers.getStaticField(BadgeNotifier.class, "sPendingBadges")).clear();
    }

    // ---- Start ----

    @Test
    public void startShowsSavedThemeAccountAndFirstLaunchSlot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before the activity starts, so the very first theme applied is already the light
        // one.
        ThemeManager.setLight(app, true);
        SessionManager s = new SessionManager(app);
        s.saveTier("golden");
        // 1234 is shown with a grouping comma, as 1,234 taps.
        s.setCredits(1234);
        // 5400 s is shown in the time bank as 1h 30m.
        s.setTimeCredits(5400);
        // 7230 s ahead is shown as 2h 0m, so the leftover 30 s are dropped from the banner.
        s.setBoostExpiresAt(System.currentTimeMillis() / 1000 + 7230);

        MainActivity a = start();
        assertEquals(R.style.Theme_SeekerTapper_Light, a.getThemeResId());
        // No wallet session was saved, so the wallet reads as not connected even though a tier is
        // stored.
        assertEquals("Not connected", text(a, R.id.tvWalletStatus));
        assertEquals("🥇 Golden", text(a, R.id.tvTierBadge));
        assertEquals(ThemeManager.gold(a), ((TextView) a.findViewById(R.id.tvTierBadge)).getCurrentTextColor());
        assertEquals("⛽ 1,234 taps", text(a, R.id.tvMainTapCredits));
        assertEquals("⧖ 1h 30m", text(a, R.id.tvMainTimeBank));
        assertEquals(View.VISIBLE, a.tvBoostBanner.getVisibility());
        assertEquals("⚡ Live Boost · 2h 0m left", ((TextView) a.tvBoostBanner).getText().toString());
        // The first-launch defaults, seeded into the active slot; under a boost the saved delay keeps below the tier floor.
        assertEquals(1, AppPrefs.getActiveSlot(a));
        assertEquals("5000", a.etTapCount.getText().toString());
        assertEquals("60 ms · ~15 taps/s", text(a, R.id.tvDelay));
        assertEquals("Tap point X 770 · Y 1600", text(a, R.id.tvTapLocation));
        assertEquals("Pointer size 40 dp", text(a, R.id.tvPointerSize));
        assertEquals(40, a.seekPointerSize.getProgress());
        assertEquals("Spray radius 50 dp", text(a, R.id.tvSprayRadius));
        assertEquals(50, a.seekSprayRadius.getProgress());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowSprayRadius).getVisibility());
        assertEquals("Handle distance 70dp", text(a, R.id.tvHandleDistance));
        assertEquals(70, a.seekHandleDistance.getProgress());
        assertEquals("Handle size 30 dp", text(a, R.id.tvHandleSize));
        assertEquals(30, a.seekHandleSize.getProgress());
        assertEquals("Controls opacity 50%", text(a, R.id.tvFloaterOpacity));
        assertEquals(50, a.seekFloaterOpacity.getProgress());
        assertTrue(a.mTap.isOverboostEnabled());
        assertEquals(ThemeManager.gold(a), a.btnLimitApproved.getCurrentTextColor());
        assertEquals("SHOW CONTROLS", a.btnPanelClassic.getText().toString());
        // The rate arrives from the backend asynchronously, and 4123.6 is displayed rounded to
        // 4124.
        waitFor(() -> "1 SOL = 4124 SKR".equals(text(a, R.id.tvSkrRate)));
        // The fetched rate is also kept in the process-wide cache that AppTest resets.
        assertEquals(4123.6, MainWalletController.sCachedSkrRate, 1e-9);
    }

    // ---- Tap settings ----

    @Test
    public void tapSettingsAreSavedInTheSlotLabelledAndSentToARunningOverlay() {
        MainActivity a = start();
        // Setting the text alone saves the count, so saving follows text changes and needs no
        // button.
        a.etTapCount.setText("250");
        // Keys carry the slot number as a suffix; slot 1 is active after first launch, hence _s1.
        assertEquals(250, AppPrefs.app(a).getInt("tap_count_s1", 0));
        drag(a.seekHandleSize, 25);
        assertEquals(25, AppPrefs.app(a).getInt("handle_size_dp_s1", 0));
        assertEquals("Handle size 25 dp", text(a, R.id.tvHandleSize));
        // The spray radius is kept at 20 dp or more.
        drag(a.seekSprayRadius, 5);
        // Dragging to 5 stores 20, the minimum, not the dragged value.
        assertEquals(20, AppPrefs.app(a).getInt("spray_radius_dp_s1", 0));
        assertEquals("Spray radius 20 dp", text(a, R.id.tvSprayRadius));
        a.btnPatternSniper.performClick();
        // Sniper is pattern 0, and choosing it hides the spray radius row.
        assertEquals(0, AppPrefs.app(a).getInt("tap_pattern_s1", -1));
        assertEquals(View.GONE, a.findViewById(R.id.rowSprayRadius).getVisibility());

        // From here the overlay counts as running, and each change is also expected as a
        // broadcast.
        OverlayService.sRunning = true;
        a.btnSprayRing.performClick();
        assertEquals(1, AppPrefs.app(a).getInt("spray_pattern_s1", -1));
        assertEquals(1, lastBroadcast("SETTINGS_UPDATE").getIntExtra("spray_pattern", -1));
        // The bar's right end stores 10,000 tenths of a millisecond, shown as 1000 ms or about 1
        // tap per second, and the broadcast carries the same tenths value.
        drag(a.seekDelay, MainTapController.SEEKBAR_MAX);
        assertEquals(10_000, AppPrefs.app(a).getInt("delay_ms_s1", 0));
        assertEquals("1000 ms · ~1 taps/s", text(a, R.id.tvDelay));
        assertEquals(10_000, lastBroadcast("DELAY_UPDATE").getIntExtra("delay_tenths", 0));
        // Besides saving and broadcasting, infinite loop replaces the count with ∞ and disables
        // the field.
        a.btnInfinite.performClick();
        assertTrue(AppPrefs.app(a).getBoolean("infinite_loop_s1", false));
        assertTrue(lastBroadcast("INFINITE_TOGGLE").getBooleanExtra("infinite_loop", false));
        assertEquals("∞", a.etTapCount.getText().toString());
        assertFalse(a.etTapCount.isEnabled());
        // The north handle button gives an angle of 270 degrees, which is both broadcast and saved
        // for the slot.
        a.btnHandleN.performClick();
        assertEquals(270f, lastBroadcast("HANDLE_OFFSET").getFloatExtra("handle_angle_deg", 0), 0);
        assertEquals(270f, AppPrefs.app(a).getFloat("handle_angle_deg_s1", 0), 0);
    }

    // ---- Pointer style and target preview ----

    @Test
    public void pointerStyleButtonsToggleTheRunningOverlaysCrosshair() {
        MainActivity a = start();
        // Clicking the saved style's own button toggles the crosshair; clicking another style
        // selects it.
        int saved = AppPrefs.getPointerStyle(a);
        OverlayService.sRunning = true;
        // Hidden: shown with the same style.
        a.pointerStyleBtns[saved].performClick();
        // With the crosshair hidden, the toggle carries force_show set to false; only a change of
        // style sends true.
        Intent toggle = lastBroadcast("TOGGLE_CROSSHAIR");
        assertTrue(toggle.hasExtra("force_show"));
        assertFalse(toggle.getBooleanExtra("force_show", true));
        OverlayService.sCrosshairVisible = true;
        // The activity reflects the crosshair flag only after looper time passes, not at the
        // moment of the click.
        idleFor(50);
        assertTrue(a.showingTarget);
        // Visible, same style: hidden.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        a.pointerStyleBtns[saved].performClick();
        // Hiding sends the toggle with no force_show extra at all.
        assertFalse(lastBroadcast("TOGGLE_CROSSHAIR").hasExtra("force_show"));
        OverlayService.sCrosshairVisible = false;
        idleFor(50);
        assertFalse(a.showingTarget);
        // Another style: saved and forced into view.
        int other = (saved + 2) % a.pointerStyleBtns.length;
        a.pointerStyleBtns[other].performClick();
        assertEquals(other, AppPrefs.getPointerStyle(a));
        assertTrue(lastBroadcast("TOGGLE_CROSSHAIR").getBooleanExtra("force_show", false));
        // No tap service was connected in this test, so the in-app pointer stays detached.
        assertFalse(a.mPointer.isAttached());
    }

    @Test
    public void inAppTargetShowsOnlyWithTheAccessibilityService() {
        // Connected before the activity starts, so the activity finds AutoTapService.sInstance
        // set.
        connectTapService();
        MainActivity a = start();
        View hint = a.findViewById(R.id.tvAllowTapperHint);
        // With the service available, the hint asking to allow tapping stays hidden.
        assertEquals(View.GONE, hint.getVisibility());
        int saved = AppPrefs.getPointerStyle(a);
        a.pointerStyleBtns[saved].performClick();
        assertTrue(a.showingTarget);
        assertTrue(a.mPointer.isAttached());
        // The pointer is placed at slot 1's first-launch tap point, 770, 1600.
        assertEquals(770f, a.mPointer.getTapX(), 0);
        assertEquals(1600f, a.mPointer.getTapY(), 0);
        a.pointerStyleBtns[saved].performClick();
        assertFalse(a.showingTarget);
        assertFalse(a.mPointer.isAttached());
        // The service is turned off: the target can't show and the hint says why.
        AutoTapService.sInstance = null;
        a.pointerStyleBtns[saved].performClick();
        assertFalse(a.showingTarget);
        assertFalse(a.mPointer.isAttached());
        assertEquals(View.VISIBLE, hint.getVisibility());
    }

    // ---- Slots and macros ----

    @Test
    public void macroRecordingBelongsToSlots3And4() {
        MainActivity a = start();
        TextView rec = a.findViewById(R.id.btnMacroRec);
        // Slot 1 is active after start, and the record button is hidden there.
        assertEquals(View.GONE, rec.getVisibility());
        a.findViewById(R.id.btnSlot3).performClick();
        assertEquals(3, AppPrefs.getActiveSlot(a));
        assertEquals(View.VISIBLE, rec.getVisibility());
        assertEquals("● REC · 0", rec.getText().toString());
        // While recording, each onDragEnd(false) adds one point, and the label counts them.
        rec.performClick();
        a.onDragEnd(false);
        a.onDragEnd(false);
        assertEquals("■ STOP · 2", rec.getText().toString());
        // Stopping saves the points for the active slot, which getMacroPointCount then reads.
        rec.performClick();
        assertEquals(2, AppPrefs.getMacroPointCount(a));
        assertEquals("● REC · 2", rec.getText().toString());
        // Slot 4 has its own list; a recording cut short by a slot change is saved to its slot.
        a.findViewById(R.id.btnSlot4).performClick();
        assertEquals("● REC · 0", rec.getText().toString());
        rec.performClick();
        // One point is recorded, then the slot changes while recording is still on; the point is
        // kept for slot 4.
        a.onDragEnd(false);
        a.findViewById(R.id.btnSlot1).performClick();
        assertEquals(View.GONE, rec.getVisibility());
        // Off the macro slots the button does nothing.
        rec.performClick();
        // The drag on slot 1 records nothing, so slot 1's count stays 0.
        a.onDragEnd(false);
        assertEquals(0, AppPrefs.getMacroPointCount(a));
        a.findViewById(R.id.btnSlot4).performClick();
        // Back on slot 4, the label shows the one point saved by the interrupted recording.
        assertEquals("● REC · 1", rec.getText().toString());
    }

    @Test
    public void eachSlotKeepsItsOwnSettingsAndTargetPoint() {
        connectTapService();
        MainActivity a = start();
        a.etTapCount.setText("123");
        drag(a.seekFloaterOpacity, 70);
        a.btnPatternSniper.performClick();
        // Shows the in-app target, so its point becomes part of slot 1's state.
        a.pointerStyleBtns[AppPrefs.getPointerStyle(a)].performClick();
        // Moving the pointer sets slot 1's tap point to 100, 200.
        a.mPointer.moveTo(100f, 200f);

        // Switching slots saves slot 1's state and then loads slot 2, which has never been used
        // and so shows the first-launch defaults.
        a.findViewById(R.id.btnSlot2).performClick();
        assertEquals(2, AppPrefs.getActiveSlot(a));
        assertEquals("5000", a.etTapCount.getText().toString());
        assertEquals(50, a.seekFloaterOpacity.getProgress());
        assertEquals("Controls opacity 50%", text(a, R.id.tvFloaterOpacity));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rowSprayRadius).getVisibility());
        // The target was saved under slot 1 and shows again at slot 2's point.
        assertEquals(100f, AppPrefs.app(a).getFloat("tap_x_s1", 0), 0);
        // The target stays attached across the change and moves to slot 2's point, X 770.
        assertTrue(a.mPointer.isAttached());
        assertEquals(770f, a.mPointer.getTapX(), 0);

        a.findViewById(R.id.btnSlot1).performClick();
        assertEquals("123", a.etTapCount.getText().toString());
        assertEquals(70, a.seekFloaterOpacity.getProgress());
        assertEquals(View.GONE, a.findViewById(R.id.rowSprayRadius).getVisibility());
        // Slot 1's point is read back from its saved keys when the slot is chosen again.
        assertEquals("Tap point X 100 · Y 200", text(a, R.id.tvTapLocation));
    }

    // ---- The delay floor ----

    @Test
    public void delayFloorFollowsTierBankBoostAndOverboost() {
        MainActivity a = start();
        // Free tier: the saved 60 ms is raised to the 400 ms floor, the bar's left end.
        assertEquals(4000, a.currentFloorTenths());
        assertEquals("400 ms · ~3 taps/s", text(a, R.id.tvDelay));
        // Progress 0 stands at the current floor, so the bar's range starts there and not at zero.
        assertEquals(0, a.seekDelay.getProgress());
        drag(a.seekDelay, 0);
        // Dragging to the left end saves the floor value, 4000, for slot 1.
        assertEquals(4000, AppPrefs.app(a).getInt("delay_ms_s1", 0));
        // An open bank lowers the floor to 0.1 ms with overboost on.
        MainWalletController.sTimeBankOpen = true;
        assertEquals(1, a.currentFloorTenths());
        drag(a.seekDelay, 0);
        assertEquals(1, AppPrefs.app(a).getInt("delay_ms_s1", 0));
        // The taps-per-second figure is not 1000 divided by the delay: 0.1 ms shows ~189 and 1 ms
        // shows ~128.
        assertEquals("0.1 ms · ~189 taps/s", text(a, R.id.tvDelay));
        // Overboost off: at least 1 ms, and the delay is raised to it.
        a.btnLimitApproved.performClick();
        assertFalse(AppPrefs.getOverboostEnabled(a));
        assertEquals(10, a.currentFloorTenths());
        // Turning overboost off at once raises the saved delay from 1 to the new floor of 10, and
        // the bar sits at its left end again.
        assertEquals(10, AppPrefs.app(a).getInt("delay_ms_s1", 0));
        assertEquals("1 ms · ~128 taps/s", text(a, R.id.tvDelay));
        assertEquals(0, a.seekDelay.getProgress());
        MainWalletController.sTimeBankOpen = false;
        // With the bank closed, the free tier's 4000 applies again.
        assertEquals(4000, a.currentFloorTenths());
        // An active boost lowers it as the bank does; a tier's own floor holds otherwise.
        a.session.setBoostExpiresAt(System.currentTimeMillis() / 1000 + 600);
        // Overboost is still off here, so the boost gives 10; turning overboost back on gives 1,
        // the same pair as the open bank.
        assertEquals(10, a.currentFloorTenths());
        a.btnLimitApproved.performClick();
        assertEquals(1, a.currentFloorTenths());
        a.session.setBoostExpiresAt(0);
        a.session.setTier(Tier.PLATINUM);
        // With no boost, the platinum tier's own floor is 100 tenths, which is 10 ms.
        assertEquals(100, a.currentFloorTenths());
    }

    // ---- Allow Tapper, Show/Hide controls ----

    @Test
    public void allowTapperAndShowHideControls() {
        MainActivity a = start();
        a.findViewById(R.id.btnAllowTapper).performClick();
        // The button opens the system accessibility settings screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        a.btnPanelClassic.performClick();
        // Showing the controls starts OverlayService; the label does not change at the click but
        // follows sRunning.
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        OverlayService.sRunning = true;
        // 300 ms of looper time lets the label pick up the running flag.
        idleFor(300);
        assertEquals("HIDE CONTROLS", a.btnPanelClassic.getText().toString());
        a.btnPanelClassic.performClick();
        // While the overlay runs, the same button stops the service.
        assertEquals(OverlayService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        OverlayService.sRunning = false;
        idleFor(300);
        assertEquals("SHOW CONTROLS", a.btnPanelClassic.getText().toString());
    }

    // ---- Theme toggle ----

    @Test
    public void themeToggleSwitchesToLightAndRecreates() {
        // The controller is kept because recreation replaces the activity, and c.get() then
        // returns the new one.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // The dark theme shows the sun symbol, and the light theme shows the moon.
        assertEquals("☀", a.btnThemeToggle.getText().toString());
        a.btnThemeToggle.performClick();
        assertTrue(ThemeManager.isLight(a));
        // The looper must run before the recreated instance exists.
        idleFor(0);
        MainActivity b = c.get();
        // A new instance shows that the theme was applied by recreating the activity, not by
        // restyling the old one.
        assertTrue(b != a);
        assertEquals(R.style.Theme_SeekerTapper_Light, b.getThemeResId());
        assertEquals("🌙", b.btnThemeToggle.getText().toString());
    }

    // ---- Shop ----

    @Test
    public void shopGetsTheAccountAndTheScreenReReadsItOnReturn() throws Exception {
        // The session saved by signIn supplies the pubkey, token and 5000 credits that are passed
        // to the shop.
        String token = signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Waits for the start-up fetch to store the boost expiry before changing the session, so
        // the fetch's reply can't land after the changes below.
        waitFor(() -> AppPrefs.app(a).contains(AppPrefs.BOOST_EXPIRES));
        a.session.saveTier("golden");
        a.session.setTimeCredits(60);
        a.findViewById(R.id.btnShop).performClick();
        Intent shop = shadowOf(a).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals(PUBKEY, shop.getStringExtra(ShopActivity.EXTRA_WALLET_PUBKEY));
        assertEquals(token, shop.getStringExtra(ShopActivity.EXTRA_AUTH_TOKEN));
        assertEquals("golden", shop.getStringExtra(ShopActivity.EXTRA_TIER));
        assertEquals(5000L, shop.getLongExtra(ShopActivity.EXTRA_CREDITS, 0));
        assertEquals(60L, shop.getLongExtra(ShopActivity.EXTRA_TIME_CREDITS, 0));
        // The shop spent and bought; coming back shows it.
        a.session.setCredits(4000);
        a.session.setTimeCredits(3600);
        c.pause().resume();
        assertEquals("⛽ 4,000 taps", text(a, R.id.tvMainTapCredits));
        assertEquals("⧖ 1h 0m", text(a, R.id.tvMainTimeBank));
    }

    // ---- Leaderboard ----

    @Test
    public void leaderboardListsTheTopAndOwnRankAndShowsErrors() throws Exception {
        signIn();
        MainActivity a = start();
        a.findViewById(R.id.btnLeaderboard).performClick();
        // The leaderboard opens as a dialog, and its decor view is searched for text.
        View board = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Both must appear: this account's row, with the pubkey shortened and 0 taps, and the
        // own-rank line.
        waitFor(() -> find(board, "  9xQe…VFin  0 taps") != null && find(board, "Your rank: #") != null);

        // A 500 reply makes the error line include the status, in red.
        answer("/leaderboard", 500, "{}");
        a.findViewById(R.id.btnLeaderboard).performClick();
        View failed = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> find(failed, "Could not load the leaderboard: Leaderboard 500") != null);
        assertEquals(ThemeManager.red(a), find(failed, "Could not load the leaderboard: Leaderboard 500").getCurrentTextColor());
    }

    // ---- Profile badges and discount tokens ----

    @Test
    public void profileShowsBadgesTokensAndItsErrorLine() throws Exception {
        signIn();
        // Four badges, two discount tokens and one pending token.
        answer("/badges", 200, "{\"badges\":[{\"id\":\"wallet_connected\"},{\"id\":\"first_run\"},{\"id\":\"rank_update\"},"
                + "{\"id\":\"leaderboard_open\"}],\"discount_tokens\":2,\"discount_pending\":1}");
        MainActivity a = start();
        a.findViewById(R.id.btnProfile).performClick();
        View profile = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> find(profile, "🎟 Discount tokens: 2 (1 pending)") != null);
        assertNotNull(find(profile, "9xQe…VFin"));
        // Only the first three badges show at first; the fourth appears after Show all 4, and the
        // button then reads Show less.
        assertNotNull(find(profile, "🏅 Wallet Connected\n🏅 First Run\n🏅 Rank Update"));
        find(profile, "Show all 4").performClick();
        // The looper runs once before the expanded list is checked.
        idleFor(0);
        assertNotNull(find(profile, "🏅 Wallet Connected\n🏅 First Run\n🏅 Rank Update\n🏅 Leaderboard Open"));
        assertNotNull(find(profile, "Show less"));

        // A 500 reply replaces the badge list with an error line in red.
        answer("/badges", 500, "{}");
        a.findViewById(R.id.btnProfile).performClick();
        View failed = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        waitFor(() -> find(failed, "Could not load your badges.") != null);
        assertEquals(ThemeManager.red(a), find(failed, "Could not load your badges.").getCurrentTextColor());
    }

    // ---- Badge pop-ups ----

    @Test
    public void unlockedBadgesPopUpNowOrOnReturn() throws Exception {
        signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        // Badge cards appear in the activity's own window, so its decor view is searched.
        View decor = a.getWindow().getDecorView();
        // A badge earned while the screen is in front shows at once, under the unlocked heading.
        BadgeManager.getInstance(a).onPaletteRandomized();
        waitFor(() -> find(decor, "Palette Randomized") != null);
        assertNotNull(find(decor, "🏆 Badge Unlocked!"));
        // Unlocked while away: queued, and shown after the return.
        c.pause();
        BadgeManager.getInstance(a).onWalletCycled();
        waitFor(() -> AppPrefs.getPendingBadgeQueue(a) != null);
        // Resuming takes the queue out of storage, so nothing is stored right after the resume.
        c.resume();
        assertNull(AppPrefs.getPendingBadgeQueue(a));
        // The queued card appears only after looper time passes, here 6 s.
        idleFor(6000);
        assertNotNull(find(decor, "Wallet Cycle"));
    }

    @Test
    public void aCardStillUpWhenTheScreenIsRecreatedHoldsNoLaterBadgeBack() throws Exception {
        signIn();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // The reply to the badge event names the badge whose card shows.
        answer("/badges/event", 200, "{\"newlyUnlocked\":[{\"id\":\"first_card\"}]}");
        BadgeManager.getInstance(c.get()).onWalletCycled();
        // The first card must be up before the recreation.
        waitFor(() -> find(c.get().getWindow().getDecorView(), "First Card") != null);
        // A rotation while the card is up, then a badge earned on the new screen.
        c.recreate();
        MainActivity b = c.get();
        answer("/badges/event", 200, "{\"newlyUnlocked\":[{\"id\":\"second_card\"}]}");
        BadgeManager.getInstance(b).onWalletCycled();
        // The queue is static, and the second badge waits in it behind the card that was up on the
        // old screen.
        waitFor(() -> !((java.util.Queue<?>) ReflectionHelpers.getStaticField(BadgeNotifier.class, "sPendingBadges")).isEmpty());
        // Once 6 s pass, the second card shows on the new screen instead of staying held back.
        idleFor(6000);
        assertNotNull(find(b.getWindow().getDecorView(), "Second Card"));
    }

    // ---- Helpers ----

    private static MainActivity start() {
        // setup runs create, start and resume, so the returned activity is in front.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Signs in at the stand-in backend as the wallet app would, and stores the session; returns the token. */
    private static String signIn() throws Exception {
        // The login callback sets the token outside this method's flow, so an AtomicReference
        // carries it to waitFor.
        AtomicReference<String> token = new AtomicReference<>();
        new ApiClient().login(PUBKEY, "sig", "msg", new ApiClient.LoginCallback() {
            @Override public void onSuccess(String authToken, String tier, int tapCredits) { token.set(authToken); }
            // A failed login leaves the token null, so waitFor fails after 10 s.
            @Override public void onError(String message) {}
        });
        waitFor(() -> token.get() != null);
        // The session is saved with tier free and 5000 credits; the tier and credits from the
        // login reply are not used.
        new SessionManager(RuntimeEnvironment.getApplication()).saveLoginResponse(token.get(), PUBKEY, "free", 5000);
        return token.get();
    }

    private static void connectTapService() {
        // Creates the service and calls onServiceConnected on it; the tests rely on this to set
        // AutoTapService.sInstance.
        Robolectric.buildService(AutoTapService.class).create().get().onServiceConnected();
    }

    /** A drag of the bar's thumb to progress, as the user makes it. */
    private static void drag(SeekBar bar, int progress) {
        // The listener is called in the order of a real touch, start, change marked as from the
        // user, then stop, so code that reacts only at stop or only to user changes still runs.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        l.onProgressChanged(bar, progress, true);
        l.onStopTrackingTouch(bar);
    }

    private static Intent lastBroadcast(String action) {
        // The last match is kept, so the most recent broadcast of that action is checked, not the
        // first.
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ((OVERLAY + action).equals(i.getAction())) last = i;
        }
        // Fails with the action's name when no such broadcast was sent.
        assertNotNull(action + " not sent", last);
        return last;
    }

    private static void idleFor(long ms) {
        // Advances the looper clock by ms and runs the tasks that fall due; 0 runs only what is
        // already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first TextView under root whose text contains this, or null. */
    private static TextView find(View root, String text) {
        // Searches depth-first in child order, and contains lets a fragment match a longer text
        // such as a badge list.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
