package com.elmetor.seekertapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.solana.mobilewalletadapter.clientlib.StubWallet;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Locale;

import okhttp3.OkHttpClient;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Wallet sign-in, status, time bank and the rate line: MainWalletController as MainActivity creates it, against the stand-ins. */
public class MainWalletControllerTest extends AppTest {

    private static final String NO_MWA =
            "No Mobile Wallet Adapter wallet found. Seed Vault needs a Seeker; Phantom or Solflare work on any phone.";

    private static Application app() { return RuntimeEnvironment.getApplication(); }

    private static String text(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static int color(MainActivity a, int id) { return ((TextView) a.findViewById(id)).getCurrentTextColor(); }

    /** Clicks Connect wallet, then one row of the picker. */
    private static void pick(MainActivity a, int row) {
        a.findViewById(R.id.btnConnectWallet).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Makes the wallet app look installed: a launcher activity in its package. */
    private static void install(String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), ri);
    }

    /** A wallet's seekertapper://onboard reply: the JSON boxed for the app with a fresh nonce, plus extra pairs. */
    private static Intent onboard(NaClBox.Box box, String json, String... pairs) {
        byte[] nonce = new byte[24];
        new SecureRandom().nextBytes(nonce);
        Uri.Builder b = Uri.parse("seekertapper://onboard").buildUpon();
        for (int i = 0; i < pairs.length; i += 2) b.appendQueryParameter(pairs[i], pairs[i + 1]);
        b.appendQueryParameter("nonce", Base58.encode(nonce))
                .appendQueryParameter("data", Base58.encode(box.box(json.getBytes(StandardCharsets.UTF_8), nonce)));
        return new Intent(Intent.ACTION_VIEW, b.build());
    }

    /** Waits until the wallet controller's backend calls have all been answered and handled. */
    private static void waitForWalletCalls(MainActivity a) throws InterruptedException {
        OkHttpClient http = ReflectionHelpers.getField(ReflectionHelpers.getField(a.mWallet, "mApi"), "http");
        waitFor(() -> http.dispatcher().runningCallsCount() == 0);
    }

    // ---- Mobile Wallet Adapter ----

    @Test
    public void mwaSignInReachesBackendAndShowsWallet() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Not connected", text(a, R.id.tvWalletStatus));
        pick(a, R.id.walletRowMwa);
        String key = Base58.encode(StubWallet.publicKey);
        waitFor(() -> text(a, R.id.tvWalletStatus).equals("Connected: " + MainWalletController.shortKey(key)));
        SessionManager sm = new SessionManager(a);
        assertEquals(key, sm.getPubkey());
        assertNotNull(sm.getJwt());
        assertEquals(ThemeManager.green(a), color(a, R.id.tvWalletStatus));
        assertEquals("Free", text(a, R.id.tvTierBadge));
        assertTrue(sm.getTapCredits() > 0);
        assertEquals(String.format(Locale.US, "⛽ %,d taps", sm.getTapCredits()), text(a, R.id.tvMainTapCredits));
        // The stand-in knows the saved token: the status call after login keeps the session.
        waitForWalletCalls(a);
        assertTrue(sm.hasJwt());
    }

    @Test
    public void mwaErrorsShowOnTheWalletLine() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubWallet.present = false;
        pick(a, R.id.walletRowMwa);
        waitFor(() -> text(a, R.id.tvWalletStatus).equals(NO_MWA));
        assertEquals(ThemeManager.red(a), color(a, R.id.tvWalletStatus));

        StubWallet.present = true;
        answer("/auth/login", 500, "{\"error\":\"down\"}");
        pick(a, R.id.walletRowMwa);
        waitFor(() -> text(a, R.id.tvWalletStatus).equals("Sign-in failed: Login 500: {\"error\":\"down\"}"));
        assertFalse(new SessionManager(a).hasJwt());
    }

    @Test
    public void failedWalletSwitchShowsTheSignedOutAccount() throws Exception {
        answer("/user/status", 200, "{\"tier\":\"golden\",\"credits\":{\"tap\":3766,\"time\":90,\"boostExpiresAt\":-1}}");
        new SessionManager(app()).saveLoginResponse("tok", "AbCdEfGhIjKlMnOpQrStUvWxYz", "golden", 3766);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tvMainTapCredits).equals("⛽ 3,766 taps"));
        // The status answer arrives before the switch, not after it.
        waitForWalletCalls(a);
        StubWallet.present = false;
        pick(a, R.id.walletRowMwa);
        waitFor(() -> text(a, R.id.tvWalletStatus).equals(NO_MWA));
        assertEquals("⛽ 0 taps", text(a, R.id.tvMainTapCredits));
        assertEquals("Free", text(a, R.id.tvTierBadge));
    }

    // ---- Phantom deeplinks, the test playing the wallet ----

    @Test
    public void phantomSignInThroughEncryptedDeeplinks() throws Exception {
        install("app.phantom");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        pick(a, R.id.walletRowPhantom);

        Intent connect = shadowOf(app()).getNextStartedActivity();
        assertEquals("https://phantom.app/ul/v1/connect", connect.getData().buildUpon().clearQuery().build().toString());
        assertEquals("seekertapper://onboard", connect.getData().getQueryParameter("redirect_link"));
        byte[] dappPub = Base58.decode(connect.getData().getQueryParameter("dapp_encryption_public_key"));
        NaClBox.Box.KeyPair walletEnc = NaClBox.Box.keyPair();
        NaClBox.Box box = new NaClBox.Box(dappPub, walletEnc.secretKey);
        Ed25519PrivateKeyParameters signKey = new Ed25519PrivateKeyParameters(new SecureRandom());
        String addr = Base58.encode(signKey.generatePublicKey().getEncoded());
        c.newIntent(onboard(box, new JSONObject().put("public_key", addr).put("session", "sess-1").toString(),
                "phantom_encryption_public_key", Base58.encode(walletEnc.publicKey)));

        Uri sign = shadowOf(app()).getNextStartedActivity().getData();
        assertEquals("https://phantom.app/ul/v1/signMessage", sign.buildUpon().clearQuery().build().toString());
        JSONObject req = new JSONObject(new String(box.open(Base58.decode(sign.getQueryParameter("payload")),
                Base58.decode(sign.getQueryParameter("nonce"))), StandardCharsets.UTF_8));
        assertEquals("sess-1", req.getString("session"));
        byte[] msg = Base58.decode(req.getString("message"));
        assertEquals("SeekerTapper sign-in\nWallet: " + addr + "\nVersion: 1", new String(msg, StandardCharsets.UTF_8));
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, signKey);
        signer.update(msg, 0, msg.length);
        c.newIntent(onboard(box, new JSONObject().put("signature", Base58.encode(signer.generateSignature())).toString()));

        waitFor(() -> text(a, R.id.tvWalletStatus).equals("Connected: " + MainWalletController.shortKey(addr)));
        SessionManager sm = new SessionManager(a);
        assertEquals(addr, sm.getPubkey());
        assertNotNull(sm.getJwt());
        assertEquals("phantom", sm.getDeeplinkWalletType());
        assertEquals("sess-1", sm.getDeeplinkSession());
    }

    @Test
    public void phantomMissingOrCancelledShowsItsMessage() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        pick(a, R.id.walletRowPhantom);
        assertEquals("Phantom is not installed. Install it, or choose another wallet.", text(a, R.id.tvWalletStatus));

        install("app.phantom");
        pick(a, R.id.walletRowPhantom);
        assertNotNull(shadowOf(app()).getNextStartedActivity());
        c.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("seekertapper://onboard?errorCode=4001&errorMessage=User%20rejected%20the%20request")));
        assertEquals("User rejected the request", text(a, R.id.tvWalletStatus));
        assertEquals(ThemeManager.red(a), color(a, R.id.tvWalletStatus));
        assertFalse(new SessionManager(a).hasJwt());
    }

    // ---- Status on resume ----

    @Test
    public void resumeRefreshesStatusFromBackend() throws Exception {
        long boost = System.currentTimeMillis() / 1000 + 7200;
        answer("/user/status", 200,
                "{\"tier\":\"golden\",\"credits\":{\"tap\":1234,\"time\":90,\"boostExpiresAt\":" + boost + "}}");
        new SessionManager(app()).saveLoginResponse("tok", "AbCdEfGhIjKlMnOpQrStUvWxYz", "free", 10);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Connected: AbCd…WxYz", text(a, R.id.tvWalletStatus));
        waitFor(() -> text(a, R.id.tvMainTapCredits).equals("⛽ 1,234 taps"));
        assertEquals("🥇 Golden", text(a, R.id.tvTierBadge));
        assertEquals("⧖ 1m 30s", text(a, R.id.tvMainTimeBank));
        assertEquals(View.VISIBLE, a.tvBoostBanner.getVisibility());
        assertEquals(boost, new SessionManager(a).getBoostExpiresAt());
        assertEquals(boost, AppPrefs.app(a).getLong(AppPrefs.BOOST_EXPIRES, 0));
    }

    @Test
    public void unauthorizedStatusSignsOutButKeepsPendingPurchase() throws Exception {
        SessionManager sm = new SessionManager(app());
        sm.saveLoginResponse("unknown-token", "AbCdEfGhIjKlMnOpQrStUvWxYz", "golden", 10);
        sm.setTimeCredits(60);
        AppPrefs.savePendingTx(app(), "sig-1", "cart-1");
        MainWalletController.setTimeBankOpen(app(), true);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tvWalletStatus).equals("Not connected"));
        assertFalse(sm.hasJwt());
        assertEquals("Free", text(a, R.id.tvTierBadge));
        assertFalse(a.mWallet.isTimeBankOpen());
        assertEquals("sig-1", AppPrefs.getPendingTxSig(app()));
        assertEquals("cart-1", AppPrefs.getPendingTxCart(app()));
    }

    // ---- The rate line ----

    @Test
    public void rateLineShowsBackendRate() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tvSkrRate).equals("1 SOL = 4124 SKR"));
        assertEquals(4123.6, MainWalletController.sCachedSkrRate, 1e-9);
    }

    @Test
    public void rateErrorLeavesLineAsItWas() throws Exception {
        answer("/skr-rate", 503, "{}");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForWalletCalls(a);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 SOL = … SKR", text(a, R.id.tvSkrRate));
        assertEquals(0, MainWalletController.sCachedSkrRate, 0);
    }

    // ---- Time bank ----

    @Test
    public void bankOpensOnlyWithTimeCreditsAndDrainClosesItAtZero() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        SessionManager sm = new SessionManager(a);
        a.btnBank.performClick();
        assertFalse(a.mWallet.isTimeBankOpen());
        assertEquals(Tier.FREE.delayFloorTenths, a.currentFloorTenths());

        sm.setTimeCredits(2);
        a.btnBank.performClick();
        assertTrue(a.mWallet.isTimeBankOpen());
        assertEquals(1, a.currentFloorTenths());
        // The user drags the delay bar to its lowest step, now below the tier floor.
        shadowOf(a.seekDelay).getOnSeekBarChangeListener().onProgressChanged(a.seekDelay, 0, true);
        assertEquals(1, AppPrefs.getDelayTenths(a, 0));

        OverlayService.sTapping = true;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, sm.getTimeCredits());
        assertTrue(a.mWallet.isTimeBankOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, sm.getTimeCredits());
        assertFalse(a.mWallet.isTimeBankOpen());
        assertEquals(Tier.FREE.delayFloorTenths, AppPrefs.getDelayTenths(a, 0));
        assertEquals(Tier.FREE.delayFloorTenths, a.mTap.getDelayTenths());
        assertEquals("⧖ 0m 0s", text(a, R.id.tvMainTimeBank));
        assertTrue((Boolean) ReflectionHelpers.getField(BadgeManager.getInstance(a), "mTimeBankDrained"));
    }
}
