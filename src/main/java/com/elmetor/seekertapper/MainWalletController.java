package com.elmetor.seekertapper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The main screen's wallet and account side: sign-in through Mobile Wallet Adapter or the
 * Phantom/Solflare deeplinks, the account status from the backend, the SOL-SKR rate and the time
 * bank. The bank's open state and its drain exist once, here, shared with OverlayService.
 */
public class MainWalletController {

    /** Last SOL to SKR rate from the backend; 0 = unknown. ShopActivity uses it when positive. */
    static double sCachedSkrRate;

    // ---- Time bank: one state and one drain for the main screen and the floating controls ----

    static volatile boolean sTimeBankOpen;
    /** Set by OverlayService while it runs; run on the main thread after every open, close and drain tick. */
    static Runnable sOverlayBankListener;
    /** The main screen's own refresh, set while it is resumed. */
    private static Runnable sMainBankListener;

    private static final Handler sBankHandler = new Handler(Looper.getMainLooper());
    private static final Runnable sDrainTick = MainWalletController::drainTick;
    private static Context sBankCtx;

    /**
     * Opens the bank (only while there are time credits) or closes it; on close a saved delay below
     * the tier floor is raised to it, unless a boost is active. Main thread. Returns the new state.
     */
    static boolean setTimeBankOpen(Context ctx, boolean open) {
        SessionManager sm = new SessionManager(ctx);
        sTimeBankOpen = open && sm.hasTimeBank();
        if (sTimeBankOpen) {
            startSharedDrain(ctx);
        } else if (!sm.hasActiveBoost()) {
            Tier tier = sm.getTier();
            if (AppPrefs.getDelayTenths(ctx, 600) < tier.delayFloorTenths) {
                AppPrefs.saveDelayTenths(ctx, tier.delayFloorTenths, tier.name());
            }
        }
        notifyBankListeners();
        return sTimeBankOpen;
    }

    /** Starts the one 1 s drain ticker if the bank is open and it is not ticking yet. */
    static void startSharedDrain(Context ctx) {
        sBankCtx = ctx.getApplicationContext();
        if (sTimeBankOpen && !sBankHandler.hasCallbacks(sDrainTick)) sBankHandler.postDelayed(sDrainTick, 1000);
    }

    /** One second of the open bank: a run tapping below the tier floor spends one time credit. */
    private static void drainTick() {
        if (!sTimeBankOpen) return;
        SessionManager sm = new SessionManager(sBankCtx);
        if (OverlayService.sTapping && AppPrefs.getDelayTenths(sBankCtx, 600) < sm.getTier().delayFloorTenths) {
            if (sm.deductTimeCredits(1) == 0) {
                setTimeBankOpen(sBankCtx, false);
                BadgeManager.getInstance(sBankCtx).onTimeBankDrained();
                return;
            }
            notifyBankListeners();
        }
        sBankHandler.postDelayed(sDrainTick, 1000);
    }

    private static void notifyBankListeners() {
        if (sOverlayBankListener != null) sOverlayBankListener.run();
        if (sMainBankListener != null) sMainBankListener.run();
    }

    // ---- Instance: the main screen ----

    private final MainActivity mActivity;
    private final WalletAuthHelper mWalletAuth;
    private final SessionManager mSession;
    private final ApiClient mApi = new ApiClient();

    MainWalletController(MainActivity activity, WalletAuthHelper walletAuth) {
        mActivity = activity;
        mWalletAuth = walletAuth;
        mSession = new SessionManager(activity);
    }

    boolean isTimeBankOpen() { return sTimeBankOpen; }

    /** Called on every drag step of the delay bar: cheap and idempotent. */
    void startTimeBankDrain() { startSharedDrain(mActivity); }

    /** The screen refreshes through its bank listener (MainActivity.onBankToggleRefresh). */
    void toggleTimeBank() { setTimeBankOpen(mActivity, !sTimeBankOpen); }

    void onResume() {
        sMainBankListener = () -> {
            mActivity.onBankToggleRefresh();
            mActivity.onBalanceRowRefresh();
        };
        refresh();
        refreshStatus();
    }

    void onPause() { sMainBankListener = null; }

    /** Shows the stored account: wallet status, tier, boost banner, balances and the bank. */
    void refresh() {
        TextView status = mActivity.findViewById(R.id.tvWalletStatus);
        if (mSession.hasJwt()) {
            status.setText("Connected: " + shortKey(mSession.getPubkey()));
            status.setTextColor(ThemeManager.green(mActivity));
        } else {
            status.setText("Not connected");
            status.setTextColor(ThemeManager.muted(mActivity));
        }
        Tier tier = mSession.getTier();
        TextView badge = mActivity.findViewById(R.id.tvTierBadge);
        badge.setText(tier.displayName());
        badge.setTextColor(tier.displayColor(mActivity));
        TextView banner = (TextView) mActivity.tvBoostBanner;
        long secs = mSession.boostSecondsRemaining();
        banner.setVisibility(mSession.hasActiveBoost() ? View.VISIBLE : View.GONE);
        banner.setText("⚡ Live Boost · " + secs / 3600 + "h " + secs % 3600 / 60 + "m left");
        mActivity.onBalanceRowRefresh();
        mActivity.onBankToggleRefresh();
    }

    /** Fetches the SOL-SKR rate; an error leaves the line as it was. */
    void fetchSkrRate() {
        mApi.getSkrRate(new ApiClient.SkrRateCallback() {
            @Override public void onSuccess(double solToSkr) {
                sCachedSkrRate = solToSkr;
                mActivity.runOnUiThread(() -> ((TextView) mActivity.findViewById(R.id.tvSkrRate))
                        .setText("1 SOL = " + Math.round(solToSkr) + " SKR"));
            }
            @Override public void onError(String message) {}
        });
    }

    /** Pulls tier, balances and boost from the backend; a 401 signs out but keeps a pending purchase. */
    void refreshStatus() {
        String jwt = mSession.getJwt();
        if (jwt == null) return;
        mApi.getUserStatus(jwt, new ApiClient.StatusCallback() {
            @Override public void onSuccess(String tier, int tapCredits, int timeCredits, long boostExpiresAt) {
                long boost = Math.max(0L, boostExpiresAt); // -1 = no boost
                mSession.saveTier(tier);
                mSession.saveTapCredits(tapCredits);
                mSession.saveTimeCredits(timeCredits);
                mSession.saveBoostExpiresAt(boost);
                // The shop reads the boost expiry from the app prefs.
                AppPrefs.app(mActivity).edit().putLong(AppPrefs.BOOST_EXPIRES, boost).apply();
                mActivity.runOnUiThread(MainWalletController.this::refresh);
            }
            @Override public void onError(String message) {
                // Other errors keep the stored values.
                if (!"UNAUTHORIZED".equals(message)) return;
                mActivity.runOnUiThread(() -> {
                    mSession.clearAuthKeepingPurchase();
                    setTimeBankOpen(mActivity, false);
                    refresh();
                });
            }
        });
    }

    // ---- Wallet sign-in ----

    void showWalletPicker() {
        Dialog dialog = new Dialog(mActivity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wallet_picker);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(ThemeManager.dialogBg(mActivity));
        bg.setCornerRadius(ScreenUtils.dp(mActivity, 18));
        dialog.getWindow().setBackgroundDrawable(bg);
        int text = ThemeManager.text(mActivity), muted = ThemeManager.muted(mActivity);
        for (int id : new int[] {R.id.walletTitle, R.id.walletLabelMwa, R.id.walletLabelPhantom, R.id.walletLabelSolflare}) {
            ((TextView) dialog.findViewById(id)).setTextColor(text);
        }
        for (int id : new int[] {R.id.walletSubtitle, R.id.walletDescMwa, R.id.walletDescPhantom, R.id.walletDescSolflare}) {
            ((TextView) dialog.findViewById(id)).setTextColor(muted);
        }
        for (int id : new int[] {R.id.walletChevronMwa, R.id.walletChevronPhantom, R.id.walletChevronSolflare}) {
            ((ImageView) dialog.findViewById(id)).setColorFilter(muted);
        }
        dialog.findViewById(R.id.walletDiv1).setBackgroundColor(ThemeManager.border(mActivity));
        dialog.findViewById(R.id.walletDiv2).setBackgroundColor(ThemeManager.border(mActivity));
        dialog.findViewById(R.id.walletRowMwa).setOnClickListener(v -> { dialog.dismiss(); connect("mwa"); });
        dialog.findViewById(R.id.walletRowPhantom).setOnClickListener(v -> { dialog.dismiss(); connect("phantom"); });
        dialog.findViewById(R.id.walletRowSolflare).setOnClickListener(v -> { dialog.dismiss(); connect("solflare"); });
        dialog.show();
        // The width is set after show, at 85% of the screen, as the shop's dialogs do.
        dialog.getWindow().setLayout((int) (mActivity.getResources().getDisplayMetrics().widthPixels * 0.85f),
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /** Signs in with the chosen wallet ("mwa", "phantom" or "solflare"); the callbacks run on the main thread. */
    private void connect(String walletType) {
        // Choosing a wallet while one is signed in replaces it; the cycle is posted while the old
        // token still exists.
        if (mSession.hasJwt()) {
            BadgeManager.getInstance(mActivity).onWalletCycled();
            mWalletAuth.clearAllWalletState();
            mSession.clearAuthKeepingPurchase();
            // The card shows the signed-out account until the new wallet signs in.
            setTimeBankOpen(mActivity, false);
            refresh();
        }
        WalletAuthHelper.AuthCallback cb = new WalletAuthHelper.AuthCallback() {
            @Override public void onSuccess(String pubkey, String signature, String messageBase64) {
                login(pubkey, signature, messageBase64, walletType);
            }
            @Override public void onError(String error) { showError(error); }
        };
        if ("phantom".equals(walletType)) mWalletAuth.connectPhantom(cb);
        else if ("solflare".equals(walletType)) mWalletAuth.connectSolflare(cb);
        else mWalletAuth.connectAndSign(cb);
    }

    private void login(String pubkey, String signature, String messageBase64, String walletType) {
        mApi.login(pubkey, signature, messageBase64, new ApiClient.LoginCallback() {
            @Override public void onSuccess(String authToken, String tier, int tapCredits) {
                // The stored pubkey is what the shop's deeplink purchases and fee-payer check use.
                mSession.saveLoginResponse(authToken, pubkey, tier, tapCredits);
                BadgeManager.getInstance(mActivity).onWalletConnected(walletType);
                mActivity.runOnUiThread(() -> {
                    refresh();
                    refreshStatus();
                });
            }
            @Override public void onError(String message) {
                mActivity.runOnUiThread(() -> showError("Sign-in failed: " + message));
            }
        });
    }

    /** Shows a wallet or sign-in error on the wallet card, the helper's markers in plain words. */
    private void showError(String error) {
        String text = error;
        if ("__MWA_NOT_FOUND__".equals(error)) {
            text = "No Mobile Wallet Adapter wallet found. Seed Vault needs a Seeker; Phantom or Solflare work on any phone.";
        } else if (error.startsWith("__NOT_INSTALLED__:")) {
            text = error.substring("__NOT_INSTALLED__:".length()) + " is not installed. Install it, or choose another wallet.";
        }
        TextView status = mActivity.findViewById(R.id.tvWalletStatus);
        status.setText(text);
        status.setTextColor(ThemeManager.red(mActivity));
    }

    /** "AbCd…WxYz" for a long key; a short or missing one as it is. */
    static String shortKey(String key) {
        if (key == null || key.length() <= 10) return String.valueOf(key);
        return key.substring(0, 4) + "…" + key.substring(key.length() - 4);
    }
}
