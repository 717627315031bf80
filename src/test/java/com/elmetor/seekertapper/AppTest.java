/*
 * Gives every Robolectric test a running StubBackend on the port of ApiClient.BASE_URL. Before and
 * after each test it puts the app's process-wide statics back to their start values. The backend
 * is created once and shared across tests. A test that swaps an endpoint with answer marks it
 * replaced, so resetAfter stops it and the next startBackend builds a new one. waitFor lets a test
 * run the main looper while the backend's replies arrive.
 */
package com.elmetor.seekertapper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solana.mobilewalletadapter.clientlib.StubWallet;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stub.StubBackend;

/**
 * Base of the Robolectric tests: the stand-in backend runs on the port of seekertapper.apiUrl (set by the pom), and
 * the app's process-wide statics start clean for every test, as in a fresh process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static, so one server lasts from test to test; only answer forces it to be rebuilt.
     */
    static StubBackend backend;
    private static boolean sReplaced;

    @Before
    public void startBackend() throws Exception {
        if (backend == null) {
            // The port is taken from ApiClient.BASE_URL, so the app's own requests reach this
            // server unchanged.
            backend = new StubBackend(URI.create(ApiClient.BASE_URL).getPort(), 5000, 4123.6);
            backend.start();
        }
        resetStatics();
    }

    @After
    public void resetAfter() {
        // Pending main-looper work runs before the statics are cleared, so a callback posted
        // during this test cannot land after the reset.
        shadowOf(Looper.getMainLooper()).idle();
        resetStatics();
        if (sReplaced) { backend.stop(); backend = null; sReplaced = false; }
    }

    /** The test's own answer on one path, for this test only (the next test gets a fresh stand-in). */
    static void answer(String path, int status, String json) {
        sReplaced = true;
        // The old context is removed first, because HttpServer.createContext refuses a path that
        // is already registered.
        backend.server.removeContext(path);
        backend.server.createContext(path, ex -> {
            ex.getRequestBody().readAllBytes();
            byte[] out = json.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // A fixed body length is declared; for "{}" that is 2 bytes.
            ex.sendResponseHeaders(status, out.length);
            try (java.io.OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
    }

    private static void resetStatics() {
        StubWallet.present = true;
        OverlayService.sRunning = false;
        OverlayService.sCrosshairVisible = false;
        OverlayService.sTapping = false;
        AutoTapService.sInstance = null;
        MainWalletController.sCachedSkrRate = 0;
        MainWalletController.sTimeBankOpen = false;
        MainWalletController.sOverlayBankListener = null;
        ReflectionHelpers.setStaticField(MainWalletController.class, "sMainBankListener", null);
        ReflectionHelpers.setStaticField(AppPrefs.class, "sActiveSlot", -1);
        ReflectionHelpers.setStaticField(BadgeManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(BadgeNotifier.class, "sShowing", false);
        WalletAuthHelper.resetTxState();
    }

    /** Runs the main looper until the condition holds, letting the backend's answers arrive (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the 10 s ceiling, and each round runs the main looper so posted
        // replies are handled.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more after the loop, so a timeout fails the test instead
        // of returning quietly.
        assertTrue("condition not reached in 10 s", condition.getAsBoolean());
    }
}
