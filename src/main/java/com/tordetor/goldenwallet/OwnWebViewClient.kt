package com.tordetor.goldenwallet

import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.widget.SwipeRefreshLayout
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast

import org.json.JSONObject

import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class OwnWebViewClient(private var mMainActivity: MainActivity) : WebViewClient() {

    val TAG = "onReceivedError"

    // Load failures that show the error page; both onReceivedError callbacks check them
    private val errorPageCodes = intArrayOf(ERROR_CONNECT, ERROR_BAD_URL, ERROR_HOST_LOOKUP, ERROR_TIMEOUT)

    private var mStarted: Int = 0
    private var mPageCount: Int = 0

    /*------------------------WEBVIEW CLIENT------------------------*/
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        mStarted++
        // Block touches while the page is loading
        mMainActivity.window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
        val progressBar = mMainActivity.findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        println("onPageStarted: $url")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super<WebViewClient>.onPageFinished(view, url)
        mMainActivity.mUrl = url!!
        mMainActivity.mTitle = view!!.title
        val swipeLayout = mMainActivity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
        swipeLayout.isRefreshing = false
        // Any finished page other than the login page, while IS_LOGGED_IN is set, stores the held
        // USER_NAME and PASSWORD. Both must be non-null then or the !! throws. Clearing them and
        // the flag afterwards stops later pages from storing them again.
        if (!url.contentEquals("http://portal.example/Default.aspx") && Constants.IS_LOGGED_IN) {
            Constants.setPreference(mMainActivity, Constants.KEY_USER_NAME, Constants.USER_NAME!!)
            Constants.setPreference(mMainActivity, Constants.KEY_PASSWORD, Constants.PASSWORD!!)
            Constants.setPreference(mMainActivity, Constants.LOGGED_IN, true)
            Constants.USER_NAME = null
            Constants.PASSWORD = null
            Constants.IS_LOGGED_IN = false
            mMainActivity.inAccount = true
        }
        val progressBar = mMainActivity.findViewById<ProgressBar>(R.id.progressBar)
        // Touches are allowed again only when the progress bar is still showing, so each
        // onPageStarted is paired with one clear. A finish with the bar already hidden leaves the
        // window flags as they are.
        if (progressBar.visibility == View.VISIBLE) {
            mMainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
            progressBar.visibility = View.GONE
            mMainActivity.inAccount = true
        }
        // The form element ids depend on the variant picked by the Constants checks. Each branch
        // must name the user field, the password field and the submit element of that page.
        if (url.contentEquals("http://portal.example/Default.aspx")) {
            var txtUser: String
            var txtPassword: String
            var btnSubmit: String
            if (Constants.isVmaxEcOrSunEc()) {
                txtUser = "TxtUid"
                txtPassword = "TxtPwd"
                btnSubmit = "Button1"
            } else if (Constants.isYoactivCrm()) {
                txtUser = "txtbmail"
                txtPassword = "txtbpwd"
                btnSubmit = "Button2"
            } else {
                txtUser = "ctl00_ContentPlaceHolder2_TxtUser"
                txtPassword = "ctl00_ContentPlaceHolder2_TxtPassword"
                btnSubmit = "ctl00_ContentPlaceHolder2_Button1"
            }

            val list = view.copyBackForwardList()
            mMainActivity.mIndex = list.currentIndex

            // This defines getFormDetails and fillFormDetails in the page. getFormDetails runs the
            // page validator if there is one; a missing Page_ClientValidate throws, is caught, and
            // counts as valid. It then hands both field values to the Android bridge. Both
            // functions must exist before the loads below call them.
            view.loadUrl(
                "javascript:"
                        + "function getFormDetails(){ var fValid=true; try{fValid=Page_ClientValidate();}"
                        + "catch(e){}; if(fValid)"
                        + " Android.credentials("
                        + "document.getElementById('" + txtUser + "').value,"
                        + "document.getElementById('" + txtPassword + "').value)"
                        + " }"

                        + " function fillFormDetails(uid,pwd){"
                        + " document.getElementById('" + txtUser + "').value=uid;"
                        + " document.getElementById('" + txtPassword + "').value=pwd;"
                        + " document.getElementById('" + btnSubmit + "').click(); "
                        + "}"
            )

            // Without a saved login, a submit click reports the typed credentials. With one, the
            // form is filled and submitted at once.
            if (!Constants.getPreference(
                    mMainActivity,
                    Constants.LOGGED_IN,
                    false
                )
            ) {
                view.loadUrl(
                    "javascript:"
                            + "document.getElementById('" + btnSubmit + "')"
                            + ".addEventListener('click', function() { getFormDetails() },false)"
                )
            } else {
                // A missing saved value defaults to an empty string, which fills an empty field.
                val uName = Constants.getPreference(
                    mMainActivity,
                    Constants.KEY_USER_NAME, ""
                )
                val pwd = Constants.getPreference(
                    mMainActivity,
                    Constants.KEY_PASSWORD, ""
                )
                // Quote the stored values so they are passed as JavaScript string literals
                view.loadUrl("javascript:fillFormDetails(${JSONObject.quote(uName)},${JSONObject.quote(pwd)}); ")
            }

            // This counts the login pages handled, and logout clears saved data only after at
            // least one.
            ++mPageCount

        }

        // Override navigator.share
        view.loadUrl("javascript:navigator.share=" +
                "function(obj){" +
                "console.log('navigator.share');" +
                "console.log('obj'+JSON.stringify(obj));" +
                "Android.share(JSON.stringify(obj));" +
                "};" +
                "console.log('Loaded!!');")

        // mStarted counts page starts since the last finish, so each finish resets it to 0.
        mStarted = 0
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return overrideUrlLoading(view, url)
    }

    /**
     * From N the request overload is called instead of the string one. Both feed
     * overrideUrlLoading so every API level takes the same path.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        return overrideUrlLoading(view, request!!.url.toString())
    }

    private fun overrideUrlLoading(view: WebView?, url: String?): Boolean {
        print(url)
        // indexOf == 0 is a prefix test. The history index is recorded before the logout load goes
        // ahead.
        if (url!!.indexOf("http://portal.example/logout.aspx") == 0) {
            val list = view!!.copyBackForwardList()
            mMainActivity.mLoginIndex = list.currentIndex
            // Saved credentials are deleted only when a login is stored and a login page has been
            // handled by this client.
            if (Constants.getPreference(mMainActivity, Constants.LOGGED_IN, false) && mPageCount != 0) {
                mMainActivity.inAccount = false
                Constants.deletePreference(mMainActivity)
            }
        }

        // Check if internet available; dialling, mail and messaging links need none
        if ((url.startsWith("http:") || url.startsWith("https:")) && !Constants.checkInternetConnection(mMainActivity)) {
            // When offline, returning false lets the WebView handle the http(s) load itself. Only
            // the refresh spinner is stopped here.
            val swipeLayout = mMainActivity.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)
            swipeLayout.isRefreshing = false
            return false
        }

        return doAction(url)
    }

    override fun onReceivedError(
        view: WebView?, errorCode: Int, description: String?,
        failingUrl: String?
    ) {
        // Only the codes in errorPageCodes replace the page; every other code is only logged.
        if (errorCode in errorPageCodes) {
            view!!.loadUrl(Constants.ErrorPage)
        }
        when (errorCode) {
            WebViewClient.ERROR_AUTHENTICATION -> Log.d(
                TAG,
                "ERROR_AUTHENTICATION"
            ) // Server or proxy hat an authentication request
            WebViewClient.ERROR_BAD_URL -> Log.d(TAG, "ERROR_BAD_URL") // Malformed URL
            WebViewClient.ERROR_CONNECT -> Log.d(
                TAG,
                "ERROR_CONNECT"
            ) // Failed to connect to the server
            WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> Log.d(
                TAG,
                "ERROR_FAILED_SSL_HANDSHAKE"
            ) // Failed to perform SSL handshake
            WebViewClient.ERROR_FILE -> Log.d(TAG, "ERROR_FILE") // Generic file error
            WebViewClient.ERROR_FILE_NOT_FOUND -> Log.d(
                TAG,
                "ERROR_FILE_NOT_FOUND"
            ) // File not found
            WebViewClient.ERROR_HOST_LOOKUP -> Log.d(TAG, "ERROR_HOST_LOOKUP") // Server or proxy hostname lookup failed
            WebViewClient.ERROR_IO -> Log.d(
                TAG,
                "ERROR_IO"
            ) // Failed to read or write to the server
            WebViewClient.ERROR_PROXY_AUTHENTICATION -> Log.d(
                TAG,
                "ERROR_PROXY_AUTHENTICATION"
            ) // User authentication failed on proxy
            WebViewClient.ERROR_REDIRECT_LOOP -> Log.d(
                TAG,
                "ERROR_REDIRECT_LOOP"
            ) // Too many redirects
            WebViewClient.ERROR_TIMEOUT -> Log.d(TAG, "ERROR_TIMEOUT") // Connection timed out
            WebViewClient.ERROR_TOO_MANY_REQUESTS -> Log.d(
                TAG,
                "ERROR_TOO_MANY_REQUESTS"
            ) // Too many requests during this load
            WebViewClient.ERROR_UNKNOWN -> Log.d(TAG, "ERROR_UNKNOWN") // Generic error
            WebViewClient.ERROR_UNSAFE_RESOURCE -> Log.d(
                TAG,
                "ERROR_UNSAFE_RESOURCE"
            ) // Resource load was canceled by Safe Browsing
            WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> Log.d(
                TAG,
                "ERROR_UNSUPPORTED_AUTH_SCHEME"
            ) // Unsupported authentication scheme (not basic or digest)
            WebViewClient.ERROR_UNSUPPORTED_SCHEME -> Log.d(
                TAG,
                "ERROR_UNSUPPORTED_SCHEME"
            ) // Unsupported URI scheme
        }
    }



    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        // From M the base class would hand main-frame errors on to the older callback, which loads
        // the error page a second time, so it is called only before M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val errorCode = error!!.errorCode
            // A failed image or script leaves the page in place
            if (request!!.isForMainFrame && errorCode in errorPageCodes) {
                view!!.loadUrl(Constants.ErrorPage)
            }
            when (errorCode) {
                WebViewClient.ERROR_AUTHENTICATION -> Log.d(
                    TAG,
                    "ERROR_AUTHENTICATION"
                ) // Server or proxy hat an authentication request
                WebViewClient.ERROR_BAD_URL -> Log.d(TAG, "ERROR_BAD_URL") // Malformed URL
                WebViewClient.ERROR_CONNECT -> Log.d(
                    TAG,
                    "ERROR_CONNECT"
                ) // Failed to connect to the server
                WebViewClient.ERROR_FAILED_SSL_HANDSHAKE -> Log.d(
                    TAG,
                    "ERROR_FAILED_SSL_HANDSHAKE"
                ) // Failed to perform SSL handshake
                WebViewClient.ERROR_FILE -> Log.d(TAG, "ERROR_FILE") // Generic file error
                WebViewClient.ERROR_FILE_NOT_FOUND -> Log.d(
                    TAG,
                    "ERROR_FILE_NOT_FOUND"
                ) // File not found
                WebViewClient.ERROR_HOST_LOOKUP -> Log.d(
                    TAG,
                    "ERROR_HOST_LOOKUP"
                ) // Server or proxy hostname lookup failed
                WebViewClient.ERROR_IO -> Log.d(
                    TAG,
                    "ERROR_IO"
                ) // Failed to read or write to the server
                WebViewClient.ERROR_PROXY_AUTHENTICATION -> Log.d(
                    TAG,
                    "ERROR_PROXY_AUTHENTICATION"
                ) // User authentication failed on proxy
                WebViewClient.ERROR_REDIRECT_LOOP -> Log.d(
                    TAG,
                    "ERROR_REDIRECT_LOOP"
                ) // Too many redirects
                WebViewClient.ERROR_TIMEOUT -> Log.d(TAG, "ERROR_TIMEOUT") // Connection timed out
                WebViewClient.ERROR_TOO_MANY_REQUESTS -> Log.d(
                    TAG,
                    "ERROR_TOO_MANY_REQUESTS"
                ) // Too many requests during this load
                WebViewClient.ERROR_UNKNOWN -> Log.d(TAG, "ERROR_UNKNOWN") // Generic error
                WebViewClient.ERROR_UNSAFE_RESOURCE -> Log.d(
                    TAG,
                    "ERROR_UNSAFE_RESOURCE"
                ) // Resource load was canceled by Safe Browsing
                WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME -> Log.d(
                    TAG,
                    "ERROR_UNSUPPORTED_AUTH_SCHEME"
                ) // Unsupported authentication scheme (not basic or digest)
                WebViewClient.ERROR_UNSUPPORTED_SCHEME -> Log.d(
                    TAG,
                    "ERROR_UNSUPPORTED_SCHEME"
                ) // Unsupported URI scheme
            }
            println("Error outside" + error.errorCode)
        } else {
            super.onReceivedError(view, request, error)
            println("Error outside")
        }

    }


    /*-------------------------CUSTOM METHODS-------------------------*/
    private fun doAction(url: String): Boolean {
        // For http(s), false keeps the link in the WebView. The api link is handed to the app and
        // consumes the load.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            return if (url.startsWith("https://api.whatsapp.com/")) {
                callWhatsapp(url)
                true
            } else {
                false
            }
        }

        // Every other scheme returns true, so the WebView never loads it. A scheme with no branch
        // here is dropped silently.
        if (url.startsWith("tel:")) {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
            mMainActivity.startActivity(intent)
        } else if (url.startsWith("mailto:")) {
            val i = Intent(Intent.ACTION_SENDTO)
            i.setData(Uri.parse(url))
            mMainActivity.startActivity(i)
        } else if (url.startsWith("whatsapp://")) {
            callWhatsapp(url)
        } else if (url.startsWith("sms://")) {
            sendSms(url)
        }
        return true
    }


    private fun sendSms(url: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        val mobileNumber = url.split("//")[1]
        val phone = mobileNumber.split("?")[0]
        if (!TextUtils.isEmpty(phone)) {
            intent.data = Uri.parse("smsto:$phone")
        } else {
            intent.data = Uri.parse("smsto:")
        }

        val smsBody: String = getContentFromUrl(url)

        if (!TextUtils.isEmpty(smsBody)) {
            intent.putExtra("sms_body", smsBody)
        }

        // The intent is started only if some activity resolves it; otherwise a toast is shown.
        if (intent.resolveActivity(mMainActivity.packageManager) != null) {
            mMainActivity.startActivity(intent)
        } else {
            Toast.makeText(mMainActivity, "No SMS app found.", Toast.LENGTH_SHORT).show()
        }

    }

    private fun getContentFromUrl(url: String): String {
        var urlToDecode = ""
        // body= takes precedence over subject=. Only the text between the first and any second
        // occurrence is kept, and later parameters such as "&x=1" stay in it.
        if (url.contains("body=")) {
            urlToDecode = url.split("body=")[1]
        } else if (url.contains("subject=")) {
            urlToDecode = url.split("subject=")[1]
        }
        var shareText = ""

        // "Hi%20there" decodes to "Hi there". A malformed escape such as "%2" throws
        // IllegalArgumentException, and then the result stays empty.
        try {
            shareText = URLDecoder.decode(urlToDecode, "UTF-8")
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
        return shareText
    }


    /*
    * Open whatsapp when clicked
    */
    private fun callWhatsapp(url: String) {
        val packageManager = mMainActivity.packageManager
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent. That probe
            // decides between opening the app directly and opening its store page.
            packageManager.getPackageInfo("com.whatsapp", 0)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.setPackage("com.whatsapp")
            mMainActivity.startActivity(intent)
        } catch (e: PackageManager.NameNotFoundException) {
            val browserIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.whatsapp")
            )
            mMainActivity.startActivity(browserIntent)
        }
    }
}
