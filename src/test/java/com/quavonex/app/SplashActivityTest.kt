/*
 * Checks SplashActivity against its own SplashPreferences file. At creation it shows the stored
 * text, colour, size and delay. A fetch from the splash-screen route replaces these settings and
 * downloads images into the cache, while a failed fetch changes nothing. A notification launch
 * skips the splash screen. Timing runs on Robolectric's main looper clock, so no test waits out
 * the real delay.
 */
package com.quavonex.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("SplashPreferences", Context.MODE_PRIVATE)
    private val route = "/wp-json/wooapp/v1/splash-screen"

    @Test
    fun showsStoredSplashAndOpensMainActivityAfterStoredDelay() {
        // Colour and size are kept as strings, and the delay as a long in milliseconds.
        prefs.edit().putString("splash_text", "Big sale").putString("splash_text_color", "#FF0000")
            .putString("splash_text_size", "30").putLong("splash_delay", 1500).apply()

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals("Big sale", splash.splashText.text.toString())
        assertEquals(Color.RED, splash.splashText.currentTextColor)
        // The stored size is in sp, so with a scaledDensity of 2 a size of 30 would give 60
        // pixels; the tolerance absorbs float rounding.
        assertEquals(30f * splash.resources.displayMetrics.scaledDensity, splash.splashText.textSize, 0.01f)
        // At 1400 ms, 100 ms short of the 1500 ms delay, nothing has started; the next 100 ms
        // reaches it.
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)

        // an unreadable colour shows black; a splash screen left before its delay opens nothing
        prefs.edit().putString("splash_text_color", "dark red").apply()
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        assertEquals(Color.BLACK, left.get().splashText.currentTextColor)
        left.pause().stop().destroy()
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS)
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun fetchStoresServedSettingsAndImages() {
        val oldFooter = File(context.cacheDir, "splash_footer_image.png").apply { writeText("old") }
        prefs.edit().putString("splash_footer_image_url", "$site/old.png").putString("splash_footer_image_path", oldFooter.path).apply()
        // Only the settings and the logo are served: the background image falls through to
        // startSite's 404, and the footer is not named at all.
        val server = startSite(
            route to listOf(MockResponse().setBody("""{"splash_text": "Summer sale", "splash_delay": 200,
                "splash_text_color": "#00FF00", "splash_logo_url": "$site/logo.png", "splash_background_url": "$site/bg.png"}""")),
            "/logo.png" to listOf(MockResponse().setBody("logo-bytes")))
        try {
            // Creating the activity is enough to start the fetch against the server's route.
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idleUntil { splash.splashText.currentTextColor == Color.GREEN } // the fetch ends by showing what it stored

            assertEquals("Summer sale", splash.splashText.text.toString())
            assertEquals(Color.GREEN, splash.splashText.currentTextColor)
        } finally {
            server.shutdown()
        }
        // The served delay of 200 is stored as 1000.
        assertEquals(1000L, prefs.getLong("splash_delay", 0))
        assertEquals("Summer sale", prefs.getString("splash_text", null))
        val logo = File(prefs.getString("splash_logo_path", "")!!)
        // Downloads are written under fixed names in the cache directory, and the stored path
        // points there.
        assertEquals(File(context.cacheDir, "splash_logo.png"), logo)
        assertEquals("logo-bytes", logo.readText())
        // the background's download failed: its URL isn't kept, so the next fetch tries it again
        assertFalse(prefs.contains("splash_background_url"))
        // the response names no footer image: the stored one is removed
        assertFalse(oldFooter.exists())
        assertFalse(prefs.contains("splash_footer_image_path"))
    }

    @Test
    fun failedFetchKeepsStoredSettings() {
        prefs.edit().putString("splash_text", "Stored").putLong("splash_delay", 2500).apply()
        val server = startSite(route to listOf(MockResponse().setResponseCode(500)))
        try {
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // Waits until the fetch reaches the server and sleeps so its 500 can be read, then
            // runs the main looper to apply any update it posted.
            server.takeRequest(route)
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
            assertEquals("Stored", splash.splashText.text.toString())
        } finally {
            server.shutdown()
        }
        assertEquals("Stored", prefs.getString("splash_text", null))
        assertEquals(2500L, prefs.getLong("splash_delay", 0))
    }

    @Test
    fun notificationLaunchOpensMainActivityAtOnceWithItsUrl() {
        val intent = Intent(context, SplashActivity::class.java).putExtra("click_action", "$site/product/7")

        // No looper time passes here: with a click_action, the next screen is started during
        // setup.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get()

        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        // The link is forwarded unchanged, and the splash screen finishes.
        assertEquals("$site/product/7", next.getStringExtra("click_action"))
        assertTrue(splash.isFinishing)
    }
}
