/*
 * Stores and reads the app's settings through static helpers over two private SharedPreferences
 * files: the app file for user settings and badges, and the session file for pending-transaction
 * and badge-queue state. Most tap and pointer settings are scoped to one of four slots: k()
 * appends "_s" plus the active slot number, and getActiveSlot() loads that number lazily and
 * caches it in sActiveSlot. The first time a slot is resolved, seedSlots() copies any existing
 * unsuffixed values into each slot's keys, once only. Border settings are keyed per theme style
 * instead, and the getters there fall back to theme-dependent defaults when nothing is stored.
 */
package com.elmetor.seekertapper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public final class AppPrefs {
    public static final String POINTER_STYLE = "pointer_style";
    public static final String POINTER_SIZE_DP = "pointer_size_dp";
    // Game Mode selector, read via getGameMode().
    public static final String GAME_MODE = "game_mode";
    // Tap-pattern selector + smart-tap jitter sensitivity. Spray pattern reuses
    // SPRAY_PATTERN below.
    public static final String TAP_PATTERN = "tap_pattern";
    public static final String SMART_SENSITIVITY = "smart_sensitivity";
    public static final String TAP_X = "tap_x";
    public static final String TAP_Y = "tap_y";
    public static final String DELAY_MS = "delay_ms";
    public static final String TAP_COUNT = "tap_count";
    // Float fraction of screen for the overlay position.
    public static final String OVERLAY_FRAC_X = "overlay_frac_x";
    public static final String OVERLAY_FRAC_Y = "overlay_frac_y";
    // FLOATER_COLLAPSED is scoped per app-slot via k(); positions stay
    // in global keys.
    public static final String FLOATER_COLLAPSED = "floater_collapsed";
    public static final String FLOATER_OPACITY_PCT = "floater_opacity_pct";
    // Panel-open flag, stored in the plain app prefs (not slot-scoped).
    public static final String PANEL_OPEN = "panel_open";
    public static final String DRAG_HANDLE_LEFT = "overlay_drag_handle_left";
    public static final String HANDLE_ANGLE_DEG = "handle_angle_deg";
    public static final String HANDLE_DISTANCE_DP = "handle_distance_dp";
    public static final String HANDLE_SIZE_DP = "handle_size_dp";
    public static final String LIMIT_APPROVED_RANGE = "limit_approved_range";
    public static final String OVERLAY_DELAY_TIER = "overlay_delay_tier";
    public static final String MACRO_POINTS = "macro_points";
    public static final String SHOWING_TARGET = "showing_target";

    public static final String PUBKEY = "pubkey";
    public static final String CROSSHAIR_VISIBLE = "crosshair_visible";
    public static final String SPRAY_RADIUS_DP = "spray_radius_dp";
    public static final String SPRAY_PATTERN = "spray_pattern";
    public static final String INFINITE = "infinite_loop";
    @Deprecated
    public static final String OVERLAY_DELAY_TENTHS = "overlay_delay_tenths";
    public static final String SHOW_TAP_ANIM = "show_tap_anim";
    public static final String THEME_IS_LIGHT = "theme_is_light";
    public static final String UI_STYLE = "ui_style";
    public static final String TIER = "tier";
    public static final String ACCENT_LIGHT = "accent_color_light";
    public static final String ACCENT_DARK = "accent_color_dark";
    public static final String ACCENT_ARCADE_LIGHT = "accent_arcade_light";
    public static final String ACCENT_ARCADE_DARK = "accent_arcade_dark";
    public static final String ACCENT_ARCADE_SECONDARY_LIGHT = "accent_arcade_secondary_light";
    public static final String ACCENT_ARCADE_SECONDARY_DARK = "accent_arcade_secondary_dark";
    public static final String ACCENT_CHAOS_LIGHT = "accent_chaos_light";
    public static final String ACCENT_CHAOS_DARK = "accent_chaos_dark";
    public static final String ACCENT_CHAOS_SECONDARY_LIGHT = "accent_chaos_secondary_light";
    public static final String ACCENT_CHAOS_SECONDARY_DARK = "accent_chaos_secondary_dark";
    // Border settings below are stored one value per theme style via borderKey()
    // (`<key>_<themeStyle>`), not per slot.
    public static final String BORDER_INTENSITY = "border_intensity";
    public static final String PRIMARY_BORDER_DP = "primary_border_dp";
    public static final String SECONDARY_BORDER_DP = "secondary_border_dp";
    public static final String CHAOS_CARD_BORDER_DP = "chaos_card_border_dp";

    // ── Global (not per-slot) settings ──
    public static final String MWA_TOKEN = "mwa_token";
    public static final String JWT = "jwt";
    public static final String TEST_RESULT_JSON = "test_result_json";
    public static final String TEST_RESULT_STATIC = "test_result_static";
    public static final String TEST_RESULT_DYNAMIC = "test_result_dynamic";
    public static final String TEST_RESULT_SNIPER = "test_result_sniper";
    public static final String TEST_RESULT_SHOTGUN = "test_result_shotgun";
    /** One-time guard: default panel values applied the first time the app opens. */
    private static final String FIRST_LAUNCH_DONE = "first_launch_done_v3";

    /** 1-based slot currently active. */
    public static final String ACTIVE_SLOT = "active_slot";
    /**
     * Bounds both the clamp in setActiveSlot and the seeding loop; because seeding runs only once,
     * slots added after seeding start with no copied values and their getters return the
     * hard-coded defaults.
     */
    public static final int SLOT_COUNT = 4;
    /** Slots FIRST_MACRO_SLOT..SLOT_COUNT are macro slots. */
    public static final int FIRST_MACRO_SLOT = 3;
    /** Versioned so we can re-seed if keys change in the future. */
    private static final String SLOTS_SEEDED = "slots_seeded_v1";

    // ── Credits / milestones ─────────────────────────────────────────────
    public static final String TAP_CREDITS = "tap_credits";
    public static final String TIME_CREDITS = "time_credits";
    public static final String ALL_TIME_TAPS = "all_time_taps";
    /** User-earned badge bitmasks.
     *
     *  POINTER_STYLE_MASK: bit n set once pointer style n (0..4) was used.
     *
     *  THEME_STYLE_MASK: bit n set once theme style n was used;
     *    bit 4 set once a style was used with borders on.
     *
     *  QUADRANT_MASK (bits 0..3): one bit per screen quadrant, index =
     *    (right half ? 1 : 0) | (bottom half ? 2 : 0). */
    public static final String BADGE_POINTER_STYLE_MASK = "badge_pointer_style_mask";
    public static final String BADGE_THEME_STYLE_MASK = "badge_theme_style_mask";
    public static final String BADGE_QUADRANT_MASK = "badge_quadrant_mask";

    @Deprecated public static final String BADGE_SEEKER_OG = "badge_seeker_og";

    // ── Pending tx ledger (session prefs) ──
    /** Signature of an in-flight purchase tx. */
    public static final String PENDING_TX_SIG = "pending_tx_sig";
    /** Cart saved along with the pending tx. */
    public static final String PENDING_TX_CART = "pending_tx_cart";
    /** Epoch ms at which the pending window expires. */
    public static final String PENDING_TX_EXPIRY = "pending_tx_expiry";
    /** Epoch ms at which savePendingTx was called. Cleared by clearPendingTx. */
    public static final String PENDING_TX_SAVED = "pending_tx_saved_at";
    /** Length of the pending window, used to derive the PENDING_TX_EXPIRY stamp. */
    public static final long PENDING_TX_WINDOW_MS = 24L * 60L * 60L * 1000L;

    /** Written by abandonPendingTx. A new abandon call overwrites it. */
    public static final String ABANDONED_TX_SIG = "abandoned_tx_sig";
    public static final String ABANDONED_TX_AT  = "abandoned_tx_at";

    public static final String PENDING_BADGE_QUEUE = "pending_badge_queue";

    public static final String BOOST_EXPIRES = "boost_expires_at";

    /** App prefs file name. */
    public static final String PREFS_APP = "seekertapper_prefs";

    /** Session prefs file name — holds transient state like pending tx data. */
    public static final String PREFS_SESSION = "seekkr_session";

    /** Shop UI-state prefs file name. */
    public static final String PREFS_SHOP_UI = "shop_ui_state";

    /** Slot-suffixed key for a setting. Returns `key_sN` for the currently
     *  active slot. */
    public static String k(Context ctx, String base) {
        // Example: with slot 2 active, TAP_X becomes "tap_x_s2". Calling this triggers
        // getActiveSlot, so the first call anywhere also performs the one-time slot seeding.
        return base + "_s" + getActiveSlot(ctx);
    }

    /**
     * Separate file from app(), so pending-tx, abandoned-tx and badge-queue keys never mix with
     * slot or badge keys.
     */
    public static SharedPreferences session(Context ctx) {
        return ctx.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
    }
    /**
     * Base keys that have per-slot copies; seedSlots copies each present unsuffixed value into the
     * "_s1".."_sN" variants, skipping MACRO_POINTS.
     */
    private static final String[] SLOT_KEYS = new String[]{
            TAP_X, TAP_Y, TAP_COUNT, DELAY_MS, INFINITE,
            TAP_PATTERN, SPRAY_PATTERN, SPRAY_RADIUS_DP, SMART_SENSITIVITY,
            POINTER_STYLE, "pointer_size_dp", "handle_angle_deg", "handle_distance_dp",
            "handle_size_dp", "limit_approved_range", "floater_opacity_pct",
            MACRO_POINTS, "floater_collapsed", OVERLAY_DELAY_TIER,
            DRAG_HANDLE_LEFT
    };
    /**
     * Cached active slot shared by all callers; volatile so a slot set on one thread is seen by
     * k() on another without re-reading prefs.
     */
    private static volatile int sActiveSlot = -1; // -1 === not yet loaded

    private AppPrefs() {}

    /**
     * Every getter and setter below opens this file by name on each call rather than holding a
     * reference.
     */
    public static SharedPreferences app(Context ctx) {
        return ctx.getSharedPreferences(PREFS_APP, Context.MODE_PRIVATE);
    }

    // ── Pointer/position helpers ──
    // Reads and writes route through k() so each app slot remembers
    // its own target.

    public static float getTapX(Context ctx, float def) { return app(ctx).getFloat(k(ctx, TAP_X), def); }
    public static float getTapY(Context ctx, float def) { return app(ctx).getFloat(k(ctx, TAP_Y), def); }
    /**
     * Both coordinates go into one edit so they are stored together under the active slot's keys.
     */
    public static void saveTapPosition(Context ctx, float x, float y) {
        app(ctx).edit().putFloat(k(ctx, TAP_X), x).putFloat(k(ctx, TAP_Y), y).apply();
    }

    // Overlay-position fracs stay global, not slot-scoped.
    public static float getOverlayFracX(Context ctx) { return app(ctx).getFloat(OVERLAY_FRAC_X, -1f); }
    /**
     * -1 is returned when no position was ever saved, letting callers tell an unplaced overlay
     * from a real fraction in 0..1.
     */
    public static float getOverlayFracY(Context ctx) { return app(ctx).getFloat(OVERLAY_FRAC_Y, -1f); }
    public static void saveOverlayPosition(Context ctx, float fracX, float fracY) {
        app(ctx).edit().putFloat(OVERLAY_FRAC_X, fracX).putFloat(OVERLAY_FRAC_Y, fracY).apply();
    }

    /**
     * Defaults to collapsed for any slot that has never stored a value.
     */
    public static boolean getFloaterCollapsed(Context ctx) {
        return app(ctx).getBoolean(k(ctx, FLOATER_COLLAPSED), true);
    }
    public static void saveFloaterCollapsed(Context ctx, boolean collapsed) {
        app(ctx).edit().putBoolean(k(ctx, FLOATER_COLLAPSED), collapsed).apply();
    }

    // Pointer handle position, stored as (angle, distance).
    // Defaults: 270°, 90 dp.
    public static float getHandleAngleDeg(Context ctx) {
        // Falls back to PointerManager's default angle when this slot has no stored value.
        return app(ctx).getFloat(k(ctx, "handle_angle_deg"), PointerManager.HANDLE_DEFAULT_ANGLE_DEG);
    }
    public static int getHandleDistanceDp(Context ctx) {
        return app(ctx).getInt(k(ctx, "handle_distance_dp"), PointerManager.HANDLE_DEFAULT_DISTANCE_DP);
    }
    /**
     * Angle and distance are written in one edit so a reader never sees one updated without the
     * other.
     */
    public static void saveHandleOffset(Context ctx, float angleDeg, int distanceDp) {
        app(ctx).edit()
            .putFloat(k(ctx, "handle_angle_deg"), angleDeg)
            .putInt(k(ctx, "handle_distance_dp"), distanceDp)
            .apply();
    }
    public static int getHandleSizeDp(Context ctx) {
        return app(ctx).getInt(k(ctx, "handle_size_dp"), PointerManager.HANDLE_SIZE_DP);
    }
    public static void saveHandleSizeDp(Context ctx, int dp) {
        app(ctx).edit().putInt(k(ctx, "handle_size_dp"), dp).apply();
    }

    /**
     * Index of the pointer style for this slot; markPointerStyleUsed only records indexes 0..4.
     */
    public static int getPointerStyle(Context ctx) {
        return app(ctx).getInt(k(ctx, POINTER_STYLE), 0);
    }
    public static void savePointerStyle(Context ctx, int idx) {
        app(ctx).edit().putInt(k(ctx, POINTER_STYLE), idx).apply();
    }

    public static int getPointerSizeDp(Context ctx) {
        return app(ctx).getInt(k(ctx, "pointer_size_dp"), 60);
    }
    public static void savePointerSizeDp(Context ctx, int dp) {
        app(ctx).edit().putInt(k(ctx, "pointer_size_dp"), dp).apply();
    }

    public static int getSprayRadiusDp(Context ctx) {
        return app(ctx).getInt(k(ctx, SPRAY_RADIUS_DP), 30);
    }
    public static void saveSprayRadiusDp(Context ctx, int radius) {
        app(ctx).edit().putInt(k(ctx, SPRAY_RADIUS_DP), radius).apply();
    }

    /**
     * The value read here is the tenths value written by saveDelayTenths under the DELAY_MS slot
     * key; def is returned when the slot has none.
     */
    public static int getDelayTenths(Context ctx, int def) {
        return app(ctx).getInt(k(ctx, DELAY_MS), def);
    }
    /**
     * Returns an empty string when no tier was saved for this slot.
     */
    public static String getDelayTier(Context ctx) {
        return app(ctx).getString(k(ctx, OVERLAY_DELAY_TIER), "");
    }
    /**
     * Delay and its tier label are written in one edit so they stay paired per slot.
     */
    public static void saveDelayTenths(Context ctx, int tenths, String tier) {
        app(ctx).edit()
                .putInt(k(ctx, DELAY_MS), tenths)
                .putString(k(ctx, OVERLAY_DELAY_TIER), tier)
                .apply();
    }

    /**
     * Defaults to 86 percent when the slot has no stored opacity.
     */
    public static int getFloaterOpacityPct(Context ctx) {
        return app(ctx).getInt(k(ctx, "floater_opacity_pct"), 86);
    }
    public static void saveFloaterOpacityPct(Context ctx, int pct) {
        app(ctx).edit().putInt(k(ctx, "floater_opacity_pct"), pct).apply();
    }


    /**
     * Global key, so the tap animation setting is shared by all slots.
     */
    public static boolean getShowTapAnim(Context ctx) {
        return app(ctx).getBoolean(SHOW_TAP_ANIM, false);
    }
    public static void saveShowTapAnim(Context ctx, boolean show) {
        app(ctx).edit().putBoolean(SHOW_TAP_ANIM, show).apply();
    }

    public static int getTapCount(Context ctx, int def) {
        return app(ctx).getInt(k(ctx, TAP_COUNT), def);
    }
    public static void saveTapCount(Context ctx, int count) {
        app(ctx).edit().putInt(k(ctx, TAP_COUNT), count).apply();
    }

    public static boolean getInfiniteLoop(Context ctx) {
        return app(ctx).getBoolean(k(ctx, INFINITE), false);
    }
    public static void saveInfiniteLoop(Context ctx, boolean infinite) {
        app(ctx).edit().putBoolean(k(ctx, INFINITE), infinite).apply();
    }

    // Stored under the "limit_approved_range" key.
    public static boolean getOverboostEnabled(Context ctx) {
        // Reads the slot copy of "limit_approved_range"; applyFirstLaunchDefaults sets the
        // unsuffixed key to true, which reaches slots only through seeding.
        return app(ctx).getBoolean(k(ctx, "limit_approved_range"), false);
    }
    public static void saveOverboostEnabled(Context ctx, boolean enabled) {
        app(ctx).edit().putBoolean(k(ctx, "limit_approved_range"), enabled).apply();
    }

    // Defaults to false.
    public static boolean getPanelOpen(Context ctx) {
        return app(ctx).getBoolean(PANEL_OPEN, false);
    }
    public static void setPanelOpen(Context ctx, boolean open) {
        app(ctx).edit().putBoolean(PANEL_OPEN, open).apply();
    }

    // ── Game Mode + pattern preferences ──────────────────────────────────────
    public static int getGameMode(Context ctx) { return app(ctx).getInt(GAME_MODE, 0); }

    /**
     * Slot-scoped pattern index, defaulting to 0, while GAME_MODE above is read from a single
     * global key.
     */
    public static int getTapPattern(Context ctx) {
        return app(ctx).getInt(k(ctx, TAP_PATTERN), 0);
    }
    public static int getSprayPattern(Context ctx) {
        return app(ctx).getInt(k(ctx, SPRAY_PATTERN), 0);
    }
    /**
     * Defaults to 1.0f when no sensitivity is stored for the slot.
     */
    public static float getSmartSensitivity(Context ctx) {
        return app(ctx).getFloat(k(ctx, SMART_SENSITIVITY), 1.0f);
    }

    // ── Persistent classic overlay foreground service ──
    public static final String CHANNEL_CLASSIC = "seekertapper_overlay";

    /**
     * Low-importance channel that buildClassicNotification refers to by id; it must exist before
     * that notification is posted on API 26 and later, and repeating the call with the same id
     * does not add a second channel.
     */
    public static void createClassicChannel(Context ctx) {
        NotificationChannel ch = new NotificationChannel(
                CHANNEL_CLASSIC, "SeekerTapper Overlay",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Keeps the tap overlay running");
        ctx.getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /**
     * Posts to CHANNEL_CLASSIC using a stock platform icon; the text is fixed and does not reflect
     * any setting.
     */
    public static Notification buildClassicNotification(Context ctx) {
        return new Notification.Builder(ctx, CHANNEL_CLASSIC)
                .setContentTitle("SeekerTapper")
                .setContentText("Tap overlay is active")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();
    }


    // ── Multi-app slots ──
    // Slots 1..SLOT_COUNT; slots FIRST_MACRO_SLOT..SLOT_COUNT are macro slots.

    /** 1-based index of the active slot. Lazy-loaded on first touch, which
     *  also seeds the per-slot keys. */
    public static int getActiveSlot(Context ctx) {
        // Reads the cached value once into a local so the check and the return use the same value.
        int slot = sActiveSlot;
        if (slot < 0) {
            SharedPreferences sp = app(ctx);
            // Seeding runs before the slot is known, so seeded keys exist before any k() lookup
            // uses them.
            seedSlots(sp);
            slot = sp.getInt(ACTIVE_SLOT, 1);
            // A stored value outside 1..SLOT_COUNT, e.g. 0 or 9, is treated as slot 1.
            if (slot < 1 || slot > SLOT_COUNT) slot = 1;
            sActiveSlot = slot;
        }
        return slot;
    }

    public static void setActiveSlot(Context ctx, int slot) {
        // Clamps rather than rejects: 0 becomes 1 and 7 becomes 4.
        if (slot < 1) slot = 1;
        if (slot > SLOT_COUNT) slot = SLOT_COUNT;
        // Ensure the slot keys are seeded from the global keys before switching.
        getActiveSlot(ctx);
        // The cache is updated before the write so k() immediately resolves to the new slot, even
        // before apply() reaches disk.
        sActiveSlot = slot;
        app(ctx).edit().putInt(ACTIVE_SLOT, slot).apply();
    }

    /**
     * Pure range check with no prefs access: slots 3 and 4 give true, 1 and 2 give false.
     */
    public static boolean isMacroSlot(int slot) {
        return slot >= FIRST_MACRO_SLOT && slot <= SLOT_COUNT;
    }

    // ── Macro points (slot-scoped) ──
    // Serialized as "x,y;x,y;x,y;…" for storage, coordinates rounded to ints.

    /** Loads the current slot's macro point list. Returns null when no valid
     *  points are stored. */
    public static float[] getMacroPoints(Context ctx) {
        // An empty default means a slot with no saved list returns null, the same as one holding
        // only bad pairs.
        String s = app(ctx).getString(k(ctx, MACRO_POINTS), "");
        if (s == null || s.isEmpty()) return null;
        // split drops trailing empty strings, so a trailing ';' adds no extra pair.
        String[] pairs = s.split(";");
        // Sized for the best case of every pair parsing; it is trimmed below when some are
        // skipped.
        float[] out = new float[pairs.length * 2];
        int n = 0;
        for (String pair : pairs) {
            int comma = pair.indexOf(',');
            // Skips pairs with no comma and pairs with an empty x such as ",5".
            if (comma <= 0) continue;
            try {
                out[n] = Float.parseFloat(pair.substring(0, comma));
                // If y fails to parse, out[n] already holds x but n is not advanced, so the next
                // good pair overwrites it.
                out[n + 1] = Float.parseFloat(pair.substring(comma + 1));
                n += 2;
            } catch (NumberFormatException e) {
                // Skip malformed pairs.
            }
        }
        // Example: "10,20;bad;30,40" gives 3 pairs and a 6-slot array, "bad" is skipped, n ends at
        // 4 and the result is [10, 20, 30, 40].
        if (n == 0) return null;
        if (n == out.length) return out;
        float[] trimmed = new float[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    public static int getMacroPointCount(Context ctx) {
        float[] pts = getMacroPoints(ctx);
        // Each point takes two floats, so a 6-float array counts as 3 points.
        return pts == null ? 0 : pts.length / 2;
    }

    public static void saveMacroPoints(Context ctx, float[] pairs) {
        String out;
        // Null or fewer than two values stores an empty string, which getMacroPoints reads back as
        // null.
        if (pairs == null || pairs.length < 2) {
            out = "";
        } else {
            StringBuilder sb = new StringBuilder(pairs.length * 8);
            // The loop stops before an unpaired last element, so [10.4, 20.6, 5] is stored as
            // "10,21".
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                if (sb.length() > 0) sb.append(';');
                sb.append(Math.round(pairs[i])).append(',').append(Math.round(pairs[i + 1]));
            }
            out = sb.toString();
        }
        app(ctx).edit().putString(k(ctx, MACRO_POINTS), out).apply();
    }

    /** One-shot migration — runs on first getActiveSlot call. Copies current
     *  global prefs into every unset `_sN` slot key. */
    private static void seedSlots(SharedPreferences sp) {
        // The versioned flag makes this run once per install; later calls return at once.
        if (sp.getBoolean(SLOTS_SEEDED, false)) return;
        // The snapshot is taken once, so keys written during this pass are not re-checked; pending
        // apply() writes are already in memory and are included.
        Map<String, ?> snapshot = sp.getAll();
        SharedPreferences.Editor ed = sp.edit();
        for (String base : SLOT_KEYS) {
            if (MACRO_POINTS.equals(base)) continue; // macro list is not seeded
            Object val = snapshot.get(base);
            // A base key that was never stored seeds nothing, and its slot getters use their own
            // defaults.
            if (val == null) continue;
            for (int n = 1; n <= SLOT_COUNT; n++) {
                String target = base + "_s" + n;
                // Only fill unset slot keys.
                if (snapshot.containsKey(target)) continue;
                // The original stored type is kept because the typed getters fail with
                // ClassCastException when a key holds a different type.
                if (val instanceof Integer) ed.putInt(target, (Integer) val);
                else if (val instanceof Float) ed.putFloat(target, (Float) val);
                else if (val instanceof Boolean) ed.putBoolean(target, (Boolean) val);
                else if (val instanceof Long) ed.putLong(target, (Long) val);
                else if (val instanceof String) ed.putString(target, (String) val);
            }
        }
        // The flag is set in the same edit as the copies, so a partly seeded state is not marked
        // done without them.
        ed.putBoolean(SLOTS_SEEDED, true).apply();
    }

    // ── Badge masks ──────────────────────────────────────────────────────────

    public static int getPointerStyleMask(Context ctx) {
        return app(ctx).getInt(BADGE_POINTER_STYLE_MASK, 0);
    }

    public static void markPointerStyleUsed(Context ctx, int style) {
        // Indexes outside 0..4 are ignored so they cannot set bits past the five badge bits.
        if (style < 0 || style > 4) return;
        int mask = getPointerStyleMask(ctx);
        // Example: style 2 on mask 0b0001 gives 0b0101; the write is skipped when the bit was
        // already set.
        int updated = (1 << style) | mask;
        if (updated != mask) {
            app(ctx).edit().putInt(BADGE_POINTER_STYLE_MASK, updated).apply();
        }
    }

    public static int getThemeStyleMask(Context ctx) {
        return app(ctx).getInt(BADGE_THEME_STYLE_MASK, 0);
    }

    public static void markThemeUsed(Context ctx, int style, boolean bordered) {
        int mask = getThemeStyleMask(ctx);
        // Bit n marks theme style n, and bordered also sets bit 4 via 0x10; nothing is written
        // when no new bit appears.
        int updated = (1 << style) | mask;
        if (bordered) updated |= 0x10; // bit 4 = borders on
        if (updated != mask) {
            app(ctx).edit().putInt(BADGE_THEME_STYLE_MASK, updated).apply();
        }
    }

    public static int getQuadrantMask(Context ctx) {
        return app(ctx).getInt(BADGE_QUADRANT_MASK, 0);
    }

    public static void markQuadrantUsed(Context ctx, float x, float y) {
        // A point exactly on the midline counts as right or bottom: on a 1080-wide screen x = 540
        // gives the right half, and a bottom-right point yields quadrant 3, i.e. bit 0b1000.
        int quadrant = (x >= ScreenUtils.screenWidth(ctx) / 2.0f ? 1 : 0)
                | (y >= ScreenUtils.contentHeight(ctx) / 2.0f ? 2 : 0);
        int mask = getQuadrantMask(ctx);
        int updated = (1 << quadrant) | mask;
        if (updated != mask) {
            app(ctx).edit().putInt(BADGE_QUADRANT_MASK, updated).apply();
        }
    }

    /** True when (x, y) lies within 5 px of the screen center. */
    public static boolean isCentrist(Context ctx, float x, float y) {
        float centerX = ScreenUtils.centerX(ctx);
        float centerY = ScreenUtils.centerY(ctx);
        float dx = x - centerX;
        float dy = y - centerY;
        // Compares squared distance to 5 squared to avoid a square root: dx = 3, dy = 4 gives 25,
        // which counts as centered.
        return dx * dx + dy * dy <= 25.0f;
    }

    // ── Border settings (per theme style) ────────────────────────────────────

    private static String borderKey(String base, Context ctx) {
        // Example: BORDER_INTENSITY under theme style 2 becomes "border_intensity_2", so each
        // style keeps its own border values.
        return base + "_" + ThemeManager.getStyle(ctx);
    }

    public static int getBorderIntensity(Context ctx) {
        // -1 marks "never set"; any stored negative value also falls through to the theme defaults
        // below.
        int value = app(ctx).getInt(borderKey(BORDER_INTENSITY, ctx), -1);
        if (value >= 0) return value;
        if (ThemeManager.isMatrix(ctx)) return 75;
        if (ThemeManager.isArcade(ctx)) return 100;
        return 0;
    }

    public static void saveBorderIntensity(Context ctx, int intensity) {
        app(ctx).edit().putInt(borderKey(BORDER_INTENSITY, ctx), intensity).apply();
    }

    public static int getPrimaryBorderDp(Context ctx) {
        int value = app(ctx).getInt(borderKey(PRIMARY_BORDER_DP, ctx), -1);
        if (value >= 0) return value;
        // Unset values default by theme: Matrix gives 2 dp, Arcade 3 dp, any other style 0.
        if (ThemeManager.isMatrix(ctx)) return 2;
        if (ThemeManager.isArcade(ctx)) return 3;
        return 0;
    }

    public static void savePrimaryBorderDp(Context ctx, int dp) {
        app(ctx).edit().putInt(borderKey(PRIMARY_BORDER_DP, ctx), dp).apply();
    }

    public static int getSecondaryBorderDp(Context ctx) {
        int value = app(ctx).getInt(borderKey(SECONDARY_BORDER_DP, ctx), -1);
        if (value >= 0) return value;
        // Unset values default by theme: Matrix gives 1 dp, Arcade 2 dp, any other style 0.
        if (ThemeManager.isMatrix(ctx)) return 1;
        if (ThemeManager.isArcade(ctx)) return 2;
        return 0;
    }

    public static void saveSecondaryBorderDp(Context ctx, int dp) {
        app(ctx).edit().putInt(borderKey(SECONDARY_BORDER_DP, ctx), dp).apply();
    }

    // ── First-launch defaults ────────────────────────────────────────────────

    /** Writes a starting-point panel config the first time the app opens.
     *  Idempotent — guarded by the FIRST_LAUNCH_DONE flag so user
     *  customisations are never clobbered. */
    public static void applyFirstLaunchDefaults(Context ctx) {
        SharedPreferences sp = app(ctx);
        if (sp.getBoolean(FIRST_LAUNCH_DONE, false)) return;
        // These values go into the unsuffixed keys; the slot-scoped getters see them only if this
        // runs before the first getActiveSlot call seeds the slots, while the global overlay
        // fractions apply either way.
        sp.edit()
                .putInt(POINTER_STYLE, 1)
                .putInt("pointer_size_dp", 40)
                .putFloat(TAP_X, 770f)
                .putFloat(TAP_Y, 1600f)
                .putFloat("handle_angle_deg", 45f)
                .putInt("handle_distance_dp", 70)
                .putInt("handle_size_dp", 30)
                .putInt(TAP_PATTERN, 1)
                .putInt(SPRAY_RADIUS_DP, 50)
                .putInt(SPRAY_PATTERN, 0)
                .putInt("floater_opacity_pct", 50)
                .putFloat(OVERLAY_FRAC_X, 0.024f)
                .putFloat(OVERLAY_FRAC_Y, 0.918f)
                .putBoolean("limit_approved_range", true)
                .putBoolean(FIRST_LAUNCH_DONE, true)
                .apply();
    }

    // ── Pending tx state (session-scoped) ───────────────────────────────────

    public static void savePendingTx(Context ctx, String sigBase64, String cart) {
        // One timestamp feeds both stamps, so expiry always equals saved-at plus 86,400,000 ms,
        // e.g. saved at 1,000 gives an expiry of 86,401,000.
        long now = System.currentTimeMillis();
        session(ctx).edit()
                .putString(PENDING_TX_SIG, sigBase64)
                .putString(PENDING_TX_CART, cart)
                .putLong(PENDING_TX_EXPIRY, now + PENDING_TX_WINDOW_MS)
                .putLong(PENDING_TX_SAVED, now)
                .apply();
    }

    /** Records the sig as abandoned (with a timestamp) and clears the
     *  PENDING_TX_* keys. */
    public static void abandonPendingTx(Context ctx, String sigBase64) {
        // The abandoned record is written in its own edit before clearPendingTx removes the
        // pending keys, so the signature stays readable after the pending state is gone.
        session(ctx).edit()
                .putString(ABANDONED_TX_SIG, sigBase64)
                .putLong(ABANDONED_TX_AT, System.currentTimeMillis())
                .apply();
        clearPendingTx(ctx);
    }

    /**
     * This getter and the pending ones below return null, or 0 for the timestamps, when nothing is
     * stored or after clearPendingTx.
     */
    public static String getAbandonedTxSig(Context ctx) { return session(ctx).getString(ABANDONED_TX_SIG, null); }

    public static String getPendingTxSig(Context ctx) { return session(ctx).getString(PENDING_TX_SIG, null); }

    public static String getPendingTxCart(Context ctx) { return session(ctx).getString(PENDING_TX_CART, null); }

    public static long getPendingTxExpiry(Context ctx) { return session(ctx).getLong(PENDING_TX_EXPIRY, 0L); }
    public static long getPendingTxSavedAt(Context ctx) { return session(ctx).getLong(PENDING_TX_SAVED, 0L); }

    public static void clearPendingTx(Context ctx) {
        session(ctx).edit()
                .remove(PENDING_TX_SIG)
                .remove(PENDING_TX_CART)
                .remove(PENDING_TX_EXPIRY)
                .remove(PENDING_TX_SAVED)
                .apply();
        // ABANDONED_TX_SIG + ABANDONED_TX_AT are not cleared here.
    }

    /**
     * The comma-separated string is stored exactly as given; this class does no parsing or
     * validation of it.
     */
    public static void savePendingBadgeQueue(Context ctx, String commaSeparated) {
        session(ctx).edit().putString(PENDING_BADGE_QUEUE, commaSeparated).apply();
    }
    public static String getPendingBadgeQueue(Context ctx) {
        return session(ctx).getString(PENDING_BADGE_QUEUE, null);
    }
    public static void clearPendingBadgeQueue(Context ctx) {
        session(ctx).edit().remove(PENDING_BADGE_QUEUE).apply();
    }

}
