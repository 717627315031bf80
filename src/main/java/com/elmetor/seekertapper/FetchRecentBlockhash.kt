/*
 * Fetches the latest blockhash from ApiClient.RPC_URL with a JSON-RPC getLatestBlockhash call at
 * confirmed commitment, and returns its raw bytes decoded from Base58. The request runs
 * synchronously through execute(), with 10-second connect and read timeouts.
 */
package com.elmetor.seekertapper

import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

internal class FetchRecentBlockhash {

    suspend operator fun invoke(): ByteArray {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        val body = """{"jsonrpc":"2.0","id":1,"method":"getLatestBlockhash","params":[{"commitment":"confirmed"}]}"""
        val requestBody = body.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(ApiClient.RPC_URL)
            .post(requestBody)
            .build()
        // A null body throws. The HTTP status is not checked, so any body returned is passed on to
        // parsing.
        val responseStr = client.newCall(request).execute().body?.string()
            ?: throw Exception("Empty blockhash response")
        val json = JSONObject(responseStr)
        // The path result.value.blockhash must exist, or JSONObject throws JSONException, as it
        // does for an error reply with no result field.
        val blockhashStr = json.getJSONObject("result").getJSONObject("value").getString("blockhash")
        return Base58.decode(blockhashStr)
    }
}
