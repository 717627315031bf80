package com.elmetor.seekertapper;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.widget.ScrollView;

import java.util.Random;

/**
 * Central theme token manager for SeekerTapper.
 *
 * <p>All color/drawable accessors take a {@link Context} and read the current UI style
 * and the {@code KEY_LIGHT} preference at call time.
 */
public class ThemeManager {

    /**
     * All keys live in the AppPrefs app preferences. Renaming one orphans the values users have
     * already saved.
     */
    private static final String KEY_LIGHT        = "theme_is_light";
    private static final String KEY_ACCENT_DARK  = "accent_color_dark";
    private static final String KEY_ACCENT_LIGHT = "accent_color_light";
    private static final String KEY_ACCENT_ARCADE_DARK  = "accent_arcade_dark";
    private static final String KEY_ACCENT_ARCADE_LIGHT = "accent_arcade_light";
    private static final String KEY_ACCENT_CHAOS_DARK   = "accent_chaos_dark";
    private static final String KEY_ACCENT_CHAOS_LIGHT  = "accent_chaos_light";
    /**
     * The palette key is completed with "l" or "d" and a slot index 0 to 9.
     */
    private static final String KEY_CHAOS_PALETTE       = "chaos_palette_";
    private static final String KEY_ACCENT_ARCADE_SECONDARY_DARK  = "accent_arcade_secondary_dark";
    private static final String KEY_ACCENT_ARCADE_SECONDARY_LIGHT = "accent_arcade_secondary_light";
    private static final String KEY_ACCENT_CHAOS_SECONDARY_DARK   = "accent_chaos_secondary_dark";
    private static final String KEY_ACCENT_CHAOS_SECONDARY_LIGHT  = "accent_chaos_secondary_light";

    public static final int STYLE_CLASSIC = 0;
    public static final int STYLE_ARCADE  = 1;
    public static final int STYLE_MATRIX  = 2;
    public static final int STYLE_CHAOS   = 3;
    public static final int STYLE_COUNT   = 5;

    // ── Hardcoded brand / fixed fallbacks ────────────────────────────────────
    public static final int L_MUTED       = -3884902;
    public static final int D_DIM         = -9147819;
    public static final int DEFAULT_ACCENT_DARK  = -678365;
    public static final int DEFAULT_ACCENT_LIGHT = -2849270;
    public static final int DEFAULT_ARCADE_ACCENT_DARK  = -16718337;   // neon cyan
    public static final int DEFAULT_ARCADE_ACCENT_LIGHT = -14782465;
    public static final int DEFAULT_SECONDARY_ARCADE_DARK  = -16119270;
    public static final int DEFAULT_SECONDARY_ARCADE_LIGHT = -6047243;
    public static final int DEFAULT_SECONDARY_CHAOS_DARK  = -15066856;
    public static final int DEFAULT_SECONDARY_CHAOS_LIGHT = -1777976;

    /**
     * Session-only live accent — set by applyAccentLive(), never saved to SharedPreferences.
     * When non-zero, accentColor() returns this immediately, bypassing prefs.
     */
    private static int sLiveAccent = 0;

    // ── Appearance mode ───────────────────────────────────────────────────────

    public static boolean isLight(Context ctx) {
        // With nothing stored, the app is in dark mode.
        return prefs(ctx).getBoolean(KEY_LIGHT, false);
    }

    public static void setLight(Context ctx, boolean light) {
        prefs(ctx).edit().putBoolean(KEY_LIGHT, light).apply();
    }

    /**
     * The new mode is written before broadcasting, so receivers that re-read the theme see it.
     */
    public static void toggle(Context ctx) {
        setLight(ctx, !isLight(ctx));
        try {
            // The package is set so the broadcast reaches only this app's receivers. Exceptions
            // are swallowed, so the preference change stands even if sending fails.
            Intent i = new Intent("com.seekertapper.overlay.ACCENT_CHANGED");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    /** Returns R.style.Theme_SeekerTapper_Light or R.style.Theme_SeekerTapper. */
    public static int themeResId(Context ctx) {
        return isLight(ctx) ? R.style.Theme_SeekerTapper_Light : R.style.Theme_SeekerTapper;
    }

    /** 🌙 in light mode, ☀ in dark mode — for the appearance toggle button. */
    public static String toggleIconEmoji(Context ctx) {
        return isLight(ctx) ? "\uD83C\uDF19" : "\u2600"; // 🌙 / ☀
    }

    /** Human-readable combined label for the current style+appearance. */
    public static String styleThemeLabel(Context ctx) {
        return styleName(getStyle(ctx)) + " · " + (isLight(ctx) ? "Light" : "Dark");
    }

    // ── Accent — user-configurable brand color ────────────────────────────────

    public static int accentColor(Context ctx) {
        // Live preview always wins — session-only, not persisted.
        if (sLiveAccent != 0) return sLiveAccent;
        // The lookup order is: live override, then Arcade keys, then Chaos keys, then the Classic
        // keys. Matrix and any other style value share the Classic keys.
        if (isArcade(ctx))
            return isLight(ctx)
                ? prefs(ctx).getInt(KEY_ACCENT_ARCADE_LIGHT, DEFAULT_ARCADE_ACCENT_LIGHT)
                : prefs(ctx).getInt(KEY_ACCENT_ARCADE_DARK,  DEFAULT_ARCADE_ACCENT_DARK);
        if (isChaos(ctx)) {
            String key = isLight(ctx) ? KEY_ACCENT_CHAOS_LIGHT : KEY_ACCENT_CHAOS_DARK;
            // A stored 0 means no accent yet. Any seeded or saved value of 0 would be replaced by
            // a new random one on the next read.
            int v = prefs(ctx).getInt(key, 0);
            if (v == 0) {
                // First Chaos launch — seed a truly random accent
                v = randomAccent(ctx);
                // The seeded accent is persisted so later calls return the same color. Light and
                // dark are seeded independently.
                prefs(ctx).edit().putInt(key, v).apply();
            }
            return v;
        }
        if (isLight(ctx)) {
            // This path is used by Classic, Matrix and unknown styles in light mode.
            int saved = prefs(ctx).getInt(KEY_ACCENT_LIGHT, DEFAULT_ACCENT_LIGHT);
            // an older stored light default maps to the current default
            if (saved == -5212160) return DEFAULT_ACCENT_LIGHT;
            return saved;
        }
        return prefs(ctx).getInt(KEY_ACCENT_DARK,  DEFAULT_ACCENT_DARK);
    }

    /**
     * Temporarily overrides the accent color for the current session only.
     * The override is never written to SharedPreferences.
     * Broadcasts ACCENT_CHANGED so the overlay refreshes immediately.
     */
    public static void applyAccentLive(Context ctx, int color) {
        // 0 is the "no override" sentinel, so applying color 0 has the same effect as
        // clearLiveAccent().
        sLiveAccent = color;
        try {
            Intent i = new Intent("com.seekertapper.overlay.ACCENT_CHANGED");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    /** Clears the session accent override. */
    public static void clearLiveAccent() {
        // No broadcast is sent here, so listeners keep the old color until something else
        // broadcasts.
        sLiveAccent = 0;
    }

    /**
     * This persists the color but leaves sLiveAccent alone; while an override is set,
     * accentColor() keeps returning the override.
     */
    public static void setAccentColor(Context ctx, int color) {
        if (isArcade(ctx)) {
            if (isLight(ctx)) prefs(ctx).edit().putInt(KEY_ACCENT_ARCADE_LIGHT, color).apply();
            else              prefs(ctx).edit().putInt(KEY_ACCENT_ARCADE_DARK,  color).apply();
        } else if (isChaos(ctx)) {
            String key = isLight(ctx) ? KEY_ACCENT_CHAOS_LIGHT : KEY_ACCENT_CHAOS_DARK;
            prefs(ctx).edit().putInt(key, color).apply();
        } else {
            if (isLight(ctx)) prefs(ctx).edit().putInt(KEY_ACCENT_LIGHT, color).apply();
            else              prefs(ctx).edit().putInt(KEY_ACCENT_DARK,  color).apply();
        }
        try {
            Intent i = new Intent("com.seekertapper.overlay.ACCENT_CHANGED");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
        } catch (Exception ignored) {}
    }

    /** Returns the secondary accent / card-content fill for the current style+mode. */
    public static int secondaryAccentColor(Context ctx) {
        if (isChaos(ctx)) {
            return isLight(ctx)
                ? prefs(ctx).getInt(KEY_ACCENT_CHAOS_SECONDARY_LIGHT,  DEFAULT_SECONDARY_CHAOS_LIGHT)
                : prefs(ctx).getInt(KEY_ACCENT_CHAOS_SECONDARY_DARK,   DEFAULT_SECONDARY_CHAOS_DARK);
        }
        // Every non-Chaos style, including Classic and Matrix, reads the Arcade secondary keys.
        return isLight(ctx)
            ? prefs(ctx).getInt(KEY_ACCENT_ARCADE_SECONDARY_LIGHT, DEFAULT_SECONDARY_ARCADE_LIGHT)
            : prefs(ctx).getInt(KEY_ACCENT_ARCADE_SECONDARY_DARK,  DEFAULT_SECONDARY_ARCADE_DARK);
    }

    /**
     * Non-Chaos styles all write the Arcade secondary keys. No broadcast is sent, unlike
     * setAccentColor.
     */
    public static void setSecondaryAccentColor(Context ctx, int color) {
        if (isChaos(ctx)) {
            if (isLight(ctx)) prefs(ctx).edit().putInt(KEY_ACCENT_CHAOS_SECONDARY_LIGHT, color).apply();
            else              prefs(ctx).edit().putInt(KEY_ACCENT_CHAOS_SECONDARY_DARK,  color).apply();
        } else {
            if (isLight(ctx)) prefs(ctx).edit().putInt(KEY_ACCENT_ARCADE_SECONDARY_LIGHT, color).apply();
            else              prefs(ctx).edit().putInt(KEY_ACCENT_ARCADE_SECONDARY_DARK,  color).apply();
        }
    }

    /** Background fill for bg2 cards. Arcade/Chaos use secondaryAccentColor; Classic/Matrix use bg2. */
    public static int cardFill(Context ctx) {
        // Arcade and Chaos cards take the user-set secondary accent as fill, while the other
        // styles use the bg2 surface.
        if (isArcade(ctx) || isChaos(ctx)) return secondaryAccentColor(ctx);
        return bg2(ctx);
    }

    /** Surface color for dialogs. */
    public static int dialogBg(Context ctx) {
        // Dialogs use palette slot 1, the same slot as bg1, with the Classic dialog color as
        // fallback.
        if (isChaos(ctx))   return chaosColor(ctx, 1, isLight(ctx) ? -987676 : -14409704);
        if (isArcade(ctx))  return isLight(ctx) ? -1511681 : -15461334;
        return isLight(ctx) ? -987676 : -14409704;
    }

    /**
     * Shuffles all chaos palette colors to a new random hue, re-assigns semantic roles
     * from the new palette, randomizes AppPrefs border widths and intensity, and broadcasts a rebuild.
     * @return the new semantic accent color (same value that becomes accentColor()).
     */
    public static int randomizeChaosAccent(Context ctx) {
        Random rng = new Random();
        boolean isLight = isLight(ctx);
        // All palette writes go through this one editor and become visible only at apply().
        SharedPreferences.Editor ed = prefs(ctx).edit();

        // Random base hue; eight hue slots spaced 45° apart around the wheel
        float baseHue = rng.nextFloat() * 360f;
        float[] hues = new float[8];
        // Hues stay in [0, 360). For example, baseHue 300 gives slots 300, 345, 30, 75, 120, 165,
        // 210, 255.
        for (int k = 0; k < 8; k++) hues[k] = (k * 45f + baseHue) % 360f;

        // ── Surface palette (entries 0-3) ──
        String p = isLight ? "l" : "d";
        //  0 base-void / bg
        ed.putInt(KEY_CHAOS_PALETTE + p + "0", Color.HSVToColor(255, new float[]{hues[0], isLight ? 0.12f : 0.20f, isLight ? 0.94f : 0.08f}));
        //  1 card-low / bg1
        ed.putInt(KEY_CHAOS_PALETTE + p + "1", Color.HSVToColor(255, new float[]{hues[0], isLight ? 0.15f : 0.22f, isLight ? 0.90f : 0.12f}));
        //  2 mid / bg2 / border
        ed.putInt(KEY_CHAOS_PALETTE + p + "2", Color.HSVToColor(255, new float[]{hues[0], isLight ? 0.18f : 0.25f, isLight ? 0.86f : 0.17f}));
        //  3 text-primary
        ed.putInt(KEY_CHAOS_PALETTE + p + "3", Color.HSVToColor(255, new float[]{hues[1], isLight ? 0.10f : 0.08f, isLight ? 0.10f : 0.94f}));

        // ── Hue-bearing roles (entries 4-9) ──
        // Accent — high sat for chrome impact
        int newAccent = Color.HSVToColor(255, new float[]{hues[3], isLight ? 0.75f : 0.90f, isLight ? 0.80f : 0.95f});
        // The same value is stored under the mode's chaos accent key below, so accentColor()
        // returns it afterwards, unless a live accent is set, which still takes precedence.
        ed.putInt(KEY_CHAOS_PALETTE + p + "5", newAccent);
        ed.putInt(KEY_CHAOS_PALETTE + p + "4", Color.HSVToColor(255, new float[]{hues[2], 0.35f, isLight ? 0.45f : 0.65f}));  // text-muted / dim
        ed.putInt(KEY_CHAOS_PALETTE + p + "6", Color.HSVToColor(255, new float[]{hues[4], isLight ? 0.70f : 0.80f, isLight ? 0.60f : 0.85f}));  // purple
        ed.putInt(KEY_CHAOS_PALETTE + p + "7", Color.HSVToColor(255, new float[]{hues[5], isLight ? 0.70f : 0.80f, isLight ? 0.55f : 0.80f}));  // green
        ed.putInt(KEY_CHAOS_PALETTE + p + "8", Color.HSVToColor(255, new float[]{hues[6], isLight ? 0.70f : 0.80f, isLight ? 0.60f : 0.85f}));  // red
        ed.putInt(KEY_CHAOS_PALETTE + p + "9", Color.HSVToColor(255, new float[]{hues[7], isLight ? 0.65f : 0.75f, isLight ? 0.58f : 0.82f}));  // blue

        // Write derived accent to mode-specific key
        String accentKey = isLight ? KEY_ACCENT_CHAOS_LIGHT : KEY_ACCENT_CHAOS_DARK;
        // Only the current mode's chaos accent is replaced; the other mode's accent is kept.
        ed.putInt(accentKey, newAccent);

        // Randomize both border widths (0–2 dp) and border opacity (0–100%)
        AppPrefs.savePrimaryBorderDp(ctx, rng.nextInt(3));
        AppPrefs.saveSecondaryBorderDp(ctx, rng.nextInt(3));
        AppPrefs.saveBorderIntensity(ctx, rng.nextInt(101));

        // Secondary accent — card fill color
        int newBg2 = Color.HSVToColor(255, new float[]{hues[1], isLight ? 0.35f : 0.80f, isLight ? 0.93f : 0.25f});
        // The secondary accent uses hue slot 1, the same slot as the text color.
        ed.putInt(isLight ? KEY_ACCENT_CHAOS_SECONDARY_LIGHT : KEY_ACCENT_CHAOS_SECONDARY_DARK, newBg2);

        // One apply commits every palette, accent and secondary write together, and apply updates
        // the in-memory preferences at once, so receivers of the broadcast below already read the
        // new colors.
        ed.apply();

        // Notify the overlay to rebuild with the new colors
        try {
            Intent i = new Intent("com.seekertapper.overlay.ACCENT_CHANGED");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
        } catch (Exception ignored) {}
        // The badge hook runs after the prefs commit and the broadcast, so it observes the new
        // palette.
        BadgeManager.getInstance(ctx).onPaletteRandomized();
        return newAccent;
    }

    /**
     * Returns the chaos palette color for a given role index (0-9), or {@code fallback} if unset.
     * {@code idx} values: 0=bg, 1=bg1, 2=bg2/bg3/border, 3=text, 4=muted/dim, 5=accent,
     * 6=purple, 7=green, 8=red, 9=blue.
     */
    private static int chaosColor(Context ctx, int idx, int fallback) {
        String p = isLight(ctx) ? "l" : "d";
        // The key combines prefix, mode letter and slot, for example "chaos_palette_d5". A stored
        // 0 counts as unset, so a palette color of fully transparent black can never be kept.
        int v = prefs(ctx).getInt(KEY_CHAOS_PALETTE + p + idx, 0);
        return v != 0 ? v : fallback;
    }

    /**
     * Hue is uniform over the full wheel, while saturation and brightness are fixed per mode.
     */
    private static int randomAccent(Context ctx) {
        Random rng  = new Random();
        float hue  = rng.nextFloat() * 360f;
        float sat  = isLight(ctx) ? 0.70f : 0.85f;
        float bri  = isLight(ctx) ? 0.60f : 0.90f;
        return Color.HSVToColor(255, new float[]{hue, sat, bri});
    }

    // ── bg surfaces ──────────────────────────────────────────────────────────
    public static int bg(Context ctx) {
        // The Chaos fallbacks equal the Classic values, so Chaos looks like Classic until a
        // palette is randomized.
        if (isChaos(ctx))   return chaosColor(ctx, 0, isLight(ctx) ? -1185576 : -15790582);
        if (isArcade(ctx))  return isLight(ctx) ? -985857 : -16382449;
        return isLight(ctx) ? -1185576 : -15790582;
    }
    /** Outer card — lifted above bg. */
    public static int bg1(Context ctx) {
        if (isChaos(ctx))   return chaosColor(ctx, 1, isLight(ctx) ? -658968 : -15066856);
        if (isArcade(ctx))  return isLight(ctx) ? -1511681 : -15856098;
        return isLight(ctx) ? -658968 : -15066856;
    }
    /** Inner / nested card — further lifted. Arcade/Chaos override via cardFill(). */
    public static int bg2(Context ctx) {
        if (isChaos(ctx))   return chaosColor(ctx, 2, isLight(ctx) ? -1777976 : -13882850);
        if (isArcade(ctx))  return isLight(ctx) ? -2235393 : -15461334;
        return isLight(ctx) ? -1777976 : -13882850;
    }
    /** Deepest surface level. */
    public static int bg3(Context ctx) {
        // bg3, bg2 and border all read palette slot 2, so in Chaos they are identical once a
        // palette exists. Their fallbacks differ only while the slot is unset.
        if (isChaos(ctx))   return chaosColor(ctx, 2, isLight(ctx) ? -2568008 : -12961752);
        if (isArcade(ctx))  return isLight(ctx) ? -3090177 : -14934984;
        return isLight(ctx) ? -2568008 : -12961752;
    }

    // ── text ──────────────────────────────────────────────────────────────────
    public static int text(Context ctx) {     // primary text
        if (isChaos(ctx))   return chaosColor(ctx, 3, isLight(ctx) ? -14935534 : -856090);
        if (isArcade(ctx))  return isLight(ctx) ? -16119264 : -1511681;
        return isLight(ctx) ? -14935534 : -856090;
    }

    // ── muted ─────────────────────────────────────────────────────────────────
    public static int muted(Context ctx) {    // secondary text
        if (isChaos(ctx))   return chaosColor(ctx, 4, isLight(ctx) ? -9805744 : -6384507);
        if (isArcade(ctx))  return isLight(ctx) ? -11513696 : -7829304;
        return isLight(ctx) ? -9805744 : -6384507;
    }
    /** Secondary text in card contexts — same as muted(ctx). */
    public static int cardLabel(Context ctx) {
        return muted(ctx);
    }

    /**
     * Tertiary / decorative text only — labels, subtitles, tips where hierarchy
     * matters more than readability.
     */
    public static int dim(Context ctx) {
        // dim shares slot 4 with muted(), so in Chaos the two match once a palette exists.
        if (isChaos(ctx))   return chaosColor(ctx, 4, isLight(ctx) ? -7700886 : -9410984);
        if (isArcade(ctx))  return isLight(ctx) ? -9408336 : -10461024;
        return isLight(ctx) ? -7700886 : -9410984;
    }

    // ── borders ───────────────────────────────────────────────────────────────
    // Neutral surface border.
    public static int border(Context ctx) {
        if (isChaos(ctx))   return chaosColor(ctx, 2, isLight(ctx) ? -2830664 : -12961752);
        if (isArcade(ctx))  return isLight(ctx) ? -5195521 : -14013872;
        return isLight(ctx) ? -2830664 : -12961752;
    }
    // Structural border color.
    public static int bord2(Context ctx) {
        // There is no Chaos branch, so Chaos uses the Classic values here.
        if (isArcade(ctx)) return isLight(ctx) ? -3616513 : -14803392;
        return isLight(ctx) ? -2237744 : -13882850;
    }

    /** Alias for accentColor(ctx). */
    public static int gold(Context ctx) {
        return accentColor(ctx);
    }

    /** Darkened desaturated accent — for decorative borders (card outlines) where accent brightness would be too loud. */
    public static int borderAccent(Context ctx) {
        int accent = accentColor(ctx);
        float[] hsv = new float[3];
        Color.colorToHSV(accent, hsv);
        // The hue is kept. For example, HSV (30, 0.8, 0.9) in dark mode becomes (30, 0.4, 0.55).
        // The output is always opaque.
        hsv[1] *= 0.5f;                          // desaturate — needs to recede behind content
        hsv[2] = isLight(ctx) ? 0.72f : 0.55f;  // mid-to-dark range
        return Color.HSVToColor(255, hsv);
    }

    /**
     * The radius is returned in pixels and is recomputed from display density on each call.
     */
    public static int cardRadius(Context ctx)     { return ScreenUtils.dp(ctx, 12); }

    /** Pixel width of the container/card chrome stroke (= AppPrefs primary dp). Affects card outlines, panel borders. */
    public static int primaryBorderPx(Context ctx)   { return ScreenUtils.dp(ctx, AppPrefs.getPrimaryBorderDp(ctx)); }

    /** Pixel width of the element chrome stroke (= AppPrefs secondary dp). Controls button edges, input outlines. */
    public static int secondaryBorderPx(Context ctx) { return ScreenUtils.dp(ctx, AppPrefs.getSecondaryBorderDp(ctx)); }

    /** Applies user-configured border intensity to a color's alpha channel. No-op at 100%. */
    public static int applyIntensity(Context ctx, int color) {
        int pct = AppPrefs.getBorderIntensity(ctx);
        if (pct >= 100) return color;
        // For example, alpha 255 at 40% gives round(102.0) = 102. At 0% the stroke becomes fully
        // transparent. RGB is kept unchanged.
        int newA = Math.round(Color.alpha(color) * pct / 100f);
        return (newA << 24) | (color & 0x00ffffff);
    }

    private static int bi(Context ctx, int color) { return applyIntensity(ctx, color); }

    /**
     * Non-Arcade styles get the ordinary card here.
     */
    public static GradientDrawable cardFeatured(Context ctx) {
        // Featured card = Arcade only: solid accent border. All other styles fall through to cardDefault.
        return isArcade(ctx) ? cardGold(ctx) : cardDefault(ctx);
    }

    // ── Deprecated aliases — use primaryBorderPx/secondaryBorderPx directly ────
    /** @deprecated Use {@link #primaryBorderPx} (container chrome) or {@link #secondaryBorderPx} (element chrome). */
    @Deprecated public static int cardStroke(Context ctx) { return primaryBorderPx(ctx); }

    /** Button corner radius (8dp). */
    public static int btnRadius(Context ctx)      { return ScreenUtils.dp(ctx, 8); }
    /** Convert any color to a readable accent. */
    public static int deriveAccent(Context ctx, int seed) {
        float[] hsv = new float[3];
        Color.colorToHSV(seed, hsv);
        // For example, seed HSV (200, 0.3, 0.5) becomes (200, 0.55, 0.78) in dark mode, and (200,
        // 0.55, 0.5) in light mode because 0.5 is already within 0.45 to 0.80.
        hsv[1] = Math.max(0.55f, hsv[1]); // saturation floor
        if (isLight(ctx)) {
            hsv[2] = Math.min(0.80f, Math.max(0.45f, hsv[2])); // clamp brightness to a readable range on light bg
        } else {
            hsv[2] = Math.max(0.78f, hsv[2]); // brightness floor on dark bg
        }
        return Color.HSVToColor(255, hsv);
    }

    // ── Card drawables — always rounded-rect

    public static GradientDrawable cardDefault(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        // Arcade: full accent border.
        // Other styles: desaturated accent border for structural containers.
        int borderColor;
        if (isArcade(ctx)) {
            // Arcade cards outline with the full accent, which includes any live override.
            borderColor = accentColor(ctx);
        } else {
            borderColor = borderAccent(ctx);
        }
        g.setColor(cardFill(ctx));
        // The stroke uses the container-width setting and is faded by the border intensity.
        g.setStroke(primaryBorderPx(ctx), bi(ctx, borderColor));
        g.setCornerRadius(cardRadius(ctx));
        return g;
    }
    /** Card with a full-strength accent border. */
    public static GradientDrawable cardGold(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(cardFill(ctx));
        g.setStroke(primaryBorderPx(ctx), bi(ctx, gold(ctx)));
        g.setCornerRadius(cardRadius(ctx));
        return g;
    }
    /** Purple-bordered card. */
    public static GradientDrawable cardPurple(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(cardFill(ctx));
        g.setStroke(primaryBorderPx(ctx), bi(ctx, purple(ctx)));
        g.setCornerRadius(cardRadius(ctx));
        return g;
    }

    // ── Buttons ───────────────────────────────────────────────────────────────

    /** Solid accent fill. */
    public static GradientDrawable btnPrimary(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(gold(ctx));
        g.setCornerRadius(btnRadius(ctx));
        return g;
    }
    /** bg2 fill with a desaturated accent border. */
    public static GradientDrawable btnSecondary(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg2(ctx));   // match dialog/panel surface
        g.setStroke(primaryBorderPx(ctx), bi(ctx, borderAccent(ctx)));
        g.setCornerRadius(btnRadius(ctx));
        return g;
    }
    /** Solid accent fill for CTA. */
    public static GradientDrawable btnAmber(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(gold(ctx));
        g.setCornerRadius(btnRadius(ctx));
        return g;
    }
    /** Destructive button — bg2 fill + 1dp red stroke. */
    public static GradientDrawable btnDestructive(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg2(ctx));
        // The width is fixed at 1 dp, independent of the border-width preferences, but the
        // intensity still applies.
        g.setStroke(ScreenUtils.dp(ctx, 1), bi(ctx, red(ctx)));
        g.setCornerRadius(btnRadius(ctx));
        return g;
    }

    /** Button nested inside a card: bg3 fill (bg2 for Arcade/Chaos) with a secondary-width border. */
    public static GradientDrawable btnInCard(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        // Arcade and Chaos buttons inside cards use bg2, while other styles use the darker bg3.
        g.setColor(isArcade(ctx) || isChaos(ctx) ? bg2(ctx) : bg3(ctx));
        // Only Arcade gets the full accent stroke; the others get the muted borderAccent.
        g.setStroke(secondaryBorderPx(ctx), bi(ctx, isArcade(ctx) ? accentColor(ctx) : borderAccent(ctx)));
        g.setCornerRadius(btnRadius(ctx));
        return g;
    }
    /** No fill, thin desaturated accent stroke. */
    public static GradientDrawable btnFlat(Context ctx) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.TRANSPARENT);
        g.setStroke(secondaryBorderPx(ctx), bi(ctx, borderAccent(ctx)));
        g.setCornerRadius(btnRadius(ctx));
        return g;
    }

    // ── makeCard factory ─────────────────────────────────────────────────────

    /**
     * General-purpose card with the given fill and stroke color.
     * @param fill        fill color for Classic/Matrix
     * @param strokeColor stroke color, scaled by the border intensity
     */
    public static GradientDrawable makeCard(Context ctx, int fill, int strokeColor) {
        GradientDrawable g = new GradientDrawable();
        // Arcade + Chaos: uniform bg2 fill — no nested-depth color split
        int actualFill = (isArcade(ctx) || isChaos(ctx)) ? bg2(ctx) : fill;
        g.setColor(actualFill);
        g.setStroke(secondaryBorderPx(ctx), bi(ctx, strokeColor));
        g.setCornerRadius(cardRadius(ctx));
        return g;
    }

    // ── Semantic colors ──────────────────────────────────────────────────────

    public static int purple(Context ctx) {
        if (isChaos(ctx))   return chaosColor(ctx, 6, isLight(ctx) ? -10989368 : -5264916);
        if (isArcade(ctx))  return isLight(ctx) ? -7864099 : -3390209;
        return isLight(ctx) ? -10989368 : -5264916;
    }
    public static int green(Context ctx) {
        if (isChaos(ctx))   return chaosColor(ctx, 7, isLight(ctx) ? -15037864 : -12724596);
        if (isArcade(ctx))  return isLight(ctx) ? -16742298 : -16711732;
        return isLight(ctx) ? -15037864 : -12724596;
    }
    public static int red(Context ctx) {
        if (isChaos(ctx))   return chaosColor(ctx, 8, isLight(ctx) ? -3919840 : -1548982);
        if (isArcade(ctx))  return isLight(ctx) ? -3407840 : -56764;
        return isLight(ctx) ? -3919840 : -1548982;
    }
    public static int cyan(Context ctx) {
        // There is no Chaos branch, so Chaos falls through to the Classic cyan.
        if (isArcade(ctx))  return isLight(ctx) ? -16743537 : -16718337;
        return isLight(ctx) ? -16743537 : -8331542;
    }
    /** Blue semantic color. */
    public static int blue(Context ctx) {
        if (isChaos(ctx))   return chaosColor(ctx, 9, isLight(ctx) ? -15042390 : -11883552);
        if (isArcade(ctx))  return isLight(ctx) ? -16759604 : -12276993;
        return isLight(ctx) ? -15042390 : -11883552;
    }
    /** Warning yellow. */
    public static int yellow(Context ctx) {
        // The result depends only on light or dark, never on style.
        return isLight(ctx) ? -3627008 : -1521600;
    }

    /** Dark text for rendering ON accent-colored solid fills. */
    public static int textOnAccent(Context ctx) {
        return isLight(ctx) ? -14935534 : -15790582;
    }

    // ── Legacy aliases (keep old call-sites compiling) ────────────────────────

    /** Accent blended 45% toward white (light mode) or black (dark mode). */
    public static int goldDark(Context ctx)  { return blendWith(accentColor(ctx), isLight(ctx) ? Color.WHITE : Color.BLACK, 0.45f); }
    /**
     * Blends the RGB channels of {@code color} toward {@code toward} by ratio ∈ [0,1].
     * The result is fully opaque.
     */
    public static int blendWith(int color, int toward, float ratio) {
        // Input alphas are ignored and the result is truncated. For example, red 200 blended
        // toward 255 at 0.45 gives 110 + 114.75 = 224. The clamp matters only for ratios outside
        // [0, 1].
        int r = (int)(Color.red(color)   * (1 - ratio) + Color.red(toward)   * ratio);
        int g = (int)(Color.green(color) * (1 - ratio) + Color.green(toward) * ratio);
        int b = (int)(Color.blue(color)  * (1 - ratio) + Color.blue(toward)  * ratio);
        return Color.rgb(Math.max(0, Math.min(255, r)),
                         Math.max(0, Math.min(255, g)),
                         Math.max(0, Math.min(255, b)));
    }
    /** Apply the themed background decoration to a ScrollView full-screen shell.
     *  Classic = grain · Arcade = dot grid · Matrix = scanlines · others = plain bg. */
    public static void applyBackground(Context ctx, ScrollView sv) {
        sv.setBackground(makeShaderDrawable(ctx));
    }

    // ── Background decoration ─────────────────────────────────────────────

    /**
     * Builds a REPEAT-tiled 80×80dp shader bitmap for the active style background.
     */
    private static Drawable makeShaderDrawable(Context ctx) {
        int style = getStyle(ctx);
        boolean light = isLight(ctx);
        int bgBase = bg(ctx);
        float dp = ctx.getResources().getDisplayMetrics().density;
        // The tile is about 80 dp on a side. For example, density 2.75 gives round(220.0) = 220
        // px. A new bitmap is allocated on every call.
        int px = Math.round(80 * dp);
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);

        // Tile base color across the whole bitmap
        p.setColor(bgBase);
        canvas.drawRect(0, 0, px, px, p);

        // Chaos and any other style value get only the base fill, with no decoration.
        switch (style) {
            case STYLE_CLASSIC: drawGrain(canvas, p, px, dp, light); break;
            case STYLE_ARCADE:  drawDotGrid(canvas, p, px, dp, light); break;
            case STYLE_MATRIX:  drawScanlines(canvas, p, px, dp, light); break;
        }

        BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // Tiled drawable with no intrinsic size, so it fills whatever bounds it gets.
        return new Drawable() {
            // The shader holds the tile bitmap, so the bitmap lives as long as this drawable.
            private final Paint sp = new Paint(); { sp.setShader(shader); }
            @Override public void draw(Canvas c) { c.drawRect(getBounds(), sp); }
            @Override public void setAlpha(int a) { sp.setAlpha(a); }
            @Override public void setColorFilter(ColorFilter cf) { sp.setColorFilter(cf); }
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
            @Override public int getIntrinsicWidth() { return -1; }
            @Override public int getIntrinsicHeight() { return -1; }
        };
    }

    /** Classic — organic grain: seeded radial dots at low alpha. */
    private static void drawGrain(Canvas canvas, Paint p, int px, float dp, boolean light) {
        // A fixed seed makes the grain pattern identical on every rebuild, so the background does
        // not shimmer when the theme is reapplied.
        Random rng = new Random(0xDEADBEEF);
        // This is RGB only; the per-dot alpha is OR-ed into the top byte when the color is set
        // below.
        int dotColor = light ? 0x000000 : 0xFFFFFF;
        p.setStyle(Paint.Style.FILL);
        float area = (px / dp) * (px / dp);
        // For example, an 80 dp tile gives 6400 sq-dp / 22 = 290 dots.
        int dots = (int)(area / 22f); // ~1 dot per 22 sq-dp
        for (int i = 0; i < dots; i++) {
            float x = rng.nextFloat() * px;
            float y = rng.nextFloat() * px;
            int alpha = 10 + rng.nextInt(20); // 10–29 out of 255 (~4–11% opacity)
            p.setColor((alpha << 24) | dotColor);
            canvas.drawCircle(x, y, (0.5f + rng.nextFloat() * 0.8f) * dp, p);
        }
    }

    /** Arcade — periodic grid of small filled dots. */
    private static void drawDotGrid(Canvas canvas, Paint p, int px, float dp, boolean light) {
        p.setStyle(Paint.Style.FILL);
        // Slightly higher alpha than grain — dots need to read as structural, not noise
        p.setColor(light ? 0x2A000000 : 0x35FFFFFF); // ~16–21% opacity
        float spacing = 20f * dp;
        float r = 1.4f * dp;
        float offset = spacing / 2f;
        // Dots sit at 10, 30, 50 and 70 dp, giving 16 per tile. With the half-spacing offset, the
        // gap across a tile edge (70 to 90 dp) is also 20 dp, so the grid repeats seamlessly.
        for (float x = offset; x < px; x += spacing)
            for (float y = offset; y < px; y += spacing)
                canvas.drawCircle(x, y, r, p);
    }

    /** Matrix — translucent black scanlines, 1.6 dp tall at 4 dp intervals. */
    private static void drawScanlines(Canvas canvas, Paint p, int px, float dp, boolean light) {
        p.setStyle(Paint.Style.FILL);
        float interval = 4f * dp;
        p.setColor(light ? 0x18000000 : 0x22000000);
        // lineH is 1.6 dp. The 80 dp tile holds 20 intervals, so the lines continue evenly across
        // tile edges.
        float lineH    = 0.4f * interval;
        for (float y = 0; y < px; y += interval)
            canvas.drawRect(0, y, px, y + lineH, p);
    }

    // ── UI Style ──────────────────────────────────────────────────────────────

    public static int     getStyle(Context ctx)           { return prefs(ctx).getInt(KEY_STYLE, STYLE_CLASSIC); }
    /**
     * Any int is stored without validation. Values with no matching constant behave like Classic
     * in the color getters and show "—" from styleName().
     */
    public static void    setStyle(Context ctx, int style) {
        prefs(ctx).edit().putInt(KEY_STYLE, style).apply();
        try {
            Intent i = new Intent("com.seekertapper.overlay.ACCENT_CHANGED");
            i.setPackage(ctx.getPackageName());
            ctx.sendBroadcast(i);
        } catch (Exception ignored) {}
    }
    public static boolean isArcade(Context ctx) { return getStyle(ctx) == STYLE_ARCADE; }
    public static boolean isMatrix(Context ctx) { return getStyle(ctx) == STYLE_MATRIX; }
    public static boolean isChaos(Context ctx)  { return getStyle(ctx) == STYLE_CHAOS; }

    /** Returns the display name for a UI style integer. */
    public static String styleName(int style) {
        switch (style) {
            case STYLE_CLASSIC: return "Classic";
            case STYLE_ARCADE:  return "Arcade";
            case STYLE_MATRIX:  return "Matrix";
            // This is the user-facing label for STYLE_CHAOS; preference keys keep the chaos name.
            case STYLE_CHAOS:   return "Anarchy";
            default:            return "—";
        }
    }

    // ── Private ───────────────────────────────────────────────────────────────

    private static SharedPreferences prefs(Context ctx) {
        // Theme values share the AppPrefs app preferences file rather than using one of their own.
        return AppPrefs.app(ctx);
    }
    /** UI style as integer. See STYLE_* constants. */
    private static final String KEY_STYLE = "ui_style";

    /** Styles 0–3 are selectable. */
    public static boolean isStyleAvailable(int style) {
        // This is independent of STYLE_COUNT; only these four values return true.
        return style == STYLE_CLASSIC || style == STYLE_ARCADE || style == STYLE_MATRIX || style == STYLE_CHAOS;
    }
}
