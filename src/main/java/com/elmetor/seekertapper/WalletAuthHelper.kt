/*
 * Authenticates a Solana wallet and has it sign SOL or SPL token transfers by two routes: Mobile
 * Wallet Adapter sessions run through MobileWalletAdapter.transact, and encrypted deeplink round
 * trips to an external wallet app whose replies come back later as redirect URIs. MWA calls run on
 * a main-thread coroutine scope, get the signer from resolveSignerPubkey (cached key, reauthorize
 * with the saved token, or a fresh authorize), and map each TransactionResult onto AuthCallback or
 * TxCallback. Deeplink flows keep their keys, phase and callback in companion fields, so a reply
 * handed to handleDeepLinkResult or extractTxSignatureFromUri can be read by any instance. Connect
 * must come before signMessage (phase 1, then 2), and a deeplink transaction reuses the session
 * and keypair that the sign step saved through SessionManager. Transactions are built by hand as
 * legacy Solana messages, using a blockhash fetched over JSON-RPC and, where the wallet signs, a
 * 65-byte signature prefix.
 */
package com.elmetor.seekertapper

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Each instance holds the ActivityResultSender and coroutine scope for one activity, while MWA
 * tokens and deeplink progress live in the companion and are shared by all instances.
 */
class WalletAuthHelper(activity: ComponentActivity) {

    /**
     * onSuccess gets the base58 public key, the wallet's signature, and the signed message bytes
     * as base64; onError gets either user-facing text or a marker such as "__MWA_NOT_FOUND__" or
     * "__NOT_INSTALLED__:<name>" that callers can match exactly.
     */
    interface AuthCallback {
        fun onSuccess(pubkeyBase58: String, signatureBase58: String, messageBase64: String)
        fun onError(error: String)
    }

    /**
     * In the deeplink methods this callback only ever receives errors; a successful result comes
     * back later through the redirect link and extractTxSignatureFromUri.
     */
    interface TxCallback {
        fun onSuccess(txSignatureBase58: String)
        fun onError(error: String)
    }

    /**
     * Built from the activity when the helper is constructed; every adapter.transact call uses it
     * to launch the wallet.
     */
    private val sender = ActivityResultSender(activity)
    /**
     * Persists the MWA token, the deeplink session with its encryption keys, and the logged-in
     * pubkey that the deeplink transaction methods read.
     */
    internal val session = SessionManager(activity)
    /**
     * The application context is used for every startActivity call and is also stored in static
     * state, so no Activity is held by the companion fields.
     */
    private val appContext = activity.applicationContext

    /**
     * Uses the same identity URI and name that resolveSignerPubkey passes to authorize and
     * reauthorize.
     */
    private val adapter = MobileWalletAdapter(
        connectionIdentity = ConnectionIdentity(
            identityUri = android.net.Uri.parse("https://app.example"),
            iconUri = android.net.Uri.EMPTY,
            identityName = "SeekerTapper"
        )
    )

    /**
     * Dispatchers.Main lets the callbacks touch the UI directly; SupervisorJob keeps one failed
     * launch from cancelling the others.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Seed the MWA token from persisted storage so a later transaction can reauthorize
    // instead of running a fresh authorize().
    init {
        // The token is filled only when it is null, so a token already held in memory by another
        // instance wins over the persisted copy.
        if (cachedAuthToken == null) cachedAuthToken = session.mwaToken
    }

    /**
     * Clears both in-memory MWA values and the stored token, so the next resolveSignerPubkey skips
     * reauthorize and runs a fresh authorize.
     */
    fun clearAuthCache() {
        cachedAuthToken = null
        cachedPubkeyBytes = null
        session.clearMwaToken()
    }

    // Removes all wallet context: the MWA auth cache and the saved deeplink session.
    fun clearAllWalletState() {
        clearAuthCache()
        session.clearDeeplinkSession()
    }

    /**
     * Runs one MWA session in which ConnectAndSignResult returns a triple of pubkey, signature
     * bytes and message bytes; the signature is sent on as base58 and the message as unwrapped
     * base64.
     */
    fun connectAndSign(callback: AuthCallback) {
        scope.launch {
            // The block's AdapterOperations receiver and its argument are both passed to the
            // operation object along with this helper, so it can call resolveSignerPubkey inside
            // the session.
            val result = adapter.transact(sender) { ConnectAndSignResult(this@WalletAuthHelper)(this, it) }
            when (result) {
                is TransactionResult.Success -> {
                    val (pubkey, sig, msgBytes) = result.payload
                    callback.onSuccess(pubkey, Base58.encode(sig), Base64.encodeToString(msgBytes, Base64.NO_WRAP))
                }
                is TransactionResult.NoWalletFound -> { clearAuthCache(); callback.onError("__MWA_NOT_FOUND__") }
                is TransactionResult.Failure -> {
                    // Errors are sorted by message text, and the timeout test runs first:
                    // "Connection timeout" matches the timeout branch, "WebSocket closed" matches
                    // the second branch because ignoreCase is on, and a null message becomes the
                    // generic text.
                    clearAuthCache()
                    val msg = result.e.message ?: ""
                    when {
                        result.e is java.util.concurrent.TimeoutException ||
                        msg.contains("TimeoutException") || msg.contains("Timed out") || msg.contains("timeout") ->
                            callback.onError("Wallet not responding. Please open your wallet app and try again.")
                        msg.contains("websocket", ignoreCase = true) || msg.contains("ConnectionFailed", ignoreCase = true) || msg.contains("Unable to connect", ignoreCase = true) ->
                            callback.onError("Could not connect to Seed Vault. Make sure it is set up on your Seeker.")
                        else -> callback.onError(msg.ifEmpty { "Wallet operation failed" })
                    }
                }
            }
        }
    }

    /**
     * The blockhash and the recipient address are checked before any wallet is opened, so a
     * network error or a bad address fails quickly and leaves the MWA cache alone.
     */
    fun signAndSendTransaction(toAddressBase58: String, lamports: Long, callback: TxCallback) {
        scope.launch {
            val blockhash: ByteArray = try {
                fetchRecentBlockhash()
            } catch (e: Exception) {
                callback.onError("Network error. Check your connection and try again.")
                return@launch
            }

            val toPubkey: ByteArray = try {
                Base58.decode(toAddressBase58)
            } catch (e: Exception) {
                callback.onError("Transaction failed. Please try again.")
                return@launch
            }

            // SignAndSendTransactionResult receives the decoded recipient key, the amount in
            // lamports and the raw 32-byte blockhash; its payload is passed to onSuccess
            // unchanged.
            val result = adapter.transact(sender) {
                SignAndSendTransactionResult(this@WalletAuthHelper, toPubkey, lamports, blockhash)(this, it)
            }

            when (result) {
                is TransactionResult.Success -> callback.onSuccess(result.payload)
                is TransactionResult.NoWalletFound -> { clearAuthCache(); callback.onError("__MWA_NOT_FOUND__") }
                is TransactionResult.Failure -> {
                    clearAuthCache()
                    val msg = result.e.message ?: ""
                    when {
                        result.e is java.util.concurrent.TimeoutException ||
                        msg.contains("TimeoutException") || msg.contains("Timed out") || msg.contains("timeout") ->
                            callback.onError("Wallet not responding. Please open your wallet app and try again.")
                        msg.contains("websocket", ignoreCase = true) || msg.contains("ConnectionFailed", ignoreCase = true) || msg.contains("Unable to connect", ignoreCase = true) ->
                            callback.onError("Could not connect to Seed Vault. Make sure it is set up on your Seeker.")
                        else -> callback.onError(msg.ifEmpty { "Transaction failed" })
                    }
                }
            }
        }
    }

    // A timeout is reported as TIMEOUT_MAY_HAVE_LANDED, since the transaction may still have been sent.
    fun signAndSendSkrTransaction(
        buyerAta: String,
        ownerAta: String,
        rawAmount: Long,
        callback: TxCallback
    ) {
        // Unlike the other two MWA methods, a failure here keeps the cached auth, and only the
        // exception type or the strings "TimeoutException" and "Timed out" count as a timeout; a
        // message containing only lowercase "timeout" falls through to the generic branch.
        scope.launch {
            val blockhash: ByteArray = try {
                fetchRecentBlockhash()
            } catch (e: Exception) {
                callback.onError("Network error. Check your connection and try again.")
                return@launch
            }
            // The token account addresses stay base58 strings here; the operation object receives
            // them as given.
            val result = adapter.transact(sender) {
                SignAndSendSkrTransactionResult(this@WalletAuthHelper, buyerAta, ownerAta, rawAmount, blockhash)(this, it)
            }
            when (result) {
                is TransactionResult.Success -> callback.onSuccess(result.payload)
                is TransactionResult.NoWalletFound -> { clearAuthCache(); callback.onError("__MWA_NOT_FOUND__") }
                is TransactionResult.Failure -> {
                    // Logs the exception class and message so a failed token transfer can be
                    // diagnosed even when the user only sees a generic text.
                    Log.e("WalletAuthHelper", "SKR failure: ${result.e::class.java.simpleName} — ${result.e.message}", result.e)
                    val msg = result.e.message ?: ""
                    when {
                        result.e is java.util.concurrent.TimeoutException ||
                        msg.contains("TimeoutException") || msg.contains("Timed out") ->
                            callback.onError("TIMEOUT_MAY_HAVE_LANDED")
                        msg.contains("websocket", ignoreCase = true) || msg.contains("ConnectionFailed", ignoreCase = true) || msg.contains("Unable to connect", ignoreCase = true) ->
                            callback.onError("Could not connect to Seed Vault. Make sure it is set up on your Seeker.")
                        else -> callback.onError(msg.ifEmpty { "Transaction failed" })
                    }
                }
            }
        }
    }

    /**
     * Extension on AdapterOperations, so it can only run inside a transact block. A cached pubkey
     * returns at once; otherwise it calls authorize when there is no token, or reauthorize with
     * the saved token and falls back to authorize if that throws. Each successful path caches the
     * token and key and persists the token.
     */
    internal suspend fun AdapterOperations.resolveSignerPubkey(): ByteArray {
        cachedPubkeyBytes?.let {
            Log.d("WalletAuthHelper", "resolveSignerPubkey: using cached pubkey")
            return it
        }

        if (cachedAuthToken == null) {
            // first() throws when the wallet returns no accounts, and that exception leaves this
            // method without caching anything.
            val authResult = authorize(
                identityUri = android.net.Uri.parse(APP_URL),
                iconUri = android.net.Uri.EMPTY,
                identityName = "SeekerTapper",
                chain = "solana:mainnet"
            )
            // The token is also saved to SessionManager so that a new helper's init can seed
            // cachedAuthToken from it after a restart.
            cachedAuthToken = authResult.authToken
            val pubkey = authResult.accounts.first().publicKey
            cachedPubkeyBytes = pubkey
            session.saveMwaToken(authResult.authToken)
            return pubkey
        }

        cachedAuthToken?.let { token ->
            try {
                // Reauthorize may hand back a new token, which replaces the old one both in memory
                // and in storage.
                val state = reauthorize(
                    identityUri = android.net.Uri.parse(APP_URL),
                    iconUri = android.net.Uri.EMPTY,
                    identityName = "SeekerTapper",
                    authToken = token
                )
                cachedAuthToken = state.authToken
                val pubkey = state.accounts.first().publicKey
                cachedPubkeyBytes = pubkey
                session.saveMwaToken(state.authToken)
                return pubkey
            } catch (e: Exception) {
                // Fall through to a fresh authorize.
            }
        }

        // Reached when reauthorize threw; a null token returns earlier and a successful
        // reauthorize returns inside the let.
        Log.d("WalletAuthHelper", "resolveSignerPubkey: reauthorize failed, falling back to fresh auth")
        // Drops the rejected token everywhere before authorizing, so a failing authorize leaves no
        // stale token behind.
        clearAuthCache()
        val authResult = authorize(
            identityUri = android.net.Uri.parse(APP_URL),
            iconUri = android.net.Uri.EMPTY,
            identityName = "SeekerTapper",
            chain = "solana:mainnet"
        )
        cachedAuthToken = authResult.authToken
        val pubkey = authResult.accounts.first().publicKey
        cachedPubkeyBytes = pubkey
        session.saveMwaToken(authResult.authToken)
        return pubkey
    }

    /**
     * Builds a signed-transaction frame for a System Program transfer. Keys and blockhash must
     * each be 32 bytes, because nothing here checks them and the offsets depend on it. With
     * 32-byte inputs the message is 3+1+96+32+1+1+1+2+1+12 = 150 bytes, and the returned array is
     * 1+64+150 = 215 bytes.
     */
    internal fun buildTransferTransaction(
        fromPubkey: ByteArray,
        toPubkey: ByteArray,
        lamports: Long,
        recentBlockhash: ByteArray
    ): ByteArray {
        val systemProgram = ByteArray(32) // 32 zero bytes = 11111...1

        val msg = mutableListOf<Byte>()

        // Header
        msg.add(1)  // required_signatures
        // With one signer and one read-only unsigned key, the key order below makes the sender a
        // writable signer, the recipient writable, and the system program read-only.
        msg.add(0)  // read_only_signed
        msg.add(1)  // read_only_unsigned

        // Accounts list
        msg.addAll(compactU16(3))
        msg.addAll(fromPubkey.toList())
        msg.addAll(toPubkey.toList())
        msg.addAll(systemProgram.toList())

        msg.addAll(recentBlockhash.toList())

        // Instructions
        msg.addAll(compactU16(1))
        msg.add(2)  // program_id_index = system program at accounts index 2
        // The transfer instruction lists account 0 (the sender) and then account 1 (the
        // recipient).
        msg.addAll(compactU16(2))
        msg.add(0)
        msg.add(1)

        // Instruction data: Transfer discriminant (u32 LE = 2) + lamports (u64 LE)
        val data = ByteArray(12)
        // The first four bytes are the transfer discriminant 2 as a little-endian u32.
        data[0] = 2; data[1] = 0; data[2] = 0; data[3] = 0
        var lamportsVal = lamports
        // Writes lamports low byte first; for example, 1_000_000 = 0x0F4240 gives data[4]=0x40,
        // data[5]=0x42, data[6]=0x0F and zeros after that.
        for (i in 4..11) {
            data[i] = (lamportsVal and 0xFF).toByte()
            lamportsVal = lamportsVal ushr 8
        }
        msg.addAll(compactU16(12))
        msg.addAll(data.toList())

        // The message is gathered as a List<Byte> and converted once at the end.
        val msgBytes = msg.toByteArray()

        // Prepend 1-sig prefix: 1 zero placeholder for the wallet to fill
        val tx = ByteArray(1 + 64 + msgBytes.size)
        // The leading byte is the compact-u16 signature count 1, and the message starts at offset
        // 65, after the empty signature slot.
        tx[0] = 1
        // bytes 1–64 remain 0 until the wallet signs
        System.arraycopy(msgBytes, 0, tx, 65, msgBytes.size)
        return tx
    }

    // ── Deeplink auth (Phantom/Solflare: connect, then signMessage) ──────────

    fun connectPhantom(callback: AuthCallback) = startDeeplinkConnect("phantom", callback)
    /**
     * Both entry points share one flow; any walletType other than "phantom" takes the second
     * wallet's package, name and URLs.
     */
    fun connectSolflare(callback: AuthCallback) = startDeeplinkConnect("solflare", callback)

    private fun startDeeplinkConnect(walletType: String, callback: AuthCallback) {
        // Also drops the earlier flow's keys and callback; that callback is never called.
        if (dlPhase != 0) clearDeeplinkState()  // stale flow abandoned

        val pkg = if (walletType == "phantom") "app.phantom" else "com.solflare.mobile"
        val name = if (walletType == "phantom") "Phantom" else "Solflare"
        // getLaunchIntentForPackage returns null when the package is missing or not visible to
        // this app, and either case is reported as not installed.
        if (appContext.packageManager.getLaunchIntentForPackage(pkg) == null) {
            callback.onError("__NOT_INSTALLED__:$name"); return
        }

        // Each connect creates a new box keypair; the secret key stays in static state so
        // handleConnectResponse can open the reply.
        val kp = NaClBox.Box.keyPair()
        dlMySecretKey = kp.secretKey
        dlMyPublicKey  = kp.publicKey
        dlWalletType   = walletType
        dlCallback     = callback
        dlAppContext   = appContext
        // All state is set before the wallet opens, so the redirect finds phase 1 when it arrives.
        dlPhase        = 1

        val baseUrl = if (walletType == "phantom") "https://phantom.app/ul/v1" else "https://solflare.com/ul/v1"
        // Sends our box public key in base58 and a redirect link where the wallet returns its
        // encrypted connect reply.
        val uri = android.net.Uri.parse(baseUrl).buildUpon()
            .appendPath("connect")
            .appendQueryParameter("app_url", "https://app.example")
            .appendQueryParameter("dapp_encryption_public_key", Base58.encode(kp.publicKey))
            .appendQueryParameter("redirect_link", "seekertapper://onboard")
            .appendQueryParameter("cluster", "mainnet-beta")
            .build()
        try {
            // NEW_TASK is required because the activity is started from the application context
            // rather than an Activity.
            appContext.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (e: Exception) {
            Log.e("WalletAuth", "Could not launch $walletType", e)
            callback.onError("$walletType app not found")
            clearDeeplinkState()
        }
    }

    // ── Cached deeplink sign ──────────────────────────────────────────────────

    // Sends a SOL transfer through the connected deeplink wallet (Phantom/Solflare),
    // using the saved session so the user does not need to re-authorize.
    // The wallet's reply arrives through the redirect link and is read by extractTxSignatureFromUri.
    fun signAndSendTransactionDeeplink(toAddressBase58: String, lamports: Long, callback: TxCallback) {
        // Only one deeplink transaction may be in flight; dlTxPhase goes back to 0 through
        // clearTxState on every early error, after a reply is decrypted, or through resetTxState.
        if (dlTxPhase != 0) { callback.onError("A transaction is already in progress. Please wait."); return }
        // Each missing session value stops the call with its own message before any state changes;
        // the local names shadow the session property, which is why the property is reached
        // through this.session.
        val session     = this.session.deeplinkSession ?: run { callback.onError("No deeplink session — reconnect wallet"); return }
        val walletEncPub = this.session.deeplinkWalletEncPub ?: run { callback.onError("Session expired. Please reconnect your wallet."); return }
        val ourSecretKey = this.session.deeplinkMySecretKey ?: run { callback.onError("Session expired. Please reconnect your wallet."); return }
        val ourPublicKey = this.session.deeplinkMyPublicKey ?: run { callback.onError("Session expired. Please reconnect your wallet."); return }
        val walletType   = this.session.deeplinkWalletType
        val fromBase58   = this.session.pubkey ?: run { callback.onError("Not logged in"); return }

        dlTxWalletEncPubkey = walletEncPub  // kept to decrypt the wallet's reply
        dlTxMySecretKey     = ourSecretKey
        // The phase is set synchronously, before the coroutine starts, so a second call on the
        // main thread is rejected at once.
        dlTxPhase           = 1

        scope.launch {
            val blockhash: ByteArray = try {
                fetchRecentBlockhash()
            } catch (e: Exception) {
                callback.onError("Network error. Check your connection and try again.")
                clearTxState()
                return@launch
            }

            // A recipient address that cannot be decoded ends the call before the wallet opens, and
            // frees the tx state for the next transaction.
            val toPubkey: ByteArray = try {
                Base58.decode(toAddressBase58)
            } catch (e: Exception) {
                callback.onError("Transaction failed. Please try again.")
                clearTxState()
                return@launch
            }
            // The logged-in pubkey becomes account 0 of the transfer, which makes it both the fee
            // payer and the source of funds.
            val fromPubkey = Base58.decode(fromBase58)
            val txBytes    = buildTransferTransaction(fromPubkey, toPubkey, lamports, blockhash)

            // From here the result no longer comes back to this coroutine; it arrives through the
            // redirect link.
            launchTxDeeplink(txBytes, walletType, session, walletEncPub, ourSecretKey, ourPublicKey, callback)
        }
    }

    /**
     * Same guards and state as the SOL deeplink method, but the payload is an SPL token transfer
     * built by buildSkrTransferTx.
     */
    fun signAndSendSkrTransactionDeeplink(buyerAta: String, ownerAta: String, rawAmount: Long, callback: TxCallback) {
        if (dlTxPhase != 0) { callback.onError("A transaction is already in progress. Please wait."); return }
        val session      = this.session.deeplinkSession ?: run { callback.onError("No deeplink session — reconnect wallet"); return }
        val walletEncPub = this.session.deeplinkWalletEncPub ?: run { callback.onError("Session expired. Please reconnect your wallet."); return }
        val ourSecretKey = this.session.deeplinkMySecretKey ?: run { callback.onError("Session expired. Please reconnect your wallet."); return }
        val ourPublicKey = this.session.deeplinkMyPublicKey ?: run { callback.onError("Session expired. Please reconnect your wallet."); return }
        val walletType   = this.session.deeplinkWalletType
        val fromBase58   = this.session.pubkey ?: run { callback.onError("Not logged in"); return }

        dlTxWalletEncPubkey = walletEncPub
        dlTxMySecretKey     = ourSecretKey
        dlTxPhase           = 1

        scope.launch {
            val blockhash: ByteArray = try {
                fetchRecentBlockhash()
            } catch (e: Exception) {
                callback.onError("Network error. Check your connection and try again.")
                clearTxState()
                return@launch
            }

            val txBytes = try {
                // The blockhash is re-encoded to base58 because buildSkrTransferTx takes strings
                // and decodes them itself; an invalid token account address throws here and is
                // reported as a failed transaction.
                buildSkrTransferTx(buyerAta, ownerAta, fromBase58, rawAmount, Base58.encode(blockhash))
            } catch (e: Exception) {
                callback.onError("Transaction failed. Please try again.")
                clearTxState()
                return@launch
            }
            // Prepend sig_count=1 byte + 64 zero bytes so the wallet fills in the signature
            val padded = ByteArray(65 + txBytes.size)
            padded[0] = 1
            System.arraycopy(txBytes, 0, padded, 65, txBytes.size)

            launchTxDeeplink(padded, walletType, session, walletEncPub, ourSecretKey, ourPublicKey, callback)
        }
    }

    /**
     * Encrypts the transaction for the wallet using the keypair saved at sign-in (no new keypair),
     * then opens the wallet. One wallet type is asked to sign only and the other to sign and send,
     * and extractTxSignatureFromUri handles both reply shapes.
     */
    private fun launchTxDeeplink(
        txBytes: ByteArray,
        walletType: String,
        dlSession: String,
        walletEncPub: ByteArray,
        ourSecretKey: ByteArray,
        ourPublicKey: ByteArray,
        callback: TxCallback
    ) {
        val pkg  = if (walletType == "phantom") "app.phantom" else "com.solflare.mobile"
        val name = if (walletType == "phantom") "Phantom" else "Solflare"
        // The tx state is cleared on this path, so a missing wallet app does not block later
        // transactions.
        if (appContext.packageManager.getLaunchIntentForPackage(pkg) == null) {
            callback.onError("__NOT_INSTALLED__:$name"); clearTxState(); return
        }

        // A new random 24-byte nonce for every request, which is the nonce length a NaCl box uses.
        val nonce   = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val payload = JSONObject().apply {
            put("transaction", Base58.encode(txBytes))
            put("session", dlSession)
            // Phantom uses signTransaction (app broadcasts); Solflare uses signAndSendTransaction
            if (walletType != "phantom") put("sendOptions", JSONObject())
        }.toString().toByteArray(Charsets.UTF_8)
        // A null result from box is treated as a preparation failure and frees the tx state.
        val encPayload = NaClBox.Box(walletEncPub, ourSecretKey).box(payload, nonce)
            ?: run { callback.onError("Transaction preparation failed. Please try again."); clearTxState(); return }

        val dlMethod = if (walletType == "phantom") "signTransaction" else "signAndSendTransaction"
        val baseUrl = if (walletType == "phantom") "https://phantom.app/ul/v1" else "https://solflare.com/ul/v1"
        // The redirect goes to the shop link rather than REDIRECT_URI, so the reply is handled as
        // a transaction result and not by the connect/sign dispatcher.
        val uri = android.net.Uri.parse(baseUrl).buildUpon()
            .appendPath(dlMethod)
            .appendQueryParameter("dapp_encryption_public_key", Base58.encode(ourPublicKey))
            .appendQueryParameter("nonce", Base58.encode(nonce))
            .appendQueryParameter("payload", Base58.encode(encPayload))
            .appendQueryParameter("redirect_link", "seekertapper://shop")
            .build()

        // The result comes back through the redirect link, not through the callback here
        try {
            // On a successful launch dlTxPhase stays 1 until the reply is processed or
            // resetTxState is called.
            appContext.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
        } catch (e: Exception) {
            callback.onError("__NOT_INSTALLED__:${if (walletType == "phantom") "Phantom" else "Solflare"}")
            clearTxState()
        }
    }

    /**
     * Solana's compact-u16 (shortvec) encoding: seven bits per byte, with the high bit marking
     * that another byte follows. For example, 200 = 0xC8 encodes as [0xC8, 0x01]. Every count
     * passed here is at most 12, so the one-byte form is used.
     */
    private fun compactU16(value: Int): List<Byte> {
        return if (value <= 127) {
            listOf(value.toByte())
        } else {
            listOf(
                ((value and 0x7F) or 0x80).toByte(),
                ((value ushr 7) and 0xFF).toByte()
            )
        }
    }

    /**
     * Runs on the IO dispatcher and returns the decoded finalized blockhash. Any failure throws to
     * the caller: an RPC error reply has no "result" object, so getJSONObject throws
     * JSONException, and network errors throw IOException. Every caller catches these and reports
     * a network error.
     */
    private suspend fun fetchRecentBlockhash(): ByteArray = withContext(Dispatchers.IO) {
        val url = URL(ApiClient.RPC_URL)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        // 15-second connect and read limits stop a stalled RPC from hanging the coroutine
        // indefinitely.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        val body = """{"jsonrpc":"2.0","id":1,"method":"getLatestBlockhash","params":[{"commitment":"finalized"}]}"""
        conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
        val response = conn.inputStream.bufferedReader().readText()
        val json = JSONObject(response)
        val blockhashB58 = json.getJSONObject("result")
            .getJSONObject("value")
            .getString("blockhash")
        Base58.decode(blockhashB58)
    }

    companion object {
        private const val APP_URL = "https://app.example"
        private const val REDIRECT_URI = "seekertapper://onboard"
        /**
         * Used only as the mint filter in getBuyerSkrAta.
         */
        private const val SKR_MINT = "SKRbvo6Gf7GondiT3BbTfuRDPqLWei4j2Qy2NPGZhW3"
        /**
         * Decoded and placed as the program account of the instruction in buildSkrTransferTx.
         */
        private const val SPL_TOKEN_PROG = "TokenkegQfeZyiNwAJbNbGKPFXCWuBvf9Ss623VQ5DA"

        // Returned by extractTxSignatureFromUri when the wallet's reply cannot be read.
        // This is distinct from null, which is returned only when the wallet reports an error.
        const val TX_UNREADABLE = "__UNREADABLE__"

        // In-memory MWA auth cache for the MWA path only.
        // The deeplink session and its encryption keys are persisted through SessionManager instead.
        @Volatile var cachedAuthToken: String? = null
        /**
         * Not persisted, so after a process restart the first MWA transaction reauthorizes with
         * the stored token to recover the key.
         */
        @Volatile var cachedPubkeyBytes: ByteArray? = null

        // ── Deeplink static state (survives Activity recreation) ─────────────
        @Volatile private var dlPhase = 0             // 0=idle, 1=awaiting connect, 2=awaiting signMessage
        /**
         * Held statically so the reply can reach the caller that started the flow; cleared with
         * the rest of the state by clearDeeplinkState.
         */
        @Volatile private var dlCallback: AuthCallback? = null
        @Volatile private var dlMySecretKey: ByteArray? = null
        @Volatile private var dlMyPublicKey:  ByteArray? = null
        @Volatile private var dlWalletEncPubkey: ByteArray? = null
        @Volatile private var dlWalletPubkey:    String?    = null
        @Volatile private var dlSession:         String?    = null
        @Volatile private var dlMessageBytes:    ByteArray? = null
        @Volatile private var dlWalletType:      String?    = null
        /**
         * Holds the application context that was passed in, used to open the signMessage link and
         * to build a SessionManager after the helper may be gone.
         */
        @Volatile private var dlAppContext:      Context?   = null

        // ── Deeplink transaction state ────────────────────────────────────────
        @Volatile private var dlTxPhase = 0           // 0=idle, 1=awaiting signed transaction
        /**
         * Set from the stored session when a deeplink transaction starts;
         * extractTxSignatureFromUri falls back to SessionManager when these are null.
         */
        @Volatile private var dlTxWalletEncPubkey: ByteArray? = null
        @Volatile private var dlTxMySecretKey:     ByteArray? = null

        /**
         * Routes a redirect by phase; in phase 0 the URI is logged and ignored, so a late or
         * duplicate redirect after the state was cleared does nothing.
         */
        @JvmStatic
        fun handleDeepLinkResult(uri: Uri) {
            Log.d("WalletAuth", "deeplink phase=$dlPhase uri=$uri")
            when (dlPhase) {
                1 -> handleConnectResponse(uri)
                2 -> handleSignResponse(uri)
            }
        }

        /**
         * Reads the wallet's connect reply: an errorCode ends the flow with the wallet's message.
         * Otherwise the reply is opened with the wallet's encryption key and our secret key, and
         * its public_key and session are stored before moving to phase 2 and requesting a
         * signature. Any decode, decrypt or JSON failure, including a null secret key, ends in one
         * generic error and clears the state.
         */
        private fun handleConnectResponse(uri: Uri) {
            if (uri.getQueryParameter("errorCode") != null) {
                dlCallback?.onError(uri.getQueryParameter("errorMessage") ?: "Connect cancelled")
                clearDeeplinkState(); return
            }
            val walletTypeValue = dlWalletType ?: run { clearDeeplinkState(); return }
            // Each wallet type names its encryption-key query parameter differently.
            val keyParam = if (walletTypeValue == "phantom") "phantom_encryption_public_key" else "solflare_encryption_public_key"
            val walletEncPubkeyB58 = uri.getQueryParameter(keyParam) ?: run { dlCallback?.onError("Wallet connection error. Please try again."); clearDeeplinkState(); return }
            val nonceB58           = uri.getQueryParameter("nonce")   ?: run { dlCallback?.onError("Wallet connection error. Please try again."); clearDeeplinkState(); return }
            val dataB58            = uri.getQueryParameter("data")    ?: run { dlCallback?.onError("Wallet connection error. Please try again."); clearDeeplinkState(); return }
            try {
                val walletEncPub = Base58.decode(walletEncPubkeyB58)
                val nonce        = Base58.decode(nonceB58)
                val data         = Base58.decode(dataB58)
                val plain = NaClBox.Box(walletEncPub, dlMySecretKey!!).open(data, nonce)
                    ?: throw Exception("Box decryption failed")
                val json = JSONObject(String(plain, Charsets.UTF_8))
                val walletPubkey = json.getString("public_key")
                val session      = json.getString("session")
                dlWalletEncPubkey = walletEncPub
                dlWalletPubkey    = walletPubkey
                dlSession         = session
                dlPhase           = 2
                // The signMessage step starts right after a successful connect, with no further
                // call from the UI.
                launchSignMessage()
                return
            } catch (e: Exception) {
                Log.e("WalletAuth", "Connect response error", e)
                dlCallback?.onError("Wallet connection failed. Please try again.")
                clearDeeplinkState()
            }
        }

        /**
         * Asks the wallet to sign a sign-in text that embeds its pubkey. The exact bytes are kept
         * in dlMessageBytes so the sign reply can return them with the signature. It runs only
         * after handleConnectResponse has set the fields that are force-unwrapped here.
         */
        private fun launchSignMessage() {
            val context = dlAppContext ?: run { dlCallback?.onError("Context lost before signMessage"); clearDeeplinkState(); return }
            val walletPubkeyB58 = dlWalletPubkey!!
            val msgText = "SeekerTapper sign-in\nWallet: $walletPubkeyB58\nVersion: 1"
            val msgBytes = msgText.toByteArray(Charsets.UTF_8)
            dlMessageBytes = msgBytes

            val nonce = ByteArray(24).also { SecureRandom().nextBytes(it) }
            val payload = JSONObject().apply {
                put("message", Base58.encode(msgBytes))
                put("session", dlSession!!)
                // "utf8" asks the wallet to show the message as text.
                put("display", "utf8")
            }.toString().toByteArray(Charsets.UTF_8)
            val encPayload = NaClBox.Box(dlWalletEncPubkey!!, dlMySecretKey!!).box(payload, nonce)
                ?: run { dlCallback?.onError("Wallet connection error. Please try again."); clearDeeplinkState(); return }

            val signBaseUrl = if (dlWalletType == "phantom") "https://phantom.app/ul/v1" else "https://solflare.com/ul/v1"
            val uri = android.net.Uri.parse(signBaseUrl).buildUpon()
                .appendPath("signMessage")
                .appendQueryParameter("dapp_encryption_public_key", Base58.encode(dlMyPublicKey!!))
                .appendQueryParameter("nonce",   Base58.encode(nonce))
                .appendQueryParameter("payload", Base58.encode(encPayload))
                .appendQueryParameter("redirect_link", REDIRECT_URI)
                .build()
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            } catch (e: Exception) {
                Log.e("WalletAuth", "Could not launch wallet for signMessage", e)
                dlCallback?.onError("Wallet app not found"); clearDeeplinkState()
            }
        }

        /**
         * Finishes sign-in: the finally block clears all connect state whatever happens, so each
         * flow completes at most once. On success the session and both halves of our keypair are
         * persisted for later deeplink transactions, and the wallet's base58 signature is passed
         * on exactly as received.
         */
        private fun handleSignResponse(uri: Uri) {
            if (uri.getQueryParameter("errorCode") != null) {
                dlCallback?.onError(uri.getQueryParameter("errorMessage") ?: "Sign cancelled")
                clearDeeplinkState(); return
            }
            val nonceB58 = uri.getQueryParameter("nonce") ?: run { dlCallback?.onError("Wallet sign error. Please try again."); clearDeeplinkState(); return }
            val dataB58  = uri.getQueryParameter("data")  ?: run { dlCallback?.onError("Wallet sign error. Please try again."); clearDeeplinkState(); return }
            try {
                val nonce   = Base58.decode(nonceB58)
                val data    = Base58.decode(dataB58)
                val plain   = NaClBox.Box(dlWalletEncPubkey!!, dlMySecretKey!!).open(data, nonce)
                    ?: throw Exception("Box decryption failed")
                val json    = JSONObject(String(plain, Charsets.UTF_8))
                val sigB58  = json.getString("signature")
                // Returns the same bytes that were sent for signing, base64-encoded without line
                // breaks, so the caller can verify them.
                val msgB64  = Base64.encodeToString(dlMessageBytes, Base64.NO_WRAP)
                // Persist deeplink session so user doesn't need to re-authorize for shop purchases
                dlAppContext?.let { ctx ->
                    SessionManager(ctx).saveDeeplinkSession(
                        dlWalletType!!,
                        dlSession!!,
                        dlWalletEncPubkey!!,
                        dlMySecretKey!!,
                        dlMyPublicKey!!
                    )
                }
                dlCallback?.onSuccess(dlWalletPubkey!!, sigB58, msgB64)
            } catch (e: Exception) {
                Log.e("WalletAuth", "Sign response error", e)
                dlCallback?.onError("Wallet sign failed. Please try again.")
            } finally {
                clearDeeplinkState()
            }
        }

        /**
         * Resets to phase 0 and drops every key, the session, the message and the callback
         * reference.
         */
        private fun clearDeeplinkState() {
            dlPhase = 0; dlCallback = null; dlMySecretKey = null; dlMyPublicKey = null
            dlWalletEncPubkey = null; dlWalletPubkey = null; dlSession = null
            dlMessageBytes = null; dlWalletType = null; dlAppContext = null
        }

        // Decrypts the wallet's reply to a transaction deeplink and returns the transaction signature.
        // When the wallet returns a signed transaction instead, the app broadcasts it itself.
        // Tx state is cleared once the reply has been decrypted.
        @JvmStatic
        fun extractTxSignatureFromUri(uri: Uri, context: Context): String? {
            // Returns null for a wallet errorCode; TX_UNREADABLE for missing parameters or keys,
            // oversized input, a failed decrypt, bad JSON or an unknown shape;
            // "__FEE_PAYER_MISMATCH__"; or the base58 signature. Before decryption, every return
            // except the errorCode one keeps the tx state, so a later valid redirect can still be
            // read.
            if (uri.getQueryParameter("errorCode") != null) { clearTxState(); return null }
            val nonceB58 = uri.getQueryParameter("nonce") ?: return TX_UNREADABLE
            val dataB58  = uri.getQueryParameter("data")  ?: return TX_UNREADABLE

            // Falls back to the persisted keys when static state is gone, for example after the
            // process was restarted; this works because launchTxDeeplink encrypts with the stored
            // session keys.
            val walletEncPub = dlTxWalletEncPubkey
                ?: SessionManager(context).deeplinkWalletEncPub
                ?: return TX_UNREADABLE
            val ourSecretKey = dlTxMySecretKey
                ?: SessionManager(context).deeplinkMySecretKey
                ?: return TX_UNREADABLE

            // Size guard: drop oversized input before doing any base58 decoding
            // to prevent large allocations.
            if (nonceB58.length > Base58.MAX_INPUT_CHARS || dataB58.length > Base58.MAX_INPUT_CHARS) {
                Log.w("WalletAuth", "deeplink payload too large (${dataB58.length} chars) — ignored")
                return TX_UNREADABLE
            }

            // Tracks whether the box opened, so the state is cleared even when parsing fails
            // afterwards but kept when decryption itself fails.
            var decrypted = false
            return try {
                val nonce = Base58.decode(nonceB58)
                val data  = Base58.decode(dataB58)
                val plain = NaClBox.Box(walletEncPub, ourSecretKey).open(data, nonce)
                    ?: return TX_UNREADABLE
                decrypted = true
                val json = JSONObject(String(plain, Charsets.UTF_8))

                // Two possible response shapes:
                // • signAndSendTransaction → {"signature": "<base58>"}           (tx broadcast by the wallet)
                // • signTransaction         → {"transaction": "<base58 signed tx>"} (app must broadcast)
                val sig = if (json.has("signature")) {
                    json.getString("signature")
                } else if (json.has("transaction")) {
                    val txB58 = json.getString("transaction")
                    // Size guard before the second decode, like the check on nonceB58/dataB58.
                    if (txB58.length > Base58.MAX_INPUT_CHARS) {
                        Log.w("WalletAuth", "signed tx payload too large — ignored")
                        return TX_UNREADABLE
                    }
                    val txBytes = Base58.decode(txB58)
                    // Fewer than 65 bytes cannot hold the count byte and one signature.
                    if (txBytes.size < 65) { return TX_UNREADABLE }
                    // Verify fee payer (first account key) matches the app's own stored pubkey
                    // before broadcasting, so only our own account's transaction is sent.
                    // Message layout: header(1B sig count) + sigs(64B each) + header(3B) + compactU16(n) + n×32B keys
                    // For 1 signer: firstKey offset = 1 + 64 + 3 + 1 = 69
                    if (txBytes.size >= 101) {
                        // Bytes 69 to 100 are the first account key; this holds only for the
                        // one-signer layout described above.
                        val feePayer = Base58.encode(txBytes.copyOfRange(69, 101))
                        val ourPubkey = SessionManager(context).pubkey
                        // The check runs only when a pubkey is stored and the transaction has at
                        // least 101 bytes.
                        if (ourPubkey != null && feePayer != ourPubkey) {
                            Log.w("WalletAuth", "Fee payer mismatch — aborting broadcast")
                            return "__FEE_PAYER_MISMATCH__"
                        }
                    }
                    // Returns the signature as soon as the broadcast thread starts, so it does not
                    // confirm that the RPC accepted the transaction.
                    val sigBytes = txBytes.copyOfRange(1, 65)  // first 64 bytes = first signature
                    broadcastTx(txBytes)
                    Base58.encode(sigBytes)
                } else {
                    // Unrecognised response format — treat as unreadable.
                    TX_UNREADABLE
                }
                sig
            } catch (e: Exception) {
                Log.e("WalletAuth", "extractTxSignatureFromUri error", e)
                // TX_UNREADABLE (not null) keeps failures apart from the errorCode path.
                TX_UNREADABLE
            } finally {
                if (decrypted) clearTxState()
            }
        }

        /**
         * Sends the signed transaction on a new thread, base64-encoded as the params declare,
         * asking the RPC for up to 3 retries. Only the HTTP status is logged; the response body is
         * not read, and errors are only logged.
         */
        private fun broadcastTx(signedTxBytes: ByteArray) {
            Thread {
                try {
                    val txB64 = android.util.Base64.encodeToString(signedTxBytes, android.util.Base64.NO_WRAP)
                    val body = """{"jsonrpc":"2.0","id":1,"method":"sendTransaction","params":["$txB64",{"encoding":"base64","maxRetries":3}]}"""
                    val url = java.net.URL(ApiClient.RPC_URL)
                    val conn = url.openConnection() as java.net.HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.doOutput = true
                    conn.connectTimeout = 15000
                    conn.readTimeout = 15000
                    conn.outputStream.write(body.toByteArray(Charsets.UTF_8))
                    Log.d("WalletAuth", "broadcastTx HTTP ${conn.responseCode}")
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.e("WalletAuth", "broadcastTx error", e)
                }
            }.start()
        }

        /**
         * Frees the single transaction slot and drops the keys copied from the session.
         */
        private fun clearTxState() {
            dlTxPhase = 0; dlTxWalletEncPubkey = null; dlTxMySecretKey = null
        }

        /**
         * Lets callers check for an outstanding deeplink transaction, or reset it when the user
         * never returns from the wallet.
         */
        @JvmStatic fun isTxPending(): Boolean = dlTxPhase != 0
        @JvmStatic fun resetTxState() = clearTxState()

        /**
         * Blocking call on the caller's thread that asks the RPC for the owner's token accounts
         * for SKR_MINT and returns the first one's pubkey. It returns null both when there are
         * none and on any network or parse failure, with the same 8-second limits. The newlines in
         * the triple-quoted body are valid JSON whitespace.
         */
        @JvmStatic
        fun getBuyerSkrAta(rpcUrl: String, ownerPubkey: String): String? {
            val body = """{"jsonrpc":"2.0","id":1,"method":"getTokenAccountsByOwner",
                "params":["$ownerPubkey",{"mint":"$SKR_MINT"},
                {"encoding":"base64","commitment":"confirmed"}]}"""
            return try {
                val conn = java.net.URL(rpcUrl).openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.connectTimeout = 8000; conn.readTimeout = 8000
                conn.setRequestProperty("Content-Type", "application/json")
                conn.outputStream.write(body.toByteArray())
                val resp = conn.inputStream.bufferedReader().readText()
                val arr = JSONObject(resp).getJSONObject("result").getJSONArray("value")
                if (arr.length() == 0) null else arr.getJSONObject(0).getString("pubkey")
            } catch (e: Exception) {
                Log.e("WalletAuthHelper", "getBuyerSkrAta failed: ${e.message}"); null
            }
        }

        /**
         * Returns an unsigned message with no signature prefix; callers add the frame. Keys: the
         * buyer as a writable signer, both token accounts writable, and the program read-only, as
         * set by header 1,0,1. The instruction lists [1,2,0], meaning source account, destination
         * account, then owner. Any invalid base58 input throws from decode.
         */
        fun buildSkrTransferTx(
            buyerAta: String, ownerAta: String, buyerPubkey: String, rawAmount: Long, blockhash: String
        ): ByteArray {
            val from = Base58.decode(buyerPubkey); val fAta = Base58.decode(buyerAta)
            val tAta = Base58.decode(ownerAta); val tok = Base58.decode(SPL_TOKEN_PROG)
            val bh = Base58.decode(blockhash)
            // SPL Transfer instruction data: 0x03 (opcode) + u64 LE amount = 9 bytes
            val data = ByteArray(9).also { d -> d[0] = 3; var v = rawAmount
                // Amount in little-endian order after opcode 3; for example, rawAmount 5000 =
                // 0x1388 gives d[1]=0x88, d[2]=0x13 and zeros after that.
                for (i in 1..8) { d[i] = (v and 0xFF).toByte(); v = v ushr 8 } }
            val b = mutableListOf<Byte>()
            // Header
            b.add(1); b.add(0); b.add(1)
            // 4 accounts: buyer(signer), buyerAta(writable), ownerAta(writable), tokenProg(readonly)
            b.addAll(cu16(4)); b.addAll(from.toList()); b.addAll(fAta.toList())
            b.addAll(tAta.toList()); b.addAll(tok.toList()); b.addAll(bh.toList())
            // 1 instruction: programIdIndex=3 (tokenProg), accounts=[1,2,0], data
            b.addAll(cu16(1)); b.add(3); b.addAll(cu16(3)); b.add(1); b.add(2); b.add(0)
            b.addAll(cu16(9)); b.addAll(data.toList())
            return b.toByteArray()
        }

        /**
         * Same shortvec encoding as compactU16, placed in the companion so the static builder can
         * use it.
         */
        private fun cu16(v: Int): List<Byte> =
            if (v <= 127) listOf(v.toByte()) else listOf((v and 0x7F or 0x80).toByte(), (v ushr 7 and 0xFF).toByte())
    }
}
