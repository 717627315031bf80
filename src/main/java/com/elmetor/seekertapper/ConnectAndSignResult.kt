/*
 * Authorizes with a wallet through Mobile Wallet Adapter and then signs a fixed sign-in message
 * with the authorized key. With no cached auth token it calls authorize. Otherwise it tries
 * reauthorize with the cached token, and on any exception it runs the helper's cache reset and
 * authorizes afresh. Every successful authorization passes through cacheAuthorization, which
 * writes the shared static token and key on WalletAuthHelper and persists the token before the
 * message is built. The caller receives the Base58 address, the detached signature and the exact
 * bytes that were signed.
 */
package com.elmetor.seekertapper

import android.net.Uri
import android.util.Log
import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient

internal class ConnectAndSignResult(private val helper: WalletAuthHelper) {

    suspend operator fun invoke(
        operations: AdapterOperations,
        result: MobileWalletAdapterClient.AuthorizationResult
    ): Triple<String, ByteArray, ByteArray> {
        // The token is read once into a local, so the null check and reauthorize use the same
        // value even though cacheAuthorization later overwrites the static field.
        val cachedAuthToken = WalletAuthHelper.cachedAuthToken
        val (pubkeyBytes, base58Addr) = if (cachedAuthToken == null) {
            cacheAuthorization(
                operations.authorize(
                    identityUri = Uri.parse("https://app-identity.example"),
                    iconUri = Uri.EMPTY,
                    identityName = "SeekerTapper",
                    chain = "solana:mainnet"
                )
            )
        } else {
            try {
                cacheAuthorization(
                    operations.reauthorize(
                        identityUri = Uri.parse("https://app-identity.example"),
                        iconUri = Uri.EMPTY,
                        identityName = "SeekerTapper",
                        authToken = cachedAuthToken
                    )
                )
            } catch (e: Exception) {
                Log.d("WalletAuthHelper", "connectAndSign: reauthorize failed, fresh authorize")
                // The helper's cache reset runs before the fresh authorize, whose result then
                // replaces the cached token and key.
                helper.clearAuthCache()
                cacheAuthorization(
                    operations.authorize(
                        identityUri = Uri.parse("https://app-identity.example"),
                        iconUri = Uri.EMPTY,
                        identityName = "SeekerTapper",
                        chain = "solana:mainnet"
                    )
                )
            }
        }
        // The message embeds the address, so the signature is tied to this wallet, and a verifier
        // needs these exact UTF-8 bytes, which is why they are returned.
        val message = "SeekerTapper sign-in\nWallet: $base58Addr\nVersion: 1".toByteArray(Charsets.UTF_8)
        val signResult = operations.signMessagesDetached(arrayOf(message), arrayOf(pubkeyBytes))
        // One message and one signer are sent, so one signature is expected, and first() throws
        // NoSuchElementException if the wallet returns none.
        val signature = signResult.messages.first().signatures.first()
        return Triple(base58Addr, signature, message)
    }

    // Stores the new auth token and signer key, returning the key and its Base58 address
    private fun cacheAuthorization(
        newResult: MobileWalletAdapterClient.AuthorizationResult
    ): Pair<ByteArray, String> {
        WalletAuthHelper.cachedAuthToken = newResult.authToken
        // Only the first authorized account's key is kept as the signer.
        WalletAuthHelper.cachedPubkeyBytes = newResult.accounts.first().publicKey
        helper.session.saveMwaToken(newResult.authToken)
        val pubkeyBytes = WalletAuthHelper.cachedPubkeyBytes!!
        val base58Addr = Base58.encode(pubkeyBytes)
        return Pair(pubkeyBytes, base58Addr)
    }
}
