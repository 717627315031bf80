package com.elmetor.seekertapper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.slider.Slider;
import com.solana.mobilewalletadapter.clientlib.StubWallet;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The shop's jobs, each through ShopActivity as MainActivity's Shop button starts it. */
public class ShopActivityTest extends AppTest {

    private ActivityController<ShopActivity> shop;

    // ── Open ──

    @Test
    public void shopOpensWithTheIntentsBalancesAndTheCachedOrFetchedRate() throws Exception {
        Intent intent = shopIntent(status("premium", 2_500_000, 7500));
        MainWalletController.sCachedSkrRate = 3000;
        ShopActivity a = open(intent);
        assertEquals("\u00a0\u00a0\u00a01 SOL = 3000 SKR", a.tvShopSkrRate.getText().toString());
        assertEquals("3 B", a.tvShopTapsVal.getText().toString());
        assertEquals("2h 5m", a.tvShopTimeBankVal.getText().toString());
        // A premium owner is offered golden, platinum and diamond.
        assertEquals(3, a.llLicenseTable.getChildCount());
        assertEquals(View.VISIBLE, a.cardTurbo.getVisibility());

        MainWalletController.sCachedSkrRate = 0;
        ShopActivity b = open(intent);
        waitFor(() -> b.tvShopSkrRate.getText().toString().endsWith("4124 SKR"));
        assertEquals(4123.6, b.solToSkr, 0);
    }

    // ── Cart ──

    @Test
    public void packPlusTurboGetsTheComboDiscountAndATokenReplacesIt() throws Exception {
        answer("/badges", 200, "{\"badges\":[],\"discount_tokens\":1,\"discount_pending\":0}");
        ShopActivity a = open(shopIntent(null));
        waitFor(() -> a.llBundleTotalRows.getChildCount() == 2);
        ((Slider) a.seekTurbo).setValue(4);
        ((Slider) a.seekPack).setValue(6);
        a.btnTurboToggle.performClick();
        a.btnPackToggle.performClick();
        // 4 h live 0.04 + pack 0.0097, less 5% for two items: what handleBuy pays.
        assertEquals("Combo of 2 −5%: −0.0025 SOL", a.tvDiscVal.getText().toString());
        assertEquals("0.0472 SOL", total(a));
        assertTrue(a.btnBuy.isEnabled());

        a.llBundleTotalRows.getChildAt(0).performClick();
        assertTrue(a.discountTokenActive);
        assertEquals("🎟 Discount token −20%: −0.0099 SOL", a.tvDiscVal.getText().toString());
        assertEquals("0.0398 SOL", total(a));
    }

    @Test
    public void diamondOwnerSeesNoTurboOrLicencesAndGetsFivePercent() throws Exception {
        ShopActivity a = open(shopIntent(status("diamond", 0, 0)));
        assertEquals(View.GONE, a.cardTurbo.getVisibility());
        assertEquals(View.GONE, a.cardLicenseOuter.getVisibility());
        assertEquals(View.VISIBLE, a.cardDiamondOwned.getVisibility());
        a.btnTurboToggle.performClick();
        assertFalse(a.turboActive);
        ((Slider) a.seekPack).setValue(6);
        a.btnPackToggle.performClick();
        assertEquals("💎 Diamond −5%: −0.0005 SOL", a.tvDiscVal.getText().toString());
        assertEquals("0.0092 SOL", total(a));
    }

    // ── Mobile Wallet Adapter buy ──

    @Test
    public void mwaBuyReachesVerifyAndShowsTheUnpaidError() throws Exception {
        ShopActivity a = open(shopIntent(null));
        a.btnPackToggle.performClick();
        a.btnBuy.performClick();
        waitFor(() -> shown("Verification Failed") == 1);
        // The stand-in's refusal is final: nothing is kept to retry, and the cart stays.
        assertNull(AppPrefs.getPendingTxSig(a));
        assertTrue(a.packActive);

        // Paid while the session token is gone: the signature is kept to verify after the next sign-in.
        a.authToken = "";
        a.btnBuy.performClick();
        waitFor(() -> shown("Session Expired") == 1);
        assertNotNull(AppPrefs.getPendingTxSig(a));
    }

    @Test
    public void paidSkrBuyAppliesTheCreditsAndShowsTheSummary() throws Exception {
        ShopActivity a = open(shopIntent(status("free", 1_000_000, 0)));
        a.btnCurrSkr.performClick();
        ((Slider) a.seekTurbo).setValue(4);
        a.btnTurboToggle.performClick();
        a.btnPackToggle.performClick();
        String total = total(a);
        // The backend after the purchase: the verify's answer, and the status refresh that follows.
        answer("/payments/verify", 200, "{\"newCredits\":7000000,\"newTimeCredits\":3600,\"boostExpiresAt\":-1,\"newTier\":\"free\"}");
        answer("/user/status", 200, status("free", 7_000_000, 3600));
        a.btnBuy.performClick();
        waitFor(() -> shown("Purchase Complete") == 1);
        String summary = text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(summary, summary.contains("⚡ 4 h Live Boost\n🎁 +1h 20m extra — SKR bonus\n⛽ 0.005 B Tap fuel"));
        assertTrue(summary, summary.contains("💳 Paid " + total));
        assertEquals("7 B", a.tvShopTapsVal.getText().toString());
        assertEquals("1h 0m", a.tvShopTimeBankVal.getText().toString());
        assertEquals(View.GONE, a.layoutBundle.getVisibility());
        assertNull(AppPrefs.getPendingTxSig(a));
    }

    // ── Deeplink buy ──

    @Test
    public void deeplinkReplyVerifiesOnceWhenDeliveredTwice() throws Exception {
        ShopActivity a = open(shopIntent(null));
        NaClBox.Box.KeyPair dapp = NaClBox.Box.keyPair(), phantom = NaClBox.Box.keyPair();
        new SessionManager(a).saveDeeplinkSession("phantom", "sess", phantom.publicKey, dapp.secretKey, dapp.publicKey);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "app.phantom";
        launcher.activityInfo.name = "app.phantom.Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("app.phantom"), launcher);
        a.btnPackToggle.performClick();
        a.btnBuy.performClick();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> app.peekNextStartedActivity() != null);
        assertTrue(app.getNextStartedActivity().getDataString().startsWith("https://phantom.app/ul/v1/signTransaction"));

        // Phantom's reply, boxed for the app's deeplink key.
        byte[] nonce = new byte[24];
        byte[] data = new NaClBox.Box(dapp.publicKey, phantom.secretKey).box("{\"signature\":\"5xSig\"}".getBytes(UTF_8), nonce);
        Intent reply = new Intent(Intent.ACTION_VIEW,
                Uri.parse("seekertapper://shop?nonce=" + Base58.encode(nonce) + "&data=" + Base58.encode(data)));
        shop.newIntent(reply);
        assertEquals("5xSig", AppPrefs.getPendingTxSig(a));
        shop.newIntent(reply);
        assertEquals("Payment sent — waiting for confirmation", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> shown("Verification Failed") == 1);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shown("Verification Failed"));
    }

    // ── Pending verification ──

    @Test
    public void pendingVerifyResumesOnResumeAndAnExpiredOneIsAbandoned() throws Exception {
        ShopActivity a = open(shopIntent(null));
        String cart = "{\"items\":[{\"type\":\"pack\",\"sol\":0.001,\"tapsM\":0.005}],\"currency\":\"sol\",\"comboDiscount\":0}";
        AppPrefs.savePendingTx(a, "4PendSig", cart);
        long saved = AppPrefs.getPendingTxSavedAt(a);
        AppPrefs.session(a).edit().putLong(AppPrefs.PENDING_TX_SAVED, saved - 5000).apply();
        shop.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Checking previous transaction…", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shown("Verification Failed") == 1);

        AppPrefs.savePendingTx(a, "4OldSig", cart);
        AppPrefs.session(a).edit().putLong(AppPrefs.PENDING_TX_EXPIRY, saved - 1).apply();
        shop.pause().resume();
        waitFor(() -> shown("Keep this signature for support: 4OldSig") == 1);
        assertNull(AppPrefs.getPendingTxSig(a));
        assertEquals(1, shown("Verification Failed"));
    }

    // ── SGT check ──

    @Test
    public void sgtCheckEndsNotFoundThenUnavailableOnAnErrorThenVerified() throws Exception {
        ShopActivity a = open(shopIntent(null));
        TextView banner = (TextView) a.layoutSkrBanner.getChildAt(0);
        a.btnClaimSkr.performClick();
        waitFor(() -> "Retry".contentEquals(a.btnClaimSkr.getText()));
        assertEquals("SGT not found in your wallet", banner.getText().toString());

        answer("/auth/sgt-relink", 200, "{\"success\":false,\"error\":\"Busy\"}");
        a.btnClaimSkr.performClick();
        waitFor(() -> "Check again".contentEquals(a.btnClaimSkr.getText()));

        answer("/auth/sgt-relink", 200, "{\"success\":true,\"tier\":\"sgt_premium\",\"tierGranted\":true}");
        a.btnClaimSkr.performClick();
        waitFor(() -> a.ownedTier == 5);
        assertEquals("SGT Verified — Premium Active", banner.getText().toString());
        assertEquals(Tier.SGT_PREMIUM, new SessionManager(a).getTier());
    }

    @Test
    public void storedSgtNotFoundOffersRelinkWhichFailsThenRelinks() throws Exception {
        ShopActivity a = open(shopIntent(null));
        new SessionManager(a).setTier(Tier.SGT_PREMIUM);
        TextView banner = (TextView) a.layoutSkrBanner.getChildAt(0);
        a.btnClaimSkr.performClick();
        waitFor(() -> "Re-link SGT".contentEquals(a.btnClaimSkr.getText()));
        a.btnClaimSkr.performClick();
        waitFor(a.btnClaimSkr::isEnabled);
        assertEquals("Re-link failed: No SGT found in this wallet", banner.getText().toString());

        answer("/auth/sgt-relink", 200, "{\"success\":true,\"tier\":\"sgt_golden\",\"tierGranted\":true}");
        a.btnClaimSkr.performClick();
        waitFor(() -> a.sgtOwner);
        assertEquals("SGT Re-linked — Premium Active", banner.getText().toString());
        assertEquals(Tier.SGT_GOLDEN, new SessionManager(a).getTier());
    }

    // ── Theme toggle ──

    @Test
    public void themeToggleKeepsTheCartAndExitRestoresPreviewedBorders() throws Exception {
        ShopActivity a = open(shopIntent(null));
        boolean light = ThemeManager.isLight(a);
        int border = AppPrefs.getPrimaryBorderDp(a);
        AppPrefs.savePrimaryBorderDp(a, border + 2);
        a.btnCurrSkr.performClick();
        ((Slider) a.seekPack).setValue(6);
        a.btnPackToggle.performClick();
        a.btnTurboToggle.performClick();
        String total = total(a);
        a.findViewById(R.id.btnShopTheme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShopActivity b = shop.get();
        assertNotSame(a, b);
        assertEquals(!light, ThemeManager.isLight(b));
        assertEquals("skr", b.curr);
        assertTrue(b.packActive && b.turboActive);
        assertEquals(total, total(b));
        assertFalse(b.seekSpd.isEnabled());

        AppPrefs.savePrimaryBorderDp(b, border + 1);
        b.findViewById(R.id.btnShopBack).performClick();
        shop.pause().stop();
        assertEquals(border, AppPrefs.getPrimaryBorderDp(b));
    }

    // ── Helpers ──

    /** Signs in with a token the stand-in issued, lets MainActivity settle, clicks Shop and returns its intent. */
    private Intent shopIntent(String status) throws Exception {
        if (status != null) answer("/user/status", 200, status);
        String pubkey = Base58.encode(StubWallet.publicKey);
        HttpURLConnection c = (HttpURLConnection) new URL(ApiClient.BASE_URL + "/auth/login").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("{\"walletPublicKey\":\"" + pubkey + "\"}").getBytes(UTF_8));
        String token = new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8)).getString("authToken");
        new SessionManager(RuntimeEnvironment.getApplication()).saveLoginResponse(token, pubkey, "free", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppPrefs.app(main).contains(AppPrefs.BOOST_EXPIRES) && MainWalletController.sCachedSkrRate > 0);
        main.findViewById(R.id.btnShop).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    private ShopActivity open(Intent intent) {
        shop = Robolectric.buildActivity(ShopActivity.class, intent).setup();
        return shop.get();
    }

    private static String status(String tier, long taps, long time) {
        return "{\"tier\":\"" + tier + "\",\"credits\":{\"tap\":" + taps + ",\"time\":" + time + ",\"boostExpiresAt\":null}}";
    }

    /** The bundle total: the value of the last total row. */
    private static String total(ShopActivity a) {
        ViewGroup row = (ViewGroup) a.llBundleTotalRows.getChildAt(a.llBundleTotalRows.getChildCount() - 1);
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    private static long shown(String needle) {
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> text(d.getWindow().getDecorView()).contains(needle)).count();
    }

    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
