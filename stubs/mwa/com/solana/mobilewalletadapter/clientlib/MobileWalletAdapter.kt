// Stand-in of the wallet app and of the Mobile Wallet Adapter client for this build (the real library is served
// by no registry here): the members WalletAuthHelper and the *Result classes call. The wallet holds one Ed25519
// key and really signs; it sends nothing to any node. A test may set StubWallet.present = false (no wallet app).
package com.solana.mobilewalletadapter.clientlib

import android.net.Uri
import androidx.activity.ComponentActivity
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizationResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.AuthorizedAccount
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignAndSendTransactionsResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignMessagesResult
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient.SignedMessage
import java.security.SecureRandom
import java.util.Collections
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** The one wallet app on this device. */
object StubWallet {
    @JvmField @Volatile var present = true
    private val random = SecureRandom()
    private val key = Ed25519PrivateKeyParameters(random)
    @JvmField val publicKey: ByteArray = key.generatePublicKey().encoded
    private val issuedTokens = Collections.synchronizedSet(HashSet<String>())

    internal fun issueToken(): String =
        ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }.also { issuedTokens.add(it) }

    internal fun knows(token: String) = token in issuedTokens

    internal fun sign(message: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, key); update(message, 0, message.size); generateSignature() }
}

class ActivityResultSender(activity: ComponentActivity)

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

sealed class TransactionResult<T> {
    class Success<T>(val payload: T) : TransactionResult<T>()
    class NoWalletFound<T> : TransactionResult<T>()
    class Failure<T>(val e: Exception) : TransactionResult<T>()
}

class AdapterOperations internal constructor() {
    /**
     * A real wallet app asks the user to approve and may refuse. This grants at once, ignores all
     * four arguments and issues a new random token on every call.
     */
    suspend fun authorize(identityUri: Uri, iconUri: Uri, identityName: String, chain: String): AuthorizationResult =
        AuthorizationResult(StubWallet.issueToken(), arrayOf(AuthorizedAccount(StubWallet.publicKey)))

    suspend fun reauthorize(identityUri: Uri, iconUri: Uri, identityName: String, authToken: String): AuthorizationResult {
        if (!StubWallet.knows(authToken)) throw IllegalStateException("Auth token not issued by this wallet")
        return AuthorizationResult(authToken, arrayOf(AuthorizedAccount(StubWallet.publicKey)))
    }

    suspend fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult {
        if (addresses.any { !it.contentEquals(StubWallet.publicKey) }) throw IllegalArgumentException("Unknown address")
        return SignMessagesResult(Array(messages.size) { i ->
            SignedMessage(Array(addresses.size) { StubWallet.sign(messages[i]) })
        })
    }

    /** Signs each transaction's message: the bytes after its signature section (count byte, 64 bytes each). */
    suspend fun signAndSendTransactions(transactions: Array<ByteArray>): SignAndSendTransactionsResult =
        SignAndSendTransactionsResult(Array(transactions.size) { i ->
            val tx = transactions[i]
            // The signature is not written into the transaction bytes. Only the signature over the
            // message comes back, with no submission behind it.
            StubWallet.sign(tx.copyOfRange(1 + 64 * tx[0], tx.size))
        })
}

class MobileWalletAdapter(val connectionIdentity: ConnectionIdentity) {
    suspend fun <T> transact(
        sender: ActivityResultSender,
        block: suspend AdapterOperations.(AuthorizationResult) -> T
    ): TransactionResult<T> {
        if (!StubWallet.present) return TransactionResult.NoWalletFound()
        return try {
            val operations = AdapterOperations()
            val auth = operations.authorize(
                connectionIdentity.identityUri, connectionIdentity.iconUri, connectionIdentity.identityName, "solana:mainnet"
            )
            TransactionResult.Success(operations.block(auth))
        } catch (e: Exception) {
            TransactionResult.Failure(e)
        }
    }
}
