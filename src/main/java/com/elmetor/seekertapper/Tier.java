package com.elmetor.seekertapper;

import android.content.Context;

/**
 * Subscription tiers.
 *
 * Base 5:
 *   FREE < PREMIUM < GOLDEN < PLATINUM < DIAMOND
 *
 * SGT variants of the paid base tiers:
 *   SGT_PREMIUM < SGT_GOLDEN < SGT_PLATINUM < SGT_DIAMOND
 */
public enum Tier {
    /**
     * Delay floors are in tenths of a millisecond, so 4000 is shown as 400 ms.
     */
    FREE           ("free",           4000),
    PREMIUM        ("premium",        2000),
    GOLDEN         ("golden",          500),
    PLATINUM       ("platinum",        100),
    /**
     * The diamond floor of 1 is never shown; minDelayLabel reports unlimited speed instead.
     */
    DIAMOND        ("diamond",           1),
    SGT_PREMIUM    ("sgt_premium",     2000),
    SGT_GOLDEN     ("sgt_golden",       500),
    SGT_PLATINUM   ("sgt_platinum",    100),
    SGT_DIAMOND    ("sgt_diamond",       1);

    public final String id;
    /**
     * This holds the minimum delay in tenths of a millisecond, passed to
     * AutoTapService.formatTenths for display.
     */
    public final int delayFloorTenths;

    Tier(String id, int delayFloorTenths) {
        this.id = id;
        this.delayFloorTenths = delayFloorTenths;
    }

    public static Tier fromString(String s) {
        // Null, "free" and any unrecognised id all map to FREE. Matching ignores case.
        if (s == null) return FREE;
        switch (s.toLowerCase()) {
            case "premium":     return PREMIUM;
            case "golden":      return GOLDEN;
            case "platinum":    return PLATINUM;
            case "diamond":     return DIAMOND;
            case "sgt_premium": return SGT_PREMIUM;
            case "sgt_golden":  return SGT_GOLDEN;
            case "sgt_platinum":return SGT_PLATINUM;
            case "sgt_diamond": return SGT_DIAMOND;
            default:            return FREE;
        }
    }

    /** Linear tier rank (free=0 … sgt_diamond=8). */
    public int rank() {
        // Ranks are set explicitly rather than taken from ordinal(). Every SGT tier ranks above
        // every base tier, so SGT_PREMIUM (5) outranks DIAMOND (4).
        switch (this) {
            case FREE:         return 0;
            case PREMIUM:      return 1;
            case GOLDEN:       return 2;
            case PLATINUM:     return 3;
            case DIAMOND:      return 4;
            case SGT_PREMIUM:  return 5;
            case SGT_GOLDEN:   return 6;
            case SGT_PLATINUM: return 7;
            case SGT_DIAMOND:  return 8;
            default:           return 0;
        }
    }

    /** Cart index; same as rank. */
    public int cartIndex() { return rank(); }

    /** Base index: map any SGT tier to the non-SGT equivalent.
     *  SGT_PREMIUM(5)→1, SGT_GOLDEN(6)→2, SGT_PLATINUM(7)→3, SGT_DIAMOND(8)→4 */
    public int baseIndex() {
        int r = rank();
        // This only holds while each SGT rank is exactly its base rank plus 4. For example,
        // SGT_GOLDEN 6 - 4 = 2 = GOLDEN.
        return r >= 5 ? r - 4 : r;
    }

    /** True if this tier is any SGT_ variant. */
    public boolean isSgt() {
        return this == SGT_PREMIUM || this == SGT_GOLDEN
            || this == SGT_PLATINUM || this == SGT_DIAMOND;
    }

    /** True if this is DIAMOND or SGT_DIAMOND — the unlimited speed tier. */
    public boolean isDiamond() {
        return this == DIAMOND || this == SGT_DIAMOND;
    }

    /** Human-readable label for UI display */
    public String displayName() {
        switch (this) {
            case PREMIUM:      return "⭐ Premium";
            case GOLDEN:       return "🥇 Golden";
            case PLATINUM:     return "🔷 Platinum";
            case DIAMOND:      return "💎 Diamond";
            case SGT_PREMIUM:  return "⭐ SGT Premium";
            case SGT_GOLDEN:   return "🥇 SGT Golden";
            case SGT_PLATINUM: return "🔷 SGT Platinum";
            case SGT_DIAMOND:  return "💎 SGT Diamond";
            default:           return "Free";
        }
    }

    /** Accent color for UI display */
    public int displayColor(Context ctx) {
        switch (this) {
            case PREMIUM:
            case SGT_PREMIUM:  return ThemeManager.blue(ctx);
            case GOLDEN:
            case SGT_GOLDEN:   return ThemeManager.gold(ctx);
            case PLATINUM:
            case SGT_PLATINUM: return ThemeManager.purple(ctx);
            case DIAMOND:
            case SGT_DIAMOND:  return ThemeManager.cyan(ctx);
            default:           return ThemeManager.muted(ctx);
        }
    }

    /**
     * Label describing this tier's minimum delay.
     * Diamond tiers have no delay floor.
     */
    public String minDelayLabel() {
        // Diamond tiers skip delayFloorTenths entirely in the label.
        if (this == DIAMOND || this == SGT_DIAMOND) return "Unlimited speed";
        return AutoTapService.formatTenths(delayFloorTenths) + " ms min";
    }
}
