/*
 * Runs a purchase from payment through server confirmation. executeBuy converts the cart total
 * into SKR base units or lamports. It picks a deeplink or in-app signing call from the saved
 * wallet type and gives WalletAuthHelper a TxCallback that passes a successful signature to
 * verify. verify stores the signature and cart as a pending transaction before it posts them to
 * the payments endpoint, and it clears that record only on a 200 or on a non-retryable 400, 403 or
 * 409. resumePendingVerify replays a stored record on a later call, or abandons it once its expiry
 * has passed. Every result reaches the Callback on the main thread through post.
 */
package com.elmetor.seekertapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Owns the buy flow: executeBuy → verify → resumePendingVerify */
public class ShopBuyController {

    // ── Callback ─────────────────────────────────────────────────────────────

    public interface Callback {
        /**
         * Bearer token for verify; a null or empty value makes verify keep the pending record and
         * report a session error without contacting the server.
         */
        String getAuthToken();
        String getWalletPubkey();
        /**
         * Price of one SOL in SKR, used to convert the SOL total, e.g. 0.5 SOL at 200 gives 100
         * SKR.
         */
        double getSolToSkr();
        /**
         * Amounts missing from the server answer arrive as -1, and newTierIdx is whatever
         * ShopActivity.tierIdToIndex returns for the tier id.
         */
        void   onVerified(String cartJson, long newBoostExpiresAt, long newTimeCredits,
                          long newCredits, int newTierIdx, boolean isSgt);
        void   onBuyError(String msg);
        /**
         * Called only by resumePendingVerify, just before it reruns verify.
         */
        void   onVerifyRetrying();
    }

    // ── Fields ────────────────────────────────────────────────────────────────

    private final Context           mAppCtx;
    private final Callback          mCb;
    private final WalletAuthHelper  mWalletHelper;

    // ── Constructor ──────────────────────────────────────────────────────────

    public ShopBuyController(Context ctx, Callback cb, WalletAuthHelper walletHelper) {
        // Only the application context is kept, and it is used for AppPrefs and SessionManager
        // from worker threads.
        mAppCtx       = ctx.getApplicationContext();
        mCb           = cb;
        mWalletHelper = walletHelper;
    }

    // ── Lifecycle stubs ──────────────────────────────────────────────────────

    public void register() {}
    public void unregister() {}
    public void refresh() {}
    public void loadPrefs() {}
    public void savePrefs() {}

    // ── Buy flow ──────────────────────────────────────────────────────────────

    public void executeBuy(JSONObject cart, double totalSol, boolean payWithSkr) {
        // The cart is serialised once, and this same string is saved as the pending cart and later
        // parsed back into the verify body.
        String cartStr     = cart.toString();
        String walletPubkey = mCb.getWalletPubkey();
        double solToSkr    = mCb.getSolToSkr();
        final String TREASURY = "2BCvCNw7Y9EMrrhddvAM3egWDeks7MnkcmeYeeUAWqNy";
        final String SOL_TREASURY = "3RZmAKC7uSrSp6stPNScGC423mDZuuLy3ULhQ71qtWp1";
        if (payWithSkr) {
            new Thread(() -> {
                // The token account lookup takes the RPC URL, so it runs on a worker thread, and
                // the signing call is posted back to the main thread.
                String buyerSkrAta = WalletAuthHelper.getBuyerSkrAta(
                    ApiClient.RPC_URL, walletPubkey);
                if (buyerSkrAta == null) {
                    post(() -> mCb.onBuyError("No SKR token account found"));
                    return;
                }
                // Six decimal places: 0.25 SOL at 400 SKR per SOL is 100 SKR, and Math.round(100 ×
                // 1,000,000) gives 100,000,000 base units.
                long skrBaseUnits = Math.round(totalSol * solToSkr * 1_000_000);
                WalletAuthHelper.TxCallback txCb = new WalletAuthHelper.TxCallback() {
                    // verify starts its own worker thread, so it works on whichever thread
                    // delivers onSuccess.
                    @Override public void onSuccess(String txSig) { verify(cartStr, txSig); }
                    @Override public void onError(String msg) {
                        post(() -> mCb.onBuyError(msg));
                    }
                };
                String dlType  = new SessionManager(mAppCtx).getDeeplinkWalletType();
                boolean useDl = "phantom".equals(dlType) || "solflare".equals(dlType);
                // For the two deeplink wallet types, the cart is stored in SessionManager before
                // signing starts.
                if (useDl) new SessionManager(mAppCtx).savePendingTxCart(cartStr);
                post(() -> {
                    if (useDl) mWalletHelper.signAndSendSkrTransactionDeeplink(buyerSkrAta, TREASURY, skrBaseUnits, txCb);
                    else       mWalletHelper.signAndSendSkrTransaction(buyerSkrAta, TREASURY, skrBaseUnits, txCb);
                });
            }).start();
        } else {
            // Nine decimal places: 0.05 SOL gives 50,000,000 lamports, and rounding keeps a
            // product such as 49,999,999.99 from dropping a lamport.
            long lamports = Math.round(totalSol * 1_000_000_000L);
            String dlType  = new SessionManager(mAppCtx).getDeeplinkWalletType();
            boolean useDl = "phantom".equals(dlType) || "solflare".equals(dlType);
            WalletAuthHelper.TxCallback txCb = new WalletAuthHelper.TxCallback() {
                @Override public void onSuccess(String txSig) { verify(cartStr, txSig); }
                @Override public void onError(String msg) {
                    post(() -> mCb.onBuyError(msg));
                }
            };
            if (useDl) new SessionManager(mAppCtx).savePendingTxCart(cartStr);
            // Unlike the SKR branch, this one calls the helper directly on the caller's thread.
            if (useDl) mWalletHelper.signAndSendTransactionDeeplink(SOL_TREASURY, lamports, txCb);
            else       mWalletHelper.signAndSendTransaction(SOL_TREASURY, lamports, txCb);
        }
    }

    // ── Verify ────────────────────────────────────────────────────────────────

    public void verify(String cartJson, String txSig) {
        // Without a token nothing is sent, but the signature is still persisted, so a paid
        // transaction is kept for resumePendingVerify after the next sign-in.
        String token = mCb.getAuthToken();
        if (token == null || token.isEmpty()) {
            AppPrefs.savePendingTx(mAppCtx, txSig, cartJson);
            post(() -> mCb.onBuyError("Session expired, please log in again"));
            return;
        }
        // Saved before the request, so a timeout, a thrown exception or an unexpected status code
        // leaves the record for resumePendingVerify.
        AppPrefs.savePendingTx(mAppCtx, txSig, cartJson);
        new Thread(() -> {
            try {
                URL url = new URL(ApiClient.BASE_URL + "/payments/verify");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type",  "application/json");
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(30_000);
                conn.setReadTimeout(30_000);
                conn.setDoOutput(true);
                JSONObject body = new JSONObject();
                body.put("txSignature", txSig);
                body.put("cart", new JSONObject(cartJson));
                byte[] bodyBytes = body.toString().getBytes("UTF-8");
                conn.getOutputStream().write(bodyBytes);
                conn.getOutputStream().flush();
                int code = conn.getResponseCode();
                // A 2xx answer is read from getInputStream and any other code from getErrorStream.
                InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
                // An error answer with an empty body has no error stream: it reads as "".
                BufferedReader br = new BufferedReader(new InputStreamReader(
                    in != null ? in : new ByteArrayInputStream(new byte[0])));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();

                // Only exactly 200 counts as success; another 2xx falls to the last branch and
                // keeps the pending record.
                if (code == 200) {
                    JSONObject resp = new JSONObject(sb.toString());
                    long newCredits       = resp.optLong("newCredits",      -1);
                    long newTimeCredits   = resp.optLong("newTimeCredits",  -1);
                    long newBoostExpiresAt = resp.optLong("boostExpiresAt", -1);
                    String newTier        = resp.optString("newTier", null);
                    // The tier check ignores case, so a tier id like "SGT_x" gives true, and a
                    // missing newTier gives false.
                    boolean isSgt         = newTier != null && newTier.toLowerCase().startsWith("sgt_");
                    int newTierIdx        = ShopActivity.tierIdToIndex(newTier);
                    // Cleared before the callback is posted, so resumePendingVerify will not
                    // resubmit a confirmed payment.
                    AppPrefs.clearPendingTx(mAppCtx);
                    post(() -> mCb.onVerified(cartJson, newBoostExpiresAt,
                        newTimeCredits, newCredits, newTierIdx, isSgt));
                } else if (code == 400 || code == 403 || code == 409) {
                    boolean retryable = false;
                    // A body that is not JSON leaves retryable false, which drops the record.
                    try { retryable = new JSONObject(sb.toString()).optBoolean("retryable", false); } catch (Exception ignored) {}
                    // The error text shown in the message is capped at 120 characters.
                    final String snippet = sb.length() > 120 ? sb.substring(0, 120) : sb.toString();
                    // A retryable rejection keeps the record and reports "Verify pending" instead
                    // of "Verify failed".
                    if (!retryable) AppPrefs.clearPendingTx(mAppCtx);
                    if (!retryable) {
                        post(() -> mCb.onBuyError("Verify failed (" + code + "): " + snippet));
                    } else {
                        post(() -> mCb.onBuyError("Verify pending (" + code + "): " + snippet));
                    }
                } else {
                    // Other codes, such as 500, keep the pending record.
                    final String snippet = sb.length() > 120 ? sb.substring(0, 120) : sb.toString();
                    post(() -> mCb.onBuyError("Verify failed (" + code + "): " + snippet));
                }
            } catch (Exception e) {
                // Network and parse exceptions also keep the pending record.
                post(() -> mCb.onBuyError("Verify error: " + e.getMessage()));
            }
        }).start();
    }

    public void resumePendingVerify() {
        String pendingSig  = AppPrefs.getPendingTxSig(mAppCtx);
        String pendingCart = AppPrefs.getPendingTxCart(mAppCtx);
        long   pendingExpiry = AppPrefs.getPendingTxExpiry(mAppCtx);
        long   pendingAt     = AppPrefs.getPendingTxSavedAt(mAppCtx);
        // Nothing is replayed unless both the signature and the cart were stored.
        if (pendingSig == null || pendingCart == null) return;
        if (System.currentTimeMillis() > pendingExpiry) {
            // Past its expiry, the record is handed to abandonPendingTx and the signature is shown
            // to the user.
            AppPrefs.abandonPendingTx(mAppCtx, pendingSig);
            post(() -> mCb.onBuyError(
                "A previous purchase could not be confirmed. Keep this signature for support: " + pendingSig));
            return;
        }
        // A record saved under 4000 ms ago is left alone, e.g. one saved at t and checked at
        // t+3000 returns with no callback.
        if (System.currentTimeMillis() - pendingAt < 4000) return;
        post(() -> mCb.onVerifyRetrying());
        verify(pendingCart, pendingSig);
    }

    // ── Utils ─────────────────────────────────────────────────────────────────

    private static void post(Runnable r) {
        // A new main-looper Handler is made on each call, so this can be called from any thread.
        new Handler(Looper.getMainLooper()).post(r);
    }
}
