/*
 * Receives Firebase messages and turns data payloads into local notifications and in-app
 * broadcasts. onMessageReceived passes any non-empty data map to handleData, which parses its
 * message field as JSON and picks an action by the type value; notification-only messages are just
 * logged. Every notification opens MainActivity. The points and reward notifications carry the
 * points and reward id as extras and use random ids, so several can be shown at once.
 */
package com.melsalix.makemoney.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;

import java.util.Map;

import org.json.JSONObject;

public class ListenerService extends FirebaseMessagingService {

    private final String tag = "Firebase";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The data payload takes precedence: a message with both data and a notification block
        // only goes through handleData.
        Map<String, String> data = remoteMessage.getData();
        if (data.size() > 0) {
            Log.i(tag, "got data:" + data.toString());
            handleData(data);
        } else if (remoteMessage.getNotification() != null) {
            Log.d(tag, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Types other than 11 to 15 do nothing, including a missing type, which optInt reads as 0. A
     * message that is not a JSON object throws inside the try and is only printed.
     */
    public void handleData(Map<String, String> data) {
        String message = data.get("message");
        Log.d(tag, "Message: " + message);
        Context context = getApplicationContext();
        try {
            JSONObject json = new JSONObject(message);
            switch (json.optInt("type")) {
                // Type 11 shows an earned-points notification, then sends the pointsadded action
                // through the local broadcast manager, which stays inside this app's process.
                case 11:
                    showPointsNotification(context, json);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melsalix.makemoney.pointsadded"));
                    break;
                // Type 12 only sends the broadcast and shows no notification.
                case 12:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melsalix.makemoney.pointsadded"));
                    break;
                case 13:
                    showOffersNotification(context);
                    break;
                // Type 14 shows the daily reward notification, then broadcasts the same way type
                // 11 does.
                case 14:
                    showRewardNotification(context, json);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.melsalix.makemoney.pointsadded"));
                    break;
                // Type 15 shows a free-form title and content taken from the JSON; either one
                // reads as an empty string if absent.
                case 15:
                    showNotification(context, json.optString("title"), json.optString("content"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Missing points read as 0 and a missing rewardid as an empty string. The same values go into
     * the ticker, the title and the extras of the intent that opens the app.
     */
    private void showRewardNotification(Context context, JSONObject data) {
        int points = data.optInt("points");
        String rewardId = data.optString("rewardid");
        Bundle bundle = new Bundle();
        bundle.putInt("points", points);
        bundle.putString("rewardid", rewardId);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_rupee);
        // Plural only above 1: 5 gives "5 points", while 1 gives "1 point" and 0 gives "0 point".
        builder.setTicker("You have earned " + points + (points > 1 ? " points" : " point"));
        // The cast requires the launcher icon to resolve to a BitmapDrawable. Otherwise it throws,
        // and handleData's catch prints the error.
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.setLargeIcon(icon);
        builder.setContentTitle("Daily Reward - You have earned " + points + (points > 1 ? " points" : " point"));
        builder.setContentText("Click to add them to your account");
        builder.setDefaults(Notification.DEFAULT_ALL);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtras(bundle);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A random id from 0 to 9999 serves as both the PendingIntent request code and the
        // notification id. With FLAG_UPDATE_CURRENT, each notification therefore keeps its own
        // extras unless two draws collide.
        int id = (int) (Math.random() * 10000);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Same flow as the reward notification, but with a plain earned-points title; both pass points
     * and rewardid to MainActivity.
     */
    private void showPointsNotification(Context context, JSONObject data) {
        int points = data.optInt("points");
        String rewardId = data.optString("rewardid");

        Bundle bundle = new Bundle();
        bundle.putInt("points", points);
        bundle.putString("rewardid", rewardId);
        String text = points + (points > 1 ? " points" : " point");

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_rupee);
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.setLargeIcon(icon);
        builder.setContentTitle("You have earned " + text);
        builder.setTicker("You have earned " + text);
        builder.setContentText("Click to add them to your account");
        builder.setDefaults(Notification.DEFAULT_ALL);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtras(bundle);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        int id = (int) (Math.random() * 10000);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify(id, builder.build());

    }

    /**
     * Carries no extras and sets no default sound or vibration. Request code 1 is also used by the
     * offers notification, so both resolve to the same PendingIntent, which has no extras either
     * way.
     */
    private void showNotification(Context context, String title, String content) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_rupee);
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.setLargeIcon(icon);
        builder.setContentTitle(title);
        builder.setTicker(content);
        builder.setContentText(content);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, 0);
        builder.setContentIntent(contentIntent);
        // The random id makes repeated messages stack rather than replace each other.
        NotificationManagerCompat.from(context).notify((int) (Math.random() * 10000), builder.build());
    }

    /**
     * Fixed text announcing new offers; like showNotification, it opens MainActivity without
     * extras.
     */
    private void showOffersNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_stat_rupee);
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.setLargeIcon(icon);
        builder.setContentTitle("New Offers available");
        builder.setTicker("New offers available, Redeem them before they are gone");
        builder.setContentText("Tons of new offers available. Redeem them before they are gone");
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, 0);
        builder.setContentIntent(contentIntent);
        NotificationManagerCompat.from(context).notify((int) (Math.random() * 10000), builder.build());
    }

}
