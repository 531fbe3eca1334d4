/*
 * Drives MainActivity's page handling directly through its WebView client and script bridge under
 * Robolectric, with no real browser engine. A custom WebView shadow records every loadUrl, so
 * tests can find injected javascript: URLs even after later loads. waitFor polls for work done on
 * other threads while idling the main looper. Each test gets a fresh activity and a local HTTP
 * server with ok, 404 and echo endpoints for the bridge's web calls. Tests cover progress and
 * touch blocking, credential capture and fill-in, link routing, error pages, sharing, refresh,
 * image resizing, preferences and connectivity.
 */
package com.tordetor.goldenwallet

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress

/** Idles the main looper until the condition holds, for work that other threads finish. */
fun waitFor(condition: () -> Boolean) {
    // Ten seconds at most; the assertion fails with "timed out" instead of letting the test hang.
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        // Idling runs whatever the other thread posted to the main looper before the condition is
        // checked again, for example a callback that loads a javascript: URL.
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep gives the worker time between checks instead of spinning.
        Thread.sleep(10)
    }
}

/** Keeps every URL the WebView is asked to load, where ShadowWebView keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    /**
     * Kept separately for each WebView by its shadow, and read through Shadow.extract in loaded().
     */
    val loaded = mutableListOf<String>()

    @Implementation
    override fun loadUrl(url: String) {
        loaded += url
        // Calling super keeps lastLoadedUrl and the stock shadow's other bookkeeping working.
        super.loadUrl(url)
    }
}

/**
 * Robolectric uses RecordingWebView in place of ShadowWebView only because it is listed in the
 * Config shadows.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PageTest {

    private val signIn = "http://portal.example/Default.aspx"
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    private lateinit var client: OwnWebViewClient
    private lateinit var android: WebAppInterface
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        webView = activity.findViewById(R.id.webView)
        // Read back from the shadow rather than built here, so tests act on the same instances
        // MainActivity installed.
        client = shadowOf(webView).webViewClient as OwnWebViewClient
        android = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of 0 sends a chunked body of any size; -1 on /missing sends no body at all.
        server.createContext("/ok") { it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write("{\"a\":1}".toByteArray()) } }
        server.createContext("/missing") { it.sendResponseHeaders(404, -1); it.close() }
        // Echo answers with the method and raw body, for example "POST a=1&b=2", so tests can see
        // how the bridge sent its values.
        server.createContext("/echo") { val got = "${it.requestMethod} ${it.requestBody.readBytes().decodeToString()}".toByteArray()
            it.sendResponseHeaders(200, 0); it.responseBody.use { b -> b.write(got) } }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    private fun loaded() = Shadow.extract<RecordingWebView>(webView).loaded

    /**
     * Setting mainFrame to false marks a subresource load, which the error test expects to be
     * ignored.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun follow(url: String) = client.shouldOverrideUrlLoading(webView, request(url))

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun setOnline(online: Boolean) {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network reads as offline; online uses the shadow's Wi-Fi network info.
        shadowOf(cm).setActiveNetworkInfo(if (online) cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) else null)
    }

    @Test
    fun pageStartBlocksAndShowsProgressFinishUnblocksAndRecords() {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // A page start is expected to show the progress bar and set FLAG_NOT_TOUCHABLE on the
        // window, so touches are blocked while loading.
        client.onPageStarted(webView, "http://portal.example/Home.aspx", null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertNotEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

        // Set first, so the test can see the finish stop the refresh spinner.
        swipe.isRefreshing = true
        // Read before the finish, because the client is expected to copy this title into mTitle.
        val title = webView.title
        client.onPageFinished(webView, "http://portal.example/Home.aspx")
        assertEquals(View.GONE, progressBar.visibility)
        assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        assertFalse(swipe.isRefreshing)
        assertEquals("http://portal.example/Home.aspx", activity.mUrl)
        assertEquals(title, activity.mTitle)
    }

    @Test
    fun signInIsCapturedThenFilledAndSignOutClearsIt() {
        // On the sign-in page, the expected script attaches a click listener to the login button;
        // the test only looks for that text among the recorded loads.
        client.onPageFinished(webView, signIn)
        assertTrue(loaded().any { it.contains("getElementById('ctl00_ContentPlaceHolder2_Button1').addEventListener('click'") })

        // credentials() is the bridge call; the test checks the saved user name, password and
        // LOGGED_IN after the next non-sign-in page finishes.
        android.credentials("alice", "it's")
        client.onPageFinished(webView, "http://portal.example/Home.aspx")
        assertEquals("alice", Constants.getPreference(activity, Constants.KEY_USER_NAME, ""))
        assertEquals("it's", Constants.getPreference(activity, Constants.KEY_PASSWORD, ""))
        assertTrue(Constants.getPreference(activity, Constants.LOGGED_IN, false))

        // Back on the sign-in page, the stored values are filled in through fillFormDetails. The
        // arguments sit in double quotes, so the apostrophe comes through intact.
        client.onPageFinished(webView, signIn)
        assertTrue(loaded().contains("javascript:fillFormDetails(\"alice\",\"it's\"); "))

        // A logout URL returns false, so the WebView still loads it, and it clears LOGGED_IN and
        // the stored user name.
        assertFalse(follow("http://portal.example/logout.aspx"))
        assertFalse(Constants.getPreference(activity, Constants.LOGGED_IN, false))
        assertEquals("", Constants.getPreference(activity, Constants.KEY_USER_NAME, ""))
    }

    @Test
    fun linksOpenTheirAppsAndHttpStaysInWebView() {
        val started = shadowOf(activity)
        // A true result means the client handled the link by starting another app; a tel link
        // opens the dialer.
        assertTrue(follow("tel:12345"))
        assertEquals(Intent.ACTION_DIAL, started.nextStartedActivity.action)
        assertTrue(follow("mailto:a@portal.example"))
        assertEquals(Uri.parse("mailto:a@portal.example"), started.nextStartedActivity.data)

        // While the messaging app isn't installed, its web link is expected to open the app's
        // store page instead.
        assertTrue(follow("https://api.whatsapp.com/send?phone=12345"))
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", started.nextStartedActivity.dataString)
        // Once the package is installed, its own scheme opens with the intent bound to that
        // package.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        assertTrue(follow("whatsapp://send?text=hi"))
        started.nextStartedActivity.let {
            assertEquals("com.whatsapp", it.`package`)
            assertEquals("whatsapp://send?text=hi", it.dataString)
        }

        // No activity handles smsto yet, so a toast appears. Once one is registered, the body
        // parameter is decoded into sms_body, so Hello%20there becomes "Hello there".
        assertTrue(follow("sms://12345?body=Hello%20there"))
        assertEquals("No SMS app found.", ShadowToast.getTextOfLatestToast())
        val sms = ComponentName("com.example.sms", "com.example.sms.Compose")
        shadowOf(activity.packageManager).addActivityIfNotPresent(sms)
        shadowOf(activity.packageManager).addIntentFilterForActivity(sms,
            IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("smsto") })
        assertTrue(follow("sms://12345?body=Hello%20there"))
        assertEquals("Hello there", started.nextStartedActivity.getStringExtra("sms_body"))

        // Plain http stays in the WebView: the result is false and nothing is started.
        assertFalse(follow("http://portal.example/News.aspx"))
        assertNull(started.nextStartedActivity)

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipe.isRefreshing = true
        // Offline, an http link still returns false and also stops the refresh spinner, while tel
        // links keep working.
        setOnline(false)
        assertFalse(follow("http://portal.example/News.aspx"))
        assertFalse(swipe.isRefreshing)
        assertTrue(follow("tel:12345"))
        assertEquals(Intent.ACTION_DIAL, started.nextStartedActivity.action)
    }

    @Test
    fun failedLoadShowsErrorPageOnlyForNetworkCodes() {
        val error = { code: Int -> object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "failed"
        } }
        // ERROR_FILE is not a network code, so nothing is loaded and the last URL is still the
        // sign-in page from startup.
        client.onReceivedError(webView, request("http://portal.example/x"), error(WebViewClient.ERROR_FILE))
        assertEquals("http://portal.example/Default.aspx", shadowOf(webView).lastLoadedUrl)
        // A subresource failure is ignored even with a network code; only the main-frame
        // host-lookup failure loads the error page, exactly once.
        client.onReceivedError(webView, request("http://portal.example/x.png", false), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertFalse(loaded().contains(Constants.ErrorPage))
        client.onReceivedError(webView, request("http://portal.example/x"), error(WebViewClient.ERROR_HOST_LOOKUP))
        assertEquals(1, loaded().count { it == Constants.ErrorPage })
    }

    @Test
    fun pagesGetWebShareThatOpensChooser() {
        client.onPageFinished(webView, "http://portal.example/Home.aspx")
        // A finished page is given a navigator.share function; the test pairs that with a direct
        // share() call below.
        assertTrue(shadowOf(webView).lastLoadedUrl.contains("navigator.share=function(obj){"))

        android.share("{\"title\":\"Offer\",\"text\":\"Look\",\"url\":\"http://portal.example/o\"}")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Offer", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // Text and URL are joined with a newline into the text extra, and the title becomes the
        // subject.
        assertEquals("Look\nhttp://portal.example/o", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun pullToRefreshAndPageRefreshReload() {
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        // SwipeRefreshLayout keeps its listener in a private field, so reflection fetches it to
        // simulate a pull.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The shadow counts both paths as reloads: one from the pull, and a second from the
        // bridge's refresh().
        assertEquals(1, shadowOf(webView).reloadInvocations)
        android.refresh()
        assertEquals(2, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun imageSizeIsStored() {
        // The page's strings are parsed into the shared WIDTH and HEIGHT values.
        android.imageSize("640", "480")
        assertEquals(640, Constants.WIDTH)
        assertEquals(480, Constants.HEIGHT)
    }

    @Test
    fun webCallReachesSuccessOrErrorSlotWithStatus() {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // getResp answers later by loading javascript:callback('body','error','status'); non-empty
        // values go out as a POST body, as the echo endpoint shows.
        android.getResp(url("/ok"), "", "", "done")
        waitFor { shadowOf(webView).lastLoadedUrl.startsWith("javascript:done(") }
        assertEquals("javascript:done('{\"a\":1}','','200')", shadowOf(webView).lastLoadedUrl)
        // The progress bar is hidden again once the answer arrives.
        assertEquals(View.GONE, progressBar.visibility)

        android.getResp(url("/missing"), "", "", "failed")
        waitFor { shadowOf(webView).lastLoadedUrl.startsWith("javascript:failed(") }
        // On a 404 the body slot is empty and the error text can vary, so only the start and end
        // are checked.
        assertTrue(shadowOf(webView).lastLoadedUrl.startsWith("javascript:failed('','"))
        assertTrue(shadowOf(webView).lastLoadedUrl.endsWith("','404')"))

        android.getResp(url("/echo"), "a=1&b=2", "", "posted")
        waitFor { shadowOf(webView).lastLoadedUrl.startsWith("javascript:posted(") }
        assertEquals("javascript:posted('POST a=1&b=2','','200')", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun webRequestNewCallsBackWithBodyAndStatus() {
        // Stores the callback's body and status, and waitFor polls until the task has called back.
        fun call(path: String, values: String): Pair<String, Int> {
            var answer: Pair<String, Int>? = null
            WebRequestNew(activity, url(path), values, object : WebRequestNew.WebCallResponse {
                override fun onWebCallResponse(output: String, stsNumber: Int) { answer = output to stsNumber }
            }).execute()
            waitFor { answer != null }
            return answer!!
        }
        assertEquals("{\"a\":1}" to 200, call("/ok", ""))
        assertEquals("POST a=1&b=2" to 200, call("/echo", "a=1&b=2"))
    }

    private fun jpegSize(file: File): Pair<Int, Int> {
        // The first two bytes must be the JPEG start marker FF D8, whatever the source format was.
        assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
        val bitmap = BitmapFactory.decodeFile(file.path)
        return bitmap.width to bitmap.height
    }

    @Test
    fun imagesAreResizedToJpeg() {
        val source = File(activity.cacheDir, "source.png")
        FileOutputStream(source).use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val blocking = File(activity.cacheDir, "blocking.jpg")
        // The three-argument form runs on a worker thread and is checked after that thread ends.
        // Resizing 400x200 to 100 keeps the 2:1 ratio, giving 100x50.
        val worker = Thread { android.reizeImageFileWithGlide(source, blocking, 100) }
        worker.start()
        waitFor { !worker.isAlive }
        assertEquals(100 to 50, jpegSize(blocking))

        val async = File(activity.cacheDir, "async.jpg")
        // The four-argument form is called from the main thread and its output appears later. The
        // test therefore polls for a non-empty file and only checks that both sides shrank.
        android.reizeImageFileWithGlide(source, async, 100, 100)
        waitFor { async.length() > 0 }
        val (width, height) = jpegSize(async)
        assertTrue(width < 400 && height < 200)
    }

    @Test
    fun preferencesRoundTripAndConnectivity() {
        Constants.setPreference(activity, "k", "v")
        Constants.setPreference(activity, "flag", true)
        assertEquals("v", Constants.getPreference(activity, "k", ""))
        assertTrue(Constants.getPreference(activity, "flag", false))
        // deletePreference clears the stored values, so k reads back as its default.
        Constants.deletePreference(activity)
        assertEquals("", Constants.getPreference(activity, "k", ""))

        // Robolectric starts with an active network, so the check is true until setOnline(false).
        assertTrue(Constants.checkInternetConnection(activity))
        setOnline(false)
        assertFalse(Constants.checkInternetConnection(activity))
    }
}
