/*
 * Runs the shop screen, where a user picks turbo time, tap packs and licence upgrades, pays
 * through a wallet app and sees the result. ShopActivity keeps all selection state in
 * package-visible fields; ShopRenderer draws from those fields, ShopMath prices them, and
 * ShopSgtController and ShopBuyController do the network and wallet work and report back through
 * the two Callback interfaces. A purchase runs handleBuy, then ShopBuyController.executeBuy, then
 * the wallet app, then onNewIntent with a result URI, then a delayed verify, then onVerified and
 * finally purchaseSuccess, which applies the end-state values and then replaces them with a server
 * status refresh. Static fields carry the theme-switch flag and the border values across
 * recreate().
 */
package com.elmetor.seekertapper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;

import com.google.android.material.slider.Slider;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both controller callbacks, so the SGT and buy controllers read the token, wallet key
 * and SKR rate from this activity and push their results back into its views and state.
 */
public class ShopActivity extends ComponentActivity
        implements ShopSgtController.Callback, ShopBuyController.Callback {

    /**
     * Intent extra keys read by loadFromIntent; credits arrive in µTaps and time credits in
     * seconds.
     */
    public static final String EXTRA_WALLET_PUBKEY = "wallet_pubkey";
    public static final String EXTRA_AUTH_TOKEN    = "auth_token";
    public static final String EXTRA_TIER          = "tier";
    public static final String EXTRA_CREDITS       = "credits";
    public static final String EXTRA_TIME_CREDITS  = "time_credits";

    /**
     * Both default to empty rather than null; onCreate fills them from SessionManager when the
     * activity is launched straight from a wallet result URI and the extras were missing.
     */
    String walletPubkey = "";
    String authToken = "";

    // Discount token
    boolean discountTokenActive = false;
    /**
     * Filled from the badges request in onCreate, and lowered by one, never below zero, after a
     * discounted purchase succeeds.
     */
    int discountTokenCount = 0;

    /**
     * Indexed by ownedTier: 0 to 4 are the plain tiers and 5 to 8 their SGT counterparts, so index
     * 6 is "sgt_golden" and index 2 is "golden", four apart. handleBuy's +4 cart shift and
     * purchaseSuccess's lookup both rely on this order.
     */
    static final String[] TIER_NAMES  = {"free", "premium", "golden", "platinum", "diamond", "sgt_premium",
            "sgt_golden", "sgt_platinum", "sgt_diamond"};

    /**
     * Five entries each, one per plain tier from free to diamond, unlike the nine entries of
     * TIER_NAMES.
     */
    static final String[] TIER_DELAYS = {"400ms", "200ms", "50ms", "10ms", "0.1ms"};
    static final String[] TIER_HITS   = {"3", "5", "17", "54", "189"};
    static final double SOL_USD = 90.0;  // static fallback (front-load display only)
    /**
     * Holds 4000 until applySkrRate receives the cached or fetched rate; a failed fetch leaves it
     * at that value.
     */
    double solToSkr = 4000;               // live rate — updated in applySkrRate

    /**
     * Tap pack sizes in millions of taps, paired by index with PACK_SOL; both arrays have 21
     * entries, and packSlideIdx picks the pair, so index 8 is 0.1 M taps for 0.02 SOL.
     */
    static final double[] PACK_M = new double[]{
            0.005, 0.0075, 0.01, 0.015, 0.02, 0.03, 0.05, 0.075,
            0.1, 0.15, 0.2, 0.3, 0.5, 0.75, 1.0, 1.5, 2.0, 2.5, 3.0, 4.0, 5.0
    };
    /**
     * SOL price of each pack in PACK_M at the same index; the two arrays must keep the same length
     * and order.
     */
    static final double[] PACK_SOL = new double[]{
            0.001, 0.0015, 0.0021, 0.0034, 0.005, 0.0076, 0.0097, 0.013,
            0.02, 0.029, 0.037, 0.052, 0.082, 0.12, 0.15, 0.21, 0.27, 0.37,
            0.56, 0.79, 1.00
    };
    /**
     * Combo discount percent indexed by the number of cart items: one item gets 0, two items get 5
     * and three items get 10. A cart holds at most three items, so handleBuy never reads past the
     * end.
     */
    static final int[] COMBO_DISC = new int[]{0, 0, 5, 10};

    // Currency
    String curr = "sol";

    // State
    boolean turboActive = false;
    /**
     * Whether each product is currently in the cart; handleBuy adds only active products, and
     * purchaseSuccess clears both flags.
     */
    boolean packActive  = false;
    /**
     * -1 means no licence is selected; otherwise it is a plain tier index that togLicense only
     * accepts above the owned base tier.
     */
    int selLicenseTier  = -1;
    /**
     * Index into TIER_NAMES; purchaseSuccess and the SGT callbacks only ever raise it, while the
     * server refresh after a purchase may set it to whatever the server reports.
     */
    int ownedTier       = 0;
    // True if the user owns an SGT license (sgt_premium..sgt_diamond), set from the
    // loaded tier string.
    boolean sgtOwner = false;
    /**
     * Speed slider position; togTurbo forces it to 0 while turbo is in the cart.
     */
    int simSpdV         = 0;
    /**
     * Either "real" or "math", as chosen by setSpdMode; ShopMath.effectiveTphM receives it.
     */
    String spdMode      = "real";
    /**
     * Tap credits in millions, i.e. µTaps divided by 1,000,000; 2,500,000 µTaps is stored as 2.5.
     */
    double currentCreditsM = 0;
    String turboMode    = "live";
    /**
     * Time bank balance in seconds; shown as hours and minutes, or as a dash when zero.
     */
    long timeBankSec    = 0;
    /**
     * Boost expiry as a long mirrored under "boost_expires_at" in the app prefs and in
     * SessionManager.
     */
    long boostExpiresAt = 0;

    /**
     * Raw slider positions; turboSlideH feeds ShopMath.getTurboHours and packSlideIdx indexes the
     * PACK arrays. Both survive a theme switch through saveUiState.
     */
    int turboSlideH = 0;
    int packSlideIdx = 0;

    WalletAuthHelper walletHelper;
    ShopRenderer renderer;
    ShopSgtController mSgtCtrl;
    ShopBuyController mBuyCtrl;
    ShopDialogController mDialogCtrl;

    // Theme colors (set once in resolveThemeColors, used by renderer)
    boolean isLight;
    /**
     * Filled once by resolveThemeColors before any view is bound; applyCardThemes may later
     * replace cBorder with the accent colour for the arcade theme.
     */
    int cBg, cBg1, cBg2, cBg3, cBorder, cText, cMuted, cDim, cGold, cPurple, cGreen, cRed, cBlue;

    // View references
    TextView tvShopTapsVal, tvShopTimeBankVal, tvShopSkrRate;
    TextView btnCurrSol, btnCurrSkr;
    TextView btnModeLive, btnModeBank, tvModeDesc;
    View cardDiamondTurbo, cardBuyWith;
    TextView tvDtTitle, tvDtSub;
    View cardTurbo;
    TextView tvTurboMain, tvTurboPhr, tvTurboUsd, tvTurboBonus;
    ViewGroup llTurboPriceStack;
    TextView tvTurboBankBalance, tvTurboCoverage;
    View layoutTurboActive;
    TextView tvTurboActiveUntil, btnTurboToggle;
    View seekTurbo;
    View cardPack;
    TextView tvPackMain, tvPackPerB, tvPackRunTime, tvPackBonus, tvPackCoverage, btnPackToggle;
    ViewGroup llPackPriceStack;
    View seekPack;
    TextView tvSpdDelay, tvSpdTph, tvSpdLocked;
    TextView btnSpdReal, btnSpdMath, tvSpdSub;
    View seekSpd;
    ViewGroup layoutSkrBanner, llLicenseTable;
    TextView btnClaimSkr, btnBuy, tvAppVersion;
    View layoutLicenseSummary;
    TextView tvLsLabel, tvLsPrice, tvLicenceTitle;
    View cardDiamondOwned, cardLicenseOuter;
    View layoutBundle;
    ViewGroup llBundleLines, llBundleTotalRows;
    TextView tvDiscVal, tvBundleNote;
    // "YOUR BILLING OVERVIEW" rows
    View layoutBillingOverview;
    ViewGroup llBillingRows;

    /**
     * Converts density-independent pixels to pixels for this activity's screen, used when sizing
     * views built in code such as the SGT spinner.
     */
    int dp(int dp) {
        return ScreenUtils.dp(this, dp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This flag is static so that it outlives recreate(). It is cleared on every create, so
        // that only the stop of the instance being replaced by a theme switch skips the border
        // restore. A create that follows a theme switch keeps the originals recorded before it.
        boolean themeSwitched = sRecreating;
        sRecreating = false;
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(ThemeManager.themeResId(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        // Resolve theme colors and initialize collaborators
        resolveThemeColors();
        walletHelper = new WalletAuthHelper(this);
        renderer = new ShopRenderer(this);
        mSgtCtrl = new ShopSgtController(this);
        // The buy controller gets the application context, not the activity, together with this
        // activity as its callback.
        mBuyCtrl = new ShopBuyController(getApplicationContext(), this, walletHelper);
        mDialogCtrl = new ShopDialogController();

        bindViews();
        View shopScrollRoot = findViewById(R.id.shopScrollRoot);
        View shopLlRoot = findViewById(R.id.shopLlRoot);
        // A ScrollView root gets ThemeManager's background; any other root type gets the plain
        // background colour, and the inner layout is made transparent so that background shows
        // through.
        if (shopScrollRoot instanceof ScrollView) {
            // Background via ThemeManager (not hardcoded)
            ThemeManager.applyBackground(this, (ScrollView) shopScrollRoot);
        } else if (shopScrollRoot != null) {
            shopScrollRoot.setBackgroundColor(ThemeManager.bg(this));
        }
        if (shopLlRoot != null) shopLlRoot.setBackgroundColor(Color.TRANSPARENT);
        renderer.applyTheme();
        applyCardThemes();
        // loadFromIntent needs the bound views, since it writes the balance texts straight away.
        loadFromIntent();
        setListeners();

        // Restore UI state saved before a theme switch
        restoreUiState();
        ((Slider) seekTurbo).setValue(turboSlideH);
        ((Slider) seekPack).setValue(packSlideIdx);

        renderAll();
        // A rate already cached by the wallet controller is applied at once; only without one does
        // a network fetch start.
        if (MainWalletController.sCachedSkrRate > 0) {
            applySkrRate(MainWalletController.sCachedSkrRate);
        } else {
            fetchSkrRate();
        }

        // Load badges from server if authenticated
        if (authToken != null && !authToken.isEmpty()) {
            ApiClient apiClient = new ApiClient();
            // The callback may arrive off the UI thread, so rendering is posted with
            // runOnUiThread; a count of zero causes no re-render, and errors are ignored.
            apiClient.getBadges(authToken, new ApiClient.GetBadgesCallback() {
                @Override
                public void onSuccess(JSONArray badges, int discountTokenCount, int viewTransitionCount) {
                    ShopActivity.this.discountTokenCount = discountTokenCount;
                    if (discountTokenCount > 0) {
                        runOnUiThread(() -> renderAll());
                    }
                }

                @Override
                public void onError(String error) {}
            });
        }

        // Save original borders for restore on exit without saving
        if (!themeSwitched) {
            savedPrimaryBorderDp = AppPrefs.getPrimaryBorderDp(this);
            savedSecondaryBorderDp = AppPrefs.getSecondaryBorderDp(this);
            savedBorderIntensity = AppPrefs.getBorderIntensity(this);
        }

        // The launch Intent may carry a wallet result URI; handle it as onNewIntent would.
        Uri shopIntentData = getIntent() != null ? getIntent().getData() : null;
        // The session's token and key fill in only empty values, and then the URI is handled
        // exactly as a later wallet return would be.
        if (shopIntentData != null && "seekertapper".equals(shopIntentData.getScheme())) {
            SessionManager sm = new SessionManager(this);
            if (authToken == null || authToken.isEmpty()) authToken = sm.getJwt();
            if (walletPubkey == null || walletPubkey.isEmpty()) walletPubkey = sm.getPubkey();
            onNewIntent(getIntent());
        }
    }

    // ── Border preview: remember values on entry, restore them on stop ──

    // Static, like sRecreating, so the originals outlive a theme switch's recreate().
    private static int savedPrimaryBorderDp;
    /**
     * Written in onCreate, except after a theme switch, and written back to AppPrefs in onStop.
     */
    private static int savedSecondaryBorderDp;
    private static int savedBorderIntensity;
    /**
     * Set true by the theme button just before recreate(); onStop of the old instance and onCreate
     * of the new one read it.
     */
    private static boolean sRecreating = false;

    @Override
    protected void onResume() {
        // A transaction still marked pending means the wallet has not yet returned its URI, so its
        // state is reset here; only otherwise does a saved verify from an earlier run get resumed.
        super.onResume();
        // A wallet transaction still in flight: reset its state; the result URI
        // arrives through onNewIntent().
        if (WalletAuthHelper.isTxPending()) {
            WalletAuthHelper.resetTxState();
        } else {
            // Resume any pending verify
            mBuyCtrl.resumePendingVerify();
        }
    }

    @Override
    protected void onStop() {
        // Each stop that is not a theme switch writes the remembered border values back, which
        // undoes any preview made on this screen, including when the app is only sent to the
        // background.
        super.onStop();
        if (sRecreating) return; // theme switch — keep preview values
        // Restore border values to what was active before entering Shop
        AppPrefs.savePrimaryBorderDp(this, savedPrimaryBorderDp);
        AppPrefs.saveSecondaryBorderDp(this, savedSecondaryBorderDp);
        AppPrefs.saveBorderIntensity(this, savedBorderIntensity);
    }

    /**
     * Copies every palette colour into fields once, so the renderer reads fields instead of asking
     * ThemeManager each time.
     */
    private void resolveThemeColors() {
        isLight = ThemeManager.isLight(this);
        cBg = ThemeManager.bg(this); cBg1 = ThemeManager.bg1(this);
        cBg2 = ThemeManager.bg2(this); cBg3 = ThemeManager.bg3(this);
        cBorder = ThemeManager.border(this);
        cText = ThemeManager.text(this); cMuted = ThemeManager.muted(this);
        cDim = ThemeManager.dim(this); cGold = ThemeManager.gold(this);
        cPurple = ThemeManager.purple(this); cGreen = ThemeManager.green(this);
        cRed = ThemeManager.red(this); cBlue = ThemeManager.blue(this);
    }

    /**
     * Looks up every view the renderer and listeners use. Title and navigation views are
     * null-checked, while most others are used later without checks, so the layout must contain
     * them.
     */
    private void bindViews() {
        // Title + SKR rate ticker
        TextView tvShopAppName = findViewById(R.id.tvShopAppName);
        TextView shopLabel = findViewById(R.id.shopShopLabel);
        tvShopSkrRate = findViewById(R.id.tvShopSkrRate);
        if (tvShopAppName != null) tvShopAppName.setTextColor(cGold);
        if (shopLabel != null) shopLabel.setTextColor(cText);
        if (tvShopSkrRate != null) tvShopSkrRate.setTextColor(cText);

        // Back / theme
        TextView btnBack = findViewById(R.id.btnShopBack);
        if (btnBack != null) {
            btnBack.setBackground(ThemeManager.btnSecondary(this));
            btnBack.setTextColor(cGold);
        }
        TextView btnTheme = findViewById(R.id.btnShopTheme);
        if (btnTheme != null) {
            btnTheme.setText(ThemeManager.toggleIconEmoji(this));
            btnTheme.setTextColor(cGold);
            btnTheme.setBackground(ThemeManager.btnSecondary(this));
        }

        // Balance
        tvShopTapsVal = findViewById(R.id.tvShopTapsVal);
        tvShopTimeBankVal = findViewById(R.id.tvShopTimeBankVal);

        // Currency
        btnCurrSol = findViewById(R.id.btnCurrSol);
        btnCurrSkr = findViewById(R.id.btnCurrSkr);

        // Turbo mode
        btnModeLive = findViewById(R.id.btnModeLive);
        btnModeBank = findViewById(R.id.btnModeBank);
        tvModeDesc = findViewById(R.id.tvModeDesc);
        cardDiamondTurbo = findViewById(R.id.cardDiamondTurbo);
        tvDtTitle = findViewById(R.id.tvDtTitle);
        tvDtSub = findViewById(R.id.tvDtSub);
        cardTurbo = findViewById(R.id.cardTurbo);
        tvTurboMain = findViewById(R.id.tvTurboMain);
        llTurboPriceStack = findViewById(R.id.llTurboPriceStack);
        tvTurboPhr = findViewById(R.id.tvTurboPhr);
        tvTurboUsd = findViewById(R.id.tvTurboUsd);
        tvTurboBonus = findViewById(R.id.tvTurboBonus);
        tvTurboBankBalance = findViewById(R.id.tvTurboBankBalance);
        tvTurboCoverage = findViewById(R.id.tvTurboCoverage);
        layoutTurboActive = findViewById(R.id.layoutTurboActive);
        tvTurboActiveUntil = findViewById(R.id.tvTurboActiveUntil);
        btnTurboToggle = findViewById(R.id.btnTurboToggle);
        seekTurbo = findViewById(R.id.seekTurbo);

        // Pack
        cardPack = findViewById(R.id.cardPack);
        tvPackMain = findViewById(R.id.tvPackMain);
        llPackPriceStack = findViewById(R.id.llPackPriceStack);
        tvPackPerB = findViewById(R.id.tvPackPerB);
        tvPackRunTime = findViewById(R.id.tvPackRunTime);
        tvPackBonus = findViewById(R.id.tvPackBonus);
        tvPackCoverage = findViewById(R.id.tvPackCoverage);
        btnPackToggle = findViewById(R.id.btnPackToggle);
        seekPack = findViewById(R.id.seekPack);

        // Upgrade
        tvSpdDelay = findViewById(R.id.tvSpdDelay);
        tvSpdTph = findViewById(R.id.tvSpdTph);
        tvSpdLocked = findViewById(R.id.tvSpdLocked);
        btnSpdReal = findViewById(R.id.btnSpdReal);
        btnSpdMath = findViewById(R.id.btnSpdMath);
        seekSpd = findViewById(R.id.seekSpd);
        tvSpdSub = findViewById(R.id.tvSpdSub);

        // SGT
        layoutSkrBanner = findViewById(R.id.layoutSkrBanner);
        btnClaimSkr = findViewById(R.id.btnClaimSkr);

        // License
        llLicenseTable = findViewById(R.id.llLicenseTable);
        layoutLicenseSummary = findViewById(R.id.layoutLicenseSummary);
        tvLsLabel = findViewById(R.id.tvLsLabel);
        tvLsPrice = findViewById(R.id.tvLsPrice);
        tvLicenceTitle = findViewById(R.id.tvLicenceTitle);
        cardDiamondOwned = findViewById(R.id.cardDiamondOwned);
        cardLicenseOuter = findViewById(R.id.cardLicenseOuter);

        // Buy
        cardBuyWith = findViewById(R.id.cardBuyWith);
        layoutBundle = findViewById(R.id.layoutBundle);
        llBundleLines = findViewById(R.id.llBundleLines);
        llBundleTotalRows = findViewById(R.id.llBundleTotalRows);
        tvDiscVal = findViewById(R.id.tvDiscVal);
        tvBundleNote = findViewById(R.id.tvBundleNote);
        btnBuy = findViewById(R.id.btnBuy);

        // Billing overview
        layoutBillingOverview = findViewById(R.id.layoutBillingOverview);
        llBillingRows = findViewById(R.id.llBillingRows);

        // Version
        tvAppVersion = findViewById(R.id.tvAppVersion);
    }

    /**
     * A missing wallet key or token becomes an empty string. A null tier still goes through
     * Tier.fromString, and its SGT flag is false.
     */
    private void loadFromIntent() {
        Intent intent = getIntent();
        walletPubkey = intent.getStringExtra(EXTRA_WALLET_PUBKEY) != null ? intent.getStringExtra(EXTRA_WALLET_PUBKEY) : "";
        authToken = intent.getStringExtra(EXTRA_AUTH_TOKEN) != null ? intent.getStringExtra(EXTRA_AUTH_TOKEN) : "";
        String tier = intent.getStringExtra(EXTRA_TIER);
        ownedTier = tierIdToIndex(tier);
        // Remember the SGT flag separately for license pricing / grid locking.
        sgtOwner = tier != null && tier.toLowerCase().startsWith("sgt_");
        // Credits are divided into millions and the label shows the rounded value, so 2,500,000
        // µTaps becomes 2.5 and is displayed through fmtM(3).
        currentCreditsM = intent.getLongExtra(EXTRA_CREDITS, 0) / 1_000_000.0;
        timeBankSec = intent.getLongExtra(EXTRA_TIME_CREDITS, 0);
        // A failure reading the stored boost expiry is ignored and leaves it at 0.
        try {
            SharedPreferences prefs = AppPrefs.app(this);
            boostExpiresAt = prefs.getLong("boost_expires_at", 0);
        } catch (Exception ignored) {}
        tvShopTapsVal.setText(renderer.fmtM(Math.round(currentCreditsM)));
        tvShopTimeBankVal.setText(timeBankSec > 0 ? renderer.fmtSecHrMin(timeBankSec) : "—");
    }

    /**
     * Maps a tier id string to its TIER_NAMES-style index through Tier's cart index.
     */
    static int tierIdToIndex(String tierId) {
        return Tier.fromString(tierId).cartIndex();
    }

    /**
     * Reads the flag stored from the tier string rather than checking ownedTier's range.
     */
    boolean isSgtTier() { return sgtOwner; }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data = intent.getData();
        // Only URIs with the app's own "seekertapper" scheme are handled; anything else is
        // ignored.
        if (data == null || !"seekertapper".equals(data.getScheme())) return;

        SessionManager sm = new SessionManager(this);
        // Check for error callback from the wallet
        if (data.getQueryParameter("errorCode") != null) {
            final String errorMsg = data.getQueryParameter("errorMessage");
            runOnUiThread(() -> mDialogCtrl.showError(this, errorMsg != null ? errorMsg : "__TX_CANCELLED__"));
            sm.clearPendingTxCart();
            return;
        }

        String txSig = WalletAuthHelper.extractTxSignatureFromUri(data, this);
        // The two sentinel values produce different user-facing messages and are
        // never treated as a valid tx signature.
        if ("__FEE_PAYER_MISMATCH__".equals(txSig)) {
            runOnUiThread(() -> mDialogCtrl.showError(this, "__FEE_PAYER_MISMATCH__"));
            sm.clearPendingTxCart();
            return;
        }
        // Unlike the other failures, this case keeps the pending cart so that a later attempt can
        // still verify the payment.
        if ("__UNREADABLE__".equals(txSig)) {
            runOnUiThread(() -> mDialogCtrl.showError(this,
                    "Could not read the wallet's response. If you approved a payment, it is being retried."));
            return;
        }
        if (txSig == null) {
            runOnUiThread(() -> mDialogCtrl.showError(this, "Could not read wallet response"));
            sm.clearPendingTxCart();
            return;
        }

        // The pending cart is read and cleared in one go, so a duplicate delivery of the same URI
        // finds no cart and only shows the waiting toast.
        String cartJson = sm.getPendingTxCart();
        sm.clearPendingTxCart();
        // Saving the signature with its cart lets onResume's resumePendingVerify finish the job if
        // the activity dies during the 2000 ms delay before verify.
        if (cartJson != null) {
            // Save durably to SharedPreferences so the verify can be resumed on a later onResume()
            AppPrefs.savePendingTx(this, txSig, cartJson);
            // Small delay before verifying the transaction
            new Handler(Looper.getMainLooper()).postDelayed(() -> mBuyCtrl.verify(cartJson, txSig), 2000);
        } else {
            runOnUiThread(() -> Toast.makeText(this, "Payment sent — waiting for confirmation", Toast.LENGTH_LONG).show());
        }
    }

    // ── Logic helpers ──

    boolean isDiamondOrAbove() { return ShopMath.isDiamondOrAbove(ownedTier); }

    // Full refresh; for diamond and above the turbo cards are hidden.
    void renderAll() {
        // The renderer draws every section first; the diamond check runs after it so the two turbo
        // cards stay hidden even if the renderer showed them.
        renderer.renderAll();
        if (isDiamondOrAbove()) {
            if (cardTurbo != null) cardTurbo.setVisibility(View.GONE);
            if (cardDiamondTurbo != null) cardDiamondTurbo.setVisibility(View.GONE);
        }
    }

    // ── License pricing (delegates to ShopMath) ──

    static int baseTierIdx(int tier) { return ShopMath.baseTierIdx(tier); }

    /**
     * Both arguments are base tier indices, as buildCartSummary passes them.
     */
    int bonusTapsForUpgrade(int fromTier, int toTier) { return ShopMath.bonusTapsForUpgrade(fromTier, toTier); }

    /**
     * Price depends on the owned tier and on SGT ownership as well as on the target tier, so it
     * changes after an upgrade or SGT verification.
     */
    double licenseSolForTier(int tierIdx) { return ShopMath.licenseSolForTier(tierIdx, ownedTier, sgtOwner); }

    /**
     * Writes the selections under their own prefs file so that the new instance created by a theme
     * switch can restore them; credits and tier come from the intent again instead.
     */
    private void saveUiState() {
        getSharedPreferences("shop_ui_state", MODE_PRIVATE).edit()
            .putString("curr", curr)
            .putBoolean("turboActive", turboActive)
            .putBoolean("packActive", packActive)
            .putInt("selLicenseTier", selLicenseTier)
            .putInt("turboSlideH", turboSlideH)
            .putInt("packSlideIdx", packSlideIdx)
            .putString("turboMode", turboMode)
            .apply();
    }

    private void restoreUiState() {
        SharedPreferences prefs = getSharedPreferences("shop_ui_state", MODE_PRIVATE);
        // Without a saved "curr" key nothing was stored by a theme switch, so the defaults stay.
        if (!prefs.contains("curr")) return;
        curr = prefs.getString("curr", "sol");
        turboActive = prefs.getBoolean("turboActive", false);
        packActive = prefs.getBoolean("packActive", false);
        selLicenseTier = prefs.getInt("selLicenseTier", -1);
        turboSlideH = prefs.getInt("turboSlideH", 0);
        packSlideIdx = prefs.getInt("packSlideIdx", 0);
        turboMode = prefs.getString("turboMode", "live");
        // Clearing after reading makes the restore one-shot: a later normal launch starts with an
        // empty cart.
        prefs.edit().clear().apply();
    }

    // ── Listeners ──

    private void setListeners() {
        findViewById(R.id.btnShopBack).setOnClickListener(v -> finish());
        View shopThemeBtn = findViewById(R.id.btnShopTheme);
        if (shopThemeBtn != null) shopThemeBtn.setOnClickListener(v -> {
            // The state is saved and the flag set before recreate(), because the old instance's
            // onStop and the new instance's onCreate both run after this call.
            saveUiState();
            sRecreating = true;
            ThemeManager.toggle(this);
            recreate();
        });
        btnCurrSol.setOnClickListener(v -> setCurr("sol"));
        btnCurrSkr.setOnClickListener(v -> setCurr("skr"));
        btnModeLive.setOnClickListener(v -> setTurboMode("live"));
        btnModeBank.setOnClickListener(v -> setTurboMode("bank"));
        btnTurboToggle.setOnClickListener(v -> togTurbo());
        btnPackToggle.setOnClickListener(v -> togPack());
        btnSpdReal.setOnClickListener(v -> setSpdMode("real"));
        btnSpdMath.setOnClickListener(v -> setSpdMode("math"));

        btnClaimSkr.setOnClickListener(v -> mSgtCtrl.startCheck());

        btnBuy.setOnClickListener(v -> handleBuy());

        ((Slider) seekTurbo).addOnChangeListener((slider, value, fromUser) -> {
            turboSlideH = (int) value;
            renderer.renderTurboCard(); renderer.updateFuelMarker(); renderer.updateBundle();
        });
        ((Slider) seekPack).setLabelFormatter(value -> {
            int idx = (int) value;
            idx = Math.max(0, Math.min(PACK_M.length - 1, idx));
            return ShopFormatter.fmtM(PACK_M[idx]);
        });
        ((Slider) seekPack).addOnChangeListener((slider, value, fromUser) -> {
            // Each slider listener stores the integer position and then redraws only the views
            // that depend on it.
            packSlideIdx = (int) value;
            renderer.renderPackCard(); renderer.renderPackRunTime(); renderer.updateBundle();
        });
        ((Slider) seekSpd).addOnChangeListener((slider, value, fromUser) -> {
            simSpdV = (int) value;
            renderer.renderSpdSlider(); renderer.renderPackRunTime(); renderer.updateFuelMarker();
        });
    }

    // ── Simple state setters ──

    private void setCurr(String c) { this.curr = c; renderer.applyCurrButtons(); renderer.renderTurboCard(); renderer.renderPackCard(); renderer.updateBundle(); }

    private void setTurboMode(String m) {
        // Choosing the mode already active does nothing, which avoids needless redraws.
        if (turboMode.equals(m)) return;
        turboMode = m;
        renderer.applyModeButtons();
        tvModeDesc.setText(m.equals("bank") ? "⧖ Time spent only while tapping — no idle drain" : "⚡ Countdown runs regardless of usage");
        renderer.renderTurboCard();
        renderer.updateFuelMarker(); renderer.updateBundle();
    }

    // ── Pricing (delegates to ShopMath) ──

    double getTurboHours() { return ShopMath.getTurboHours(turboSlideH); }
    /**
     * These wrappers pass the activity's state on to ShopMath. getTurboSol prices the current
     * turboSlideH field together with the chosen mode.
     */
    double liveSol(double baseSol) { return ShopMath.liveSol(baseSol); }
    double getTurboSol(int slideH) { return ShopMath.getTurboSol(turboSlideH, turboMode); }
    int turboBonusMin(int hours, String cur) { return ShopMath.turboBonusMin(hours, cur); }

    private void togTurbo() {
        // Turbo cannot be added for diamond or above, matching renderAll hiding the turbo cards.
        if (isDiamondOrAbove()) return;
        turboActive = !turboActive;
        // While turbo is selected the speed slider is locked
        if (turboActive) {
            // The slider is set to 0 before being disabled, so its listener redraws the speed
            // views at zero speed.
            simSpdV = 0; ((Slider) seekSpd).setValue(0f);
            seekSpd.setEnabled(false); tvSpdTph.setVisibility(View.GONE); tvSpdLocked.setVisibility(View.VISIBLE);
        } else {
            seekSpd.setEnabled(true); tvSpdTph.setVisibility(View.VISIBLE); tvSpdLocked.setVisibility(View.GONE);
        }
        renderer.renderSpdSlider(); renderer.renderPackRunTime();
        renderer.renderTurboCard(); renderer.updateFuelMarker(); renderer.updateBundle();
    }

    private void togPack() {
        // A pack has no conflicts with other items, so toggling it only redraws the pack card and
        // the bundle.
        packActive = !packActive;
        renderer.renderPackCard(); renderer.updateBundle();
    }

    // ── Math helpers (delegate to ShopMath) ──

    double spdSliderToMs(int sliderV) { return ShopMath.spdSliderToMs(sliderV); }
    /**
     * Converts a slider position to a delay in ms and a delay to taps, with effectiveTphM also
     * taking the chosen speed mode.
     */
    double realTps(double ms) { return ShopMath.realTps(ms); }
    double effectiveTphM(double ms) { return ShopMath.effectiveTphM(ms, spdMode); }

    private void setSpdMode(String m) {
        spdMode = m;
        // The inactive button is dimmed with a colour adjusted for the theme by the renderer.
        btnSpdReal.setTextColor(m.equals("real") ? cText : renderer.themeColor("#746A55"));
        btnSpdMath.setTextColor(m.equals("math") ? cText : renderer.themeColor("#746A55"));
        renderer.renderSpdSlider(); renderer.renderPackRunTime(); renderer.updateFuelMarker();
    }

    // ── License ──

    void togLicense(int idx) {
        // Tiers at or below the owned base tier cannot be picked; tapping the selected tier again
        // clears the selection to -1.
        int baseTier = baseTierIdx(ownedTier);
        if (idx <= baseTier) return;
        selLicenseTier = selLicenseTier == idx ? -1 : idx;
        // Selecting index 4, diamond, removes turbo from the cart and unlocks the speed slider,
        // since turbo is not offered to diamond.
        if (selLicenseTier == 4 && turboActive) {
            turboActive = false; seekSpd.setEnabled(true);
            tvSpdTph.setVisibility(View.VISIBLE); tvSpdLocked.setVisibility(View.GONE);
            renderer.renderSpdSlider(); renderer.renderPackRunTime();
        }
        renderer.renderTurboCard(); renderer.renderLicenseTable(); renderer.updateFuelMarker(); renderer.updateBundle();
    }

    // ── SKR Rate ──

    private void fetchSkrRate() {
        // Runs on a plain thread with 6 second connect and read timeouts; only a positive
        // "solToSkr" value is applied on the UI thread, and any failure leaves the current rate
        // unchanged.
        new Thread(() -> {
            try {
                URL url = new URL(ApiClient.BASE_URL + "/skr-rate");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                JSONObject json = new JSONObject(sb.toString());
                double rate = json.optDouble("solToSkr", 0);
                if (rate > 0) runOnUiThread(() -> applySkrRate(rate));
            } catch (Exception ignored) {}
        }).start();
    }

    private void applySkrRate(double rate) {
        solToSkr = rate;
        // The label shows the rate rounded to a whole number, so 4123.6 is shown as 4124 SKR.
        tvShopSkrRate.setText("\u00a0\u00a0\u00a01 SOL = " + Math.round(rate) + " SKR");
        renderer.renderTurboCard(); renderer.renderPackCard(); renderer.renderLicenseTable(); renderer.updateBundle();
    }

    // ── Server-Authoritative Purchase ──

    private void handleBuy() {
        try {
            JSONArray items = new JSONArray();
            // Turbo is added only below diamond; the bank mode is sent as type "timebank" with the
            // same price and hours fields.
            if (turboActive && !isDiamondOrAbove()) {
                JSONObject turbo = new JSONObject();
                turbo.put("type", turboMode.equals("bank") ? "timebank" : "turbo");
                turbo.put("sol", getTurboSol(turboSlideH));
                turbo.put("hours", getTurboHours());
                items.put(turbo);
            }
            if (packActive) {
                JSONObject pack = new JSONObject();
                pack.put("type", "pack");
                // packSlideIdx comes from the slider, so the two arrays give the matching price
                // and size.
                pack.put("sol", PACK_SOL[packSlideIdx]);
                pack.put("tapsM", PACK_M[packSlideIdx]);
                items.put(pack);
            }
            if (selLicenseTier >= 0) {
                JSONObject lic = new JSONObject();
                lic.put("type", "license");
                lic.put("sol", licenseSolForTier(selLicenseTier));
                // SGT owners: selections from index 2 upward are shifted by 4 into the
                // SGT series of the cart tier.
                int cartTier = selLicenseTier;
                // For SGT owners the plain index is moved into the SGT half of TIER_NAMES, e.g. 2
                // (golden) becomes 6 (sgt_golden); index 1 is sent unchanged.
                if (isSgtTier() && selLicenseTier >= 2) cartTier = selLicenseTier + 4;
                lic.put("tier", cartTier);
                items.put(lic);
            }
            // An empty cart does nothing.
            if (items.length() == 0) return;

            JSONObject cart = new JSONObject();
            cart.put("items", items); cart.put("currency", curr);
            double comboDiscount = 0;
            // At most one discount applies: the token wins, diamond comes next with a flat 5
            // percent, and otherwise COMBO_DISC is read by item count. With two items at 0.1 and
            // 0.2 SOL this gives 0.3 × 0.95 = 0.285 SOL.
            if (discountTokenActive) {
                cart.put("discountTokenUsed", true);
            } else if (isDiamondOrAbove()) {
                comboDiscount = 5.0 / 100.0; // Diamond always gets 5% off
            } else if (items.length() < COMBO_DISC.length) {
                comboDiscount = COMBO_DISC[items.length()] / 100.0;
            }
            cart.put("comboDiscount", comboDiscount);

            double totalSol = 0;
            for (int i = 0; i < items.length(); i++) totalSol += items.getJSONObject(i).optDouble("sol", 0);
            double finalSol = totalSol * (1 - comboDiscount);
            // With a token the combo discount stays 0, so the token's 20 percent comes off the
            // full sum: 0.3 SOL becomes 0.24 SOL.
            double amountSol = discountTokenActive ? finalSol * 0.8 : finalSol;

            Toast.makeText(this, "Processing payment...", Toast.LENGTH_SHORT).show();
            // The amount is passed in SOL along with a flag telling the controller to pay in SKR;
            // any JSON or controller exception is shown as an error dialog.
            mBuyCtrl.executeBuy(cart, amountSol, curr.equals("skr"));
        } catch (Exception e) {
            mDialogCtrl.showError(this, "Error: " + e.getMessage());
        }
    }

    /**
     * Applies a confirmed purchase: adopts the given absolute end-state values
     * (boost expiry, time bank seconds, credits in µTaps) and renders them.
     * A negative value leaves the corresponding field untouched.
     */
    private void purchaseSuccess(long boostExpiresAt, long timeCredits,
                                 long creditsAfter, int newTier, String summary) {
        SharedPreferences prefs = AppPrefs.app(this);
        SharedPreferences.Editor ed = prefs.edit();
        // Each negative argument marks a value the caller did not know and leaves that field
        // untouched; the boost expiry also goes to the app prefs.
        if (boostExpiresAt >= 0) { this.boostExpiresAt = boostExpiresAt; ed.putLong("boost_expires_at", boostExpiresAt); }
        if (timeCredits >= 0)    this.timeBankSec = timeCredits;
        if (creditsAfter >= 0)   this.currentCreditsM = creditsAfter / 1_000_000.0;
        // The tier only rises here; a lower or equal tier index is ignored.
        if (newTier > ownedTier) this.ownedTier = newTier;
        ed.apply();
        SessionManager sm = new SessionManager(this);
        // Store the tier string matching the index now held.
        sm.setTier(Tier.fromString(TIER_NAMES[ownedTier]));
        sgtOwner = TIER_NAMES[ownedTier].startsWith("sgt_");
        if (creditsAfter >= 0) sm.setCredits(creditsAfter);
        if (timeCredits >= 0)  sm.setTimeCredits(timeCredits);
        if (boostExpiresAt >= 0) sm.setBoostExpiresAt(boostExpiresAt);

        tvShopTapsVal.setText(renderer.fmtM(Math.round(currentCreditsM)));
        tvShopTimeBankVal.setText(timeBankSec > 0 ? renderer.fmtSecHrMin(timeBankSec) : "—");

        // A successful purchase empties the cart and unlocks the speed slider before the redraw.
        selLicenseTier = -1; turboActive = false; packActive = false;
        seekSpd.setEnabled(true); tvSpdTph.setVisibility(View.VISIBLE); tvSpdLocked.setVisibility(View.GONE);

        // Reset token badge after successful discounted purchase
        if (discountTokenActive) {
            discountTokenCount = Math.max(0, discountTokenCount - 1);
            discountTokenActive = false;
        }

        // Redraws before the dialog so the updated balances and tiers are visible behind it.
        renderAll();

        String confirmMsg = summary != null && !summary.isEmpty() ? summary : "Your purchase has been applied.";
        mDialogCtrl.showPurchaseSuccess(this, confirmMsg);

        // Refresh status from the server and overwrite the locally applied values.
        if (authToken != null && !authToken.isEmpty()) {
            ApiClient statusClient = new ApiClient();
            statusClient.getUserStatus(authToken, new ApiClient.StatusCallback() {
                @Override
                public void onSuccess(String license, int credits, int timeCredits, long boostExpiresAt) {
                    runOnUiThread(() -> {
                        SessionManager sm = new SessionManager(ShopActivity.this);
                        if (license != null && !license.isEmpty()) {
                            sm.setTier(Tier.fromString(license));
                            ownedTier = tierIdToIndex(license);
                            sgtOwner = license.toLowerCase().startsWith("sgt_");
                        }
                        // Server credits are in µTaps, like the intent extra, and are converted to
                        // millions in the same way.
                        currentCreditsM = credits / 1_000_000.0;
                        timeBankSec = timeCredits;
                        ShopActivity.this.boostExpiresAt = boostExpiresAt;
                        sm.setCredits(credits);
                        sm.setTimeCredits(timeCredits);
                        sm.setBoostExpiresAt(boostExpiresAt);
                        AppPrefs.app(ShopActivity.this).edit()
                            .putLong("boost_expires_at", boostExpiresAt)
                            .apply();
                        tvShopTapsVal.setText(renderer.fmtM(Math.round(currentCreditsM)));
                        tvShopTimeBankVal.setText(timeBankSec > 0 ? renderer.fmtSecHrMin(timeBankSec) : "—");
                        renderAll();
                    });
                }
                @Override
                public void onError(String error) {
                    Log.w("ShopActivity", "post-purchase status refresh failed: " + error);
                }
            });
        }
    }


    // ── Accessors ──

    private double getCachedSkrRate() { return solToSkr; }

    /**
     * Posts handleBuy to the UI thread, which rebuilds the cart from the current selections.
     */
    private void onBuyTapped(String cartJson) {
        runOnUiThread(this::handleBuy);
    }

    // ── Card theming ──

    private void applyCardThemes() {
        // Every listed card gets its own drawable from cardDefault; missing cards are skipped.
        ThemeManager.cardDefault(this); // warm cache
        int[] cardIds = {R.id.cardDiamondTurbo, R.id.cardTurbo, R.id.cardPack, R.id.cardLicenseOuter, R.id.cardDiamondOwned, R.id.cardBuyWith};
        for (int id : cardIds) {
            View v = findViewById(id);
            if (v != null) v.setBackground(ThemeManager.cardDefault(this));
        }
        // Arcade theme uses the accent colour for borders
        if (ThemeManager.isArcade(this)) cBorder = ThemeManager.borderAccent(this);
    }

    // ── SGT Callback implementations ──

    @Override
    public String getAuthToken() { return authToken; }

    @Override
    public void onSgtCheckBegan() {
        // The loop runs backwards so that removing a child does not shift the indices still to be
        // visited; it clears spinners left by an earlier check before a new one is added.
        btnClaimSkr.setVisibility(View.GONE);
        // Remove any existing ProgressBar to avoid duplicates
        for (int i = layoutSkrBanner.getChildCount() - 1; i >= 0; i--) {
            if (layoutSkrBanner.getChildAt(i) instanceof ProgressBar) {
                layoutSkrBanner.removeViewAt(i);
            }
        }
        // Spinner
        try {
            ProgressBar pb = new ProgressBar(this, null, android.R.attr.progressBarStyleSmall);
            pb.setIndeterminate(true);
            LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(dp(36), dp(36));
            pbLp.gravity = Gravity.CENTER_HORIZONTAL;
            pbLp.topMargin = dp(8);
            pb.setLayoutParams(pbLp);
            layoutSkrBanner.addView(pb);
        } catch (Exception ignored) {}
        TextView bannerTv = findSgtBannerTv();
        if (bannerTv != null) bannerTv.setText("Checking Seeker Genesis Token ownership...");
    }

    @Override
    public void onSgtPulseTick(boolean showDots) {
        TextView bannerTv = findSgtBannerTv();
        // Alternates the trailing dots on each tick to animate the waiting text.
        if (bannerTv != null) bannerTv.setText(showDots ? "Checking Seeker Genesis Token ownership..." : "Checking Seeker Genesis Token ownership");
    }

    @Override
    public void onSgtVerified(String newTier, boolean isPermanent) {
        // Hide spinner
        for (int i = layoutSkrBanner.getChildCount() - 1; i >= 0; i--) {
            if (layoutSkrBanner.getChildAt(i) instanceof ProgressBar) {
                layoutSkrBanner.removeViewAt(i);
            }
        }
        layoutSkrBanner.setVisibility(View.VISIBLE);
        TextView bannerTv = findSgtBannerTv();
        if (bannerTv != null) {
            bannerTv.setText("SGT Verified — Premium Active");
            bannerTv.setTextColor(cGreen);
        }
        btnClaimSkr.setVisibility(View.GONE);
        sgtOwner = true;
        // The SGT premium index is 5 in TIER_NAMES, so Math.max keeps a higher SGT tier already
        // owned, such as 7.
        ownedTier = Math.max(ownedTier, 5); // SGT Premium is idx 5; never downgrade
        SessionManager sm = new SessionManager(this);
        // Without a tier from the server, fall back to SGT Premium unless an SGT tier is already stored.
        if (newTier != null && !newTier.isEmpty()) {
            sm.setTier(Tier.fromString(newTier));
        } else if (!sm.getTier().isSgt()) {
            sm.setTier(Tier.SGT_PREMIUM);
        }
        renderAll();
    }

    @Override
    public void onSgtCheckUnavailable() {
        // The SGT check couldn't run. Not a verdict — offer a retry.
        for (int i = layoutSkrBanner.getChildCount() - 1; i >= 0; i--) {
            if (layoutSkrBanner.getChildAt(i) instanceof ProgressBar) {
                layoutSkrBanner.removeViewAt(i);
            }
        }
        // Re-shows the banner and resets the button's label, enabled state and listener, because a
        // relink may have disabled the button and replaced its handler.
        layoutSkrBanner.setVisibility(View.VISIBLE);
        TextView bannerTv = findSgtBannerTv();
        if (bannerTv != null) {
            bannerTv.setText("Could not check SGT ownership right now. This is not a result — try again.");
            bannerTv.setTextColor(cMuted);
        }
        btnClaimSkr.setText("Check again");
        btnClaimSkr.setEnabled(true);
        btnClaimSkr.setVisibility(View.VISIBLE);
        btnClaimSkr.setOnClickListener((v) -> mSgtCtrl.startCheck());
    }

    @Override
    public void onSgtNotFound(boolean isSaved) {
        // Hide spinner
        for (int i = layoutSkrBanner.getChildCount() - 1; i >= 0; i--) {
            if (layoutSkrBanner.getChildAt(i) instanceof ProgressBar) {
                layoutSkrBanner.removeViewAt(i);
            }
        }
        layoutSkrBanner.setVisibility(View.VISIBLE);
        TextView bannerTv = findSgtBannerTv();
        // When an SGT link was saved before, the button switches to a relink; otherwise it just
        // retries the check.
        if (isSaved) {
            // SGT was previously saved — user may have changed Seed Vault primary account
            if (bannerTv != null) {
                bannerTv.setText("SGT not detected. If you changed your Seed Vault primary account, tap Re-link SGT to restore access.");
                bannerTv.setTextColor(cMuted);
            }
            btnClaimSkr.setText("Re-link SGT");
            btnClaimSkr.setVisibility(View.VISIBLE);
            btnClaimSkr.setOnClickListener((v) -> {
                mSgtCtrl.startRelink();
            });
        } else {
            // No SGT linked before — allow a retry
            if (bannerTv != null) {
                bannerTv.setText("SGT not found in your wallet");
                bannerTv.setTextColor(cMuted);
            }
            btnClaimSkr.setText("Retry");
            btnClaimSkr.setVisibility(View.VISIBLE);
            btnClaimSkr.setOnClickListener((v) -> mSgtCtrl.startCheck());
        }
    }

    @Override
    public void onSgtCheckRestored() {
        // Hide spinner
        for (int i = layoutSkrBanner.getChildCount() - 1; i >= 0; i--) {
            if (layoutSkrBanner.getChildAt(i) instanceof ProgressBar) {
                layoutSkrBanner.removeViewAt(i);
            }
        }
        // Restores the plain check button without changing the banner text.
        btnClaimSkr.setText("Check");
        btnClaimSkr.setVisibility(View.VISIBLE);
        btnClaimSkr.setOnClickListener((v) -> mSgtCtrl.startCheck());
    }

    @Override
    public void onRelinkBegan() {
        // The button is disabled so a second relink cannot start while one is running;
        // onRelinkFailed enables it again.
        btnClaimSkr.setEnabled(false);
        btnClaimSkr.setText("Relinking…");
        TextView bannerTv = findSgtBannerTv();
        if (bannerTv != null) {
            bannerTv.setText("Searching for SGT in your wallet…");
            bannerTv.setTextColor(cMuted);
        }
    }

    @Override
    public void onRelinkVerified(String newTier, boolean isPermanent) {
        TextView bannerTv = findSgtBannerTv();
        if (bannerTv != null) {
            bannerTv.setText("SGT Re-linked — Premium Active");
            bannerTv.setTextColor(cGreen);
        }
        btnClaimSkr.setVisibility(View.GONE);
        sgtOwner = true;
        ownedTier = Math.max(ownedTier, 5); // SGT Premium is idx 5; never downgrade
        // The stored tier is changed only when the server marks the result permanent and sends a
        // tier; the in-memory tier is raised either way.
        if (isPermanent && newTier != null && !newTier.isEmpty()) {
            SessionManager sm = new SessionManager(this);
            sm.setTier(Tier.fromString(newTier));
        }
        renderAll();
    }

    @Override
    public void onRelinkFailed(String errorMsg) {
        TextView bannerTv = findSgtBannerTv();
        if (bannerTv != null) {
            bannerTv.setText("Re-link failed: " + errorMsg);
            bannerTv.setTextColor(cRed);
        }
        btnClaimSkr.setEnabled(true);
        btnClaimSkr.setText("Re-link SGT");
    }

    @Override
    public void onError(String message) {
        mDialogCtrl.showError(this, message);
    }

    @Override
    public String getWalletPubkey() { return walletPubkey; }

    @Override
    public double getSolToSkr() { return solToSkr; }

    // ── Callback implementations: ShopBuyController ──

    @Override
    public void onBuyError(String message) { mDialogCtrl.showError(this, message); }

    @Override
    public void onVerifyRetrying() {
        Toast.makeText(this, "Checking previous transaction…", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onVerified(String cartJson, long boostExpiresAt, long timeCredits,
                           long creditsAfter, int newTier, boolean sgtChanged) {
        // An SGT change reported by the server sets the flag before purchaseSuccess rebuilds it
        // from the tier name.
        if (sgtChanged) sgtOwner = true;
        // Build summary from the original cart
        String summary = buildCartSummary(cartJson);
        // Negative values from the server fall back to the current local state
        long time = timeCredits >= 0 ? timeCredits : timeBankSec;
        // Missing credits are rebuilt in µTaps from the local millions value, e.g. 2.5 becomes
        // 2,500,000; a negative boost expiry is passed on unchanged and skipped by
        // purchaseSuccess.
        long credits = creditsAfter >= 0 ? creditsAfter : (long) (currentCreditsM * 1_000_000.0);
        // The tier passed is never below the one already owned.
        purchaseSuccess(boostExpiresAt, time, credits, Math.max(newTier, ownedTier), summary);
    }

    // ── Helper: find SGT banner TextView inside layoutSkrBanner ──

    private TextView findSgtBannerTv() {
        // The banner TextView is a direct child other than the claim button
        for (int i = 0; i < layoutSkrBanner.getChildCount(); i++) {
            View child = layoutSkrBanner.getChildAt(i);
            if (child instanceof TextView && child != btnClaimSkr) return (TextView) child;
        }
        return null;
    }

    /** Lightweight cart item for building purchase summary */
    static class CartItem {
        String tag;
        double sol;
        boolean isConsumable;
        String bonusStr;
        CartItem(String tag, double sol, boolean isConsumable, String bonusStr) {
            this.tag = tag; this.sol = sol;
            this.isConsumable = isConsumable; this.bonusStr = bonusStr;
        }
    }

    // ── Build formatted cart summary for post-purchase dialog ──

    /**
     * Builds a human-readable multi-line summary of the purchased cart.
     *
     * Example output:
     *   ⚡ 4 h Live Boost
     *   🎁 +1h 20m extra — SKR bonus
     *   ⚡ 2 h Time Bank
     *   ⛽ 0.05 B Tap fuel
     *   🎁 +0.05 B bonus taps — SKR bonus
     *   💳 Paid 0.087 SOL
     */
    private String buildCartSummary(String cartJson) {
        StringBuilder sb = new StringBuilder();
        try {
            // Reads the same keys that handleBuy wrote; missing fields fall back to SOL, no
            // discount and no token.
            JSONObject cart = new JSONObject(cartJson);
            JSONArray items = cart.optJSONArray("items");
            String cur = cart.optString("currency", "sol");
            double comboDisc = cart.optDouble("comboDiscount", 0);
            boolean tokenUsed = cart.optBoolean("discountTokenUsed", false);

            double totalSol = 0;
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    String type = item.optString("type", "");
                    double sol  = item.optDouble("sol", 0);
                    totalSol += sol;

                    if (type.equals("turbo") || type.equals("timebank")) {
                        double hours = item.optDouble("hours", 0);
                        // Half an hour is shown as "30 min"; other values are truncated to whole
                        // hours, so 2.9 shows "2 h".
                        String fmtH = hours == 0.5 ? "30 min" : ((int) hours + " h");
                        String label = type.equals("timebank") ? "Time Bank" : "Live Boost";
                        sb.append("⚡ ").append(fmtH).append(" ").append(label).append("\n");
                        if (type.equals("turbo") && cur.equals("skr")) {
                            // The SKR bonus is looked up only for live turbo, with 30 minutes
                            // counted as 0 hours.
                            int hoursInt = hours == 0.5 ? 0 : (int) hours;
                            int bm = turboBonusMin(hoursInt, "skr");
                            if (bm > 0) sb.append("🎁 ").append(renderer.fmtBonusMin(bm)).append(" extra — SKR bonus\n");
                        }

                    } else if (type.equals("pack")) {
                        double tapsM = item.optDouble("tapsM", 0);
                        sb.append("⛽ ").append(renderer.fmtM(tapsM)).append(" Tap fuel\n");
                        if (cur.equals("skr")) {
                            // The SKR pack bonus is shown as 5 percent of the pack, so 0.05 M taps
                            // gives a 0.0025 M bonus line.
                            sb.append("🎁 +").append(renderer.fmtM(tapsM * 0.05)).append(" bonus taps — SKR bonus\n");
                        }

                    } else if (type.equals("license")) {
                        int tier    = item.optInt("tier", 0);
                        // The cart tier is reduced to its base index to find the name; an index
                        // outside TIER_NAMES falls back to the raw number.
                        int licBase = baseTierIdx(tier);
                        String tName; // name from TIER_NAMES, prefixed "SGT " for SGT cart tiers
                        if (licBase >= 0 && licBase < TIER_NAMES.length) {
                            tName = TIER_NAMES[licBase];
                        } else {
                            tName = String.valueOf(tier);
                        }
                        if (!tName.isEmpty()) tName = Character.toUpperCase(tName.charAt(0)) + tName.substring(1);
                        // Cart tiers of 5 and above are the shifted SGT tiers, so their name is
                        // prefixed with "SGT ".
                        if (tier >= 5) tName = "SGT " + tName;
                        sb.append("🏎 ").append(tName).append(" Licence\n");
                        // The upgrade bonus is measured from the owned base tier. This runs before
                        // purchaseSuccess raises ownedTier, so it still reflects the tier held
                        // before the purchase.
                        int userBase = baseTierIdx(ownedTier);
                        int bonusTaps = bonusTapsForUpgrade(userBase, licBase);
                        if (bonusTaps > 0)
                            sb.append("🎁 You're getting ").append(renderer.fmtM(bonusTaps / 1_000_000.0))
                              .append(" bonus taps with your ").append(tName).append(" licence\n");
                    }
                }
            }

            // The discount token replaces the combo discount
            double finalSol = totalSol * (tokenUsed ? 0.8 : 1 - comboDisc);

            // finalSol is in SOL and is shown either in SOL or through the renderer's SKR
            // formatter, which matches the currency the user paid in.
            String costStr = cur.equals("skr") ? renderer.fmtSkr(finalSol) : renderer.fmtSol(finalSol);
            sb.append("💳 Paid ").append(costStr);

        } catch (Exception ignored) {
        }
        // Any parse error stops the summary early; the lines built so far are returned, and an
        // empty result makes purchaseSuccess use its default message.
        return sb.toString().trim();
    }
}
