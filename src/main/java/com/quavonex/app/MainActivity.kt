/*
 * Hosts the configured website in a full-screen WebView and decides, per URL, whether JavaScript
 * runs, whether a link stays in the WebView or goes to an external app, and which launch or
 * notification URL loads first. onCreate binds the views, warms the page in a hidden 1×1 WebView,
 * configures the main WebView and its clients, then routes the launching intent. Shared
 * preferences hold the state the pieces share: the logged-in user id, the push token, a JSON list
 * of external URL prefixes, and the pull-to-refresh and exit-dialog flags. Geolocation prompts
 * from the page are held in two fields until the permission, GPS-settings and activity-result
 * callbacks can answer them. A JavaScript bridge lets the page report a login, which stores the
 * user id and passes it with the stored token to TokenManager.
 */
package com.quavonex.app

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.IntentSender
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import org.json.JSONArray

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var noInternetLayout: RelativeLayout
    private lateinit var retryButton: Button
    private lateinit var preferences: SharedPreferences

    /**
     * Created by initAuthTokenListener; the bridge calls it with ?. so a login reported before it
     * exists is stored but not forwarded.
     */
    private var authTokenListener: AuthTokenListener? = null
    /**
     * The callback and origin from the latest page prompt, kept so the asynchronous permission,
     * settings and activity-result paths can answer it later; a new prompt overwrites both.
     */
    private var geolocationCallback: GeolocationPermissions.Callback? = null
    private var geolocationOrigin: String? = null

    private fun configureJavaScriptForUrl(url: String?) {
        val allowedUrl = getString(R.string.website_url).trim().removeSuffix("/")
        val externalUrls = getStoredUrls() // Retrieve the external links
        val webSettings = webView.settings

        when {
            url?.startsWith(allowedUrl) == true -> {
                webSettings.javaScriptEnabled = true
            }
            externalUrls.any { url?.startsWith(it) == true } -> {
                webSettings.javaScriptEnabled = true
            }
            else -> {
                webSettings.javaScriptEnabled = false
            }
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webview)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)
        progressBar = findViewById(R.id.progressBar)
        noInternetLayout = findViewById(R.id.no_internet_layout)
        retryButton = findViewById(R.id.btn_retry)

        // One private preferences file holds USER_ID, FCM_TOKEN, ExternalUrls and the ENABLE_*
        // flags read throughout this class.
        preferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // preloadUrl calls configureJavaScriptForUrl, which reads webView.settings, so webView
        // must already be assigned above.
        preloadUrl()

        setupWebView()
        checkLoginStatus()
        handleIntent(intent)
        AppConfigManager.fetchConfigData(this)
        setupSwipeRefreshLayout()

        checkForNotificationPermission()

        // Bridge calls are posted to the UI thread and so run after onCreate returns, by which
        // point this listener exists.
        initAuthTokenListener()

        supportActionBar?.hide()

        retryButton.setOnClickListener {
            checkInternetAndReload() }
    }

    /**
     * Runs from the retry button: a reload happens only when a network is up; otherwise the
     * offline layout stays in place of the WebView.
     */
    private fun checkInternetAndReload() {
        if (isConnected()) {
            noInternetLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
            webView.reload()
        } else {
            noInternetLayout.visibility = View.VISIBLE
            webView.visibility = View.GONE
        }
    }

    /**
     * A stored USER_ID, written by the bridge after a page login, is the only sign of a logged-in
     * user; without it nothing is loaded here.
     */
    private fun checkLoginStatus() {
        val userId = preferences.getString("USER_ID", null)
        if (userId != null) {
            loadInitialUrl() // Load the main URL if logged in
        }
    }

    /**
     * setIntent replaces the stored intent so loadInitialUrl's click_action check reads the new
     * one, not the launch intent.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // Sync cookies
        syncCookies()

        // The pull-to-refresh flag is read inside the completion callback, after the fetch, and
        // applied on the UI thread because the view must be touched there.
        AppConfigManager.fetchConfigData ( this, {
            runOnUiThread {
                val isPullToRefreshEnabled = preferences.getBoolean("ENABLE_PULL_TO_REFRESH", true)
                swipeRefreshLayout.isEnabled = isPullToRefreshEnabled
            }
        })
    }

    /**
     * Order of precedence: a VIEW intent's data URL, then a click_action extra, then the site
     * itself. Either URL is loaded here only when its host equals the site's host; any other host
     * goes to an external app.
     */
    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_VIEW && intent.data != null) {
            val viewUrl = intent.data.toString()
            val allowedUrl = getString(R.string.website_url).trim().removeSuffix("/")

            if (isTrustedDomain(viewUrl, allowedUrl)) {
                configureJavaScriptForUrl(viewUrl)
                webView.loadUrl(viewUrl)
            } else {
                openUrlExternally(viewUrl)
            }
        } else {
            // Handle redirection from notifications
            val clickAction = intent?.getStringExtra("click_action")

            if (!clickAction.isNullOrEmpty()) {
                val allowedUrl = getString(R.string.website_url).trim().removeSuffix("/")

                // Check if the URL is within the trusted domain
                if (isTrustedDomain(clickAction, allowedUrl)) {
                    configureJavaScriptForUrl(clickAction)
                    webView.loadUrl(clickAction)
                } else {
                    openUrlExternally(clickAction)
                }
            } else {
                // Here click_action is null or empty; an extra that is present but empty still
                // makes loadInitialUrl's hasExtra check true, so nothing loads.
                loadInitialUrl()
            }
        }
    }


    // Helper function to validate URLs
    private fun isTrustedDomain(url: String, trustedDomain: String): Boolean {
        val parsedUrl = Uri.parse(url) // Parse the input URL
        val trustedUri = Uri.parse(trustedDomain) // Parse the trusted domain

        val urlHost = parsedUrl.host?.trim() // Extract the host from the input URL
        val trustedHost = trustedUri.host?.trim() // Extract the host from the trusted domain

        return urlHost == trustedHost // Compare hosts
    }


    // Function to open URLs in an external browser
    private fun openUrlExternally(url: String) {
        // Uri.parse does no validation; a URL no installed app can open ends in the toast instead
        // of an exception.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(applicationContext, "No browser found to handle the link", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * When the current intent carries click_action, handleIntent loads that URL itself, so the
     * site is not loaded over it.
     */
    private fun loadInitialUrl() {
        if (intent?.hasExtra("click_action") != true) {
            val websiteUrl = getString(R.string.website_url)
            configureJavaScriptForUrl(websiteUrl) // Ensure JavaScript is handled
            webView.loadUrl(websiteUrl)
        }
    }

    private fun preloadUrl() {
        // A separate off-screen WebView fetches the site with LOAD_CACHE_ELSE_NETWORK. The
        // JavaScript call below changes the main WebView, so this one keeps the WebView default of
        // JavaScript off.
        val preloadWebView = WebView(this)
        val webSettings = preloadWebView.settings
        webSettings.domStorageEnabled = true
        webSettings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK

        val url = getString(R.string.website_url)
        configureJavaScriptForUrl(url) // Ensure JavaScript is handled for the main WebView

        preloadWebView.loadUrl(url)
        // The client is attached after loadUrl; on finish it only hides the view, which stays in
        // the layout at index 0.
        preloadWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Preload finished, hide the temporary WebView
                preloadWebView.visibility = View.GONE
            }
        }

        // Add preload WebView to the layout temporarily
        (findViewById<ViewGroup>(android.R.id.content)).addView(preloadWebView, 0, ViewGroup.LayoutParams(1, 1)) // Tiny size
    }


    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setupWebView() {
        // Enable WebView debugging in debuggable builds only
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)

        val webSettings = webView.settings
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.loadsImagesAutomatically = true
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        // HTTP subresources are never loaded into an HTTPS page.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webSettings.userAgentString = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/76.0.3809.132 Mobile Safari/537.36"

        // Third-party cookies are accepted only for this WebView instance, which embedded sign-in
        // or payment frames may need.
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }

        // Pages loaded in this WebView can call the @JavascriptInterface methods of
        // WebViewInterface through the window object AndroidInterface.
        webView.addJavascriptInterface(WebViewInterface(this), "AndroidInterface")

        webView.webViewClient = object : WebViewClient() {
            // The connectivity check runs at every navigation start and swaps the WebView for the
            // offline layout when there is no network. JavaScript is then set by the same prefix
            // rule as configureJavaScriptForUrl, but for the URL that is actually starting, which
            // also covers redirects.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (!isConnected()) {
                    noInternetLayout.visibility = View.VISIBLE
                    webView.visibility = View.GONE
                } else {
                    noInternetLayout.visibility = View.GONE
                    webView.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                }

                super.onPageStarted(view, url, favicon)

                val allowedUrl = getString(R.string.website_url).trim().removeSuffix("/")
                val externalUrls = getStoredUrls() // Retrieve the external links

                // Handle JavaScript for trusted domain or external URLs
                if (url?.startsWith(allowedUrl) == true || externalUrls.any { url?.startsWith(it) == true }) {
                    webSettings.javaScriptEnabled = true
                } else {
                    webSettings.javaScriptEnabled = false
                }
            }

            // Ends both loading indicators whether the page succeeded or failed.
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
                super.onPageFinished(view, url)
            }

            // Returning true cancels the WebView load after handing the URL to another app; false
            // lets the WebView load it. External prefixes are checked before the site, so a stored
            // prefix that also covers the site sends site links out.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {

                val url = request.url.toString().trim().removeSuffix("/") // Trim leading and trailing spaces
                val allowedUrl = getString(R.string.website_url).trim().removeSuffix("/")
                val externalUrls = getStoredUrls() // Retrieve the external links
                // Extract the host from the URL for domain comparison
                val host = request.url.host?.lowercase()

                // Log the URL being loaded for debugging
                Log.d("WebViewDebug", "Attempting to load URL: $url")

                // Check if the URL matches any of the external domains or schemes
                for (baseUrl in externalUrls) {
                    // Check if the URL already uses the scheme or matches the base URL
                    if (url.startsWith(baseUrl.trim())) {
                        // If the URL matches an external scheme, open it externally
                        Log.d("WebViewDebug", "URL matches external scheme: $baseUrl. Opening externally.")
                        openUrlExternally(url)
                        return true
                    }

                    // Check if the host contains the domain from the base URL
                    if (host?.contains(baseUrl.trim().lowercase()) == true) {
                        // If the host matches, open it externally
                        Log.d("WebViewDebug", "URL host matches external link: $baseUrl. Opening externally.")
                        openUrlExternally(url)
                        return true
                    }
                }

                // Check if the URL matches the allowed website URL (or trusted domain)
                if (url.startsWith(allowedUrl)) {
                    Log.d("WebViewDebug", "URL belongs to trusted domain. Loading in WebView.")
                    configureJavaScriptForUrl(url)

                    return false
                }

                // If URL is not found in the allowed or external URLs, load it in the WebView
                Log.d("WebViewDebug", "URL does not match external links. Loading in WebView.")
                // Unlisted hosts also stay in the WebView; onPageStarted then turns JavaScript off
                // for them because they match no prefix.
                return false
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                return super.onConsoleMessage(consoleMessage)
            }

            // The page's request is parked rather than answered; checkLocationPermission and the
            // GPS path later call invoke with retain false, so the answer is not remembered for
            // the origin.
            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                geolocationOrigin = origin
                geolocationCallback = callback
                checkLocationPermission()
            }
        }
    }

    /**
     * Reads the site's cookie string, splits it on semicolons and writes each name=value back for
     * the same URL; flush then pushes the cookie store to persistent storage so a login survives
     * the app being killed.
     */
    private fun syncCookies() {
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(getString(R.string.website_url))?.split(";")?.map { it.trim() }

        cookies?.forEach { cookie ->
            cookieManager.setCookie(getString(R.string.website_url), cookie)
        }

        cookieManager.flush()
    }

    /**
     * The exit dialog needs the current URL to equal website_url exactly, with no trimming, so a
     * trailing-slash difference skips it and back navigation is used instead. Otherwise back steps
     * through WebView history and finishes only when the history is empty.
     */
    override fun onBackPressed() {
        val isExitPopupEnabled = preferences.getBoolean("ENABLE_EXIT_POPUP", false)

        if (webView.url == getString(R.string.website_url) && isExitPopupEnabled) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Exit App")
            builder.setMessage("Are you sure you want to exit the app?")
            builder.setPositiveButton("Yes") { dialog, _ ->
                dialog.dismiss()
                finish()  // Exit the app
            }
            builder.setNegativeButton("No") { dialog, _ ->
                dialog.dismiss()  // Close the dialog and stay in the app
            }
            builder.create()
            builder.show()
        } else {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                super.onBackPressed()  // Finish activity or preform default behavior
            }
        }
    }


    /**
     * A pull reloads only when the page is scrolled to the top, and the spinner is cleared at
     * once, so onPageFinished is not needed to stop it here.
     */
    private fun setupSwipeRefreshLayout() {
        val isPullToRefreshEnabled = preferences.getBoolean("ENABLE_PULL_TO_REFRESH", true)
        swipeRefreshLayout.isEnabled = isPullToRefreshEnabled

        // Set the refresh listener
        swipeRefreshLayout.setOnRefreshListener {
            if (isConnected()) {
                // Refresh the page if connected
                if(webView.scrollY == 0) {
                    webView.reload()
                }
            } else {
                // Show the no internet layout if not connected
                noInternetLayout.visibility = View.VISIBLE
                webView.visibility = View.GONE
            }
            swipeRefreshLayout.isRefreshing = false // Hide the refresh indicator
        }

        // Disables the swipe gesture whenever the page is scrolled down, so a downward drag
        // scrolls the page; at the top it re-reads the preference on each scroll.
        webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            swipeRefreshLayout.isEnabled = scrollY == 0 && preferences.getBoolean("ENABLE_PULL_TO_REFRESH", true) // Enable only if at the top
        }
    }


    /**
     * True only for an active network whose transport is Wi-Fi, cellular or Ethernet; other
     * transports count as offline. Whether that network actually reaches the internet is not
     * checked.
     */
    private fun isConnected(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetwork
        val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)

        return networkCapabilities?.let {
            it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
        } ?: false
    }


    /**
     * Request codes that route results back to onRequestPermissionsResult and onActivityResult.
     */
    companion object {
        private const val PERMISSION_REQUEST_POST_NOTIFICATIONS = 123
        private const val PERMISSION_REQUEST_LOCATION = 124
        private const val REQUEST_CHECK_SETTINGS = 125
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip the
     * request.
     */
    private fun checkForNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                    PERMISSION_REQUEST_POST_NOTIFICATIONS
                )
            }
        }
    }


    /**
     * Granted permission goes straight to the GPS check; otherwise the answer arrives in
     * onRequestPermissionsResult, which calls enableGPS again on success.
     */
    private fun checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), PERMISSION_REQUEST_LOCATION)
        } else {
            enableGPS()
        }
    }

    /**
     * With GPS on, the page's prompt is allowed at once. With GPS off, Play services checks the
     * settings a high-accuracy request at a 1000 ms interval needs: success allows, a resolvable
     * failure shows the system dialog whose result goes to onActivityResult, and any other failure
     * denies.
     */
    private fun enableGPS() {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (!isGpsEnabled) {
            val locationRequest = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000).build()
            val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
            val settingsClient = LocationServices.getSettingsClient(this)
            val task = settingsClient.checkLocationSettings(builder.build())

            task.addOnSuccessListener {
                geolocationCallback?.invoke(geolocationOrigin, true, false)
            }

            task.addOnFailureListener { exception ->
                if (exception is ResolvableApiException) {
                    try {
                        exception.startResolutionForResult(this, REQUEST_CHECK_SETTINGS)
                    } catch (_: IntentSender.SendIntentException) {

                    }
                } else {
                    geolocationCallback?.invoke(geolocationOrigin, false, false)
                }
            }
        } else {
            geolocationCallback?.invoke(geolocationOrigin, true, false)
        }
    }

    /**
     * The GPS provider state is read again rather than trusting resultCode, so the page is allowed
     * only if GPS really ended up on.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
            val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

            if (isGpsEnabled) {
                geolocationCallback?.invoke(geolocationOrigin, true, false)
            } else {
                geolocationCallback?.invoke(geolocationOrigin, false, false)
            }
        }
    }

    /**
     * An empty grantResults, as when the request is interrupted, falls into the denied branch and
     * denies the page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_POST_NOTIFICATIONS) {
        }

        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableGPS()
            } else {
                Toast.makeText(this, "Location permission not enabled.", Toast.LENGTH_SHORT).show()
                geolocationCallback?.invoke(geolocationOrigin, false, false)
            }
        }
    }

    /**
     * The token is read from FCM_TOKEN at the moment of login; when it is absent the user id is
     * still stored by the bridge but only an error is logged.
     */
    private fun initAuthTokenListener() {
        authTokenListener = object : AuthTokenListener {
            override fun onAuthTokenReceived(userId: String) {
                val token = preferences.getString("FCM_TOKEN", null)
                if (token != null) {
                    TokenManager.sendTokenToServer(this@MainActivity, token, userId)
                } else {
                    Log.e("MainActivity", "FCM Token is missing.")
                }
            }
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so each one posts its work to the UI
     * thread before touching preferences, the listener or toasts.
     */
    inner class WebViewInterface(private val activity: MainActivity) {
        @JavascriptInterface
        fun onUserLoggedIn(userId: String) {
            activity.runOnUiThread {
                val editor = preferences.edit()
                editor.putString("USER_ID", userId)
                editor.apply()
                authTokenListener?.onAuthTokenReceived(userId)
            }
        }

        @JavascriptInterface
        fun showToast(message: String) {
            activity.runOnUiThread {
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Receives the user id the page reports through the bridge; the activity's only implementation
     * is set in initAuthTokenListener.
     */
    interface AuthTokenListener {
        fun onAuthTokenReceived(userId: String)
    }

    /**
     * ExternalUrls holds a JSON array of strings, with "[]" when unset, so an absent value gives
     * an empty list. Each entry is trimmed; a stored value that isn't a JSON array makes the
     * JSONArray constructor throw, and nothing here catches it.
     */
    private fun getStoredUrls(): List<String> {
        val urlsString = preferences.getString("ExternalUrls", "[]") ?: "[]" // Default to empty JSON array
        val jsonArray = JSONArray(urlsString)
        return (0 until jsonArray.length()).map { jsonArray.getString(it).trim() } // Trim URLs when retrieving
    }
}
