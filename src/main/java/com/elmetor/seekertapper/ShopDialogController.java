/*
 * Builds the shop's two modal dialogs entirely in code from ThemeManager colours. showError maps a
 * message to an icon, title and body by testing exact sentinel strings, prefixes and substrings in
 * a fixed order, and shows unknown text as-is under a generic title. showPurchaseSuccess turns
 * each non-blank line of a rewards text into a row with a coloured bar chosen by the line's
 * leading emoji. Both dialogs measure sizes in dp through ScreenUtils, size themselves to a share
 * of the screen width, and are not shown once the activity is finishing. The class holds no state,
 * so its stub lifecycle methods have nothing to do.
 */
package com.elmetor.seekertapper;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Success/error dialog builders for ShopActivity. */
public class ShopDialogController {

    // ── Callback ─────────────────────────────────────────────────────────────

    /** Empty callback interface. */
    public interface Callback {}

    // ── Lifecycle stubs ──────────────────────────────────────────────────────

    public void register()   {}
    public void unregister() {}
    public void refresh()    {}
    public void loadPrefs()  {}
    public void savePrefs()  {}

    // ── showError ─────────────────────────────────────────────────────────────

    /**
     * Shows a themed error dialog with icon, title, and a detailed message.
     * Special sentinel prefixes produce custom messages.
     */
    public void showError(ShopActivity activity, String msg) {
        // A null message becomes "Unknown error", which matches none of the tests and lands in the
        // generic branch.
        if (msg == null) msg = "Unknown error";
        // Default icon, kept by the branches that set none: encryption, unreadable response and
        // generic.
        String icon = "⚠️";
        String title;
        String body;

        // Tests run top to bottom and the first match wins; the text after the colon names the
        // wallet, e.g. "__NOT_INSTALLED__:Foo" gives the title "Foo Not Installed".
        if (msg.startsWith("__NOT_INSTALLED__:")) {
            String walletLabel = msg.substring("__NOT_INSTALLED__:".length());
            icon  = "📲";
            title = walletLabel + " Not Installed";
            body  = "Download " + walletLabel + " from the Play Store to use it for purchases.";
        } else if ("__FEE_PAYER_MISMATCH__".equals(msg)) {
            // Wallet returned a tx signed by a different account (fee payer ≠ logged-in account).
            icon  = "🔑";
            title = "Wrong Wallet Active";
            body  = "The transaction was signed by a different account than your logged-in wallet. " +
                    "Switch to the correct account in your wallet app and try again. Nothing was charged.";
        } else if ("__MWA_NOT_FOUND__".equals(msg)) {
            icon  = "📱";
            title = "Seeker Phone Required";
            body  = "Seed Vault and Mobile Wallet Adapter are available on Seeker devices only.";
        } else if ("TIMEOUT_MAY_HAVE_LANDED".equals(msg)) {
            // Sentinels compared with equals must match exactly, so any text appended to them
            // falls through to later branches.
            icon  = "⏳";
            title = "Transaction Submitted";
            body  = "Your payment was sent to the network. If your purchase doesn't appear in a moment, check your wallet before retrying.";
        } else if ("__TX_CANCELLED__".equals(msg)) {
            icon  = "✖️";
            title = "Transaction Cancelled";
            body  = "The transaction was cancelled in your wallet. Nothing was charged.";
        } else if (msg.startsWith("No deeplink session") ||
                   msg.startsWith("Missing wallet")       ||
                   msg.startsWith("Missing secret")       ||
                   msg.startsWith("Missing public")       ||
                   msg.startsWith("Not logged in")        ||
                   "Session expired, please log in again".equals(msg)) {
            // Reached by the exact message verify posts when no token is available, as well as by
            // the listed prefixes.
            icon  = "🔑";
            title = "Session Expired";
            body  = "Please return to the main screen and reconnect your wallet.";
        } else if (msg.startsWith("Wallet not responding")) {
            icon  = "📵";
            title = "Wallet Not Responding";
            body  = "Please open your wallet app and try again.";
        } else if (msg.startsWith("Blockhash error") ||
                   msg.startsWith("Failed to get blockhash")) {
            // Both blockhash prefixes share one network message.
            icon  = "🌐";
            title = "Network Error";
            body  = "Could not reach the Solana network. Check your connection and try again.";
        } else if ("TX encryption failed".equals(msg)) {
            title = "Encryption Error";
            body  = "An internal error occurred. Please try again.";
        } else if (msg.startsWith("Verify failed") || msg.startsWith("Verify error")) {
            // Fee payer wallet mismatch — transaction was signed by a different account.
            if (msg.contains("fee payer does not match") || msg.contains("403")) {
                // Any verify message that contains 403 lands here, e.g. "Verify failed (403): …";
                // a retryable "Verify pending (403): …" starts with neither prefix and goes on to
                // the later tests.
                icon  = "🔑";
                title = "Wrong Wallet Signed";
                body  = "The transaction was signed by a different wallet than your logged-in account. " +
                        "Your credits were not applied. If funds left your other wallet, note the " +
                        "transaction and contact support.";
            } else {
                // Other verify results, e.g. "Verify failed (500): …" or "Verify error: …" from an
                // exception, land here.
                icon  = "🔍";
                title = "Verification Failed";
                body  = "Payment may have landed but could not be confirmed. " +
                        "Check your wallet and credits before retrying.";
            }
        } else if ("No SKR token account found".equals(msg)) {
            // Exact text that executeBuy posts when the buyer's token account lookup returns
            // nothing.
            icon  = "💳";
            title = "No SKR Account";
            body  = "Your wallet doesn't have an SKR token account yet. " +
                    "Receive some SKR first to create one.";
        } else if (msg.startsWith("Could not read wallet")) {
            title = "Invalid Response";
            body  = "The wallet returned an unreadable response. Please try again.";
        } else if (msg.contains("not been authorized") || msg.contains("method and/or account")) {
            // Matched by substring anywhere in the message, and only after every earlier test has
            // failed.
            icon  = "👻";
            title = "Wrong Account in Phantom";
            body  = "Your logged-in wallet is not the active account in Phantom. " +
                    "Switch accounts in the Phantom app and try again. Nothing was charged.";
        } else {
            // Fallback that shows the raw message as the body, which is where a "Verify pending
            // (…)" message ends up unless its text matched the substring test.
            title = "Transaction Failed";
            body  = msg;
        }

        // Colours and the corner radius are fetched from ThemeManager on each call, not stored.
        int bg1          = ThemeManager.bg1(activity);
        int gold         = ThemeManager.gold(activity);
        int textColor    = ThemeManager.text(activity);
        int mutedColor   = ThemeManager.muted(activity);
        float radius     = ThemeManager.btnRadius(activity);

        // Root card
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 24), dp(activity, 28), dp(activity, 24), dp(activity, 20));
        GradientDrawable cardBg = new GradientDrawable();
        cardBg.setColor(bg1);
        cardBg.setCornerRadius(dp(activity, 18));
        card.setBackground(cardBg);

        // Icon
        TextView iconView = new TextView(activity);
        iconView.setText(icon);
        // Text sizes use sp, so they follow the user's font scale, while padding and margins use
        // dp.
        iconView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        iconView.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        iconLp.setMargins(0, 0, 0, dp(activity, 12));
        card.addView(iconView, iconLp);

        // Title
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        titleView.setTextColor(textColor);
        titleView.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleLp.setMargins(0, 0, 0, dp(activity, 10));
        card.addView(titleView, titleLp);

        // Body message
        TextView bodyView = new TextView(activity);
        bodyView.setText(body);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        bodyView.setTextColor(mutedColor);
        bodyView.setGravity(android.view.Gravity.CENTER);
        bodyView.setLineSpacing(0, 1.3f);
        LinearLayout.LayoutParams bodyLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bodyLp.setMargins(0, 0, 0, dp(activity, 24));
        card.addView(bodyView, bodyLp);

        // OK button
        TextView okButton = new TextView(activity);
        okButton.setText("Got it");
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        okButton.setTypeface(okButton.getTypeface(), Typeface.BOLD);
        okButton.setTextColor(android.graphics.Color.WHITE);
        okButton.setGravity(android.view.Gravity.CENTER);
        okButton.setPadding(0, dp(activity, 14), 0, dp(activity, 14));
        GradientDrawable btnBg = new GradientDrawable();
        btnBg.setColor(gold);
        btnBg.setCornerRadius(radius);
        okButton.setBackground(btnBg);
        card.addView(okButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Build and show dialog
        Dialog dialog = new Dialog(activity);
        // This must come before setContentView, since Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // The transparent window background lets the card's rounded corners show, and 0.5 dims
            // the screen behind.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }
        dialog.setContentView(card);
        if (dialog.getWindow() != null) {
            android.view.WindowManager.LayoutParams wlp =
                dialog.getWindow().getAttributes();
            // Width is set after the content, at 85% of the screen: a 1080 px wide display gives
            // 918 px.
            wlp.width = (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.85f);
            dialog.getWindow().setAttributes(wlp);
        }
        // The listener is attached once the dialog exists, because the lambda dismisses that
        // instance.
        okButton.setOnClickListener(v -> dialog.dismiss());
        // When the activity is finishing, the dialog is built but never shown.
        if (!activity.isFinishing()) dialog.show();
    }

    // ── showPurchaseSuccess ───────────────────────────────────────────────────

    public void showPurchaseSuccess(ShopActivity activity, String rewardsText) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Dims slightly more than the error dialog's 0.5.
            dialog.getWindow().setDimAmount(0.55f);
        }

        int bg1 = ThemeManager.bg1(activity);
        // The arcade theme draws the divider in the accent border colour, and other themes use the
        // plain border colour.
        int accent = ThemeManager.isArcade(activity) ? ThemeManager.borderAccent(activity) : ThemeManager.border(activity);
        int text = ThemeManager.text(activity);
        int gold = ThemeManager.gold(activity);
        int green = ThemeManager.green(activity);
        int purple = ThemeManager.purple(activity);
        int muted = ThemeManager.muted(activity);

        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(dp(activity, 24), dp(activity, 24), dp(activity, 24), dp(activity, 20));
        container.setBackground(makeRoundRect(bg1, dp(activity, 16)));
        // 88% of the screen width, e.g. 1080 px gives (int) 950.4 = 950 px, and setContentView
        // passes these params on to the dialog.
        container.setLayoutParams(new ViewGroup.LayoutParams(
            (int)(activity.getResources().getDisplayMetrics().widthPixels * 0.88f),
            ViewGroup.LayoutParams.WRAP_CONTENT));

        // Header: check + title
        LinearLayout headerRow = new LinearLayout(activity);
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        headerRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hlp.bottomMargin = dp(activity, 14);
        headerRow.setLayoutParams(hlp);

        TextView check = new TextView(activity);
        check.setText("✓");
        check.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        check.setGravity(android.view.Gravity.CENTER);
        check.setTextColor(android.graphics.Color.WHITE);
        check.setBackground(makeCircle(gold));
        LinearLayout.LayoutParams chlp = new LinearLayout.LayoutParams(dp(activity, 30), dp(activity, 30));
        chlp.rightMargin = dp(activity, 10);
        check.setLayoutParams(chlp);
        headerRow.addView(check);

        TextView titleText = new TextView(activity);
        titleText.setText("Purchase Complete");
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleText.setTextColor(text);
        titleText.setTypeface(null, android.graphics.Typeface.BOLD);
        headerRow.addView(titleText);
        container.addView(headerRow);

        // Divider
        View divider = new View(activity);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 1));
        dlp.bottomMargin = dp(activity, 14);
        divider.setLayoutParams(dlp);
        divider.setBackgroundColor(accent);
        container.addView(divider);

        // Rewards
        LinearLayout rewardsBlock = new LinearLayout(activity);
        rewardsBlock.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams rblp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rblp.bottomMargin = dp(activity, 22);
        rewardsBlock.setLayoutParams(rblp);

        // rewardsText must be non-null; each non-blank line becomes one row, e.g. "⚡ 500\n\n🎁
        // Bonus" gives two rows with the blank middle line skipped.
        for (String line : rewardsText.split("\n")) {
            if (line.trim().isEmpty()) continue;
            LinearLayout itemRow = new LinearLayout(activity);
            itemRow.setOrientation(LinearLayout.HORIZONTAL);
            itemRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams ilp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ilp.bottomMargin = dp(activity, 8);
            itemRow.setLayoutParams(ilp);

            View colorBar = new View(activity);
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(dp(activity, 3), dp(activity, 28));
            clp.rightMargin = dp(activity, 10);
            colorBar.setLayoutParams(clp);
            // Gold is both the default and the ⚡ colour, and the prefix test reads the untrimmed
            // line, so a line with a leading space gets gold.
            int barColor = gold;
            if (line.startsWith("⚡"))      barColor = gold;
            else if (line.startsWith("⛽"))  barColor = green;
            else if (line.startsWith("🏎"))  barColor = purple;
            else if (line.startsWith("🎁"))  barColor = green;
            else if (line.startsWith("💳"))  barColor = muted;
            colorBar.setBackgroundColor(barColor);
            itemRow.addView(colorBar);

            TextView lineText = new TextView(activity);
            // Only the displayed text is trimmed.
            lineText.setText(line.trim());
            lineText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            lineText.setTextColor(text);
            lineText.setTypeface(null, android.graphics.Typeface.BOLD);
            // Zero width with weight 1 lets the text fill whatever width the 3 dp bar and its
            // margin leave.
            lineText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            itemRow.addView(lineText);
            rewardsBlock.addView(itemRow);
        }
        container.addView(rewardsBlock);

        // Single OK button
        TextView ok = new TextView(activity);
        ok.setText("OK");
        ok.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        ok.setTextColor(android.graphics.Color.WHITE);
        ok.setTypeface(null, android.graphics.Typeface.BOLD);
        ok.setBackground(makeRoundRect(gold, dp(activity, 12)));
        ok.setGravity(android.view.Gravity.CENTER);
        ok.setLayoutParams(new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(activity, 48)));
        ok.setOnClickListener(v -> dialog.dismiss());
        container.addView(ok);

        // The container's own params are passed, so the 88% width is kept.
        dialog.setContentView(container, container.getLayoutParams());
        if (!activity.isFinishing()) dialog.show();
    }

    // ── Drawable helpers ──────────────────────────────────────────────────────

    private static GradientDrawable makeRoundRect(int color, int radiusPx) {
        // Corner radius is in pixels, so callers convert it with dp first.
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        return d;
    }

    private static GradientDrawable makeCircle(int color) {
        // The oval shows as a circle because the check view is given equal 30 dp width and height.
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    // ── Utils ─────────────────────────────────────────────────────────────────

    private static int dp(ShopActivity activity, int dp) {
        // Every size in both dialogs passes through this one ScreenUtils conversion.
        return ScreenUtils.dp(activity, dp);
    }
}
