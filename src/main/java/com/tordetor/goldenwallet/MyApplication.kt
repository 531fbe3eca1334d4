/*
 * Application subclass whose base-context hook only forwards to the superclass.
 */
package com.tordetor.goldenwallet

import android.app.Application
import android.content.Context

class MyApplication : Application() {
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
    }

}
