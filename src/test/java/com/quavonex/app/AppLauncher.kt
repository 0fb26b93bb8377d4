/*
 * Each screen is built from the intent its predecessor started, so the run follows the app's own
 * navigation rather than choosing screens itself. The optional login part ends by counting the
 * successful token posts logged under the FCM tag.
 */
package com.quavonex.app

import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The app's start. Android hosts the app; here Robolectric does, and this class does the launcher's
 * part: it starts the activity of the manifest's launch intent, lets the splash screen run, starts
 * the activity that the splash screen opens, and prints what each screen shows. Not one of the
 * tests: run it with `mvn -q test -Dtest=AppLauncher`, after starting the site's stand-in.
 * With -Dlogin=USER_ID it then plays the parts that no one plays here: Firebase hands the app a new
 * push token, and the page's script reports a login through the app's JavaScript bridge.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        // Resolved from the manifest's launcher entry; the !! fails when no activity is declared
        // for launch, and the cast below fails when that activity is not SplashActivity.
        val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = start(launchIntent) as SplashActivity

        // The splash screen's clock runs as the wall clock does, so that its fetch from the site
        // can finish while it shows.
        var next: Intent? = null
        while (next == null) {
            Thread.sleep(50)
            // Each round advances the looper's clock by the 50 ms just slept, so delayed posts
            // fire on time; the loop has no limit and ends only when the splash screen starts an
            // activity.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            next = shadowOf(splash).nextStartedActivity
        }
        println("Splash screen: \"${splash.splashText.text}\" (footer: \"${splash.splashFooterText.text}\")")

        val main = start(next)
        val webView = main.findViewById<WebView>(R.id.webview)
        println("${main.javaClass.simpleName} loaded: ${webView.url}")

        val userId = System.getProperty("login") ?: return
        // The millisecond suffix gives each run a different token.
        Robolectric.setupService(MyFirebaseMessagingService::class.java).onNewToken("token-${System.currentTimeMillis()}")
        (shadowOf(webView).getJavascriptInterface("AndroidInterface") as MainActivity.WebViewInterface).onUserLoggedIn(userId)
        val end = System.currentTimeMillis() + 10_000
        // Two posts are expected, one for the new token and one for the login; the wait gives up
        // after 10 seconds and the line below prints whatever count it reached.
        while (tokensSent() < 2 && System.currentTimeMillis() < end) Thread.sleep(50)
        println("Login of user $userId: ${tokensSent()} of 2 token posts taken by the site")
    }

    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        return Robolectric.buildActivity(activityClass, intent).setup().get()
    }
}
