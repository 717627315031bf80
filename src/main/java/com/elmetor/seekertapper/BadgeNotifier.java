/*
 * Shows each newly unlocked badge as a gold card pinned to the bottom of an activity's decor view,
 * one card at a time. show hands the badges to the main-looper handler, which appends them to a
 * shared FIFO queue and starts drainQueue if no card is up. drainQueue polls one badge and calls
 * showOne, which builds the card, slides it in and schedules a dismiss. Dismissal, by timeout or
 * by tapping the card or its close mark, runs animateOut, which removes the card and then calls
 * drainQueue again for the next badge. The queue, the flag and the stored activity are touched
 * only inside tasks on the main looper.
 */
package com.elmetor.seekertapper;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.json.JSONObject;

/**
 * Overlay notifications for newly unlocked badges: bottom-anchored card,
 * slides in, auto-dismisses after a few seconds, multi-badge queue
 * (each queued badge is shown once the previous one has been dismissed).
 */
public final class BadgeNotifier {
    /**
     * Time from the card being added until the automatic dismiss fires, in milliseconds; a tap can
     * end it sooner.
     */
    private static final int AUTO_DISMISS_MS = 4500;
    /**
     * Slide-in and slide-out durations, in milliseconds.
     */
    private static final int ANIM_IN_MS = 280;
    private static final int ANIM_OUT_MS = 220;

    /**
     * Every queue and flag change runs through this main-looper handler, so no locking is needed;
     * it also acts as the dismiss timer, with the card as the message token.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Badges waiting to be shown, in arrival order; show appends to it and each card takes one.
     */
    private static final Queue<JSONObject> sPendingBadges = new ArrayDeque<>();
    /**
     * True from the moment a badge is polled until drainQueue finds the queue empty or the
     * activity gone; show checks it so a second chain of cards is never started alongside a
     * running one.
     */
    private static boolean sShowing = false;
    /** The activity of the latest show call; the queue drains on it, not on the card's own activity. */
    private static Activity sActivity;

    private BadgeNotifier() {}

    /**
     * Returns at once for a null activity or a null or empty list; otherwise the enqueueing is
     * posted, so callers on any thread reach the shared queue only through the main thread.
     */
    public static void show(Activity activity, List<JSONObject> freshBadges) {
        if (activity == null || freshBadges == null || freshBadges.isEmpty()) return;
        sHandler.post(() -> {
            sPendingBadges.addAll(freshBadges);
            // A later call replaces the activity, so badges still queued from an earlier call are
            // shown on this newer one.
            sActivity = activity;
            if (!sShowing) drainQueue(activity);
        });
    }

    /**
     * Ends the chain when the queue is empty, and drops every pending badge when the target
     * activity is finishing or destroyed, since no card could be shown there; both cases reset
     * sShowing so the next show call starts a fresh chain.
     */
    private static void drainQueue(Activity activity) {
        if (sPendingBadges.isEmpty()) {
            sShowing = false;
            sActivity = null;
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            sPendingBadges.clear();
            sShowing = false;
            sActivity = null;
            return;
        }
        sShowing = true;
        JSONObject next = sPendingBadges.poll();
        // The next badge is shown only when this card's dismissal completes, so cards appear
        // strictly one at a time, on the activity that queued last.
        showOne(activity, next, () -> drainQueue(sActivity));
    }

    /**
     * Missing fields fall back to empty strings, so a badge with no id is titled "Unknown Badge"
     * by formatId and one with no description gets no description line.
     */
    private static void showOne(Activity activity, JSONObject badge, Runnable onDone) {
        String id = badge != null ? badge.optString("id", "") : "";
        String desc = badge != null ? badge.optString("description", "") : "";
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(ThemeManager.cardGold(activity));
        int pad = ScreenUtils.dp(activity, 20);
        int padV = ScreenUtils.dp(activity, 14);
        card.setPadding(pad, padV, pad, padV);
        int margin = ScreenUtils.dp(activity, 24);
        // Keeps the card 72 dp above the bottom edge and 24 dp from each side.
        int bottomInset = ScreenUtils.dp(activity, 72);
        ViewGroup.MarginLayoutParams cardLp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(margin, 0, margin, bottomInset);
        card.setLayoutParams(cardLp);

        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headerLp.setMargins(0, 0, 0, ScreenUtils.dp(activity, 4));
        headerRow.setLayoutParams(headerLp);

        TextView title = new TextView(activity);
        title.setText("🏆 Badge Unlocked!");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        title.setTextColor(ThemeManager.gold(activity));
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take all the row width the close mark leaves.
        title.setLayoutParams(new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        headerRow.addView(title);

        TextView close = new TextView(activity);
        close.setText("✕");
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        close.setTextColor(ThemeManager.muted(activity));
        close.setPadding(ScreenUtils.dp(activity, 8), 0, 0, 0);
        close.setGravity(Gravity.CENTER);
        headerRow.addView(close);
        card.addView(headerRow);

        TextView idView = new TextView(activity);
        idView.setText(formatId(id));
        idView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        idView.setTextColor(ThemeManager.text(activity));
        idView.setTypeface(null, Typeface.BOLD);
        card.addView(idView);

        if (!desc.isEmpty()) {
            TextView descView = new TextView(activity);
            descView.setText(desc);
            descView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            descView.setTextColor(ThemeManager.muted(activity));
            LinearLayout.LayoutParams descLp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            descLp.setMargins(0, ScreenUtils.dp(activity, 2), 0, 0);
            descView.setLayoutParams(descLp);
            card.addView(descView);
        }

        // Replace the margin params with FrameLayout params so the card is
        // anchored to the bottom of the decor view.
        FrameLayout.LayoutParams cardLp2 = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp2.gravity = Gravity.BOTTOM;
        cardLp2.leftMargin = margin;
        cardLp2.rightMargin = margin;
        cardLp2.bottomMargin = bottomInset;
        card.setLayoutParams(cardLp2);
        root.addView(card);

        // The card starts 1.5 of its own heights below its final place, so it slides up from
        // beyond the bottom edge and slows as it lands.
        TranslateAnimation in = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 0f);
        in.setDuration(ANIM_IN_MS);
        in.setInterpolator(new DecelerateInterpolator());
        card.startAnimation(in);

        // The fired flag makes dismissal happen once even if the timer and a tap, or two taps,
        // both run it; removing callbacks with the card token cancels this card's pending timer.
        Runnable dismiss = new Runnable() {
            boolean fired = false;
            @Override public void run() {
                if (fired) return;
                fired = true;
                sHandler.removeCallbacksAndMessages(card);
                animateOut(root, card, onDone);
            }
        };
        close.setOnClickListener(v -> sHandler.post(dismiss));
        card.setOnClickListener(v -> sHandler.post(dismiss));
        // Using the card as the token lets dismiss cancel exactly this timer without touching
        // other queued messages.
        sHandler.postAtTime(dismiss, card, SystemClock.uptimeMillis() + AUTO_DISMISS_MS);
    }

    private static void animateOut(ViewGroup root, View card, Runnable onDone) {
        // A card that is already detached, or whose window is gone (its activity destroyed), is not
        // animated, since that animation would never end, and the queue still advances.
        if (card.getParent() == null || !card.isAttachedToWindow()) {
            onDone.run();
            return;
        }
        // Mirror of the slide-in: moves down 1.5 card heights while speeding up.
        TranslateAnimation out = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1.5f);
        out.setDuration(ANIM_OUT_MS);
        out.setInterpolator(new AccelerateInterpolator());
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override public void onAnimationRepeat(Animation a) {}
            @Override public void onAnimationEnd(Animation a) {
                // Removal and the next drainQueue step run in a later handler message, after the
                // animation callback has returned.
                sHandler.post(() -> {
                    // The parent is checked first because the card may already have been detached
                    // by then.
                    if (card.getParent() != null) root.removeView(card);
                    onDone.run();
                });
            }
        });
        card.startAnimation(out);
    }

    /**
     * Splits on underscores and hyphens, skips empty pieces and capitalises each word:
     * "early_adopter-GOLD" becomes "Early Adopter Gold", "__x" becomes "X". Null or empty gives
     * "Unknown Badge", while an id made only of separators gives an empty string.
     */
    static String formatId(String id) {
        if (id == null || id.isEmpty()) return "Unknown Badge";
        String[] parts = id.split("[_\\-]");
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Character.toUpperCase(part.charAt(0)));
            // Locale.US keeps the lowercasing the same whatever the device language.
            if (part.length() > 1) sb.append(part.substring(1).toLowerCase(Locale.US));
        }
        return sb.toString();
    }
}
