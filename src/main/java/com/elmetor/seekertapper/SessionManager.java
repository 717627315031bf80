/*
 * Keeps the login session, tier, tap and time credit balances, boost expiry, wallet deeplink key
 * material and pending purchase data in a single private SharedPreferences file. Every write goes
 * through apply(), so later reads through the same prefs see the new value straight away while the
 * disk write finishes in the background. Counters are written as longs, and getLongSafe converts
 * any value still stored as an int on first read. Theme calls are passed on to ThemeManager with
 * the same Context.
 */
package com.elmetor.seekertapper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

public class SessionManager {

    private static final String KEY_DL_WALLET_TYPE   = "dl_wallet_type";
    private static final String KEY_DL_SESSION       = "dl_session";
    private static final String KEY_DL_WALLET_ENC_PUB = "dl_wallet_enc_pub";
    private static final String KEY_DL_MY_SECRET_KEY  = "dl_my_secret_key";
    private static final String KEY_DL_MY_PUBLIC_KEY  = "dl_my_public_key";
    private static final String KEY_PENDING_TX_CART  = "dl_pending_tx_cart";

    private final SharedPreferences prefs;
    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
        // Every key in this class lives in this named file, so renaming it leaves all existing
        // stored values unreachable.
        prefs = context.getSharedPreferences("seekkr_session", Context.MODE_PRIVATE);
    }

    public void saveLoginResponse(String jwt, String pubkey, String tier, int tapCredits) {
        prefs.edit()
                .putString("jwt", jwt)
                .putString("pubkey", pubkey)
                .putString("tier", tier)
                .putLong("tap_credits", tapCredits)
                .apply();
    }

    public void saveMwaToken(String authToken) {
        prefs.edit().putString("mwa_token", authToken).apply();
    }

    public String getMwaToken() {
        return prefs.getString("mwa_token", null);
    }

    public void clearMwaToken() {
        prefs.edit().remove("mwa_token").apply();
    }

    /**
     * Wipes every key in this file, including the MWA token, the deeplink keys and any pending
     * purchase; clearSession is identical.
     */
    public void clear()        { prefs.edit().clear().apply(); }
    public void clearSession() { clear(); }

    /** Clears auth/session but preserves a pending purchase. */
    public void clearAuthKeepingPurchase() {
        // These values are read before the editor is cleared, because SharedPreferences applies
        // clear() ahead of the puts on the same editor, so they can be written back. The cart key
        // here is the literal "pending_tx_cart", which differs from KEY_PENDING_TX_CART
        // ("dl_pending_tx_cart"), so the latter is not kept.
        String pendingSig  = prefs.getString("pending_tx_sig", null);
        String pendingCart = prefs.getString("pending_tx_cart", null);
        long   pendingExp  = prefs.getLong("pending_tx_expiry", 0L);
        long   pendingTs   = prefs.getLong("pending_tx_saved_at", 0L);
        SharedPreferences.Editor editor = prefs.edit().clear();
        // The purchase is restored only when both signature and cart exist; the expiry and
        // saved-at values fall back to 0 if they were absent.
        if (pendingSig != null && pendingCart != null) {
            editor
                    .putString("pending_tx_sig", pendingSig)
                    .putString("pending_tx_cart", pendingCart)
                    .putLong("pending_tx_expiry", pendingExp)
                    .putLong("pending_tx_saved_at", pendingTs);
            Log.w("SessionManager", "auth cleared on 401 — pending purchase preserved for retry");
        }
        editor.apply();
    }

    public boolean hasJwt()  { return prefs.getString("jwt", null) != null; }
    public String getJwt()   { return prefs.getString("jwt", null); }

    public String getPubkey()          { return prefs.getString("pubkey", null); }
    public String getWalletPubkey()    { return getPubkey(); }
    public String getWalletPublicKey() { return getPubkey(); }

    /**
     * A missing tier is read as "free" before being parsed by Tier.fromString.
     */
    public Tier getTier() { return Tier.fromString(prefs.getString("tier", "free")); }

    public void saveTier(String tier)       { prefs.edit().putString("tier", tier).apply(); }
    public void saveTapCredits(int n)       { prefs.edit().putLong("tap_credits", n).apply(); }
    public void saveTimeCredits(int n)      { prefs.edit().putLong("time_credits", n).apply(); }
    public void saveBoostExpiresAt(long ts) { prefs.edit().putLong("boost_expires_at", ts).apply(); }

    public long getTapCredits() { return getLongSafe("tap_credits"); }
    public long getCredits()    { return getTapCredits(); }

    public long getTimeCredits()      { return getLongSafe("time_credits"); }
    public boolean hasTimeBank()      { return getTimeCredits() > 0L; }
    public long getBoostExpiresAt()   { return getLongSafe("boost_expires_at"); }
    /**
     * The expiry is in epoch seconds and is compared with the current time truncated to seconds,
     * e.g. expiry 1000 and now 999.8 s gives 999 < 1000, so the boost is active; a stored 0 means
     * no boost.
     */
    public boolean hasActiveBoost()   { long e = getBoostExpiresAt(); return e > 0L && System.currentTimeMillis() / 1000L < e; }
    /**
     * Clamped at 0, so an expired or unset boost reports 0 seconds instead of a negative value.
     */
    public long boostSecondsRemaining() { return Math.max(0L, getBoostExpiresAt() - System.currentTimeMillis() / 1000L); }

    public void setCredits(long n)      { prefs.edit().putLong("tap_credits", n).apply(); }
    public void setTimeCredits(long n)  { prefs.edit().putLong("time_credits",  n).apply(); }
    public void setBoostExpiresAt(long ts) { saveBoostExpiresAt(ts); }
    public void setTier(Tier t)         { prefs.edit().putString("tier", t.id).apply(); }

    /** Deducts tap credits locally, never below zero. Returns the new balance. */
    public long deductTapCredits(int count) {
        // The balance is read, reduced and written back, e.g. balance 5 with count 8 stores and
        // returns 0; a negative count raises the balance.
        long next = Math.max(0, getTapCredits() - count);
        setCredits(next);
        return next;
    }

    /** Deducts time credits locally, never below zero. Returns the new balance. */
    public long deductTimeCredits(int count) {
        long next = Math.max(0, getTimeCredits() - count);
        setTimeCredits(next);
        return next;
    }

    public boolean isLightTheme()       { return ThemeManager.isLight(context); }
    public void     setLightTheme(boolean v) { ThemeManager.setLight(context, v); }

    // ── Wallet deeplink session ───────────────────────────────────────────────

    public void saveDeeplinkSession(String walletType, String session, byte[] walletEncPub,
                                    byte[] mySecretKey, byte[] myPublicKey) {
        // The key byte arrays are stored as Base64 strings with NO_WRAP, and the getters below
        // decode them with the same flag.
        prefs.edit()
                .putString(KEY_DL_WALLET_TYPE,    walletType)
                .putString(KEY_DL_SESSION,         session)
                .putString(KEY_DL_WALLET_ENC_PUB,  Base64.encodeToString(walletEncPub, Base64.NO_WRAP))
                .putString(KEY_DL_MY_SECRET_KEY,   Base64.encodeToString(mySecretKey,  Base64.NO_WRAP))
                .putString(KEY_DL_MY_PUBLIC_KEY,   Base64.encodeToString(myPublicKey,  Base64.NO_WRAP))
                .apply();
    }

    /**
     * Returns "" rather than null when no wallet type is stored, unlike the session getter beside
     * it.
     */
    public String getDeeplinkWalletType()    { return prefs.getString(KEY_DL_WALLET_TYPE, ""); }
    public String getDeeplinkSession()       { return prefs.getString(KEY_DL_SESSION, null); }

    public byte[] getDeeplinkWalletEncPub() {
        String b64 = prefs.getString(KEY_DL_WALLET_ENC_PUB, null);
        return b64 != null ? Base64.decode(b64, Base64.NO_WRAP) : null;
    }

    public byte[] getDeeplinkMySecretKey() {
        String b64 = prefs.getString(KEY_DL_MY_SECRET_KEY, null);
        return b64 != null ? Base64.decode(b64, Base64.NO_WRAP) : null;
    }

    public byte[] getDeeplinkMyPublicKey() {
        String b64 = prefs.getString(KEY_DL_MY_PUBLIC_KEY, null);
        return b64 != null ? Base64.decode(b64, Base64.NO_WRAP) : null;
    }

    /**
     * Removes only the five deeplink keys; the JWT, credits, tier and pending purchase data stay.
     */
    public void clearDeeplinkSession() {
        prefs.edit()
                .remove(KEY_DL_WALLET_TYPE)
                .remove(KEY_DL_SESSION)
                .remove(KEY_DL_WALLET_ENC_PUB)
                .remove(KEY_DL_MY_SECRET_KEY)
                .remove(KEY_DL_MY_PUBLIC_KEY)
                .apply();
    }

    // ── Pending purchase cart ─────────────────────────────────────────────────

    public void savePendingTxCart(String cartId)  { prefs.edit().putString(KEY_PENDING_TX_CART, cartId).apply(); }
    public String getPendingTxCart()              { return prefs.getString(KEY_PENDING_TX_CART, null); }
    public void clearPendingTxCart()              { prefs.edit().remove(KEY_PENDING_TX_CART).apply(); }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Reads a numeric pref stored as int or long without throwing
     * ClassCastException. SharedPreferences.getLong throws on int-typed values.
     */
    private long getLongSafe(String key) {
        try {
            return prefs.getLong(key, 0L);
        } catch (ClassCastException e) {
            long value = prefs.getInt(key, 0);
            // The int value is rewritten as a long so later reads of this key succeed on the first
            // getLong without the exception path.
            prefs.edit().putLong(key, value).apply();
            return value;
        }
    }
}
