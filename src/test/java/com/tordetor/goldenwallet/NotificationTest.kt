/*
 * Tests the push path end to end under Robolectric. A service instance receives a RemoteMessage on
 * a worker thread, and the tests read the resulting notifications and alarms through shadows of
 * the system managers. Before each test, a local HTTP server starts and serves one generated PNG,
 * so image keys in a push point at a real URL without outside network access. Tests cover
 * immediate posting with every part, tap routing, setting and cancelling alarms, posting when an
 * alarm fires, dismiss and delete handling, toasts, and the static helpers.
 */
package com.tordetor.goldenwallet

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private lateinit var app: Application
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // A 64x32 bitmap is compressed to PNG bytes once per test, and the handler below sends
        // them with their exact length.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Port 0 lets the system pick a free port, and the image getter reads it back, so no fixed
        // port is needed.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/image.png") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { b -> b.write(png) } }
        server.start()
    }

    /**
     * A delay of 0 stops the server at once, freeing its port after each test.
     */
    @After
    fun tearDown() = server.stop(0)

    /**
     * This is a getter, not a stored value: the server only exists after setUp, and a value
     * computed at construction would read it too early.
     */
    private val image get() = "http://127.0.0.1:${server.address.port}/image.png"
    private val manager get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)

    /** Delivers a push as the messaging service does: off the main thread. */
    private fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
        // onMessageReceived runs off the main thread because image downloads via Picasso's get()
        // are refused there. waitFor idles the main looper until the thread ends.
        val delivery = Thread { service.onMessageReceived(RemoteMessage.Builder("test").setData(mapOf(*data)).build()) }
        delivery.start()
        waitFor { !delivery.isAlive }
    }

    /**
     * Returns null when the extra is missing, so an absent part fails as a plain mismatch rather
     * than throwing.
     */
    private fun text(n: Notification, key: String) = n.extras.getCharSequence(key)?.toString()

    private fun tap(n: Notification): WebView {
        // Sending the content intent only queues the start. Idling the main looper lets it
        // through, and the recorded intent then builds a fresh MainActivity, as a real tap would.
        n.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        return activity.findViewById(R.id.webView)
    }

    @Test
    fun pushNowPostsNotificationWithEveryPart() {
        // The push carries id 5, so the notification is read under that id. The test expects the
        // first action, with type 0, a body and an image, to become Share. It expects the second,
        // with type 1 and a url, to become Open.
        push("Title" to "Gold", "Message" to "Price up", "Info" to "today", "LargeIcon" to image, "BigPicture" to image,
            "id" to "5", "url" to "http://portal.example/gold.aspx",
            "actions" to """[{"type":"0","name":"","title":"Gold","body":"Look","image":"$image"},
                             {"type":"1","name":"Open","url":"http://portal.example/view.aspx"}]""")
        val n = manager.getNotification(5)
        assertEquals("my_channel_01", n.channelId)
        assertEquals("Gold", text(n, Notification.EXTRA_TITLE))
        assertEquals("Price up", text(n, Notification.EXTRA_TEXT))
        assertEquals("today", text(n, Notification.EXTRA_INFO_TEXT))
        assertNotNull(n.getLargeIcon())
        // Either extra is accepted because big-picture notifications store the picture as a bitmap
        // or as an icon, depending on the platform level.
        assertNotNull(n.extras.get(Notification.EXTRA_PICTURE) ?: n.extras.get(Notification.EXTRA_PICTURE_ICON))
        assertEquals("http://portal.example/gold.aspx", shadowOf(n.contentIntent).savedIntent.getStringExtra("url"))
        // The expected order puts Dismiss before the actions listed in the push.
        assertEquals(listOf("Dismiss", "Share", "Open"), n.actions.map { it.title })

        val share = shadowOf(n.actions[1].actionIntent).savedIntent
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("image/*", share.type)
        assertEquals("Look", share.getStringExtra(Intent.EXTRA_TEXT))
        // The shared image has to be a non-empty file at the path that the stream Uri carries.
        assertTrue(File(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.path!!).length() > 0)
        assertEquals("http://portal.example/view.aspx", shadowOf(n.actions[2].actionIntent).savedIntent.getStringExtra("url"))
        assertEquals(MyDeleteReceiver::class.java.name, shadowOf(n.deleteIntent).savedIntent.component!!.className)

        // This second push has no images or actions. The test expects its big text, only Dismiss,
        // and still a large icon even though no LargeIcon key was given.
        push("Title" to "News", "Message" to "Short", "BigContent" to "The whole story", "id" to "6")
        val big = manager.getNotification(6)
        assertEquals("The whole story", text(big, Notification.EXTRA_BIG_TEXT))
        assertEquals(listOf("Dismiss"), big.actions.map { it.title })
        assertNotNull(big.getLargeIcon())
    }

    @Test
    fun eachTapOpensItsOwnUrlInMainActivity() {
        push("Title" to "One", "id" to "1", "url" to "http://portal.example/one.aspx")
        push("Title" to "Two", "id" to "2", "url" to "http://portal.example/two.aspx")
        // Tapping in reverse order checks that each content intent keeps its own url after a later
        // push, rather than the newest one.
        assertEquals("http://portal.example/two.aspx", shadowOf(tap(manager.getNotification(2))).lastLoadedUrl)
        assertEquals("http://portal.example/one.aspx", shadowOf(tap(manager.getNotification(1))).lastLoadedUrl)
    }

    @Test
    fun scheduledPushSetsAndCancelsExactAlarm() {
        // A future schedule with add_scedule is expected to set one RTC_WAKEUP alarm at that local
        // time. Its intent targets AlarmReceiver and parcels the whole data map, and nothing is
        // posted yet.
        push("schedule" to "2030-01-31 18:30:00", "add_scedule" to "7", "Title" to "Later")
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-31 18:30:00")!!.time, alarm.triggerAtTime)
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(AlarmReceiver::class.java.name, intent.component!!.className)
        assertEquals("Later", intent.getParcelableExtra<MapParcel>("data")!!.map["Title"])
        assertTrue(manager.allNotifications.isEmpty())

        // remove_scedule 7 takes away the alarm added under 7, and with add_scedule 0 the list
        // ends empty.
        push("schedule" to "2030-01-31 18:30:00", "remove_scedule" to "7", "add_scedule" to "0")
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // A day/month date format sets no alarm, so the schedule must be in the yyyy-MM-dd
        // HH:mm:ss form used above.
        push("schedule" to "31/01/2030 18:30", "add_scedule" to "8")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun firedAlarmPostsTheNotification() {
        push("schedule" to "2030-01-31 18:30:00", "add_scedule" to "7", "Title" to "Soon", "id" to "7")
        // Two pushes under the same add_scedule value leave a single alarm, and firing it posts
        // the second push's title, so the later data replaces the earlier.
        push("schedule" to "2030-01-31 18:30:00", "add_scedule" to "7", "Title" to "Later", "id" to "7")
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // AlarmReceiver posts from a background thread, so the test polls until the notification
        // appears.
        waitFor { manager.allNotifications.isNotEmpty() }
        assertEquals("Later", text(manager.getNotification(7), Notification.EXTRA_TITLE))
    }

    @Test
    fun dismissRemovesNotificationsAndDeleteIsReceived() {
        push("Title" to "One", "id" to "1")
        push("Title" to "Two", "id" to "2")
        val n = manager.getNotification(2)
        // The delete receiver only logs, so the test looks for an entry under its tag.
        n.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowLog.getLogsForTag("MyDeleteReceiver").isEmpty())

        // Dismiss on notification 2 removes both notifications, because the receiver cancels all
        // of the app's notifications.
        n.actions.single { it.title == "Dismiss" }.actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.allNotifications.isEmpty())
    }

    @Test
    fun receiversToastTheirAction() {
        // An explicit broadcast to MyReceiver; the expected toast text joins the class name and
        // the action with " : ".
        app.sendBroadcast(Intent(app, MyReceiver::class.java).setAction("com.tordetor.goldenwallet.PING"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("MyReceiver : com.tordetor.goldenwallet.PING", ShadowToast.getTextOfLatestToast())

        // The service's static receiver, registered here by hand for a custom action, is expected
        // to show the same form of toast.
        app.registerReceiver(MyFirebaseMessagingService.mReceiver, IntentFilter("com.tordetor.goldenwallet.UPDATE"))
        app.sendBroadcast(Intent("com.tordetor.goldenwallet.UPDATE"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("MyReceiver : com.tordetor.goldenwallet.UPDATE", ShadowToast.getTextOfLatestToast())

        MyFirebaseMessagingService.makeToast(app, "Saved")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun imageHelpersAndShouldNotify() {
        val bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
        // getImageUri is expected to write thumbnail.png in the private share directory and return
        // that file's Uri. 0x89 is the first byte of every PNG file.
        val uri = MyFirebaseMessagingService.getImageUri(app, bitmap)
        val file = File(app.getDir("share", Context.MODE_PRIVATE), "thumbnail.png")
        assertEquals(Uri.fromFile(file), uri)
        assertEquals(0x89, file.readBytes()[0].toInt() and 0xFF)
        val inserted = MyFirebaseMessagingService.getImageUriExternal(app, bitmap)
        // The external variant goes through the media store, which picks the row id, so only the
        // Uri prefix is fixed.
        assertTrue(inserted.toString().startsWith("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/"))
        assertEquals(File(app.externalCacheDir, "thumbnail.png"), MyFirebaseMessagingService.getImageFile(app))

        // Expected cases: no schedule or an empty one means post now; a schedule alone means
        // don't; a schedule with add_scedule gives true.
        assertTrue(MyFirebaseMessagingService.shouldNotify(mapOf("Title" to "now")))
        assertTrue(MyFirebaseMessagingService.shouldNotify(mapOf("schedule" to "")))
        assertFalse(MyFirebaseMessagingService.shouldNotify(mapOf("schedule" to "2030-01-31 18:30:00")))
        assertTrue(MyFirebaseMessagingService.shouldNotify(mapOf("schedule" to "2030-01-31 18:30:00", "add_scedule" to "7")))
        assertTrue(MyFirebaseMessagingService.hasValue("x"))
        assertFalse(MyFirebaseMessagingService.hasValue(""))
    }
}
