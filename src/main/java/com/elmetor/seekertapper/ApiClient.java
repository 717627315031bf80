package com.elmetor.seekertapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP client for the backend. Authenticated endpoints use a Bearer token
 * issued by /auth/login.
 *
 * Callbacks run on OkHttp's background pool; callers MUST post to the
 * main thread (e.g. {@code runOnUiThread}) if they need to touch UI.
 */
public class ApiClient {
    public static final String BASE_URL = System.getProperty("seekertapper.apiUrl", "https://api.backend.example");
    public static final String RPC_URL = System.getProperty("seekertapper.rpcUrl", "https://api.mainnet-beta.solana.com");
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * A single client per ApiClient, so all requests share its connection pool and its 15-second
     * connect and read limits.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build();

    // ── Callback interfaces ───────────────────────────────────────────────

    public interface LoginCallback {
        /**
         * tapCredits comes from the nested "credits.tap" field of the login response.
         */
        void onSuccess(String authToken, String tier, int tapCredits);
        void onError(String message);
    }

    public interface StatusCallback {
        /**
         * boostExpiresAt is -1 when the server reports no expiry. tapCredits and timeCredits are
         * capped at Integer.MAX_VALUE.
         */
        void onSuccess(String tier, int tapCredits, int timeCredits, long boostExpiresAt);
        void onError(String message);
    }

    public interface SyncCreditsCallback {
        /**
         * timeRemaining is -1 when the server omitted it.
         */
        void onSuccess(int creditsRemaining, int timeRemaining);
        void onError(String message);
    }

    public interface ErrorCallback {
        void onError(String message);
    }

    public interface LeaderboardCallback {
        void onSuccess(JSONArray leaderboard);
        void onError(String message);
    }

    public interface MyRankCallback {
        void onSuccess(int rank, long tapsUsed);
        void onError(String message);
    }

    public interface SkrRateCallback {
        void onSuccess(double solToSkr);
        void onError(String message);
    }

    public interface BadgeEvaluateCallback {
        void onSuccess(List<JSONObject> newlyUnlocked);
        void onError(String message);
    }

    public interface BadgeEventCallback {
        /**
         * No error method: failures of the badge event are never reported.
         */
        void onUnlocked(List<JSONObject> newlyUnlocked);
    }

    public interface GetBadgesCallback {
        void onSuccess(JSONArray badges, int discountTokens, int discountPending);
        void onError(String message);
    }

    public interface SgtRelinkCallback {
        void onSuccess(String tier, boolean tierGranted);
        void onError(String message);
    }

    // ── Public API ────────────────────────────────────────────────────────

    /**
     * POST /auth/login: authenticate with a wallet public key, signature and
     * signed message. Delivers the auth token, tier and tap credits.
     */
    public void login(String walletPublicKey, String signature, String signedMessage, LoginCallback cb) {
        // Body built via org.json.JSONObject so that the values are escaped properly.
        try {
            JSONObject body = new JSONObject()
                .put("walletPublicKey", walletPublicKey)
                .put("signature", signature)
                .put("signedMessage", signedMessage);
            Request req = buildPost("/auth/login", body.toString(), null);
            enqueue(req, new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    cb.onError("Network: " + e.getMessage());
                }
                @Override public void onResponse(Call call, Response r) throws IOException {
                    String body = body(r);
                    if (!r.isSuccessful()) { cb.onError("Login " + r.code() + ": " + body); return; }
                    try {
                        JSONObject j = new JSONObject(body);
                        // getString, getJSONObject and getInt throw on missing keys, so an
                        // incomplete success body is reported as a "Parse:" error rather than
                        // passing defaults on.
                        cb.onSuccess(j.getString("authToken"), j.getString("tier"), j.getJSONObject("credits").getInt("tap"));
                    } catch (Exception e) { cb.onError("Parse: " + e.getMessage()); }
                }
            });
        } catch (Exception e) {
            // This path runs synchronously on the caller's thread, not on OkHttp's pool. It fires
            // before enqueue, so onError can arrive before login returns.
            cb.onError("Build: " + e.getMessage());
        }
    }

    /**
     * GET /user/status: returns the user's current tier + tap/time credits.
     * Caller must post results to the main thread.
     * onError("UNAUTHORIZED") on 401: caller should trigger re-authentication.
     */
    public void getUserStatus(String authToken, StatusCallback cb) {
        Request req = buildGet("/user/status", authToken);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onError("Network: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                // The 401 check must come before isSuccessful(). Callers compare against the exact
                // string "UNAUTHORIZED", and any other failure gets a status-prefixed message
                // instead.
                if (r.code() == 401) { cb.onError("UNAUTHORIZED"); return; }
                if (!r.isSuccessful()) { cb.onError("Status " + r.code()); return; }
                try {
                    JSONObject j = new JSONObject(body);
                    JSONObject credits = j.getJSONObject("credits");
                    String tier = j.optString("tier", "free");
                    // The long is clamped before the cast so a huge count does not wrap. For
                    // example, 3000000000 becomes 2147483647 rather than a negative int. Negative
                    // values pass through unchanged.
                    int tap  = (int) Math.min(credits.optLong("tap",  0), Integer.MAX_VALUE);
                    int time = (int) Math.min(credits.optLong("time", 0), Integer.MAX_VALUE);
                    // An explicit JSON null and a missing key both become -1, so callers can treat
                    // -1 as "no boost expiry".
                    long boostExpiresAt = credits.isNull("boostExpiresAt") ? -1L
                        : credits.optLong("boostExpiresAt", -1L);
                    cb.onSuccess(tier, tap, time, boostExpiresAt);
                } catch (Exception e) {
                    cb.onError("Parse: " + e.getMessage());
                }
            }
        });
    }

    /**
     * POST /auth/sgt-relink: asks the server to re-check the tier of the
     * authenticated wallet. The response body is parsed whatever the status code.
     */
    public void sgtRelink(String authToken, SgtRelinkCallback cb) {
        Request req = buildPost("/auth/sgt-relink", "{}", authToken);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onError("Network: " + e.getMessage());
            }
            // No status check here. Success is decided only by the "success" field, so a non-JSON
            // error body ends in a "Parse:" error.
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                try {
                    JSONObject j = new JSONObject(body);
                    if (j.optBoolean("success", false)) {
                        cb.onSuccess(
                            j.optString("tier", ""),
                            j.optBoolean("tierGranted", false)
                        );
                    } else {
                        cb.onError(j.optString("error", "Relink failed"));
                    }
                } catch (Exception e) {
                    cb.onError("Parse: " + e.getMessage());
                }
            }
        });
    }

    /**
     * POST /user/sync-credits: push locally-spent tokens to the backend.
     * Caller must post results to the main thread.
     * onError("UNAUTHORIZED") on 401: caller should trigger re-authentication.
     */
    public void syncCredits(String authToken,
                             int creditsUsed, int turboSecondsUsed,
                             SyncCreditsCallback cb) {
        try {
            JSONObject body = new JSONObject().put("creditsUsed", creditsUsed);
            // The field is sent only for positive values; zero or negative turbo seconds leave it
            // out of the body entirely.
            if (turboSecondsUsed > 0) body.put("turboSecondsUsed", turboSecondsUsed);
            Request req = buildPost("/user/sync-credits", body.toString(), authToken);
            enqueue(req, new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    cb.onError("Network: " + e.getMessage());
                }
                @Override public void onResponse(Call call, Response r) throws IOException {
                    String body = body(r);
                    if (r.code() == 401) { cb.onError("UNAUTHORIZED"); return; }
                    if (!r.isSuccessful()) { cb.onError("Sync " + r.code() + ": " + body); return; }
                    try {
                        JSONObject j = new JSONObject(body);
                        // creditsRemaining is required and its absence ends in a "Parse:" error.
                        // timeRemaining falls back to -1 when absent.
                        cb.onSuccess(j.getInt("creditsRemaining"), j.optInt("timeRemaining", -1));
                    } catch (Exception e) { cb.onError("Parse: " + e.getMessage()); }
                }
            });
        } catch (Exception e) { cb.onError("Build: " + e.getMessage()); }
    }

    /**
     * POST /calibration/log: best-effort, fire-and-forget. Takes a
     * preformatted JSON body. cb is optional; when given, it receives
     * network errors and non-success status codes.
     */
    public void postCalibrationLog(String authToken, String bodyJson, ErrorCallback cb) {
        // bodyJson is sent as-is, without parsing, so a malformed body only shows up as a server
        // status code.
        Request req = buildPost("/calibration/log", bodyJson, authToken);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                if (cb != null) cb.onError("Network: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                // The result is discarded; the call is there only to consume and close the
                // response body.
                body(r);
                if (!r.isSuccessful() && cb != null) cb.onError("CalibLog " + r.code());
            }
        });
    }

    /** GET /leaderboard: returns the leaderboard array. No auth required. */
    public void getLeaderboard(LeaderboardCallback cb) {
        Request req = buildGet("/leaderboard", null);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onError("Network: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                if (!r.isSuccessful()) { cb.onError("Leaderboard " + r.code()); return; }
                try {
                    JSONObject j = new JSONObject(body);
                    JSONArray arr = j.optJSONArray("leaderboard");
                    // Callers always get an array, never null; a missing or non-array
                    // "leaderboard" becomes an empty one.
                    cb.onSuccess(arr != null ? arr : new JSONArray());
                } catch (Exception e) { cb.onError("Parse: " + e.getMessage()); }
            }
        });
    }

    /** GET /leaderboard/me: returns authed user's rank + taps used. */
    public void getMyRank(String authToken, MyRankCallback cb) {
        Request req = buildGet("/leaderboard/me", authToken);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onError("Network: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                if (r.code() == 401) { cb.onError("UNAUTHORIZED"); return; }
                if (!r.isSuccessful()) { cb.onError("Rank " + r.code()); return; }
                try {
                    JSONObject j = new JSONObject(body);
                    // A missing rank comes through as 0, and missing taps_used as 0.
                    cb.onSuccess(j.optInt("rank", 0), j.optLong("taps_used", 0));
                } catch (Exception e) { cb.onError("Parse: " + e.getMessage()); }
            }
        });
    }

    /**
     * GET /skr-rate: returns the current SOL to SKR conversion rate.
     * A missing or non-positive rate is reported as an error.
     */
    public void getSkrRate(SkrRateCallback cb) {
        Request req = buildGet("/skr-rate", null);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onError("Network: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                if (!r.isSuccessful()) { cb.onError("Rate " + r.code()); return; }
                try {
                    JSONObject j = new JSONObject(body);
                    double rate = j.optDouble("solToSkr", 0.0);
                    // A missing key gives 0.0, which fails this test. NaN also fails it, since
                    // every comparison with NaN is false.
                    if (rate > 0) cb.onSuccess(rate);
                    else          cb.onError("invalid rate");
                } catch (Exception e) { cb.onError("Parse: " + e.getMessage()); }
            }
        });
    }

    /**
     * POST /badges/evaluate: check badge conditions server-side and return
     * any badges newly unlocked by this stats payload. Requires auth token.
     *
     * @param payloadJson JSON request body
     */
    public void evaluateBadges(String authToken, String payloadJson, BadgeEvaluateCallback cb) {
        Request req = buildPost("/badges/evaluate", payloadJson, authToken);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onError("Network: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                if (!r.isSuccessful()) { cb.onError("Evaluate " + r.code()); return; }
                try {
                    JSONObject j = new JSONObject(body);
                    JSONArray arr = j.optJSONArray("newlyUnlocked");
                    List<JSONObject> newly = new ArrayList<>();
                    if (arr != null) {
                        // getJSONObject throws on any non-object element. One bad entry fails the
                        // whole call, and no partial list is delivered.
                        for (int i = 0; i < arr.length(); i++) newly.add(arr.getJSONObject(i));
                    }
                    cb.onSuccess(newly);
                } catch (Exception e) { cb.onError("Parse: " + e.getMessage()); }
            }
        });
    }

    /**
     * POST /badges/event: mid-run badge event.
     * Best-effort: errors are swallowed. cb is optional: pass null to discard results.
     *
     * @param payloadJson JSON request body
     */
    public void postBadgeEvent(String authToken, String payloadJson, BadgeEventCallback cb) {
        Request req = buildPost("/badges/event", payloadJson, authToken);
        enqueue(req, new Callback() {
            // Network failures are dropped even when cb is given; cb only ever sees onUnlocked.
            @Override public void onFailure(Call call, IOException e) { /* silent */ }
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                // The body has already been read and closed above, so returning early here leaves
                // no response open.
                if (!r.isSuccessful() || cb == null) return;
                try {
                    JSONObject j = new JSONObject(body);
                    JSONArray arr = j.optJSONArray("newlyUnlocked");
                    List<JSONObject> newly = new ArrayList<>();
                    if (arr != null) {
                        for (int i = 0; i < arr.length(); i++) newly.add(arr.getJSONObject(i));
                    }
                    cb.onUnlocked(newly);
                } catch (Exception ignored) { /* best-effort */ }
            }
        });
    }

    /** GET /badges: returns the user's badges plus discount token counts. */
    public void getBadges(String authToken, GetBadgesCallback cb) {
        Request req = buildGet("/badges", authToken);
        enqueue(req, new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                cb.onError("Network: " + e.getMessage());
            }
            @Override public void onResponse(Call call, Response r) throws IOException {
                String body = body(r);
                if (r.code() == 401) { cb.onError("UNAUTHORIZED"); return; }
                if (!r.isSuccessful()) { cb.onError("Badges " + r.code()); return; }
                try {
                    JSONObject j = new JSONObject(body);
                    JSONArray badges = j.optJSONArray("badges");
                    // Both counts default to 0 when absent. badges falls back to an empty array,
                    // never null.
                    int tokens  = j.optInt("discount_tokens", 0);
                    int pending = j.optInt("discount_pending", 0);
                    cb.onSuccess(badges != null ? badges : new JSONArray(), tokens, pending);
                } catch (Exception e) { cb.onError("Parse: " + e.getMessage()); }
            }
        });
    }

    // ── Private helpers ───────────────────────────────────────────────────

    private Request buildPost(String path, String jsonBody, String authToken) {
        // Paths are appended directly to BASE_URL, so each must begin with "/". The string body is
        // encoded with the media type's utf-8 charset.
        Request.Builder b = new Request.Builder()
            .url(BASE_URL + path)
            .post(RequestBody.create(jsonBody, JSON));
        // A null token sends no Authorization header; the public endpoints use this to call
        // without auth.
        if (authToken != null)
            b.header("Authorization", "Bearer " + authToken);
        return b.build();
    }

    private Request buildGet(String path, String authToken) {
        Request.Builder b = new Request.Builder()
            .url(BASE_URL + path)
            .get();
        // Same rule as buildPost: a null token means an unauthenticated request.
        if (authToken != null)
            b.header("Authorization", "Bearer " + authToken);
        return b.build();
    }

    private void enqueue(Request req, Callback cb) {
        // Asynchronous. Both callback methods run on OkHttp's background threads, never on the
        // caller's thread.
        http.newCall(req).enqueue(cb);
    }

    /**
     * Always returns a string and never null; a response without a body reads as "{}". string()
     * reads the body to the end and closes it, which is why every onResponse calls this first,
     * before any status check or early return.
     */
    private String body(Response r) throws IOException {
        ResponseBody b = r.body();
        return b != null ? b.string() : "{}";
    }
}
