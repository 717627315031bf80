// Stand-in of the Mobile Wallet Adapter client for this build (the real library is served by no registry here):
// only the result types that WalletAuthHelper and the *Result classes read.
package com.solana.mobilewalletadapter.clientlib.protocol

class MobileWalletAdapterClient {
    class AuthorizationResult(val authToken: String, val accounts: Array<AuthorizedAccount>)
    class AuthorizedAccount(val publicKey: ByteArray)

    class SignMessagesResult(val messages: Array<SignedMessage>)
    class SignedMessage(val signatures: Array<ByteArray>)

    class SignAndSendTransactionsResult(val signatures: Array<ByteArray>)
}
