package com.melsalix.makemoney.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ad;
import android.support.v4.app.am;
import android.support.v4.b.j;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.R;

import java.util.Map;

import org.json.JSONObject;

/**
 * Turns FCM data messages into notifications and "pointsadded" intents.
 */
public class ListenerService extends FirebaseMessagingService {

    private final String tag = "Firebase";

    @Override
    public void a(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.a();
        // Only data payloads are acted on; notification-only messages are just logged.
        if (remoteMessage.a().size() > 0) {
            Log.i(tag, "got data:" + remoteMessage.a().toString());
            handleData(remoteMessage.a());
        } else if (remoteMessage.b() != null) {
            Log.d(tag, "Message Notification Body: " + remoteMessage.b().a());
        }
    }

    /**
     * Expects "message" to hold a JSON object with an int "type". A missing type reads as 0 and
     * matches no case. A missing or malformed message throws, and the exception is only printed.
     */
    public void handleData(Map<String, String> data) {
        String message = data.get("message");
        Log.d(tag, "Message: " + message);
        Context context = getApplicationContext();
        try {
            JSONObject json = new JSONObject(message);
            switch (json.optInt("type")) {
                case 11:
                    showPointsNotification(context, json);
                    // Types 11, 12 and 14 send this same action string, so listeners must match it
                    // exactly.
                    j.a(context).a(new Intent("com.melsalix.makemoney.pointsadded"));
                    break;
                case 12:
                    j.a(context).a(new Intent("com.melsalix.makemoney.pointsadded"));
                    break;
                case 13:
                    showOffersNotification(context);
                    break;
                case 14:
                    showRewardNotification(context, json);
                    j.a(context).a(new Intent("com.melsalix.makemoney.pointsadded"));
                    break;
                case 15:
                    showNotification(context, json.optString("title"), json.optString("content"));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Tapping the notification opens MainActivity with the points and rewardid extras. Wording: 1
     * gives "1 point" and 5 gives "5 points"; 0 or less also takes "point".
     */
    private void showRewardNotification(Context context, JSONObject data) {
        int points = data.optInt("points");
        String rewardId = data.optString("rewardid");
        Bundle bundle = new Bundle();
        bundle.putInt("points", points);
        bundle.putString("rewardid", rewardId);
        ad.d builder = new ad.d(context);
        builder.a(R.drawable.ic_stat_rupee);
        builder.c("You have earned " + points + (points > 1 ? " points" : " point"));
        // The launcher icon must be a BitmapDrawable. Otherwise the cast throws and handleData's
        // catch drops the notification.
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.a(icon);
        builder.a("Daily Reward - You have earned " + points + (points > 1 ? " points" : " point"));
        builder.b("Click to add them to your account");
        builder.b(Notification.DEFAULT_ALL);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtras(bundle);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, 0);
        builder.a(contentIntent);
        // Uses a random id from 0 to 9999, so new notifications usually stack rather than replace
        // earlier ones.
        am.a(context).a((int) (Math.random() * 10000), builder.a());
    }

    private void showPointsNotification(Context context, JSONObject data) {
        int points = data.optInt("points");
        String rewardId = data.optString("rewardid");

        Bundle bundle = new Bundle();
        bundle.putInt("points", points);
        bundle.putString("rewardid", rewardId);
        String text = points + (points > 1 ? " points" : " point");

        ad.d builder = new ad.d(context);
        builder.a(R.drawable.ic_stat_rupee);
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.a(icon);
        builder.a("You have earned " + text);
        builder.c("You have earned " + text);
        builder.b("Click to add them to your account");
        builder.b(Notification.DEFAULT_ALL);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtras(bundle);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, 0);
        builder.a(contentIntent);
        am.a(context).a((int) (Math.random() * 10000), builder.a());

    }

    /**
     * Carries no extras, so a tap just opens MainActivity. A missing title or content arrives as
     * an empty string from optString.
     */
    private void showNotification(Context context, String title, String content) {
        ad.d builder = new ad.d(context);
        builder.a(R.drawable.ic_stat_rupee);
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.a(icon);
        builder.a(title);
        builder.c(content);
        builder.b(content);
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, 0);
        builder.a(contentIntent);
        am.a(context).a((int) (Math.random() * 10000), builder.a());
    }

    private void showOffersNotification(Context context) {
        ad.d builder = new ad.d(context);
        builder.a(R.drawable.ic_stat_rupee);
        Bitmap icon = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher)).getBitmap();
        builder.a(icon);
        builder.a("New Offers available");
        builder.c("New offers available, Redeem them before they are gone");
        builder.b("Tons of new offers available. Redeem them before they are gone");
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, 0);
        builder.a(contentIntent);
        am.a(context).a((int) (Math.random() * 10000), builder.a());
    }

}
