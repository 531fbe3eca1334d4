/*
 * Performs one HTTP request as an AsyncTask. onPreExecute shows the activity's progress bar, and
 * doInBackground opens the URL held in method, sends values as the body when non-empty, and reads
 * the body and status. onPostExecute hides the bar and passes the output and status to
 * WebCallResponse on the main thread. On failure, the output is the exception's text and the
 * status is whatever the connection reports, or 0. As with any AsyncTask, an instance can be
 * executed only once.
 */
package com.tordetor.goldenwallet

import android.app.ProgressDialog
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

class WebRequest : AsyncTask<Void, String, String> {
    private lateinit var connection: HttpURLConnection
    lateinit var email: String
    lateinit var password: String
    lateinit var pDialog: ProgressDialog
    internal var interface_WebCallResponse: WebCallResponse
    private var showProgressDialog: Boolean = false
    private var showError: Boolean = false
    private var showMessage: Boolean = false
    val context: MainActivity

    var mMainActivity: MainActivity
    val method: String
    val values: String
    private val mReqVals = ""
    /**
     * This field is written in doInBackground and read in onPostExecute; AsyncTask runs these
     * steps in that order.
     */
    private var responseCode: Int = 0

    internal lateinit var progressBar: ProgressBar

    constructor(activity: MainActivity, nMethod: String, nValues: String, webCallResponse: WebCallResponse) {
        interface_WebCallResponse = webCallResponse
        context = activity
        mMainActivity = context
        method = nMethod
        values = nValues
    }

    constructor(activity: MainActivity, nMethod: String, nValues: String, showProgressDialog: Boolean, showError: Boolean, showMessage: Boolean, webcallResponse: WebCallResponse) {
        interface_WebCallResponse = webcallResponse
        context = activity
        this.showProgressDialog = showProgressDialog
        this.showError = showError
        this.showMessage = showMessage
        mMainActivity = context
        method = nMethod
        values = nValues
    }

    override fun onPreExecute() {
        super.onPreExecute()
        mMainActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    override fun doInBackground(vararg params: Void): String? {
        var result = ""
        try {
            val url = URL(method)
            var data = values.replace("&".toRegex(), ", ")
            data = data.replace("=".toRegex(), ": ")
            data = "{ $data }"
            Log.d(TAG, "Posting values $data")
            connection = url.openConnection() as HttpURLConnection
            // Setting doOutput makes HttpURLConnection send a POST; with empty values the request
            // stays a GET. The bytes are written as given, with no content type set.
            if (values.isNotEmpty()) {
                connection.doOutput = true
                connection.outputStream.use { it.write(values.toByteArray()) }
            }
            val inStream = connection.inputStream
            result = streamToString(inStream)
            // Reading inputStream throws for statuses of 400 and above. For example, a 500 reply
            // goes to the catch block, which then reads 500 from the connection.
            responseCode = connection.getResponseCode()
            Log.d(TAG, result)
        } catch (e: Exception) {
            Log.e("IOException", "WebRequest Error web Response $e")
            // If the URL fails to parse, connection was never assigned, and reading the lateinit
            // property throws. That is caught here and gives status 0.
            responseCode = try {
                connection.getResponseCode()
            } catch (ex: Exception) {
                0
            }
            return "" + e
        }

        Log.d("WEBSERVICE RESPONSE \n ", result)

        return result
    }

    fun streamToString(inStream: InputStream): String {

        val bReader = BufferedReader(InputStreamReader(inStream))

        var text = ""
        var data: String?

        try {

            // readLine drops line terminators, so a body of "a\nb" becomes "ab". A read error
            // stops the loop and returns the text gathered so far.
            do {
                data = bReader.readLine()
                if (data != null) {
                    text += data
                }
            } while (data != null)

            inStream.close()

        } catch (e: Exception) {
            print("Excep:$e")
        }

        return text

    }

    override fun onPostExecute(json: String) {
        mMainActivity.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        // Both branches pass the same values to the callback, so the JSON check changes only what
        // is logged.
        try {
            // Parsed only to check whether the response is JSON
            JSONObject(json)
            interface_WebCallResponse.onWebCallResponse(json, responseCode)
        } catch (e: JSONException) {
            Log.e("JSON Parser", "WebRequest Error parsing data $e")
            interface_WebCallResponse.onWebCallResponse(json, responseCode)
        }

    }

    /*
     * The interface for the activities implementing the callback
     */
    interface WebCallResponse {
        /**
         * output is either the response body or an exception's text, and stsNumber is the HTTP
         * status or 0.
         */
        fun onWebCallResponse(output: String, stsNumber: Int)
    }

    companion object {

        // tag for logging
        internal val TAG = "WebRequest"
    }
}
