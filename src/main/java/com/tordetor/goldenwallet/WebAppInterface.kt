/*
 * Lets page JavaScript in a WebView call into the app: it opens a share chooser, stores login and
 * image dimensions in Constants, fires the refresh listener and sends HTTP calls through
 * WebRequest. getResp returns its result by loading a javascript: URL that calls a function named
 * by the page. The two resize overloads re-encode an image file as JPEG at quality 85. One works
 * through an asynchronous Glide target and the other blocks on a Glide future.
 */
package com.tordetor.goldenwallet

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.ExecutionException
import org.json.JSONObject

/**
 * Instantiate the interface and set the context
 */
class WebAppInterface(
    webView: WebView,
    mainActivity: MainActivity,
    refreshListener: RefreshListener
) {
    private val mMainActivity: MainActivity = mainActivity
    private val mListener: RefreshListener = refreshListener
    private val mWebView: WebView = webView

    @JavascriptInterface
    fun share(shareData: String) {
        // Malformed JSON throws JSONException. A missing title, text or url becomes an empty
        // string, so {"text":"Hi"} shares "Hi" followed by a newline and an empty url line.
        val data = JSONObject(shareData)
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, data.optString("title", ""))
        sendIntent.putExtra(Intent.EXTRA_TEXT, data.optString("text", "") + "\n" + data.optString("url", ""))
        mMainActivity.startActivity(Intent.createChooser(sendIntent, "Share"))
    }

    /**
     * Sending user credentials to Android App
     * user name @userName
     * password  @password
     */
    @JavascriptInterface
    fun credentials(userName: String, password: String) {
        // These are shared Constants fields. IS_LOGGED_IN becomes true whatever strings arrive.
        Constants.USER_NAME = userName
        Constants.PASSWORD = password
        Constants.IS_LOGGED_IN = true
    }

    /**
     * Web Server Call Process back to Javascript Handler
     * URL
     * Data
     * HEader
     * method Name(ex in provider side)
     */
    @JavascriptInterface
    fun getResp(url: String, data: String, header: String, methodName: String) {
        print("Output URL: $url $data")
        val request = WebRequest(mMainActivity, url, data, true, true, false,
            object : WebRequest.WebCallResponse {
                override fun onWebCallResponse(output: String, stsNumber: Int) {
                    print("Output $output")
                    // Escaped so the response stays inside the JavaScript string literal
                    val jsOutput = output.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r")
                    // HTTP 200 puts the body in the first argument and anything else puts it in
                    // the second, with the status always third. For example, a 404 with body x
                    // calls methodName('','x','404'), and a request that never connects passes
                    // status 0.
                    if (stsNumber == HttpURLConnection.HTTP_OK) {
                        mWebView.loadUrl("javascript:$methodName('$jsOutput','','$stsNumber')")
                    } else {
                        mWebView.loadUrl("javascript:$methodName('','$jsOutput','$stsNumber')")
                    }
                }

            })
        // The request runs off the main thread, so getResp returns before the callback loads the
        // script.
        request.execute()
    }

    @JavascriptInterface
    fun refresh() {
        // JavascriptInterface methods run on a WebView background thread, so the listener is
        // invoked on that thread and not on the UI thread.
        mListener.onRefresh()
    }

    fun reizeImageFileWithGlide(file: File, outputFile: File, width: Int, height: Int) {
        // Glide decodes the image to fit the width×height target and writes it in onResourceReady.
        // If loading or writing fails, outputFile is left untouched and no error reaches the
        // caller.
        Glide.with(mMainActivity)
            .asBitmap()
            .load(file)
            .into(object : SimpleTarget<Bitmap>(width, height) {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    try {
                        val fos = FileOutputStream(outputFile)
                        resource.compress(Bitmap.CompressFormat.JPEG, 85, fos)
                        fos.flush()
                        fos.close()
                    } catch (e: IOException) {
                    }

                }

                override fun onLoadFailed(errorDrawable: Drawable?) {
                }
            })
    }

    @Throws(IOException::class, InterruptedException::class, ExecutionException::class)
    fun reizeImageFileWithGlide(file: File, outputFile: File, size: Int) {

        // override(size) with CENTER_INSIDE scales to fit inside a size×size box and keeps the
        // aspect ratio, so a 4000×3000 image with size 1000 comes out at about 1000×750. Skipping
        // both caches makes every call decode the file again.
        val futureTarget = Glide.with(mMainActivity)
            .asBitmap()
            .load(file)
            .apply(RequestOptions()
                .override(size)
                .downsample(DownsampleStrategy.CENTER_INSIDE)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE))
            .submit()
        // get() blocks until decoding finishes, so this overload must be called off the main
        // thread.
        val bitmap = futureTarget.get()
        val fos = FileOutputStream(outputFile)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)
        fos.flush()
        fos.close()
    }

    @JavascriptInterface
    fun imageSize(width: String, height: String) {
        Log.i("Tag", "$width $height")
        // parseInt throws NumberFormatException for values such as "12.5" or an empty string.
        Constants.WIDTH = Integer.parseInt(width)
        Constants.HEIGHT = Integer.parseInt(height)
    }
}
