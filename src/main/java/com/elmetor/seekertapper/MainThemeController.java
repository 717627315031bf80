/*
 * Restyles the main screen for the current theme by taking colors and drawables from ThemeManager
 * and setting them on views, either looked up by id or held as fields on MainActivity. applyTheme
 * is the entry point. It sets backgrounds, text colors, seek-bar tints and button backgrounds,
 * then calls the state-driven helpers for the panel, handle and pointer-style buttons and the
 * activity's own refresh hooks. The handle and pointer-style helpers share a three-way look:
 * locked (tinted fill with a gold stroke), active (gold text with an accent border) and idle
 * (muted text). In the Matrix theme it ends by walking the whole content tree and switching text
 * views to a monospace face.
 */
package com.elmetor.seekertapper;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class MainThemeController {
    /**
     * Restyles every themed part of the screen in one pass, so it can be called again after a
     * theme switch. Id lookups that find nothing are skipped by the helpers. activity.session,
     * mTap and mHandle are dereferenced without checks, so the activity must have set them first.
     */
    void applyTheme(MainActivity activity) {
            View scroll = activity.findViewById(R.id.scrollRoot);
            View root   = activity.findViewById(R.id.llRoot);

            // Background
            if (scroll instanceof ScrollView) ThemeManager.applyBackground(activity, (ScrollView) scroll);
            else if (scroll != null) scroll.setBackgroundColor(ThemeManager.bg(activity));
            // The inner layout is made transparent so the scroll view's background, which may be a
            // drawable rather than a flat color, shows through behind the cards.
            if (root != null) root.setBackgroundColor(Color.TRANSPARENT);

            // Header
            applyCardBg(activity, R.id.layoutWalletCard, ThemeManager.cardFeatured(activity));
            // Reads the two most used colors once and reuses them for the seek bars, the infinite
            // toggle and several labels below.
            int gold = ThemeManager.gold(activity), muted = ThemeManager.muted(activity);
            setTextColor(activity, R.id.tvMainAppName,   gold);
            setTextColor(activity, R.id.tvMainPageLabel, ThemeManager.muted(activity));
            if (activity.btnThemeToggle != null) { activity.btnThemeToggle.setTextColor(gold); activity.btnThemeToggle.setBackground(ThemeManager.btnSecondary(activity)); }

            // Card labels
            int cl = ThemeManager.cardLabel(activity);
            setTextColor(activity, R.id.tvWalletLabel, cl);
            setTextColor(activity, R.id.tvTapperSettingsLabel, cl);
            setTextColor(activity, R.id.tvTapCountLabel, cl);
            setTextColor(activity, R.id.tvDelayLabel, cl);
            setTextColor(activity, R.id.tvLoopLabel, cl);
            setTextColor(activity, R.id.tvControlsLabel, cl);

            // Card texts
            setTextColor(activity, R.id.tvSkrRate,  ThemeManager.dim(activity));
            setTextColor(activity, R.id.tvDelay,    muted);
            setTextColor(activity, R.id.tvTapLocation, ThemeManager.dim(activity));
            setTextColor(activity, R.id.tvTapCount, ThemeManager.gold(activity));
            setTextColor(activity, R.id.tvMainTapCredits, ThemeManager.gold(activity));
            setTextColor(activity, R.id.tvMainTimeBank,   ThemeManager.gold(activity));
            setTextColor(activity, R.id.tvTestResultsLabel, muted);
            setTextColor(activity, R.id.tvTestResultStatic, ThemeManager.dim(activity));
            // The wallet status is recolored only while no JWT is held; once one exists, its color
            // is left as it is and this pass does not touch it.
            if (!activity.session.hasJwt()) setTextColor(activity, R.id.tvWalletStatus, muted);
            applyCardBg(activity, R.id.tvTierBadge, ThemeManager.btnInCard(activity));

            // Seek bars
            if (activity.seekDelay != null) {
                // The delay bar gets a built oval thumb rather than a thumb tint. The other bars
                // below only have their thumbs tinted.
                activity.seekDelay.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
                // A new drawable is built on each call, so a theme change replaces the thumb color
                // rather than keeping the old one.
                GradientDrawable thumb = new GradientDrawable();
                // The thumb is 28dp square in both directions, converted to pixels for this device
                // by ScreenUtils.dp.
                thumb.setShape(GradientDrawable.OVAL); thumb.setColor(gold); thumb.setSize(ScreenUtils.dp(activity,28), ScreenUtils.dp(activity,28));
                activity.seekDelay.setThumb(thumb);
            }
            if (activity.seekPointerSize != null) {
                activity.seekPointerSize.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
                activity.seekPointerSize.setThumbTintList(android.content.res.ColorStateList.valueOf(gold));
            }
            if (activity.seekSprayRadius != null) {
                activity.seekSprayRadius.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
                activity.seekSprayRadius.setThumbTintList(android.content.res.ColorStateList.valueOf(gold));
            }
            if (activity.seekHandleDistance != null) {
                activity.seekHandleDistance.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
                activity.seekHandleDistance.setThumbTintList(android.content.res.ColorStateList.valueOf(gold));
            }
            if (activity.seekHandleSize != null) {
                activity.seekHandleSize.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
                activity.seekHandleSize.setThumbTintList(android.content.res.ColorStateList.valueOf(gold));
            }
            if (activity.seekFloaterOpacity != null) {
                activity.seekFloaterOpacity.setProgressTintList(android.content.res.ColorStateList.valueOf(gold));
                activity.seekFloaterOpacity.setThumbTintList(android.content.res.ColorStateList.valueOf(gold));
            }

            // Panel style buttons
            updatePanelStyleButtons(activity);

            // Wallet buttons
            applyCardBg(activity, R.id.btnAllowTapper, ThemeManager.btnInCard(activity));
            setTextColor(activity, R.id.btnAllowTapper, ThemeManager.gold(activity));
            setTextColor(activity, R.id.tvAllowTapperHint, ThemeManager.gold(activity));
            applyCardBg(activity, R.id.btnConnectWallet, ThemeManager.btnPrimary(activity));
            applyCardBg(activity, R.id.btnProfile, ThemeManager.btnInCard(activity));
            applyCardBg(activity, R.id.btnShop, ThemeManager.btnAmber(activity));
            applyCardBg(activity, R.id.btnLeaderboard, ThemeManager.btnInCard(activity));

            // Slot buttons
            activity.updateSlotButtons();

            // Flat buttons
            applyCardBg(activity, R.id.btnThemeToggle, ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnInfinite, ThemeManager.btnFlat(activity));
            applyCardBg(activity, R.id.btnBank, ThemeManager.btnFlat(activity));
            updatePanelStyleButtons(activity);
            // Pattern + style buttons
            applyCardBg(activity, R.id.btnPatternSniper, ThemeManager.btnFlat(activity));
            applyCardBg(activity, R.id.btnPatternShotgun, ThemeManager.btnFlat(activity));
            applyCardBg(activity, R.id.btnSprayFilled, ThemeManager.btnFlat(activity));
            applyCardBg(activity, R.id.btnSprayRing, ThemeManager.btnFlat(activity));
            applyCardBg(activity, R.id.btnSprayDirectional, ThemeManager.btnFlat(activity));

            // Handle controls section
            applyCardBg(activity, R.id.cardEnableControls, ThemeManager.cardDefault(activity));
            // Reapply all 8 handle buttons
            applyCardBg(activity, R.id.btnHandleN,  ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnHandleNE, ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnHandleE,  ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnHandleSE, ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnHandleS,  ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnHandleSW, ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnHandleW,  ThemeManager.btnSecondary(activity));
            applyCardBg(activity, R.id.btnHandleNW, ThemeManager.btnSecondary(activity));
            // Restyles the handle buttons held on the activity by selection state. For any button
            // field that is set, this replaces the plain secondary background applied just above
            // with a locked, active or idle drawable.
            updateHandleButtons(activity);

            // Gold text buttons
            setTextColor(activity, R.id.btnProfile, ThemeManager.gold(activity));
            setTextColor(activity, R.id.btnLeaderboard, ThemeManager.gold(activity));

            // Infinite button toggle state
            if (activity.btnInfinite != null) {
                // The infinite toggle has no background state here; only its text shows the loop
                // flag, gold when on and muted when off.
                activity.btnInfinite.setTextColor(activity.mTap.isInfiniteLoop() ? gold : muted);
            }
            // Bank button toggle state
            activity.onBankToggleRefresh();

            // Boost banner
            if (activity.tvBoostBanner != null) activity.tvBoostBanner.setBackground(ThemeManager.cardGold(activity));

            // Theme toggle button icon
            if (activity.btnThemeToggle != null) activity.btnThemeToggle.setText(ThemeManager.toggleIconEmoji(activity));

            // Balance row text colors
            activity.onBalanceRowRefresh();

            // Pointer style buttons
            updatePointerStyleButtons(activity);

            // Manager previews
            activity.mTap.refresh();
            activity.mHandle.refresh();

            // Matrix mode: apply monospace font to all visible text
            if (ThemeManager.isMatrix(activity)) {
                // android.R.id.content is the parent of the activity's layout, so the recursive
                // walk reaches every view the activity inflated.
                applyMonospaceToView(activity, activity.findViewById(android.R.id.content));
            }
    }
    /**
     * The label and style depend on OverlayService.sRunning as it stands at call time. Nothing
     * here watches that flag, so this must be called again after the overlay starts or stops for
     * the button to match.
     */
    void updatePanelStyleButtons(MainActivity activity) {
            if (activity.btnPanelClassic == null) return;
            boolean visible = OverlayService.sRunning;
            if (visible) {
                activity.btnPanelClassic.setText("HIDE CONTROLS");
                activity.btnPanelClassic.setBackground(ThemeManager.btnSecondary(activity));
                activity.btnPanelClassic.setTextColor(ThemeManager.muted(activity));
            } else {
                activity.btnPanelClassic.setText("SHOW CONTROLS");
                // While hidden, the button uses the amber call-to-action style with the theme's
                // on-accent text color, so it stands out as the action to take.
                activity.btnPanelClassic.setBackground(ThemeManager.btnAmber(activity));
                activity.btnPanelClassic.setTextColor(ThemeManager.textOnAccent(activity));
            }
    }
    /**
     * Marks the handle direction buttons and the orbit button by the handle's current angle and
     * orbit mode. A button is locked only when it is active and the activity is showing its
     * target.
     */
    void updateHandleButtons(MainActivity activity) {
            int gold = ThemeManager.gold(activity);
            int muted = ThemeManager.muted(activity);
            // The two arrays are parallel: angles[i] is the preset for btns[i], so N pairs with
            // 270, E with 0, S with 90 and W with 180.
            float[] angles = {270f, 315f, 0f, 45f, 90f, 135f, 180f, 225f};
            Button[] btns = { activity.btnHandleN, activity.btnHandleNE, activity.btnHandleE, activity.btnHandleSE,
                    activity.btnHandleS, activity.btnHandleSW, activity.btnHandleW, activity.btnHandleNW };
            boolean isOrbit = activity.mHandle.isOrbitModeActive();
            float currentAngle = activity.mHandle.getAngleDeg();
            // The bound of 8 matches the length of both arrays. Null buttons are skipped, so any
            // subset of the direction buttons may exist.
            for (int i = 0; i < 8; i++) {
                if (btns[i] == null) continue;
                // A direction button counts as active only outside orbit mode, and only when the
                // handle angle is within 1 degree of that button's preset, across 360. For example,
                // 44.5 selects SE (45) and 359.5 selects E (0).
                boolean isActive = !isOrbit && Math.abs(((currentAngle - angles[i]) % 360f + 540f) % 360f - 180f) < 1f;
                boolean isLocked = isActive && activity.showingTarget;
                applyHandleButtonStyle(activity, btns[i], isActive, isLocked, gold, muted);
            }
            if (activity.btnHandleOrbit == null) return;
            // A locked orbit gets its own highlight in the orbit color instead of gold. This sets
            // it apart from a locked direction.
            if (isOrbit && activity.showingTarget) {
                // Orbit-active highlight for a locked orbit
                int orbitColor = MainHandleController.CLR_ORBIT_ACTIVE;
                GradientDrawable lockedBg = new GradientDrawable();
                lockedBg.setCornerRadius(ThemeManager.btnRadius(activity));
                // The fill uses alpha 40 of 255 over the orbit color's RGB, giving a faint tint,
                // while the stroke carries the intensity-adjusted full color.
                lockedBg.setColor(Color.argb(40, Color.red(orbitColor), Color.green(orbitColor), Color.blue(orbitColor)));
                lockedBg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, orbitColor));
                activity.btnHandleOrbit.setTextColor(orbitColor);
                activity.btnHandleOrbit.setBackground(lockedBg);
            } else {
                // Outside a locked orbit, the orbit button counts as active whenever mHandle
                // reports the current angle as not a preset. A custom angle therefore lights it
                // even when orbit mode is off.
                boolean isActive = !activity.mHandle.isPresetAngle(currentAngle);
                boolean isLocked = isActive && activity.showingTarget;
                applyHandleButtonStyle(activity, activity.btnHandleOrbit, isActive, isLocked, gold, muted);
            }
    }
    /**
     * Styles the pointer-style buttons, whose array index stands for the saved style number. If
     * the stored style matches no index, no button is marked and all of them show muted.
     */
    void updatePointerStyleButtons(MainActivity activity) {
            int current = AppPrefs.getPointerStyle(activity);
            int gold = ThemeManager.gold(activity), muted = ThemeManager.muted(activity);
            for (int i = 0; i < activity.pointerStyleBtns.length; i++) {
                if (activity.pointerStyleBtns[i] == null) continue;
                boolean saved = (i == current);
                boolean locked = saved && activity.showingTarget;
                // Each button gets its own drawable, so setting the color or stroke on one does
                // not change the others.
                GradientDrawable bg = new GradientDrawable();
                bg.setCornerRadius(ThemeManager.btnRadius(activity));
                if (locked) {
                    bg.setColor(Color.argb(40, Color.red(gold), Color.green(gold), Color.blue(gold)));
                    bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, gold));
                    activity.pointerStyleBtns[i].setTextColor(gold);
                } else if (saved) {
                    bg.setColor(Color.TRANSPARENT);
                    bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, ThemeManager.borderAccent(activity)));
                    activity.pointerStyleBtns[i].setTextColor(gold);
                } else {
                    bg.setColor(Color.TRANSPARENT);
                    bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, ThemeManager.borderAccent(activity)));
                    activity.pointerStyleBtns[i].setTextColor(muted);
                }
                activity.pointerStyleBtns[i].setBackground(bg);
            }
    }
    /**
     * A two-state toggle style in a color chosen by the caller. Active uses a tinted fill at alpha
     * 50 with a stroke and text in c; inactive falls back to the accent border and muted text. A
     * null button is ignored.
     */
    void applyToggleBg(MainActivity activity, Button b, boolean active, int c) {
            if (b == null) return;
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(ThemeManager.btnRadius(activity));
            if (active) {
                bg.setColor(Color.argb(50,Color.red(c),Color.green(c),Color.blue(c)));
                bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, c));
                b.setTextColor(c);
            } else {
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, ThemeManager.borderAccent(activity)));
                b.setTextColor(ThemeManager.muted(activity));
            }
            b.setBackground(bg);
    }
    /**
     * Walks the tree depth first from v. TextView also covers its subclasses such as Button, so
     * button labels change too.
     */
    void applyMonospaceToView(Context context, View v) {
            if (v instanceof TextView) {
                ((TextView)v).setTypeface(Typeface.MONOSPACE);
                // Fake bold is added only in the Matrix theme. The flag is OR'd into the existing
                // paint flags, so repeated passes leave it set once and keep the other flags.
                if (ThemeManager.isMatrix(context)) {
                    ((TextView)v).setPaintFlags(((TextView)v).getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
                }
            }
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) applyMonospaceToView(context, vg.getChildAt(i));
            }
    }
    /**
     * Sets a background on the view with the given id and does nothing if the id is not found in
     * the current layout.
     */
    private void applyCardBg(MainActivity activity, int id, GradientDrawable bg) {
            View v = activity.findViewById(id); if (v != null) v.setBackground(bg);
    }
    /**
     * The instanceof check also rejects a null lookup, so ids missing from the layout or bound to
     * non-text views are ignored.
     */
    private void setTextColor(MainActivity activity, int id, int color) {
            View v = activity.findViewById(id); if (v instanceof TextView) ((TextView)v).setTextColor(color);
    }
    /**
     * Builds the locked, active or idle look shared by the handle buttons. Locked wins over
     * active, and b must be non-null because callers check it first.
     */
    private void applyHandleButtonStyle(MainActivity activity, Button b, boolean active, boolean locked,
                                             int gold, int muted) {
            GradientDrawable bg = new GradientDrawable();
            bg.setCornerRadius(ThemeManager.btnRadius(activity));
            if (locked) {
                // Alpha 40 matches the locked tint used by the orbit and pointer-style buttons, so
                // locked choices look the same across sections.
                bg.setColor(Color.argb(40, Color.red(gold), Color.green(gold), Color.blue(gold)));
                bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, gold));
                b.setTextColor(gold);
            } else if (active) {
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, ThemeManager.borderAccent(activity)));
                b.setTextColor(gold);
            } else {
                bg.setColor(Color.TRANSPARENT);
                bg.setStroke(ThemeManager.secondaryBorderPx(activity), ThemeManager.applyIntensity(activity, ThemeManager.borderAccent(activity)));
                b.setTextColor(muted);
            }
            b.setBackground(bg);
    }

    /**
     * The body is empty, so this call has no effect on the themed views.
     */
    public void register() {
    }

    public void unregister() {
    }

    /**
     * The body is empty; theme state is read live from ThemeManager and AppPrefs rather than
     * stored by this class.
     */
    public void savePrefs() {
    }

    public void loadPrefs() {
    }
}
