/*
 * Helpers shared by the tests: a scripted MockWebServer on website_url's port, a wait for requests
 * to a given path, and polling of the main looper for background work. Successful token posts are
 * counted from the FCM log.
 */
package com.quavonex.app

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import java.net.URL
import java.util.concurrent.TimeUnit

/** website_url, as the app reads it. */
val site: String get() = RuntimeEnvironment.getApplication().getString(R.string.website_url)

/** A server at website_url's port that answers each path prefix with its responses in turn, and 404 elsewhere. */
fun startSite(vararg routes: Pair<String, List<MockResponse>>): MockWebServer = MockWebServer().apply {
    // Routes are tried in the order given, so a prefix listed first wins over a longer one listed
    // after it.
    val queues = routes.map { (path, responses) -> path to ArrayDeque(responses) }
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val queue = queues.firstOrNull { request.path!!.startsWith(it.first) }?.second ?: return MockResponse().setResponseCode(404)
            // Each response is used once except the last, which repeats: a list of 500 then 200
            // answers 500 first, then 200 for every later request. The lock is there because the
            // server may dispatch from several threads.
            return synchronized(queue) { if (queue.size > 1) queue.removeFirst() else queue.first() }
        }
    }
    start(URL(site).port)
}

/** The next request to the path, skipping others (such as the app settings that MainActivity fetches). */
fun MockWebServer.takeRequest(path: String): RecordedRequest {
    while (true) {
        // Requests to other paths are consumed and dropped, and the path must match exactly, query
        // included; 10 seconds without any request fails the test.
        val request = takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path")
        if (request.path == path) return request
    }
}

/** Runs the main looper, without moving its clock, until the background work that it waits on is done. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition() && System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
    // A last run executes callbacks posted while the condition became true; the assertion fails if
    // 10 seconds passed without it.
    ShadowLooper.idleMainLooper()
    assertTrue("timed out", condition())
}

/** How many token posts the server has taken, as TokenManager logs them. */
fun tokensSent() = ShadowLog.getLogsForTag("FCM").count { it.msg == "Token sent successfully to server." }

/** Waits until TokenManager has the server's answer, so that no retry of it reaches the next test's server. */
fun awaitTokenSent() = idleUntil { tokensSent() > 0 }
