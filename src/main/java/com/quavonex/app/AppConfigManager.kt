/*
 * Fetches the site's app settings on an IO coroutine and copies three of them into the AppPrefs
 * preferences: the pull-to-refresh switch, the exit popup switch and the list of URL prefixes kept
 * as ExternalUrls. The settings route is appended to the website_url string resource. The optional
 * callback runs only after the preferences were edited, so a caller that waits for it can read the
 * new values at once.
 */
package com.quavonex.app

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

object AppConfigManager {

    private fun getConfigUrl(context: Context): String {
        val baseUrl = context.getString(R.string.website_url)
        return "$baseUrl/wp-json/wooapp/v1/app-config"
    }

    /**
     * Stores the site's app settings in AppPrefs, then runs the callback on a background thread.
     * A failed fetch leaves the stored settings as they were and skips the callback.
     */
    fun fetchConfigData(context: Context, callback: (() -> Unit)? = null) {
        // The call returns at once; the request, the parsing and the preference write all run on
        // an IO thread.
        CoroutineScope(Dispatchers.IO).launch {
            val request = Request.Builder().url(getConfigUrl(context)).build()

            try {
                OkHttpClient().newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        Log.e("AppConfig", "Failed to fetch app settings: HTTP ${response.code}")
                        // This returns from the whole coroutine; use still closes the response,
                        // and neither the preferences nor the callback are touched.
                        return@launch
                    }
                    // A missing body becomes an empty string. Parsing it throws a JSONException,
                    // which the catch below logs, as it does for any body that isn't a JSON
                    // object.
                    val config = JSONObject(response.body?.string() ?: "")
                    // A response without external_urls stores an empty array, replacing any list
                    // kept before; missing flags fall back to pull-to-refresh on and exit popup
                    // off.
                    val externalUrls = config.optJSONArray("external_urls") ?: JSONArray()

                    context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("ENABLE_PULL_TO_REFRESH", config.optBoolean("enable_pull_to_refresh", true))
                        .putBoolean("ENABLE_EXIT_POPUP", config.optBoolean("enable_exit_popup", false))
                        .putString("ExternalUrls", externalUrls.toString())
                        .apply()
                }
                // Runs on the IO thread after apply(), which has already updated the in-memory
                // preferences; an exception thrown by the callback itself is also caught and
                // logged.
                callback?.invoke()
            } catch (e: Exception) {
                Log.e("AppConfig", "Error fetching app settings: ${e.message}")
            }
        }
    }
}
