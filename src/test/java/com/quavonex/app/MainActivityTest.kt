/*
 * Exercises MainActivity as a user and a page would. Each test launches it with Robolectric, then
 * calls the WebView's client, chrome client, JavaScript bridge, buttons or permission results
 * directly and checks what the shadows recorded. Settings are written to AppPrefs before the
 * launch that should see them. Network state is switched through the shadow ConnectivityManager,
 * and the site's host comes from website_url.
 */
package com.quavonex.app

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Button
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /**
     * A null intent lets Robolectric build a default start intent; setup() runs the activity up to
     * resumed and visible.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private val MainActivity.webView: WebView get() = findViewById(R.id.webview)
    private val MainActivity.offlineScreen: View get() = findViewById(R.id.no_internet_layout)
    /**
     * The object the activity registered under the name AndroidInterface, fetched from the shadow
     * as a page script would reach it; the cast fails if another type was registered.
     */
    private val MainActivity.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidInterface") as MainActivity.WebViewInterface

    /**
     * Enough of a WebResourceRequest for shouldOverrideUrlLoading: a main-frame GET with a user
     * gesture, no redirect and no headers.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * The network present when the test class is built; going online restores this object rather
     * than making a new one.
     */
    private val network = connectivity.activeNetworkInfo

    /**
     * A null active network is what the app treats as offline.
     */
    private fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)

    @Test
    fun loadsWebsiteOrClickActionUrlWithJavaScriptOnlyForTrustedPages() {
        // Written before launch so that this activity finds the prefix; any page URL that begins
        // with it counts as a match.
        prefs.edit().putString("ExternalUrls", "[\"https://pay.example\"]").apply()
        val main = launch().get()
        assertEquals(site, shadowOf(main.webView).lastLoadedUrl)
        assertTrue(main.webView.settings.javaScriptEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.webView.settings.mixedContentMode)

        val client = shadowOf(main.webView).webViewClient
        // A host that is neither the site's nor an ExternalUrls prefix turns JavaScript off as
        // soon as loading starts; the next step shows that a match turns it back on.
        client.onPageStarted(main.webView, "https://elsewhere.example/", null)
        assertFalse(main.webView.settings.javaScriptEnabled)
        client.onPageStarted(main.webView, "https://pay.example/checkout", null)
        assertTrue(main.webView.settings.javaScriptEnabled)

        // A click_action extra replaces website_url as the first page loaded.
        val fromNotification = launch(Intent(context, MainActivity::class.java).putExtra("click_action", "$site/product/7")).get()
        assertEquals("$site/product/7", shadowOf(fromNotification.webView).lastLoadedUrl)
    }

    @Test
    fun deepLinksLoadTrustedHostAndOpenOthersInBrowser() {
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse("$site/shop/shoes")))
        val main = controller.get()
        assertEquals("$site/shop/shoes", shadowOf(main.webView).lastLoadedUrl)

        // newIntent reaches the running activity, so a link to another host is handed to a browser
        // as an ACTION_VIEW intent with the same URL instead of loading.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/page")))
        val browser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://elsewhere.example/page", browser.dataString)

        // With activity checks on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, and the app answers that with this toast.
        shadowOf(context).checkActivities(true)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/other")))
        assertEquals("No browser found to handle the link", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linksMatchingExternalUrlsOpenOutsideTheApp() {
        prefs.edit().putString("ExternalUrls", "[\"https://wa.me\", \"tel:\"]").apply()
        val main = launch().get()
        val client = shadowOf(main.webView).webViewClient

        // True means the WebView does not load the URL and the app starts an intent instead; the
        // tel link matches the tel: prefix.
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("tel:+15551234")))
        assertEquals("tel:+15551234", shadowOf(main).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(main.webView, request("https://wa.me/15551234")))
        assertEquals("https://wa.me/15551234", shadowOf(main).nextStartedActivity.dataString)

        // JavaScript is turned off by hand to show that a link on the site's own host both stays
        // in the WebView (false) and switches it back on.
        main.webView.settings.javaScriptEnabled = false
        assertFalse(client.shouldOverrideUrlLoading(main.webView, request("$site/cart")))
        assertTrue(main.webView.settings.javaScriptEnabled)
    }

    @Test
    fun offlineScreenShowsWithoutNetworkAndRetryReloads() {
        val main = launch().get()
        setOnline(false)
        // Calling the client's onPageStarted while offline is enough to swap the WebView for the
        // offline layout.
        shadowOf(main.webView).webViewClient.onPageStarted(main.webView, site, null)
        assertEquals(View.VISIBLE, main.offlineScreen.visibility)
        assertEquals(View.GONE, main.webView.visibility)

        // Retrying while still offline leaves the offline layout up and does not reload.
        main.findViewById<Button>(R.id.btn_retry).performClick()
        assertEquals(View.VISIBLE, main.offlineScreen.visibility)

        setOnline(true)
        main.findViewById<Button>(R.id.btn_retry).performClick()
        assertEquals(View.GONE, main.offlineScreen.visibility)
        assertEquals(View.VISIBLE, main.webView.visibility)
        // Exactly one reload, because the offline click above counted none.
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
    }

    @Test
    fun pullToRefreshReloadsAtTopShowsOfflineScreenAndFollowsSetting() {
        val main = launch().get()
        val swipe = main.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        assertTrue(swipe.isEnabled)
        // SwipeRefreshLayout has no getter for its listener, so the private field mListener is
        // read by reflection; this depends on the library keeping that field name.
        val refresh = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener

        refresh.onRefresh()
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
        setOnline(false)
        // Offline, a refresh does not reload (the count stays at 1) and shows the offline layout
        // instead.
        refresh.onRefresh()
        assertEquals(1, shadowOf(main.webView).reloadInvocations)
        assertEquals(View.VISIBLE, main.offlineScreen.visibility)

        prefs.edit().putBoolean("ENABLE_PULL_TO_REFRESH", false).apply()
        // The switch is read by the newly launched activity, so turning it off disables the layout
        // there.
        assertFalse(launch().get().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isEnabled)
    }

    @Test
    fun backGoesBackInPageThenOffersExitOnHomePage() {
        prefs.edit().putBoolean("ENABLE_EXIT_POPUP", true).apply()
        val main = launch().get()
        main.webView.loadUrl("$site/cart")
        // The shadow's history is set by hand; back then calls goBack instead of closing.
        shadowOf(main.webView).setCanGoBack(true)
        main.onBackPressed()
        assertEquals(1, shadowOf(main.webView).goBackInvocations)

        main.webView.loadUrl(site)
        // canGoBack is still true, yet on the website_url page back shows the exit dialog, so the
        // page and not the history picks this branch.
        main.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Exit App", shadowOf(dialog).title)
        assertFalse(main.isFinishing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The button's click reaches its listener through a message on the main looper, so the
        // looper must run before finish takes effect.
        ShadowLooper.idleMainLooper()
        assertTrue(main.isFinishing)
    }

    @Test
    fun loginBridgeStoresUserAndSendsStoredToken() {
        val route = "/wp-json/wooapp/v1/update_fcm_token/"
        // A single empty 200 answers the token route, and startSite repeats it for any later post.
        val server = startSite(route to listOf(MockResponse()))
        try {
            prefs.edit().putString("FCM_TOKEN", "token-11").apply()
            // Logging in stores the user id and posts the token already stored, as a form with
            // both values and the id repeated in the X-User-ID header.
            launch().get().bridge.onUserLoggedIn("42")

            assertEquals("42", prefs.getString("USER_ID", null))
            val post = server.takeRequest(route)
            assertEquals("token=token-11&user_id=42", post.body.readUtf8())
            assertEquals("42", post.getHeader("X-User-ID"))
            awaitTokenSent()
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun toastBridgeShowsMessage() {
        launch().get().bridge.showToast("Added to cart")
        assertEquals("Added to cart", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pageGeolocationAsksPermissionThenGrantsWithGps() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // no other request pending
        val main = launch().get()
        val answers = mutableListOf<Boolean>()
        // The callback's allow values are collected in order, so each permission result below adds
        // one.
        shadowOf(main.webView).webChromeClient.onGeolocationPermissionsShowPrompt(site, GeolocationPermissions.Callback { _, allow, _ -> answers += allow })
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(main).lastRequestedPermission.requestedPermissions.toList())
        val location = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        // A denied location result answers the page with false and shows this toast.
        main.onRequestPermissionsResult(124, location, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Location permission not enabled.", ShadowToast.getTextOfLatestToast())

        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        main.onRequestPermissionsResult(124, location, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With GPS on, a grant answers true, so the list reads false then true.
        assertEquals(listOf(false, true), answers)

        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        main.onRequestPermissionsResult(124, location, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // With GPS off, the third answer doesn't arrive at once, so the test waits for it without
        // checking its value.
        idleUntil { answers.size == 3 }
    }

    @Test
    fun asksForNotificationPermissionUntilGranted() {
        // Without the permission every launch asks for POST_NOTIFICATIONS; once it is granted, a
        // new launch asks for nothing.
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(launch().get()).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertNull(shadowOf(launch().get()).lastRequestedPermission)
    }
}
