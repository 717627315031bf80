/*
 * Stand-in for the app's backend and for a Solana RPC node (JSON-RPC at /rpc), for this build only: one small
 * HTTP server on 127.0.0.1 that keeps its state in memory and answers from the requests it has seen. Payments are
 * never verified (always unpaid) and no SGT is ever found. JDK only; runs alone as
 *   java stubs/backend/stub/StubBackend.java <port> <startingTaps> <skrRate>
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubBackend {

    /** Tests may swap one context for their own handler (removeContext, then createContext). */
    public final HttpServer server;

    private final long startingTaps;
    private final double skrRate;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byWallet = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();

    // The badges this backend knows: simple events unlock the badge of the same id.
    private static final Map<String, String> EVENT_BADGES = Map.of(
        "wallet_connected", "Connected a wallet",
        "wallet_cycle", "Switched to another wallet",
        "leaderboard_open", "Opened the leaderboard",
        "palette_randomized", "Randomized the palette",
        "rank_update", "Took a place on the leaderboard");

    private static final class Account {
        final String wallet;
        long tapCredits, timeCredits, tapsUsed;
        final Map<String, String> badges = new LinkedHashMap<>();
        Account(String wallet, long tapCredits) { this.wallet = wallet; this.tapCredits = tapCredits; }
    }

    private interface Route { String answer(Account account, String body) throws Exception; }

    public StubBackend(int port, long startingTaps, double skrRate) throws IOException {
        this.startingTaps = startingTaps;
        this.skrRate = skrRate;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/auth/login", false, (a, body) -> login(body));
        route("/user/status", true, (a, body) -> "{\"tier\":\"free\",\"credits\":" + credits(a) + "}");
        route("/user/sync-credits", true, (a, body) -> {
            long used = num(body, "creditsUsed");
            a.tapCredits = Math.max(0, a.tapCredits - used);
            a.tapsUsed += used;
            a.timeCredits = Math.max(0, a.timeCredits - num(body, "turboSecondsUsed"));
            return "{\"creditsRemaining\":" + a.tapCredits + ",\"timeRemaining\":" + a.timeCredits + "}";
        });
        route("/leaderboard", false, (a, body) -> {
            StringJoiner rows = new StringJoiner(",", "{\"leaderboard\":[", "]}");
            for (Account x : ranked()) rows.add("{\"rank\":" + rank(x) + ",\"wallet\":" + q(x.wallet) + ",\"taps_used\":" + x.tapsUsed + "}");
            return rows.toString();
        });
        route("/leaderboard/me", true, (a, body) -> "{\"rank\":" + rank(a) + ",\"taps_used\":" + a.tapsUsed + "}");
        route("/skr-rate", false, (a, body) -> "{\"solToSkr\":" + this.skrRate + "}");
        route("/badges", true, (a, body) -> "{\"badges\":" + badges(a.badges) + ",\"discount_tokens\":0,\"discount_pending\":0}");
        route("/badges/event", true, (a, body) -> {
            String type = str(body, "type");
            boolean seen = type != null && EVENT_BADGES.containsKey(type)
                && (!type.equals("wallet_connected") || str(body, "walletType") != null);
            return unlock(a, seen ? Map.of(type, EVENT_BADGES.get(type)) : Map.of());
        });
        route("/badges/evaluate", true, (a, body) -> {
            Map<String, String> seen = new LinkedHashMap<>();
            if (num(body, "sessionTaps") > 0) seen.put("first_run", "Finished a first tap run");
            if ("true".equals(str(body, "timeBankDrainedToZero"))) seen.put("time_bank_drained", "Ran the time bank down to zero");
            return unlock(a, seen);
        });
        route("/calibration/log", true, (a, body) -> "{\"ok\":true}");
        route("/auth/sgt-relink", true, (a, body) -> "{\"success\":true,\"tier\":\"free\",\"tierGranted\":false}");
        route("/payments/verify", true, (a, body) -> "{\"error\":\"Payment not found: unpaid\",\"retryable\":false}");
        route("/rpc", false, (a, body) -> rpc(body));
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        StubBackend backend = new StubBackend(Integer.parseInt(args[0]), Long.parseLong(args[1]), Double.parseDouble(args[2]));
        backend.start();
        System.out.println("Stand-in backend on http://127.0.0.1:" + backend.server.getAddress().getPort() + " (Solana RPC at /rpc)");
    }

    // Handlers run one at a time on the server's own thread, so the state needs no locks. An unknown bearer token
    // gets 401; an answer that is only an error is sent as 400.
    private void route(String path, boolean needsToken, Route route) {
        server.createContext(path, ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Account account = auth == null ? null : byToken.get(auth.replaceFirst("^Bearer ", ""));
            String reply;
            int code = 200;
            try {
                if (needsToken && account == null) { code = 401; reply = "{\"error\":\"Unknown token\"}"; }
                else reply = route.answer(account, body);
            } catch (Exception e) {
                code = 500; reply = "{\"error\":" + q(String.valueOf(e)) + "}";
            }
            if (code == 200 && reply.startsWith("{\"error\"")) code = 400;
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        });
    }

    private String login(String body) {
        String wallet = str(body, "walletPublicKey");
        if (wallet == null || wallet.isEmpty()) return "{\"error\":\"walletPublicKey missing\"}";
        Account a = byWallet.computeIfAbsent(wallet, w -> new Account(w, startingTaps));
        String token = base58(bytes(32));
        byToken.put(token, a);
        return "{\"authToken\":" + q(token) + ",\"tier\":\"free\",\"credits\":" + credits(a) + "}";
    }

    private static String credits(Account a) {
        return "{\"tap\":" + a.tapCredits + ",\"time\":" + a.timeCredits + ",\"boostExpiresAt\":null}";
    }

    private List<Account> ranked() {
        List<Account> all = new ArrayList<>(byWallet.values());
        all.sort((x, y) -> Long.compare(y.tapsUsed, x.tapsUsed));
        return all;
    }

    private int rank(Account a) {
        int r = 1;
        for (Account x : byWallet.values()) if (x.tapsUsed > a.tapsUsed) r++;
        return r;
    }

    /** Unlocks each seen badge not yet held and answers {"newlyUnlocked":[...]} with those. */
    private static String unlock(Account a, Map<String, String> seen) {
        Map<String, String> fresh = new LinkedHashMap<>();
        seen.forEach((id, description) -> { if (a.badges.putIfAbsent(id, description) == null) fresh.put(id, description); });
        return "{\"newlyUnlocked\":" + badges(fresh) + "}";
    }

    private static String badges(Map<String, String> badges) {
        StringJoiner arr = new StringJoiner(",", "[", "]");
        badges.forEach((id, desc) -> arr.add("{\"id\":" + q(id) + ",\"description\":" + q(desc) + "}"));
        return arr.toString();
    }

    // ── Solana JSON-RPC ──

    private String rpc(String body) throws Exception {
        String method = str(body, "method");
        String result;
        // A real node's answer also holds a context object and lastValidBlockHeight. This one has
        // only the blockhash, made of fresh random bytes on every call, so it matches no chain.
        if ("getLatestBlockhash".equals(method)) {
            result = "{\"value\":{\"blockhash\":" + q(base58(bytes(32))) + "}}";
        } else if ("getTokenAccountsByOwner".equals(method)) {
            // A real node lists the owner's actual token accounts with their account data. Here
            // exactly one entry always comes back, with only a pubkey taken from SHA-256 of the
            // first param, a slash and the mint, so the same owner and mint always give the same
            // address.
            byte[] address = MessageDigest.getInstance("SHA-256")
                .digest((firstParam(body) + "/" + str(body, "mint")).getBytes(StandardCharsets.UTF_8));
            result = "{\"value\":[{\"pubkey\":" + q(base58(address)) + "}]}";
        } else if ("sendTransaction".equals(method)) {
            // A real node reads base58 unless the encoding option says otherwise, then checks and
            // submits the transaction. Here the first param is always decoded as Base64, and
            // nothing is verified or sent. The result is bytes 1 to 64 in base58, which is the
            // first signature when a single count byte leads.
            byte[] tx = Base64.getDecoder().decode(firstParam(body));
            result = q(base58(Arrays.copyOfRange(tx, 1, 65)));
        } else {
            // JSON-RPC echoes the request id as sent. Here the id goes through num, so a
            // non-numeric string id comes back as 0 and a fractional one is truncated.
            return "{\"jsonrpc\":\"2.0\",\"id\":" + num(body, "id") + ",\"error\":{\"code\":-32601,\"message\":\"Method not found\"}}";
        }
        return "{\"jsonrpc\":\"2.0\",\"id\":" + num(body, "id") + ",\"result\":" + result + "}";
    }

    // ── Minimal JSON and Base58 ──

    private static final Pattern FIRST_PARAM = Pattern.compile("\"params\"\\s*:\\s*\\[\\s*\"([^\"]*)\"");

    private static String firstParam(String json) {
        Matcher m = FIRST_PARAM.matcher(json);
        return m.find() ? m.group(1) : "";
    }

    /** The value of the first "key" in the text: a string's contents, or a bare number or literal; null if absent. */
    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,}\\]\\s]+))").matcher(json);
        if (!m.find()) return null;
        return m.group(1) != null ? m.group(1) : ("null".equals(m.group(2)) ? null : m.group(2));
    }

    private static long num(String json, String key) {
        String v = str(json, key);
        try { return v == null ? 0 : (long) Double.parseDouble(v); } catch (NumberFormatException e) { return 0; }
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String base58(byte[] b) {
        String alphabet = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
        StringBuilder sb = new StringBuilder();
        for (BigInteger n = new BigInteger(1, b); n.signum() > 0; n = n.divide(BigInteger.valueOf(58)))
            sb.append(alphabet.charAt(n.mod(BigInteger.valueOf(58)).intValue()));
        for (int i = 0; i < b.length && b[i] == 0; i++) sb.append('1');
        return sb.reverse().toString();
    }
}
