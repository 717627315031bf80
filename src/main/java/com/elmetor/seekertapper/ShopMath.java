package com.elmetor.seekertapper;

/** Pricing and speed rules behind the shop's cards and totals. */
final class ShopMath {

    // ── The shop's price list ──
    // Display and cart figures only: the server decides what a purchase gives.
    /** Licence price in SOL per base tier (free, premium, golden, platinum, diamond). */
    static final double[] LICENSE_SOL = {0, 0.1, 0.25, 0.5, 1.0};
    /** Bonus taps that come with each base tier's licence; an upgrade gets the difference. */
    static final int[] LICENSE_BONUS_TAPS = {0, 100_000, 300_000, 1_000_000, 3_000_000};
    /** Time-bank price per hour in SOL; a live boost costs LIVE_FACTOR of it (it drains while idle). */
    static final double TURBO_SOL_PER_H = 0.0125;
    static final double LIVE_FACTOR = 0.8;
    /** Turbo slider top, in hours (its 0 is half an hour). */
    static final int TURBO_MAX_H = 24;
    /** Extra boost minutes per paid hour when paying in SKR (4 h gives 80 min). */
    static final int SKR_BONUS_MIN_PER_H = 20;

    /** Speed slider steps between two neighbouring tier floors of TIER_DELAYS. */
    static final int SPD_STEPS = 25;
    static final int SPD_SLIDER_MAX = SPD_STEPS * (ShopActivity.TIER_DELAYS.length - 1);

    private ShopMath() {}

    /** Diamond and SGT Diamond only; the SGT tiers below diamond rank higher but are not diamond. */
    static boolean isDiamondOrAbove(int ownedTier) {
        return Tier.fromString(ShopActivity.TIER_NAMES[ownedTier]).isDiamond();
    }

    /** Same rule as Tier.baseIndex: an SGT index maps to its base tier. */
    static int baseTierIdx(int tier) {
        return tier >= 5 ? tier - 4 : tier;
    }

    static int bonusTapsForUpgrade(int fromBase, int toBase) {
        return Math.max(0, LICENSE_BONUS_TAPS[toBase] - LICENSE_BONUS_TAPS[fromBase]);
    }

    /**
     * An upgrade costs the difference from the owned base tier. sgtOwner needs no rule of its own:
     * an SGT tier's base index already counts its licence as owned.
     */
    static double licenseSolForTier(int tierIdx, int ownedTier, boolean sgtOwner) {
        return Math.max(0, LICENSE_SOL[tierIdx] - LICENSE_SOL[baseTierIdx(ownedTier)]);
    }

    static double getTurboHours(int slideH) {
        return slideH == 0 ? 0.5 : slideH;
    }

    static double liveSol(double baseSol) {
        return baseSol * LIVE_FACTOR;
    }

    static double getTurboSol(int slideH, String turboMode) {
        double baseSol = getTurboHours(slideH) * TURBO_SOL_PER_H;
        return turboMode.equals("bank") ? baseSol : liveSol(baseSol);
    }

    static int turboBonusMin(int hours, String cur) {
        return "skr".equals(cur) ? hours * SKR_BONUS_MIN_PER_H : 0;
    }

    /** 0 is the free floor (400 ms), SPD_SLIDER_MAX the diamond one (0.1 ms); even log steps between floors. */
    static double spdSliderToMs(int sliderV) {
        int seg = Math.min(sliderV / SPD_STEPS, ShopActivity.TIER_DELAYS.length - 2);
        double from = tierDelayMs(seg), to = tierDelayMs(seg + 1);
        return from * Math.pow(to / from, (sliderV - seg * SPD_STEPS) / (double) SPD_STEPS);
    }

    private static double tierDelayMs(int i) {
        return Double.parseDouble(ShopActivity.TIER_DELAYS[i].replace("ms", ""));
    }

    /** Measured taps per second at a delay: MainTapController.measuredTps at round(ms * 10). */
    static double realTps(double ms) {
        return MainTapController.measuredTps((int) Math.round(ms * 10));
    }

    /** Millions of taps per hour: "real" from the measured table, "math" from 1000 / ms. */
    static double effectiveTphM(double ms, String spdMode) {
        double tps = spdMode.equals("math") ? 1000.0 / ms : realTps(ms);
        return tps * 3600 / 1_000_000.0;
    }
}
