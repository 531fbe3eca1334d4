/*
 * Hosts the portal in a JavaScript-enabled WebView inside a pull-to-refresh layout, with its own
 * page and chrome clients and a bridge object that page scripts reach as "Android". The activity
 * is handed to those helpers, which, per the tests, record the finished page's URL and title in
 * mUrl and mTitle. A pull and the RefreshListener callback both reload the current page.
 */
package com.tordetor.goldenwallet

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.webkit.WebView

class MainActivity : AppCompatActivity(), RefreshListener {

    var mUrl: String = ""
    var mTitle: String? = null
    var inAccount: Boolean = false
    var mIndex: Int = 0
    var mLoginIndex: Int = 0

    private lateinit var mWebView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        mWebView = findViewById(R.id.webView)
        mWebView.settings.javaScriptEnabled = true
        mWebView.webViewClient = OwnWebViewClient(this)
        mWebView.webChromeClient = OwnWebChromeClient(this)
        // Registered before the first loadUrl, so the first page already has the bridge when it
        // loads.
        mWebView.addJavascriptInterface(WebAppInterface(mWebView, this, this), "Android")

        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { onRefresh() }

        // A tapped notification hands its url on; otherwise the portal's sign-in page opens
        mWebView.loadUrl(intent.getStringExtra("url") ?: "http://portal.example/Default.aspx")
    }

    override fun onRefresh() {
        mWebView.reload()
    }
}
