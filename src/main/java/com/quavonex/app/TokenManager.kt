/*
 * Uploads a messaging token to the update_fcm_token REST endpoint under the website_url resource,
 * on an IO-dispatched coroutine so callers return at once. The token, and the user id when
 * present, go as form fields, with the id also sent as an X-User-ID header.
 */
package com.quavonex.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

object TokenManager {

    @Suppress("SameReturnValue")
    private fun getServerUrl(context: Context): String {
        val baseUrl = context.getString(R.string.website_url)
        return "$baseUrl/wp-json/wooapp/v1/update_fcm_token/"
    }

    fun sendTokenToServer(context: Context, token: String, userId: String? = null) {
        CoroutineScope(Dispatchers.IO).launch {
            val maxRetries = 3

            // Up to three attempts, logged as 0 to 2; a successful response returns from the whole
            // coroutine, while a non-2xx status or an exception is logged and followed by a
            // two-second pause, so a fully failed run takes about six seconds and ends with no
            // result reported.
            repeat(maxRetries) { attempt ->
                val requestBody = FormBody.Builder()
                    .add("token", token)
                    .apply {
                        if (!userId.isNullOrEmpty()) add("user_id", userId)
                    }
                    .build()

                val request = Request.Builder()
                    .url(getServerUrl(context))
                    .post(requestBody)
                    .apply {
                        if (!userId.isNullOrEmpty()) {
                            addHeader("X-User-ID", userId)
                        }
                    }
                    .build()

                try {
                    // use closes the response on every path, including the early return.
                    OkHttpClient().newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            Log.d("FCM", "Token sent successfully to server.")
                            return@launch // Exit after success
                        } else {
                            Log.e("FCM", "Failed to send token to server on attempt $attempt: ${response.body?.string()}")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("FCM", "Error in sending token on attempt $attempt: ${e.message}")
                }

                delay(2000) // Wait before retrying
            }
        }
    }
}
