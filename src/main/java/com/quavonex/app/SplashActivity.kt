/*
 * Shows a splash screen built from locally stored images, text and styles, then opens MainActivity
 * after a stored delay, or at once when a notification supplies a click_action. While it waits, a
 * hidden WebView loads the site and a background coroutine fetches fresh splash settings as JSON.
 * That coroutine downloads changed images into the cache directory and records paths, URLs, text,
 * styles and the delay in the SplashPreferences store. displayStoredSplashData reads that store
 * both at start and after each fetch, so the store carries data from the network path to the
 * views. UI updates from the coroutine run on the main thread and are skipped once the activity is
 * destroyed.
 */
package com.quavonex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Splash screen activity; the views it fills are bound in onCreate and must not be touched before
 * setContentView has run there.
 */
class SplashActivity : AppCompatActivity() {

    private lateinit var splashLogo: ImageView
    private lateinit var splashBackground: ImageView
    lateinit var splashText: TextView
    private lateinit var splashFooterImage: ImageView
    lateinit var splashFooterText: TextView
    private var splashDelay: Long = 3000L // Default splash delay in milliseconds

    /**
     * Holds every splash setting under fixed keys, such as splash_logo_path and splash_logo_url
     * for the logo; it is written only by fetchSplashScreenData and read by onCreate,
     * displayStoredSplashData and handleUrlUpdate.
     */
    private lateinit var sharedPreferences: SharedPreferences

    // Preload WebView to load the website in the background
    private lateinit var preloadWebView: WebView // Declare WebView

    // Posts the delayed start of MainActivity, which onDestroy cancels
    private val handler = Handler(Looper.getMainLooper())

    /**
     * The steps run in a fixed order: views are bound and the store is opened before anything
     * reads them, the notification shortcut is checked before any work starts, and the stored
     * delay is read before the timer is posted with it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        splashLogo = findViewById(R.id.splash_logo)
        splashText = findViewById(R.id.splash_text)
        splashBackground = findViewById(R.id.splash_background)
        splashFooterImage = findViewById(R.id.splash_footer_image)
        splashFooterText = findViewById(R.id.splash_footer_text)

        // Must be assigned before the early return below, because displayStoredSplashData and the
        // fetch both read it.
        sharedPreferences = getSharedPreferences("SplashPreferences", Context.MODE_PRIVATE)

        // Initialize the WebView for preloading after setContentView
        preloadWebView = WebView(this)

        // Handle notification click extra data here
        if (intent.hasExtra("click_action")) {
            // A notification launch skips the stored display, the preload, the fetch and the
            // timer, so none of them run on this path.
            val clickActionUrl = intent.getStringExtra("click_action")
            navigateToMainActivity(clickActionUrl)
            return
        }

        // Load previous splash delay from SharedPreferences
        splashDelay = sharedPreferences.getLong("splash_delay", 3000L)

        // Display previously downloaded images and text immediately
        displayStoredSplashData()

        // Start preloading the website
        preloadUrl()

        // Fetch new splash screen data from server asynchronously
        CoroutineScope(Dispatchers.IO).launch {
            fetchSplashScreenData()
        }

        // Navigate to MainActivity after splashDelay
        handler.postDelayed({
            navigateToMainActivity(null)
        }, splashDelay)
    }

    override fun onDestroy() {
        // A splash screen left or recreated (as on rotation) no longer opens MainActivity
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * A null or empty URL adds no extra, so MainActivity then sees no click_action. Calling finish
     * removes the splash from the back stack, so Back does not return to it.
     */
    private fun navigateToMainActivity(clickActionUrl: String?) {
        val intent = Intent(this, MainActivity::class.java).apply {
            clickActionUrl?.takeIf { it.isNotEmpty() }?.let {
                putExtra("click_action", it) // Add extra data
            }
        }
        startActivity(intent)
        finish()
    }

    /**
     * Public and guarded by isDestroyed because it is also called from the fetch coroutine after
     * the activity may have closed.
     */
    fun displayStoredSplashData() {
        if (isDestroyed) return
        val splashLogoPath = sharedPreferences.getString("splash_logo_path", "")
        val splashTextValue = sharedPreferences.getString("splash_text", getString(R.string.splash_text))
        val splashBackgroundPath = sharedPreferences.getString("splash_background_path", "")
        val splashFooterImagePath = sharedPreferences.getString("splash_footer_image_path", "")
        val splashFooterTextValue = sharedPreferences.getString("splash_footer_text", "")
        splashText.text = splashTextValue

        // Glide caching is turned off because each image is saved under a fixed file name; the
        // path stays the same after an update, and a cached copy for that path could show the old
        // picture.
        if (!splashLogoPath.isNullOrEmpty() && File(splashLogoPath).exists()) {
            Glide.with(this)
                .load(File(splashLogoPath))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(splashLogo)
        }

        if (!splashBackgroundPath.isNullOrEmpty() && File(splashBackgroundPath).exists()) {
            Glide.with(this)
                .load(File(splashBackgroundPath))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(splashBackground)
        }

        if (!splashFooterImagePath.isNullOrEmpty() && File(splashFooterImagePath).exists()) {
            Glide.with(this)
                .load(File(splashFooterImagePath))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(splashFooterImage)
        }

        splashFooterText.text = splashFooterTextValue

        // Apply text styles from SharedPreferences
        val splashTextColor = sharedPreferences.getString("splash_text_color", "#000000") ?: "#000000"
        // A stored size such as "20" becomes 20f, while "abc" or a missing key gives 18f; textSize
        // treats the number as scaled pixels.
        val splashTextSize = sharedPreferences.getString("splash_text_size", "18")?.toFloatOrNull() ?: 18f
        val splashTextWeight = sharedPreferences.getString("splash_text_weight", "normal") ?: "normal"

        val footerTextColor = sharedPreferences.getString("splash_footer_text_color", "#000000") ?: "#000000"
        val footerTextSize = sharedPreferences.getString("splash_footer_text_size", "18")?.toFloatOrNull() ?: 18f
        val footerTextWeight = sharedPreferences.getString("splash_footer_text_weight", "normal") ?: "normal"

        // Stored colours must be in a form Color.parseColor accepts, such as "#000000"; any other
        // value falls back to black.
        splashText.setTextColor(runCatching { Color.parseColor(splashTextColor) }.getOrDefault(Color.BLACK))
        splashText.textSize = splashTextSize
        // Only the exact string "bold" selects bold; "Bold" or "700" falls back to normal.
        splashText.setTypeface(Typeface.create("sans-serif", if (splashTextWeight == "bold") Typeface.BOLD else Typeface.NORMAL))

        splashFooterText.setTextColor(runCatching { Color.parseColor(footerTextColor) }.getOrDefault(Color.BLACK))
        splashFooterText.textSize = footerTextSize
        splashFooterText.setTypeface(Typeface.create("sans-serif", if (footerTextWeight == "bold") Typeface.BOLD else Typeface.NORMAL))
    }

    /**
     * A failed request returns early and leaves every stored value and view as it was. When it
     * succeeds, the stored delay, images, texts and styles are updated in one editor and applied
     * together.
     */
    private suspend fun fetchSplashScreenData() {
        val urlString = getString(R.string.website_url) + "/wp-json/wooapp/v1/splash-screen"
        val jsonObject = fetchDataFromServer(urlString) ?: return

        // Read values from JSON object
        val newSplashLogoUrl = jsonObject.optString("splash_logo_url")
        val newSplashText = jsonObject.optString("splash_text")
        val newSplashBackgroundUrl = jsonObject.optString("splash_background_url")
        // A missing splash_delay yields 3000, and the clamp below turns 500 into 1000 while
        // keeping 2500. The timer was already posted in onCreate, so the fetched delay only takes
        // effect on a later launch.
        val newSplashDelay = jsonObject.optLong("splash_delay", 3000L)
        val newSplashFooterImageUrl = jsonObject.optString("splash_footer_image_url")
        val newSplashFooterText = jsonObject.optString("splash_footer_text")

        Log.d("SplashActivity", "Fetched splash delay from server: $newSplashDelay milliseconds")

        // Ensure splashDelay is at least 1 second (1000 milliseconds)
        splashDelay = if (newSplashDelay < 1000L) 1000L else newSplashDelay

        // Update SharedPreferences with the new values
        val editor = sharedPreferences.edit()
        editor.putLong("splash_delay", splashDelay)

        // Handle each potential update
        handleUrlUpdate(sharedPreferences.getString("splash_logo_url", ""), newSplashLogoUrl, "splash_logo.png", "splash_logo_path", "splash_logo_url", splashLogo, editor)

        // optString returns "" for a missing key, so a response without splash_text stores an
        // empty text and blanks the view. These comparisons read the store before apply, so they
        // see the values saved by the previous fetch.
        if (newSplashText != sharedPreferences.getString("splash_text", getString(R.string.splash_text))) {
            editor.putString("splash_text", newSplashText)
            withContext(Dispatchers.Main) {
                if (!isDestroyed) {
                    splashText.text = newSplashText
                }
            }
        }

        handleUrlUpdate(sharedPreferences.getString("splash_background_url", ""), newSplashBackgroundUrl, "splash_background.png", "splash_background_path", "splash_background_url", splashBackground, editor)
        handleUrlUpdate(sharedPreferences.getString("splash_footer_image_url", ""), newSplashFooterImageUrl, "splash_footer_image.png", "splash_footer_image_path", "splash_footer_image_url", splashFooterImage, editor)

        if (newSplashFooterText != sharedPreferences.getString("splash_footer_text", "")) {
            editor.putString("splash_footer_text", newSplashFooterText)
            withContext(Dispatchers.Main) {
                if (!isDestroyed) {
                    splashFooterText.text = newSplashFooterText
                }
            }
        }

        // Update styles in SharedPreferences
        editor.putString("splash_text_color", jsonObject.optString("splash_text_color", "#000000"))
        // Style values are written on every fetch, and the defaults are used when keys are absent.
        // They are stored as text and parsed only in displayStoredSplashData, which falls back
        // when a value does not parse.
        editor.putString("splash_text_size", jsonObject.optString("splash_text_size", "18"))
        editor.putString("splash_text_weight", jsonObject.optString("splash_text_weight", "normal"))
        editor.putString("splash_footer_text_color", jsonObject.optString("splash_footer_text_color", "#000000"))
        editor.putString("splash_footer_text_size", jsonObject.optString("splash_footer_text_size", "18"))
        editor.putString("splash_footer_text_weight", jsonObject.optString("splash_footer_text_weight", "normal"))

        // apply updates the in-memory store at once and writes to disk in the background, so the
        // displayStoredSplashData call below already reads the new values.
        editor.apply() // Apply changes to SharedPreferences

        // Display the stored data after updating
        withContext(Dispatchers.Main) {
            // Re-reading the store applies the new styles, which the steps above do not set on the
            // views.
            if (!isDestroyed) {
                displayStoredSplashData() // Refresh the UI with new data
            }
        }
    }

    /**
     * Runs a GET request on the IO dispatcher with 15 second timeouts. Any failure yields null: a
     * bad URL, a timeout, an error status (the input stream throws for it), or a body that is not
     * a JSON object.
     */
    private suspend fun fetchDataFromServer(urlString: String): JSONObject? {
        return withContext(Dispatchers.IO) {
            var jsonObject: JSONObject? = null
            var connection: HttpURLConnection? = null

            try {
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000 // 15 seconds
                connection.readTimeout = 15000 // 15 seconds
                connection.doInput = true

                connection.connect()

                // Read the response
                val inputStream: InputStream = connection.inputStream
                // The whole body is read into memory as one string before parsing.
                val response = inputStream.bufferedReader().use { reader -> reader.readText() }

                jsonObject = JSONObject(response)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect() // Ensure the connection is closed
            }

            jsonObject // Return the parsed JSON object or null if an error occurred
        }
    }

    /**
     * Saves the response body under cacheDir with the given name, replacing any earlier file of
     * that name. It returns the absolute path, or "" if any step throws.
     */
    private suspend fun downloadAndSaveImage(urlString: String, fileName: String): String {
        return withContext(Dispatchers.IO) {
            var filePath = ""
            var connection: HttpURLConnection? = null

            try {
                val url = URL(urlString)
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 15000 // 15 seconds
                connection.readTimeout = 15000 // 15 seconds
                connection.doInput = true

                connection.connect()

                // Read the response
                val inputStream: InputStream = connection.inputStream

                // Get cache directory for saving the image
                val file = File(cacheDir, fileName)
                // Both streams are closed even when copying fails part way. In that case a partial
                // file may remain while the returned path stays empty.
                FileOutputStream(file).use { outputStream -> inputStream.use { it.copyTo(outputStream) } }

                filePath = file.absolutePath // Return the path of the saved image
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                connection?.disconnect() // Ensure the connection is closed
            }

            filePath
        }
    }

    /**
     * Reconciles one image slot (logo, background or footer) with the URL the server sent. It
     * stages changes in the shared editor, which the caller applies, and updates the view on the
     * main thread.
     */
    private suspend fun handleUrlUpdate(
        oldUrl: String?,
        newUrl: String,
        fileName: String,
        pathKey: String,
        urlKey: String,
        imageView: ImageView,
        editor: SharedPreferences.Editor
    ) {
        // An unchanged URL does nothing, so an image is downloaded only when its URL differs from
        // the stored one.
        if (newUrl != oldUrl) {
            // An empty new URL means the server dropped this image. The file is deleted and both
            // keys are removed, so a later non-empty URL counts as new again.
            if (newUrl.isEmpty()) {
                val oldImagePath = sharedPreferences.getString(pathKey, "")
                if (!oldImagePath.isNullOrEmpty() && File(oldImagePath).exists()) {
                    File(oldImagePath).delete() // Delete the old image
                }
                editor.remove(pathKey)
                editor.remove(urlKey)
                withContext(Dispatchers.Main) {
                    if (!isDestroyed) imageView.setImageDrawable(null) // Clear the image view
                }
            } else {
                // This returns an empty string when the download fails; the empty path is stored,
                // and displayStoredSplashData then skips this image. The URL is kept only once its
                // image is saved, so the next fetch tries a failed download again.
                val filePath = downloadAndSaveImage(newUrl, fileName)
                editor.putString(pathKey, filePath)
                if (filePath.isNotEmpty()) editor.putString(urlKey, newUrl) else editor.remove(urlKey)

                withContext(Dispatchers.Main) {
                    if (!isDestroyed) {
                        // The view is refreshed here as soon as the download returns, before the
                        // editor is applied.
                        Glide.with(this@SplashActivity)
                            .load(filePath)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .into(imageView)
                    }
                }
            }
        }
    }

    /**
     * JavaScript and DOM storage are enabled so the page can run as it would in a visible WebView.
     * LOAD_CACHE_ELSE_NETWORK serves cached resources when present, whatever their expiry, and
     * uses the network otherwise.
     */
    private fun preloadUrl() {
        preloadWebView.settings.javaScriptEnabled = true
        preloadWebView.settings.domStorageEnabled = true
        preloadWebView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
        preloadWebView.loadUrl(getString(R.string.website_url))

        preloadWebView.webViewClient = object : WebViewClient() {
            // Hiding the view after the load keeps the 1x1 view from taking part in layout; the
            // loaded page stays in this WebView.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Preloading complete
                preloadWebView.visibility = View.GONE
            }
        }

        // Add the WebView to the root layout for preloading
        val rootLayout = findViewById<ViewGroup>(android.R.id.content)
        // Index 0 places it beneath the splash layout inside the content root, so it is drawn
        // behind the splash views.
        rootLayout.addView(preloadWebView, 0, ViewGroup.LayoutParams(1, 1)) // Set size 1x1
    }
}
