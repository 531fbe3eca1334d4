package com.tordetor.goldenwallet;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The notifications' "Dismiss" action: the intent carries no id, so all of the app's go.
 */
public class MyDismissReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // cancelAll leaves AlarmManager alone, so a push scheduled earlier still posts when its
        // alarm fires.
        notificationManager.cancelAll();
    }
}
