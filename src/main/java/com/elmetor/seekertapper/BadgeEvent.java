/*
 * Holds a fixed snapshot of one tap session's counts, timing, tap style, cosmetic masks and tap
 * position, and turns it into flat JSON. A caller sets any subset of values on Builder, calls
 * build() to copy them into final public fields, then calls toJson(). toJson() emits one key per
 * field, and each key is spelled exactly like its field. Builder defaults fill in anything not
 * set. No value is checked or clamped, so the ranges noted beside fields hold only if callers
 * respect them.
 */
package com.elmetor.seekertapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all the per-session data the client collects during a tap session.
 *
 * The client collects data; the server decides which badges to unlock.
 * This object is serialised to JSON and sent for badge evaluation.
 *
 * Use {@link Builder} to construct instances.
 *
 * @see BadgeManager
 * @see ApiClient#evaluateBadges
 */
public final class BadgeEvent {

    // ── Counter / duration fields ─────────────────────────────────────────
    public final int    sessionTaps;
    /**
     * The tap goal for the session. BadgeManager passes 0 when there is no goal, and then skips
     * its below-20% stop check entirely.
     */
    public final int    sessionTargetTaps;
    /**
     * Delay between taps in tenths of a millisecond, so 15 means 1.5 ms.
     */
    public final int    sessionDelayTenths;
    /**
     * Wall-clock gap between BadgeManager.onSessionStart and onSessionEnd. For example, a start
     * stamp of 10,000 and an end stamp of 70,500 give 60,500 ms.
     */
    public final long   sessionDurationMs;
    public final boolean sessionIsInfinite;
    /**
     * BadgeManager ORs the boost flag given at session start with the one given at session end, so
     * either being true sets this.
     */
    public final boolean hadBoost;
    public final boolean timeBankDrainedToZero;

    // ── Time & date fields ────────────────────────────────────────────────
    public final int sessionStartHour;    // 0–23
    public final int sessionStartMinute;  // 0–59
    /**
     * Calendar.MONTH counts from 0, so BadgeManager adds 1 before storing it here. March is
     * therefore 3.
     */
    public final int sessionStartMonth;   // 1–12
    public final int sessionStartDay;     // 1–31

    // ── Tap style fields ──────────────────────────────────────────────────
    public final int     sessionTapPattern;      // 0=Sniper 1=Spray
    /**
     * Counts dispatched taps whose pattern is 0.
     */
    public final int     sniperTaps;
    /**
     * Counts non-zero-pattern taps whose spray radius reached the maximum radius. A maximum of 0
     * or less turns this count off.
     */
    public final int     sprayMaxTaps;
    public final int     sessionStopCount;
    /**
     * True only after at least 10 stops below 20% of the target. With a target of 500, a stop at
     * 99 taps counts because 99 < 100, while a stop at 100 does not.
     */
    public final boolean sessionStopBelow20pct;
    /**
     * Increments each time a dispatched tap's pattern differs from the previous tap's pattern. The
     * first comparison is against the pattern given at session start.
     */
    public final int     patternSwitchCount;
    /**
     * This and the next two masks are read as stored ints from AppPrefs at session end. They are
     * forwarded as they are, with no bit meaning applied here.
     */
    public final int     pointerStyleMask;
    public final int     themeStyleMask;
    public final int     quadrantMask;
    public final int     sessionThemeStyle;
    public final boolean sessionIsLightMode;
    public final int     concurrentBenchmarkCount;
    public final boolean benchmarkAppliedUnchanged;

    // ── Position / mode fields ────────────────────────────────────────────
    public final float   tapX;
    public final float   tapY;
    public final boolean isCentrist;
    public final int     sessionHandleSizeDp;

    /**
     * Private, so build() is the only way to get an instance. Each value is copied out of the
     * builder, so changing the builder afterwards leaves events already built unchanged.
     */
    private BadgeEvent(Builder b) {
        sessionTaps                = b.sessionTaps;
        sessionTargetTaps          = b.sessionTargetTaps;
        sessionDelayTenths         = b.sessionDelayTenths;
        sessionDurationMs          = b.sessionDurationMs;
        sessionIsInfinite          = b.sessionIsInfinite;
        hadBoost                   = b.hadBoost;
        timeBankDrainedToZero      = b.timeBankDrainedToZero;
        sessionStartHour           = b.sessionStartHour;
        sessionStartMinute         = b.sessionStartMinute;
        sessionStartMonth          = b.sessionStartMonth;
        sessionStartDay            = b.sessionStartDay;
        sessionTapPattern          = b.sessionTapPattern;
        sniperTaps                 = b.sniperTaps;
        sprayMaxTaps               = b.sprayMaxTaps;
        sessionStopCount           = b.sessionStopCount;
        sessionStopBelow20pct      = b.sessionStopBelow20pct;
        patternSwitchCount         = b.patternSwitchCount;
        pointerStyleMask           = b.pointerStyleMask;
        themeStyleMask             = b.themeStyleMask;
        quadrantMask               = b.quadrantMask;
        sessionThemeStyle          = b.sessionThemeStyle;
        sessionIsLightMode         = b.sessionIsLightMode;
        concurrentBenchmarkCount   = b.concurrentBenchmarkCount;
        benchmarkAppliedUnchanged  = b.benchmarkAppliedUnchanged;
        tapX                       = b.tapX;
        tapY                       = b.tapY;
        isCentrist                 = b.isCentrist;
        sessionHandleSizeDp        = b.sessionHandleSizeDp;
    }

    /** Serialise to JSON for the API call. */
    public JSONObject toJson() throws JSONException {
        // JSONObject.put returns the same object, which lets the calls chain. tapX and tapY widen
        // from float to double, so 0.1f is serialised as 0.10000000149011612. A NaN or infinite
        // coordinate makes put throw JSONException, and BadgeManager catches and logs that
        // exception.
        return new JSONObject()
                .put("sessionTaps",               sessionTaps)
                .put("sessionTargetTaps",          sessionTargetTaps)
                .put("sessionDelayTenths",         sessionDelayTenths)
                .put("sessionDurationMs",          sessionDurationMs)
                .put("sessionIsInfinite",          sessionIsInfinite)
                .put("hadBoost",                   hadBoost)
                .put("timeBankDrainedToZero",      timeBankDrainedToZero)
                .put("sessionStartHour",           sessionStartHour)
                .put("sessionStartMinute",         sessionStartMinute)
                .put("sessionStartMonth",          sessionStartMonth)
                .put("sessionStartDay",            sessionStartDay)
                .put("sessionTapPattern",          sessionTapPattern)
                .put("sniperTaps",                 sniperTaps)
                .put("sprayMaxTaps",               sprayMaxTaps)
                .put("sessionStopCount",           sessionStopCount)
                .put("sessionStopBelow20pct",      sessionStopBelow20pct)
                .put("patternSwitchCount",         patternSwitchCount)
                .put("pointerStyleMask",           pointerStyleMask)
                .put("themeStyleMask",             themeStyleMask)
                .put("quadrantMask",               quadrantMask)
                .put("sessionThemeStyle",          sessionThemeStyle)
                .put("sessionIsLightMode",         sessionIsLightMode)
                .put("concurrentBenchmarkCount",   concurrentBenchmarkCount)
                .put("benchmarkAppliedUnchanged",  benchmarkAppliedUnchanged)
                .put("tapX",                       tapX)
                .put("tapY",                       tapY)
                .put("isCentrist",                 isCentrist)
                .put("sessionHandleSizeDp",        sessionHandleSizeDp);
    }

    // ── Builder ───────────────────────────────────────────────────────────

    /**
     * Fluent builder with default values for fields that are not set.
     */
    public static final class Builder {
        /**
         * Every builder default is zero or false, with three exceptions. Month and day start at 1,
         * tap coordinates start at -1, and handle size comes from PointerManager.
         */
        private int     sessionTaps               = 0;
        private int     sessionTargetTaps         = 0;
        private int     sessionDelayTenths        = 0;
        private long    sessionDurationMs         = 0L;
        private boolean sessionIsInfinite         = false;
        private boolean hadBoost                  = false;
        private boolean timeBankDrainedToZero     = false;
        private int     sessionStartHour          = 0;
        private int     sessionStartMinute        = 0;
        /**
         * Starting month and day at 1 means an event built without a date carries January 1
         * instead of an out-of-range 0.
         */
        private int     sessionStartMonth         = 1;
        private int     sessionStartDay           = 1;
        private int     sessionTapPattern         = 0;
        private int     sniperTaps                = 0;
        private int     sprayMaxTaps              = 0;
        private int     sessionStopCount          = 0;
        private boolean sessionStopBelow20pct     = false;
        private int     patternSwitchCount        = 0;
        private int     pointerStyleMask          = 0;
        private int     themeStyleMask            = 0;
        private int     quadrantMask              = 0;
        private int     sessionThemeStyle         = 0;
        private boolean sessionIsLightMode        = false;
        private int     concurrentBenchmarkCount  = 0;
        private boolean benchmarkAppliedUnchanged = false;
        /**
         * Defaults to -1 to match the no-position marker that BadgeManager checks before marking
         * quadrants and testing for centrist.
         */
        private float   tapX                      = -1f;
        private float   tapY                      = -1f;
        private boolean isCentrist                = false;
        /**
         * Read from PointerManager.HANDLE_SIZE_DP when the builder is created. BadgeManager always
         * overrides it with the stored handle size.
         */
        private int     sessionHandleSizeDp       = PointerManager.HANDLE_SIZE_DP;

        /**
         * None of the setters validate their input, and each returns the builder for chaining.
         * Calling the same setter twice keeps the last value.
         */
        public Builder sessionTaps(int v) { sessionTaps = v; return this; }
        public Builder sessionTargetTaps(int v) { sessionTargetTaps = v; return this; }
        public Builder sessionDelayTenths(int v) { sessionDelayTenths = v; return this; }
        public Builder sessionDurationMs(long v) { sessionDurationMs = v; return this; }
        public Builder sessionIsInfinite(boolean v) { sessionIsInfinite = v; return this; }
        public Builder hadBoost(boolean v) { hadBoost = v; return this; }
        public Builder timeBankDrainedToZero(boolean v) { timeBankDrainedToZero = v; return this; }
        public Builder sessionStartHour(int v) { sessionStartHour = v; return this; }
        public Builder sessionStartMinute(int v) { sessionStartMinute = v; return this; }
        public Builder sessionStartMonth(int v) { sessionStartMonth = v; return this; }
        public Builder sessionStartDay(int v) { sessionStartDay = v; return this; }
        public Builder sessionTapPattern(int v) { sessionTapPattern = v; return this; }
        public Builder sniperTaps(int v) { sniperTaps = v; return this; }
        public Builder sprayMaxTaps(int v) { sprayMaxTaps = v; return this; }
        public Builder sessionStopCount(int v) { sessionStopCount = v; return this; }
        public Builder sessionStopBelow20pct(boolean v) { sessionStopBelow20pct = v; return this; }
        public Builder patternSwitchCount(int v) { patternSwitchCount = v; return this; }
        public Builder pointerStyleMask(int v) { pointerStyleMask = v; return this; }
        public Builder themeStyleMask(int v) { themeStyleMask = v; return this; }
        public Builder quadrantMask(int v) { quadrantMask = v; return this; }
        public Builder sessionThemeStyle(int v) { sessionThemeStyle = v; return this; }
        public Builder sessionIsLightMode(boolean v) { sessionIsLightMode = v; return this; }
        public Builder concurrentBenchmarkCount(int v) { concurrentBenchmarkCount = v; return this; }
        public Builder benchmarkAppliedUnchanged(boolean v) { benchmarkAppliedUnchanged = v; return this; }
        public Builder tapX(float v) { tapX = v; return this; }
        public Builder tapY(float v) { tapY = v; return this; }
        public Builder isCentrist(boolean v) { isCentrist = v; return this; }
        public Builder sessionHandleSizeDp(int v) { sessionHandleSizeDp = v; return this; }

        /**
         * Can be called more than once. Each call returns a separate event holding the builder's
         * current values.
         */
        public BadgeEvent build() { return new BadgeEvent(this); }
    }
}
