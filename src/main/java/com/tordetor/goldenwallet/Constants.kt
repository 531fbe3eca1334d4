/*
 * Gathers app-wide state and helpers: key names and typed accessors for the private preferences
 * file named by SHARED_PREF, in-memory fields for user, login flag, a crop view and two sizes, a
 * network check, and application-ID tests. Every accessor goes through getPreference(context), so
 * all of them share one file.
 */
package com.tordetor.goldenwallet

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.theartofdev.edmodo.cropper.CropImageView

class Constants {
    companion object {

        val ErrorPage = "file:///android_asset/webpage.html"

        val SHARED_PREF: String = "credentials"
        val KEY_USER_NAME: String = "userName"
        val KEY_PASSWORD: String = "password"
        val LOGGED_IN = "loggedIn"
        /**
         * These are held only in memory and are not written to the preferences file unless a
         * caller does so through setPreference.
         */
        var USER_NAME: String? = null
        var PASSWORD: String? = null
        var IS_LOGGED_IN: Boolean = false
        var YO_IMAGE: CropImageView? = null
        var WIDTH: Int = 0
        var HEIGHT: Int = 0

        fun checkInternetConnection(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // activeNetworkInfo is read once, so a network change cannot turn it null midway
            val info = cm.activeNetworkInfo
            // No active network yields false; otherwise the network must be both available and
            // connected.
            return if (info != null) {
                info.isAvailable && info.isConnected
            } else {
                false
            }
        }

        fun getPreference(context: Context): SharedPreferences {
            return context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
        }
        /**
         * True when this build's application ID equals any of the three listed IDs.
         */
        fun isVmaxEcOrSunEc(): Boolean {
            return BuildConfig.APPLICATION_ID == "com.tordetor.vmaxec"
                    || BuildConfig.APPLICATION_ID == "com.tordetor.sundigital"
                    || BuildConfig.APPLICATION_ID == "com.tordetor.svg.browser"
        }

        fun isYoactivCrm(): Boolean {
            return BuildConfig.APPLICATION_ID == "com.yoactiv.crm"
        }

        fun getPreference(context: Context, key: String, default: String): String {
            return getPreference(context).getString(key, default)
        }

        fun getPreference(context: Context, key: String, defValue: Boolean): Boolean {
            return getPreference(context).getBoolean(key, defValue)
        }

        fun setPreference(context: Context, key: String, value: String) {
            // apply() writes to disk in the background, so the new value is visible in memory at
            // once.
            getPreference(context).edit().putString(key, value).apply()
        }

        fun setPreference(context: Context, key: String, value: Boolean) {
            getPreference(context).edit().putBoolean(key, value).apply()
        }

        /**
         * Removes every key in the file, not only the credential keys.
         */
        fun deletePreference(context: MainActivity) {
            getPreference(context).edit().clear().apply()
        }

    }
}
