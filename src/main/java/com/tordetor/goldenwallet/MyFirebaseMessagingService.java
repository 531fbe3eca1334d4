/*
 * Handles incoming Firebase Cloud Messaging messages and either schedules them for later or posts
 * them at once as a system notification. onMessageReceived logs the payload. When the data carries
 * a "schedule" time, it cancels and/or sets an exact AlarmManager broadcast to AlarmReceiver that
 * carries the data map; otherwise it passes the data straight to sendNotification.
 * sendNotification turns data keys such as Title, Message, BigPicture and actions into a
 * NotificationCompat notification, loading remote images synchronously with Picasso. The other
 * static helpers write bitmaps to files or MediaStore, and NotificationReceiver and makeToast show
 * short on-screen messages.
 */
package com.tordetor.goldenwallet;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String ACTION_CANCEL_NOTIFICATION = "com.example.android.notifyme.ACTION_CANCEL_NOTIFICATION";
    private static final String ACTION_UPDATE_NOTIFICATION = "com.example.android.notifyme.ACTION_UPDATE_NOTIFICATION";

    /**
     * Shared static receiver instance, whose onReceive only toasts the intent action.
     */
    public static NotificationReceiver mReceiver = new NotificationReceiver();
    /**
     * Data keys read by onMessageReceived and shouldNotify. They are matched exactly as spelled,
     * so senders must use "add_scedule" and "remove_scedule".
     */
    public static final String
            FCM_DATA_KEY_SCHEDLE = "schedule",
            FCM_DATA_Add_SCHEDLE = "add_scedule",
            FCM_DATA_Remove_SCHEDLE = "remove_scedule";

    private static final String TAG = "FCMPlugin";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "==> MyFirebaseMessagingService onMessageReceived");

        // Notification
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "\tNotification Title: " + remoteMessage.getNotification().getTitle());
            Log.d(TAG, "\tNotification Message: " + remoteMessage.getNotification().getBody());
        }

        // Data payload
        Map<String, Object> data = new HashMap<>();
        // This Object map gets wasTapped=false plus every data entry, but in this method it is
        // only logged; the scheduling logic below reads the raw String map instead.
        data.put("wasTapped", false);

        for (String key : remoteMessage.getData().keySet()) {
            Object value = remoteMessage.getData().get(key);
            Log.d(TAG, "\tKey: " + key + " Value: " + value);
            data.put(key, value);
        }

        Log.d(TAG, "\tNotification Data: " + data.toString());

        Map<String, String> dataMessage = remoteMessage.getData();
        // A non-empty schedule means the message is delayed: nothing is posted now and only alarms
        // change. Parse failures, non-numeric ids and any other exception are caught below and
        // printed, and they end the handling without a notification.
        if (dataMessage.get(FCM_DATA_KEY_SCHEDLE) != null && !dataMessage.get(FCM_DATA_KEY_SCHEDLE).equals("")) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            //Parsing the String
            try {
                Context context = getApplicationContext();
                String dateInString = dataMessage.get(FCM_DATA_KEY_SCHEDLE);
                // The text is read in the device's default time zone. SimpleDateFormat is lenient
                // by default, so out-of-range fields roll over instead of failing.
                Date date = formatter.parse(dateInString);

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent schedleIntent = new Intent(context, AlarmReceiver.class);
                // The whole payload travels with the alarm, so the receiver gets the same keys
                // that were sent.
                schedleIntent.putExtra("data", new MapParcel(dataMessage));
                int id = 0;
                PendingIntent pendingIntent;

                //This is for remove old Schedule
                if (dataMessage.get(FCM_DATA_Remove_SCHEDLE) != null && !dataMessage.get(FCM_DATA_Remove_SCHEDLE).equals("")) {
                    // Cancelling matches an alarm by request code and target, not by extras, so
                    // remove_scedule "7" cancels the alarm added with add_scedule "7". Removal
                    // runs before adding, so one message can move an alarm to a new id.
                    id = Integer.parseInt(dataMessage.get(FCM_DATA_Remove_SCHEDLE));
                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, schedleIntent, 0);
                    alarmManager.cancel(pendingIntent);
                }

                //This is for add new Schedule
                if (dataMessage.get(FCM_DATA_Add_SCHEDLE) != null && !dataMessage.get(FCM_DATA_Add_SCHEDLE).equals("0")) {
                    // The add id is the PendingIntent request code, so sending the same id again
                    // replaces the earlier alarm and its payload rather than adding a second one.
                    id = Integer.parseInt(dataMessage.get(FCM_DATA_Add_SCHEDLE));
                    // An add value of "0" fails the check above, so such a message only performs
                    // the removal.
                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), id, schedleIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    // setExact keeps KitKat and later from batching the trigger time, while older
                    // versions already treat set as exact. RTC_WAKEUP wakes the device at that
                    // wall-clock time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    } else {
                        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
                    }
                }

            } catch (ParseException e) {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else{
            // Without a schedule the notification is posted at once. The empty title and body are
            // not read, because sendNotification takes them from the data map.
            sendNotification(getApplicationContext(), "", "", dataMessage);
        }
    }

    /**
     * Returns true when the schedule is missing or empty, or when add_scedule holds any non-empty
     * value, "0" included. A schedule that has only a remove id returns false.
     */
    public static boolean shouldNotify(Map<String, Object> data) {
        return (data.get(FCM_DATA_KEY_SCHEDLE) == null || data.get(FCM_DATA_KEY_SCHEDLE).equals("")) || (data.get(FCM_DATA_Add_SCHEDLE) != null && !data.get(FCM_DATA_Add_SCHEDLE).equals(""));
    }

    public static void makeToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Null-aware emptiness check used for optional payload strings such as LargeIcon, actions and
     * a share image.
     */
    public static boolean hasValue(String str) {
        return str != null && !str.isEmpty();
    }

    /**
     * Builds and posts one notification from the data map. The "id" value sets the notification
     * id, the request codes and the badge number, so posting again with the same id replaces the
     * shown notification. Image loads run on the calling thread, and an IOException from any of
     * them stops the method before anything is posted.
     */
    public static void sendNotification(Context context, String messageTitle, String messageBody, Map<String, String> data) {

        // newData is only logged; the rest of the method reads data.
        Map<String, Object> newData = new HashMap<>();
        for (String key : data.keySet()) {
            Object value = data.get(key);
            Log.d(TAG, "\tKey: " + key + " Value: " + value);
            newData.put(key, value);
        }
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP removes activities above an existing MainActivity when the notification is
        // tapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        String title = "",
                message = "",
                info = "",
                bigContent = "",
                bigPicture = null,
                largeIconUrl = null;
        int id = 0;


        // Missing keys leave the fields null. A missing or non-numeric id keeps id at 0 because
        // the parse error is swallowed.
        if (!data.isEmpty() && data != null) {
            title = data.get("Title");
            message = data.get("Message");
            info = data.get("Info");
            bigContent = data.get("BigContent");
            bigPicture = data.get("BigPicture");
            largeIconUrl = data.get("LargeIcon");
            try{
                id = Integer.parseInt(data.get("id"));
            }catch (Exception e){
            }
        }

        try {
            String channelId = "my_channel_01";
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);

            notificationBuilder.setChannelId(channelId);
            notificationBuilder.setSmallIcon(context.getApplicationInfo().icon);

            Bitmap largeIcon = hasValue(largeIconUrl) ? Picasso.with(context).load(largeIconUrl).get() : BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

            notificationBuilder.setLargeIcon(largeIcon);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(message).setAutoCancel(true);

            // BigPicture wins over BigContent when both are set; BigContent is the expanded text.
            if (bigPicture != null && !bigPicture.isEmpty()) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                bigPictureStyle.setBigContentTitle(title);
                bigPictureStyle.setSummaryText(message);
                bigPictureStyle.bigPicture(Picasso.with(context).load(bigPicture).get());
                notificationBuilder.setStyle(bigPictureStyle);
            } else if (bigContent != null && !bigContent.isEmpty()) {
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.setBigContentTitle(title);
                bigTextStyle.setSummaryText(message);
                bigTextStyle.bigText(bigContent);
                notificationBuilder.setStyle(bigTextStyle);
            }
            notificationBuilder.setContentInfo(info);

            // The url and notifyId extras are added only for a non-empty url, so a plain
            // notification opens MainActivity without them.
            String link = data.get("url");
            if (link != null && !link.equals("")) {
                intent.putExtra("url", link);
                intent.putExtra("notifyId", id);
            }

            // The notification's id is the request code, so each notification's tap keeps its own
            // url and notifyId extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setNumber(id);
            // Dismiss and delete both use request code 0 with FLAG_UPDATE_CURRENT, so all
            // notifications share these two PendingIntents and neither one carries the
            // notification id.
            notificationBuilder.addAction(android.R.drawable.ic_menu_view, "Dismiss", PendingIntent.getBroadcast(context, 0, new Intent(context, MyDismissReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
            notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, new Intent(context, MyDeleteReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
            // "actions" is a JSON array of objects with a "type" field: "0" adds a share action
            // and "1" adds a view action. A missing array adds none; a malformed one throws
            // JSONException, which drops every action but still posts the notification.
            String strAction = hasValue(data.get("actions")) ? data.get("actions") : "[]";
            try {
                JSONArray array = new JSONArray(strAction);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    String actionType = object.getString("type");
                    if (actionType.equals("0")) {
                        // get throws JSONException when the key is absent, which ends the loop, so
                        // the "Share" default applies only when name is present but empty.
                        String actionName = (String) object.get("name");
                        actionName = (actionName == null || actionName.isEmpty()) ? "Share" : actionName;

                        String actionTitle = (String) object.get("title");
                        String actionBody = (String) object.get("body");
                        String actionImage = (String) object.get("image");

                        Intent shareIntent = new Intent(Intent.ACTION_SEND);

                        shareIntent.setType(hasValue(actionImage) ? "image/*" : "text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, actionTitle);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, actionBody);

                        if (hasValue(actionImage)) {

                            // Every share action writes to the same thumbnail.png, so a later
                            // image overwrites an earlier one. A failed download is only printed,
                            // and the share still attaches the file as it stands.
                            File file = getImageFile(context);
                            if (!file.exists()) {
                                file.createNewFile();
                            }

                            try {
                                Bitmap bmp = Picasso.with(context).load(actionImage).get();
                                FileOutputStream output = new FileOutputStream(file);
                                bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
                                output.flush();
                                output.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Uri uri = Uri.fromFile(file);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }

                        // The share intent can reuse the content request code because its
                        // ACTION_SEND action makes PendingIntent treat it as a separate intent.
                        PendingIntent sharePendingIntent = PendingIntent.getActivity(context, id, shareIntent, PendingIntent.FLAG_ONE_SHOT);
                        notificationBuilder.addAction(android.R.drawable.ic_menu_share, actionName, sharePendingIntent);
                    } else if (actionType.equals("1")) {
                        String actionName = (String) object.get("name");
                        actionName = (actionName == null || actionName.isEmpty()) ? "View" : actionName;
                        String actionUrl = (String) object.get("url");

                        // The view action opens MainActivity on its own url; the data keeps its
                        // PendingIntent apart from the content tap's.
                        Intent viewIntent = new Intent(intent).setData(Uri.parse(actionUrl)).putExtra("url", actionUrl);
                        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, id, viewIntent, PendingIntent.FLAG_ONE_SHOT);
                        notificationBuilder.addAction(android.R.drawable.ic_menu_view, actionName, viewPendingIntent);
                    }
                }
            } catch (JSONException e) {
            }

            notificationBuilder.setSound(defaultSoundUri);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Since android Oreo notification channel is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        "Default",
                        NotificationManager.IMPORTANCE_HIGH);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel);
                }
            }

            notificationManager.notify(id, notificationBuilder.build());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the fixed path thumbnail.png in the app's external cache directory and creates the
     * directory if needed; the file itself is not created here.
     */
    public static File getImageFile(Context context) {
        File directory = context.getExternalCacheDir();
        if (!directory.exists())
            directory.mkdir();
        return new File(directory, "thumbnail.png");
    }

    /**
     * Writes the bitmap as a PNG to thumbnail.png in the app-private "share" directory and returns
     * its file URI. A write failure is logged and the URI is still returned. PNG is lossless, so
     * quality 100 has no effect.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ContextWrapper cw = new ContextWrapper(inContext.getApplicationContext());
        File directory = cw.getDir("share", Context.MODE_PRIVATE);
        // Create imageDir
        if (!directory.exists())
            directory.mkdir();
        File path = new File(directory, "thumbnail.png");
        try {
            FileOutputStream output = new FileOutputStream(path);
            inImage.compress(Bitmap.CompressFormat.PNG, 100, output);
            output.close();
        } catch (Exception e) {
            Log.e("SAVE_IMAGE", e.getMessage(), e);
        }
        return Uri.fromFile(path);
    }


    /**
     * Inserts the bitmap into the shared MediaStore images collection with the title "Title" and
     * returns the URI string it gets back, parsed as a Uri.
     */
    public static Uri getImageUriExternal(Context context, Bitmap src) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        return Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), src, "Title", null));
    }

    /**
     * Picasso Target that writes a loaded bitmap to the given file as a PNG on a new thread,
     * keeping the disk write off the main thread where Picasso delivers the callback. Failed loads
     * are ignored and write errors are only logged.
     */
    private static Target getTarget(final File file) {
        return new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            FileOutputStream ostream = new FileOutputStream(file);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                            ostream.flush();
                            ostream.close();
                        } catch (IOException e) {
                            Log.e("IOException", e.getLocalizedMessage());
                        }
                    }
                }).start();

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
    }

    /**
     * Toasts the received action; mReceiver holds its static instance.
     */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(context.getApplicationContext(), "MyReceiver : " + intent.getAction(), Toast.LENGTH_SHORT).show();
        }

    }

}
