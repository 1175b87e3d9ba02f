/*
 * Exercises ListenerService, MyInstanceIdListenerService and FcmRegistrationIntent. The push
 * helper clears notifications and feeds one RemoteMessage whose "message" entry holds JSON. It
 * then runs the main looper and returns the shown title, or "-", with the count of pointsadded
 * broadcasts, so each message type maps to one string. The replacement test posts until
 * notification ids repeat and checks that each notification keeps its own reward. The token test
 * records HTTP requests through an interceptor and shows the token is sent only after
 * registration, and only once.
 */
package com.melsalix.makemoney.gcm;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melsalix.makemoney.AppTestCase;
import com.melsalix.makemoney.MainActivity;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push messages (ListenerService) and push token upload (MyInstanceIdListenerService, FcmRegistrationIntent). */
public class PushTest extends AppTestCase {
    /**
     * Count of pointsadded broadcasts since the last push call, which resets it.
     */
    private int added;
    /**
     * First notification left by the last push call, or null.
     */
    private Notification shown;

    @Test
    public void messageTypesNotifyAndBroadcast() {
        ListenerService service = Robolectric.setupService(ListenerService.class);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                added++;
            }
        }, new IntentFilter("com.melsalix.makemoney.pointsadded"));
        // Types 11 and 12 send the pointsadded broadcast, and 12 shows no notification; types 13
        // and 15 notify without it; bad JSON, unknown type 99 and a message with no data do
        // neither.
        assertEquals(asList("You have earned 5 points +1", "- +1", "New Offers available +0", "Hello +0", "- +0",
                "- +0", "- +0"), asList(push(service, "{\"type\":11,\"points\":5,\"rewardid\":\"r1\"}"),
                push(service, "{\"type\":12}"), push(service, "{\"type\":13}"),
                push(service, "{\"type\":15,\"title\":\"Hello\",\"content\":\"Hi\"}"), push(service, "not json"),
                push(service, "{\"type\":99}"), push(service, null)));
        assertEquals("Daily Reward - You have earned 1 point +1", push(service, "{\"type\":14,\"points\":1,\"rewardid\":\"r9\"}"));
        // The notification's PendingIntent opens MainActivity with the reward's points and id.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(asList(MainActivity.class.getName(), 1, "r9"), asList(open.getComponent().getClassName(),
                open.getIntExtra("points", 0), open.getStringExtra("rewardid")));
    }

    @Test
    public void aReplacedNotificationOpensWithItsOwnReward() {
        ListenerService service = Robolectric.setupService(ListenerService.class);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Ids are random in 0-9999: post until a type 11 and a type 14 notification each reuse an earlier id.
        Set<Integer> replaced = new HashSet<>();
        // Even points post type 11 and odd points type 14, so each message has its own points
        // value and reward id; the loop ends once both types have replaced a notification.
        for (int points = 2; replaced.size() < 2; points++) {
            int type = points % 2 == 0 ? 11 : 14;
            int before = shadowOf(manager).size();
            service.onMessageReceived(new RemoteMessage(Collections.singletonMap("message", "{\"type\":" + type
                    + ",\"points\":" + points + ",\"rewardid\":\"r" + points + "\"}"), null));
            if (shadowOf(manager).size() > before) {
                continue; // a new id: nothing was replaced
            }
            // Notifications are not cleared here, so the one just posted is found by its points in
            // the ticker; its intent must carry its own reward id, not that of the notification it
            // replaced.
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if (n.tickerText.toString().endsWith(" " + points + " points")) {
                    assertEquals("r" + points, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("rewardid"));
                    replaced.add(type);
                }
            }
        }
    }

    private String push(ListenerService service, String message) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        added = 0;
        // A null message sends an empty data map and only the "body" argument.
        service.onMessageReceived(new RemoteMessage(message == null ? Collections.<String, String>emptyMap()
                : Collections.singletonMap("message", message), message == null ? "body" : null));
        // LocalBroadcastManager delivers on the main looper, so it is idled before added is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf(manager).getAllNotifications();
        shown = all.isEmpty() ? null : all.get(0);
        return (shown == null ? "-" : shown.extras.getCharSequence(Notification.EXTRA_TITLE)) + " +" + added;
    }

    @Test
    public void tokenIsUploadedOnceRegistered() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        // Put first in the chain, it records each request's path and form body, then passes the
        // request on unchanged.
        AppHelper.getHttpClient(app).interceptors().add(0, chain -> {
            Buffer body = new Buffer();
            chain.request().body().writeTo(body);
            sent.add(chain.request().httpUrl().encodedPath() + " " + body.readUtf8());
            return chain.proceed(chain.request());
        });
        // A token refresh only starts FcmRegistrationIntent; the upload itself is driven by
        // calling onHandleIntent directly.
        Robolectric.setupService(MyInstanceIdListenerService.class).onTokenRefresh();
        assertEquals(FcmRegistrationIntent.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        FcmRegistrationIntent fcm = Robolectric.buildService(FcmRegistrationIntent.class).create().get();
        AppPrefs prefs = AppPrefs.getInstance(app);
        fcm.onHandleIntent(null);
        assertTrue(sent.isEmpty());
        assertFalse(prefs.isFcmUploaded());

        // Registration sends requests of its own, hence the clear below.
        String me = registerUser("10", "Asha", "");
        sent.clear();
        fcm.onHandleIntent(null);
        waitFor(prefs::isFcmUploaded);
        // The uniqid sent is the value registerUser returned.
        assertEquals(asList("/update_gcm_token.php uniqid=" + me + "&gcm_token="
                + FirebaseInstanceId.getInstance().getToken()), sent);
        // Once the uploaded flag is set, a further call sends nothing.
        fcm.onHandleIntent(null);
        assertEquals(1, sent.size());
    }
}
