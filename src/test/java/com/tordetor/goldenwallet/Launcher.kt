/*
 * Runs the main screen under Robolectric and prints what it shows instead of asserting: the URL
 * first loaded, the registered script bridge and the view tree. If push JSON is given, each
 * top-level value becomes a string, and the map goes to the messaging service on a worker thread.
 * Then the titles, texts and action labels of the posted notifications are listed.
 */
package com.tordetor.goldenwallet

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start, with Robolectric as its host. Not part of the normal test run:
 * mvn -q test -Dtest=Launcher [-Durl=URL] [-Dpush='{"Title":"Hi","Message":"There","actions":[]}']
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun launch() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Without the url property no extra is set, so the activity opens its default sign-in
        // page.
        System.getProperty("url")?.let { intent.putExtra("url", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("Loaded URL: " + shadowOf(webView).lastLoadedUrl)
        println("JavaScript interface \"Android\": " + shadowOf(webView).getJavascriptInterface("Android"))
        printViews(activity.findViewById(android.R.id.content), "")

        // With no push property the run ends after the screen dump.
        val push = System.getProperty("push") ?: return
        val json = JSONObject(push)
        // Nested values such as the actions array become their JSON text, so an empty array
        // arrives as the string "[]", because the message data holds only strings.
        val data = json.keys().asSequence().associateWith { json.get(it).toString() }
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        val delivery = Thread { service.onMessageReceived(RemoteMessage.Builder("launcher").setData(data).build()) }
        delivery.start()
        // waitFor keeps idling the main looper while the delivery thread runs, so anything that
        // thread posts to the main thread still executes.
        waitFor { !delivery.isAlive }
        val manager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        println("Notifications posted: " + shadowOf(manager).allNotifications.size)
        for (n in shadowOf(manager).allNotifications) {
            println("  title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " actions=" + n.actions.orEmpty().map { it.title })
        }
    }

    private fun printViews(view: View, indent: String) {
        // A view without an id prints only its class name; a view with an id also prints its
        // resource entry name after a #.
        val id = if (view.id == View.NO_ID) "" else " #" + view.resources.getResourceEntryName(view.id)
        println(indent + view.javaClass.simpleName + id)
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
