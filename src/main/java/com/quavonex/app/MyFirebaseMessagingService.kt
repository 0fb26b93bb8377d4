/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications and keeps the device's
 * messaging token registered. onMessageReceived reads an optional click_action URL from the data
 * payload and passes it, with the notification title and body, to sendNotification.
 * sendNotification picks what a tap opens: MainActivity with the URL as an extra when its host
 * matches the website_url resource, a view intent for any other URL, or plain MainActivity when no
 * URL is given. onNewToken saves the token in AppPrefs and hands it, with any stored USER_ID, to
 * TokenManager for upload.
 */
package com.quavonex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // Check if the notification contains the click_action key
        val clickAction = remoteMessage.data["click_action"]

        // Data-only messages have no notification part, so nothing is posted for them; a missing
        // title becomes "New Notification" and a missing body an empty string.
        remoteMessage.notification?.let { notification ->
            val title = notification.title ?: "New Notification"
            val message = notification.body ?: ""
            sendNotification(title, message, clickAction)
        }
    }
    // Function to check if the URL is from a trusted domain
    private fun isTrustedDomain(url: String?): Boolean {
        if (url.isNullOrEmpty()) return false
        val websiteUrl = getString(R.string.website_url).trim().removeSuffix("/")
        val trustedDomain = Uri.parse(websiteUrl).host
        val clickActionDomain = Uri.parse(url).host

        return clickActionDomain == trustedDomain
    }

    private fun sendNotification(title: String, messageBody: String, clickActionUrl: String?) {
        // The millisecond clock truncated to its low 32 bits is both the request code and the
        // notification id, so notifications posted in different milliseconds do not replace each
        // other; the value can be negative.
        val requestCode = System.currentTimeMillis().toInt()
        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later, and
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        var intent: Intent

        // Check if clickActionUrl is available and open an internal or external URL based on its domain
        if (!clickActionUrl.isNullOrEmpty() && isTrustedDomain(clickActionUrl)) {
            // For trusted domain URLs, hand the URL to MainActivity
            intent = Intent(this, MainActivity::class.java).apply {
                // NEW_TASK with CLEAR_TASK starts MainActivity in a fresh task, finishing any
                // activities already in it.
                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                putExtra("click_action", clickActionUrl)
            }
        } else if (!clickActionUrl.isNullOrEmpty()) {
            // For external URLs, open the link in an external browser
            intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickActionUrl))

            // If nothing resolves the intent, fall back to a plain view intent for the URL
            if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse(clickActionUrl))
            }
        } else {
            // Default behavior: Opens MainActivity if no URL is provided
            intent = Intent(this, MainActivity::class.java).apply {
                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        }

        val pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags)

        // Notification Channel for Android Oreo and above
        val channelId = "default_channel_id"
        // Channels exist only from API 26; creating a channel whose id already exists does not
        // duplicate it, so repeating this on every message is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "Default Channel", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "App Notification Channel"
            }
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(messageBody)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(requestCode, notificationBuilder.build())
    }

    /**
     * The token is stored before the upload, so it stays readable from AppPrefs even if every
     * attempt fails; userId is null when no USER_ID is stored, and the upload then omits it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Store the token locally in SharedPreferences
        storeToken(token)

        // Retrieve the user ID if the app has already logged in
        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val userId = sharedPreferences.getString("USER_ID", null)

        // Send token to the server with retry logic
        TokenManager.sendTokenToServer(this, token, userId)
    }

    // Get secure Android ID
    private fun getSecureAndroidId(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }

    // Store the token locally for future access
    private fun storeToken(token: String) {
        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        sharedPreferences.edit().putString("FCM_TOKEN", token).apply()
    }
}
