/*
 * Shows a short toast with the received intent's action through the application context, and keeps
 * no state between broadcasts.
 */
package com.tordetor.goldenwallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receiver that toasts the action it received.
 */
public class MyReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context.getApplicationContext(), "MyReceiver : " + intent.getAction(), Toast.LENGTH_SHORT).show();
    }

}
