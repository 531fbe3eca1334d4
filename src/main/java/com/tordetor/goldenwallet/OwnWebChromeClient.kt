/*
 * Chrome client tied to a MainActivity; its progress callback only defers to the WebChromeClient
 * default.
 */
package com.tordetor.goldenwallet

import android.webkit.WebChromeClient
import android.webkit.WebView

class OwnWebChromeClient(val mMainActivity: MainActivity) : WebChromeClient() {
    
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
    }
}
