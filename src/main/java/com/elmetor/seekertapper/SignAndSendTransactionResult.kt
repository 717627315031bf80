/*
 * Sends lamports from the wallet's signer to toPubkeyBytes. It resolves the signer key through the
 * helper, has the helper build the transfer with the supplied blockhash, asks the wallet to sign
 * and send it, and returns the first signature in Base58. The transaction bytes come fully formed
 * from buildTransferTransaction, with no extra wrapping here.
 */
package com.elmetor.seekertapper

import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient

internal class SignAndSendTransactionResult(
    private val helper: WalletAuthHelper,
    private val toPubkeyBytes: ByteArray,
    private val lamports: Long,
    private val recentBlockhash: ByteArray
) {

    suspend operator fun invoke(
        operations: AdapterOperations,
        result: MobileWalletAdapterClient.AuthorizationResult
    ): String {
        val pubkeyBytes = with(helper) { operations.resolveSignerPubkey() }
        val transaction = helper.buildTransferTransaction(pubkeyBytes, toPubkeyBytes, lamports, recentBlockhash)
        val signAndSendResult = operations.signAndSendTransactions(arrayOf(transaction))
        // An empty signature array becomes an exception.
        val sigBytes = signAndSendResult.signatures.firstOrNull() ?: throw Exception("Wallet returned null signature")
        return Base58.encode(sigBytes)
    }
}
