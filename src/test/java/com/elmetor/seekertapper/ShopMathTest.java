/*
 * Checks ShopMath's static pricing and speed functions against fixed literal results: which tier
 * indexes count as diamond and their base tier, the SOL cost of a licence upgrade, turbo hours,
 * price and SKR bonus minutes, and the speed slider's mapping to milliseconds and taps per hour.
 * Each test calls the methods directly, with no shared state or call order. The slider test also
 * indexes ShopActivity's TIER_DELAYS with TIER_HITS's indexes, so TIER_DELAYS must be at least as
 * long as TIER_HITS and kept in the same tier order.
 */
package com.elmetor.seekertapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pricing and speed rules the shop's totals rest on (plain JUnit: ShopMath needs no Android). */
public class ShopMathTest {

    @Test
    public void diamondIsDiamondAndSgtDiamondOnlyAndSgtTiersMapToTheirBase() {
        assertTrue(ShopMath.isDiamondOrAbove(4));
        assertTrue(ShopMath.isDiamondOrAbove(8));
        // SGT Premium..Platinum rank above diamond but are not diamond.
        for (int t : new int[]{3, 5, 6, 7}) assertFalse("tier " + t, ShopMath.isDiamondOrAbove(t));
        // In these cases an SGT tier sits four above its base (5 gives 1, 8 gives 4, and 6 gives 2
        // below), while a base tier such as 3 maps to itself.
        assertEquals(1, ShopMath.baseTierIdx(5));
        assertEquals(4, ShopMath.baseTierIdx(8));
        assertEquals(3, ShopMath.baseTierIdx(3));
    }

    @Test
    public void licenceUpgradeCostsTheDifferenceFromTheOwnedBaseTier() {
        assertEquals(0.25, ShopMath.licenseSolForTier(2, 0, false), 1e-9);
        assertEquals(0.4, ShopMath.licenseSolForTier(3, 1, false), 1e-9);
        // An SGT Golden owner (6, base 2) already holds golden: platinum costs 0.5 - 0.25.
        assertEquals(0.25, ShopMath.licenseSolForTier(3, 6, true), 1e-9);
        // A target below the owned base costs nothing: owner 3 has base 3 (asserted above), which
        // is over the target 1.
        assertEquals(0, ShopMath.licenseSolForTier(1, 3, false), 1e-9);
        assertEquals(900_000, ShopMath.bonusTapsForUpgrade(1, 3));
    }

    @Test
    public void turboHoursPriceAndSkrBonus() {
        assertEquals(0.5, ShopMath.getTurboHours(0), 0);
        assertEquals(4, ShopMath.getTurboHours(4), 0);
        assertEquals(0.00625, ShopMath.getTurboSol(0, "bank"), 1e-12);
        // A live boost costs LIVE_FACTOR of the time bank's price.
        assertEquals(0.04, ShopMath.getTurboSol(4, "live"), 1e-12);
        // Bonus minutes come only with SKR payment, and slider 0 earns none even then.
        assertEquals(80, ShopMath.turboBonusMin(4, "skr"));
        assertEquals(0, ShopMath.turboBonusMin(4, "sol"));
        assertEquals(0, ShopMath.turboBonusMin(0, "skr"));
    }

    @Test
    public void speedSliderSpansTheTierFloorsAndRealSpeedIsMeasuredThere() {
        assertEquals(400, ShopMath.spdSliderToMs(0), 1e-9);
        assertEquals(200, ShopMath.spdSliderToMs(25), 1e-9);
        assertEquals(0.1, ShopMath.spdSliderToMs(ShopMath.SPD_SLIDER_MAX), 1e-9);
        // At each tier floor the measured speed is the tier's TIER_HITS.
        for (int i = 0; i < ShopActivity.TIER_HITS.length; i++) {
            // Tier floors sit at whole multiples of SPD_STEPS, and delta 0 means realTps must
            // return exactly the parsed TIER_HITS value.
            double ms = ShopMath.spdSliderToMs(i * ShopMath.SPD_STEPS);
            assertEquals(ShopActivity.TIER_DELAYS[i], Double.parseDouble(ShopActivity.TIER_HITS[i]),
                    ShopMath.realTps(ms), 0);
        }
        // 400 ms: measured 3 taps/s vs 2.5 by arithmetic, in millions per hour.
        assertEquals(0.0108, ShopMath.effectiveTphM(400, "real"), 1e-12);
        // By arithmetic, 1000 / 400 ms gives 2.5 taps/s, times 3600 gives 9,000 per hour; the
        // measured 3 taps/s gives 10,800, hence 0.0108.
        assertEquals(0.009, ShopMath.effectiveTphM(400, "math"), 1e-12);
    }
}
