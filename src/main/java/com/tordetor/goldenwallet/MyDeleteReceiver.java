package com.tordetor.goldenwallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * The notifications' delete intent: notes that one was swiped away.
 */
public class MyDeleteReceiver extends BroadcastReceiver {

    private static final String TAG = "MyDeleteReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only logged; the notification test looks for this tag to confirm the delete intent
        // arrived.
        Log.d(TAG, "Notification removed");
    }
}
