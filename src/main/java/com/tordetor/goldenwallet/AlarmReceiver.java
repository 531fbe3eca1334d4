package com.tordetor.goldenwallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Target of a scheduled push's alarm: posts the notification from the parcelled data.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        final MapParcel data = intent.getParcelableExtra("data");
        // sendNotification downloads images with Picasso's get(), which refuses the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Title and body go in empty; what shows comes from the parcelled map, as the
                // fired-alarm test checks for the title.
                MyFirebaseMessagingService.sendNotification(context, "", "", data.getMap());
            }
        }).start();
    }
}
