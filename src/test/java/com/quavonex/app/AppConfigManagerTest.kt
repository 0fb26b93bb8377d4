/*
 * Checks fetchConfigData against a MockWebServer on website_url's port. A served settings body
 * must land in AppPrefs before the callback runs, and an HTTP 500 must leave earlier values in
 * place without calling back.
 */
package com.quavonex.app

import android.content.Context
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppConfigManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    private val route = "/wp-json/wooapp/v1/app-config"

    @Test
    fun storesFetchedSettingsThenRunsCallback() {
        val server = startSite(route to listOf(MockResponse().setBody(
            """{"enable_pull_to_refresh": false, "enable_exit_popup": true, "external_urls": ["https://wa.me", "tel:"]}""")))
        // The callback is the only sign that the IO coroutine finished, so the test waits on this
        // latch for up to 10 seconds.
        val done = CountDownLatch(1)
        try {
            AppConfigManager.fetchConfigData(context) { done.countDown() }
            assertEquals(true, done.await(10, TimeUnit.SECONDS))
        } finally {
            server.shutdown()
        }
        // Read after the latch because the manager calls back only after apply() has changed the
        // in-memory preferences.
        assertEquals(false, prefs.getBoolean("ENABLE_PULL_TO_REFRESH", true))
        assertEquals(true, prefs.getBoolean("ENABLE_EXIT_POPUP", false))
        // ExternalUrls holds the array's JSON text, so it is parsed back and compared element by
        // element, in the order served.
        assertEquals(listOf("https://wa.me", "tel:"), org.json.JSONArray(prefs.getString("ExternalUrls", null)).let { a -> (0 until a.length()).map { a.getString(it) } })
    }

    @Test
    fun failedFetchKeepsStoredSettings() {
        prefs.edit().putBoolean("ENABLE_EXIT_POPUP", true).putString("ExternalUrls", "[\"tel:\"]").apply()
        val server = startSite(route to listOf(MockResponse().setResponseCode(500)))
        var called = false
        try {
            AppConfigManager.fetchConfigData(context) { called = true }
            // Waits until the request reaches the server. The sleep then gives the coroutine time
            // to read the 500 and return, after which a callback would already have set called.
            server.takeRequest(route)
            Thread.sleep(300)
        } finally {
            server.shutdown()
        }
        assertFalse(called)
        assertEquals(true, prefs.getBoolean("ENABLE_EXIT_POPUP", false))
        assertEquals("[\"tel:\"]", prefs.getString("ExternalUrls", null))
    }
}
