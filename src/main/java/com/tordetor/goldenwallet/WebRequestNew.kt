/*
 * Runs one HTTP request off the main thread and hands the result to a WebCallResponse callback.
 * The constructors store the URL string, the form-encoded values and the callback. doInBackground
 * opens the connection, sends any values as the body, reads the reply with streamToString and
 * records the status code. onPostExecute then passes that text, or the exception text on failure,
 * with the status to the callback.
 */
package com.tordetor.goldenwallet

import android.app.ProgressDialog
import android.os.AsyncTask
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.ProgressBar

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class WebRequestNew : AsyncTask<Void, String, String> {

    var mMainActivity: AppCompatActivity
    val context: AppCompatActivity
    lateinit var email:String
    lateinit var password:String

    internal lateinit var progressBar: ProgressBar

    private var showProgressDialog: Boolean = false
    private var showError: Boolean = false
    private var showMessage: Boolean = false
    internal var interface_WebCallResponse: WebRequestNew.WebCallResponse
    lateinit var pDialog: ProgressDialog
    private lateinit var connection: HttpURLConnection
    private val mReqVals = ""
    /**
     * Stays 0 when no connection yielded a status.
     */
    private var responseCode: Int = 0
    val method: String
    val values: String


    protected override fun onPreExecute() {
        super.onPreExecute()
    }


    constructor(activity: AppCompatActivity, nMethod: String, nValues: String,
                showProgressDialog: Boolean, showError: Boolean, showMessage: Boolean,
                webcallResponse: WebCallResponse) : super() {
        this.mMainActivity = activity
        this.context = activity

        this.method = nMethod
        this.values = nValues
        this.showError = showError
        this.showProgressDialog = showProgressDialog
        this.showMessage = showMessage
        this.interface_WebCallResponse = webcallResponse
    }

    /**
     * Uses false for all three display flags.
     */
    constructor(activity: AppCompatActivity, nMethod: String, nValues: String, webCallResponse: WebCallResponse)
            : this(activity, nMethod, nValues, false, false, false, webCallResponse) {

    }


    override fun doInBackground(vararg params: Void): String? {
        val output: String

        try {
            val url = URL(method)
            val builder = StringBuilder()
            builder.append("{ ")
            // Only used for the log, e.g. "a=1&b=2" becomes "{ a: 1, b: 2 }"; the body sent is the
            // raw values.
            builder.append(values.replace("&", ", ").replace("=", ": "))
            builder.append(" }")
            Log.d("WebRequest", "Posting values " + builder.toString())

            connection = url.openConnection() as HttpURLConnection
            // The values themselves, "a=1&b=2", are the body of a POST
            if (values.isNotEmpty()) {
                connection.doOutput = true
                connection.outputStream.use { it.write(values.toByteArray()) }
            }
            // For a status of 400 or above, HttpURLConnection throws here, so the catch block
            // handles it and still records the status.
            output = streamToString(connection.getInputStream())
            this.responseCode = connection.getResponseCode()
            Log.d("WebRequest", output)
        } catch (e: Exception) {
            Log.e("IOException", "WebRequest Error web Response " + e.toString())
            // The connection may be missing or unusable after a failure
            try {
                if (::connection.isInitialized) {
                    this.responseCode = connection.getResponseCode()
                }
            } catch (ignored: IOException) {
            }
            // The caller receives the exception text in place of a body.
            return e.toString()
        }
        Log.d("WEBSERVICE RESPONSE \n ", output)
        return output
    }

    /**
     * Joins lines with no separator, so "a\nb" becomes "ab". On a read error it returns the text
     * read so far and skips closing the stream.
     */
    fun streamToString(inputStream: InputStream): String {

        var str = ""

        val bufferedReader = BufferedReader(InputStreamReader(inputStream))

        var line: String?
        try {
            do {
                line = bufferedReader.readLine()
                if (line == null)
                    break
                str += line
            } while (true)
            inputStream.close()

        } catch (e: Exception) {
            print("Excep:" + e.toString())
        }

        return str
    }

    /**
     * Runs on the main thread with doInBackground's result. The callback gets the same text and
     * status whether or not the parse succeeds; the parse only decides whether an error is logged.
     */
    protected override fun onPostExecute(json: String) {
        try {
            // Only a body that parses as a JSON object takes this branch; it gets the server's status
            JSONObject(json)

            this.interface_WebCallResponse.onWebCallResponse(json, this.responseCode)
        } catch (e: JSONException) {
            Log.e("JSON Parser", "WebRequest Error parsing data " + e.toString())

            this.interface_WebCallResponse.onWebCallResponse(json, this.responseCode)
        }


    }

    interface WebCallResponse {
        /**
         * stsNumber is the recorded HTTP status, or 0 if none was read.
         */
        fun onWebCallResponse(output: String, stsNumber: Int)
    }

    companion object {
        internal val TAG = "WebRequest"
    }

}
