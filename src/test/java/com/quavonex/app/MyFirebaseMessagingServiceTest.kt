/*
 * Calls MyFirebaseMessagingService's callbacks directly. Each incoming message must post one
 * notification whose tap opens the right screen. A new token must be stored, then posted with the
 * stored user id, and posted again after a failed answer until the server accepts it.
 */
package com.quavonex.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * Robolectric creates the service and runs onCreate, so its callbacks can be called as
     * Firebase would call them.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    private val route = "/wp-json/wooapp/v1/update_fcm_token/"

    /** A message as Firebase hands it in: a notification payload, and click_action in its data. */
    private fun receive(title: String?, body: String?, clickAction: String?): Notification {
        // Clearing first lets single() below see only the notification this message posted; it
        // fails on none or several.
        val notifications = context.getSystemService(NotificationManager::class.java).apply { cancelAll() }
        Thread.sleep(2) // the app keys each notification by the millisecond it arrives in
        // A null argument leaves its key out, so the message arrives with no title, body or link
        // at all rather than empty ones.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            title?.let { putString("gcm.n.title", it) }
            body?.let { putString("gcm.n.body", it) }
            clickAction?.let { putString("click_action", it) }
        }))
        return shadowOf(notifications).allNotifications.single()
    }

    /**
     * The intent stored in the notification's PendingIntent, read through its shadow.
     */
    private val Notification.tapIntent: Intent get() = shadowOf(contentIntent).savedIntent

    @Test
    fun pushMessagePostsNotificationThatOpensItsLink() {
        val trusted = receive("Flash sale", "50% off today", "$site/sale")
        assertEquals("Flash sale", trusted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("50% off today", trusted.extras.getString(Notification.EXTRA_TEXT))
        // A link on the site's host opens MainActivity, with the link passed on as click_action.
        assertEquals(MainActivity::class.java.name, trusted.tapIntent.component?.className)
        assertEquals("$site/sale", trusted.tapIntent.getStringExtra("click_action"))

        val external = receive("News", null, "https://elsewhere.example/post").tapIntent
        // A link to another host opens a browser directly.
        assertEquals(Intent.ACTION_VIEW, external.action)
        assertEquals("https://elsewhere.example/post", external.dataString)

        val plain = receive(null, null, null)
        // Without a title the notification falls back to New Notification; without a body its text
        // may be empty or absent, and the next check accepts both.
        assertEquals("New Notification", plain.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("", plain.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")
        assertEquals(MainActivity::class.java.name, plain.tapIntent.component?.className)
        assertFalse(plain.tapIntent.hasExtra("click_action"))
    }

    @Test
    fun newTokenIsStoredAndSentWithStoredUserUntilServerTakesIt() {
        prefs.edit().putString("USER_ID", "7").apply()
        // The first post gets a 500 and every later one a 200, so the token must be sent exactly
        // twice with the same form.
        val server = startSite(route to listOf(MockResponse().setResponseCode(500), MockResponse()))
        try {
            service.onNewToken("token-16")

            // Stored at once, before any post succeeds.
            assertEquals("token-16", prefs.getString("FCM_TOKEN", null))
            for (attempt in 1..2) {
                val post = server.takeRequest(route)
                assertEquals("token=token-16&user_id=7", post.body.readUtf8())
                assertEquals("7", post.getHeader("X-User-ID"))
            }
            awaitTokenSent()
        } finally {
            server.shutdown()
        }
    }
}
