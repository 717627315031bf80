/*
 * Builds an SKR token transfer of rawAmount from buyerAta to ownerAta, has the wallet sign and
 * submit it, and returns the transaction signature in Base58. The signer key comes from the
 * helper's resolveSignerPubkey extension on the adapter operations. The message from
 * buildSkrTransferTx is wrapped into a full transaction with a single zeroed signature slot, and
 * the wallet fills that slot.
 */
package com.elmetor.seekertapper

import com.solana.mobilewalletadapter.clientlib.AdapterOperations
import com.solana.mobilewalletadapter.clientlib.protocol.MobileWalletAdapterClient

internal class SignAndSendSkrTransactionResult(
    private val helper: WalletAuthHelper,
    private val buyerAta: String,
    private val ownerAta: String,
    private val rawAmount: Long,
    private val blockhash: ByteArray
) {

    suspend operator fun invoke(
        operations: AdapterOperations,
        result: MobileWalletAdapterClient.AuthorizationResult
    ): String {
        val pubkeyBytes = with(helper) { operations.resolveSignerPubkey() }
        val signerBase58 = Base58.encode(pubkeyBytes)
        val msgBytes = WalletAuthHelper.buildSkrTransferTx(buyerAta, ownerAta, signerBase58, rawAmount, Base58.encode(blockhash))
        // Signature count byte (1) followed by an empty 64-byte signature slot, then the message
        val txWithEmptySignatureSlot = ByteArray(65 + msgBytes.size)
        // The count byte is 1, and the 64 zero bytes that follow reserve the slot. A 200-byte
        // message therefore gives a 265-byte transaction, with the message starting at offset 65.
        txWithEmptySignatureSlot[0] = 1
        msgBytes.copyInto(txWithEmptySignatureSlot, 65)
        val signAndSendResult = operations.signAndSendTransactions(arrayOf(txWithEmptySignatureSlot))
        // An empty signature array becomes an explicit exception.
        val sigBytes = signAndSendResult.signatures.firstOrNull() ?: throw Exception("Wallet returned null signature")
        return Base58.encode(sigBytes)
    }
}
