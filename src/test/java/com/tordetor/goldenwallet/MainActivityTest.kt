/*
 * Checks how MainActivity sets itself up under Robolectric: the application class, a WebView
 * placed directly in the pull-to-refresh layout, the progress bar, JavaScript, both clients and
 * the "Android" bridge. It also checks which URL the first load uses. Started without extras, the
 * activity is expected to load the sign-in page. Given a url extra, as a tapped notification
 * supplies, it is expected to load exactly that URL.
 */
package com.tordetor.goldenwallet

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.webkit.WebView
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startOpensSignInPageInWebViewWithInterface() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is MyApplication)
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertTrue(webView.parent is SwipeRefreshLayout)
        // Comparing with the looked-up layout proves the parent is that particular layout, not
        // just some SwipeRefreshLayout.
        assertEquals(webView.parent, activity.findViewById(R.id.swipeRefreshLayout))
        assertNotNull(activity.findViewById<ProgressBar>(R.id.progressBar))
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.webViewClient is OwnWebViewClient)
        assertTrue(webView.webChromeClient is OwnWebChromeClient)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
        assertEquals("http://portal.example/Default.aspx", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun startWithUrlExtraOpensThatUrl() {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("url", "http://portal.example/news.aspx")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals("http://portal.example/news.aspx", shadowOf(webView).lastLoadedUrl)
    }
}
