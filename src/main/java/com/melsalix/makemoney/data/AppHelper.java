/*
 * Static helpers used across the app: a single HTTP client built on first use with a disk cache,
 * connect timeout and retry interceptor, a lookup of carrier codes to display names, dp-to-pixel
 * conversion, launching the store page and invite flows, and divider views. The invite methods
 * read the deep link from AppPrefs and log the event through EventTracker. The token upload
 * service fetches its client through getHttpClient, so every such request shares the same cache
 * and retry rules.
 */
package com.melsalix.makemoney.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.analytics.tracking.events.EventTracker;
import com.analytics.tracking.events.InviteRecord;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public class AppHelper {

    /**
     * Built on the first getHttpClient call and returned unchanged afterwards, so the cache,
     * timeout and interceptor set there apply to every request made through it.
     */
    private static OkHttpClient httpClient;

    /**
     * Maps short carrier codes to display names. It is filled once by the static block below, and
     * it is public and mutable, so any caller can read or add entries. The initial capacity of 20
     * holds the 17 entries without resizing.
     */
    public static HashMap<String, String> carrierNames = new HashMap<>(20);

    static {
        carrierNames.put("AT", "AIRTEL");
        carrierNames.put("AL", "AIRCEL");
        carrierNames.put("BS", "BSNL");
        carrierNames.put("IDX", "IDEA");
        carrierNames.put("MTD", "MTNL DELHI");
        carrierNames.put("MTM", "MTNL MUMBAI");
        carrierNames.put("MS", "MTS");
        carrierNames.put("RL", "RELIANCE CDMA");
        carrierNames.put("RG", "RELIANCE GSM");
        carrierNames.put("T24", "T24");
        carrierNames.put("TI", "TATA DOCOMO CDMA");
        carrierNames.put("TD", "TATA DOCOMO GSM");
        carrierNames.put("UN", "UNINOR");
        carrierNames.put("VD", "VIDEOCON");
        carrierNames.put("VC", "VIRGIN CDMA");
        carrierNames.put("VG", "VIRGIN GSM");
        carrierNames.put("VF", "VODAFONE");
    }

    public static OkHttpClient getHttpClient(Context context) {
        if (httpClient == null) {
            // The cache lives in the app cache directory with a limit of 100 * 1024 * 1024 =
            // 104,857,600 bytes. The context is only used here, on the first call.
            Cache cache = new Cache(context.getCacheDir(), (100 * 1024 * 1024));
            //create OkHttp client
            httpClient = new OkHttpClient();
            httpClient.setCache(cache);
            // Covers only establishing the connection, not reading the response.
            httpClient.setConnectTimeout(10, TimeUnit.SECONDS);
            // Application interceptor: on any non-2xx response it resends the same request up to
            // six more times, so one call can reach the server seven times. The last response is
            // returned whether or not it succeeded.
            httpClient.interceptors().add(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    Response response = chain.proceed(request);
                    int tryCount = 0;
                    while (!response.isSuccessful() && tryCount < 6) {
                        Log.d("intercept", "Request is not successful - " + tryCount);
                        tryCount++;
                        // The failed body is closed before the retry so its connection is
                        // released; that response is not touched again.
                        response.body().close();
                        // retry the request
                        response = chain.proceed(request);
                    }
                    // pass on the last response received
                    return response;
                }
            });
        }
        return httpClient;
    }

    /**
     * Scales by densityDpi / 160 and truncates toward zero. At 480 dpi, 1 dp gives 3 px; at 240
     * dpi, 1 dp gives 1.5, which is cast to 1.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) (context.getResources().getDisplayMetrics().densityDpi / 160f * dp);
    }

    /**
     * Opens this app's store page through the market scheme, using the running package name.
     * startActivity throws if no activity handles that URI, and nothing here catches it.
     */
    public static void openPlayStore(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    /**
     * Same as startGoogleInvite with request code 11, which the activity's onActivityResult has to
     * match.
     */
    public static boolean startGoogleInviteDefault(Activity activity) {
        return startGoogleInvite(activity, 11);
    }

    /**
     * Builds the invite intent with the profile URL as its deep link and starts it for a result.
     * Returns true only when building, launching and tracking all complete. Returns false if any
     * step throws, and the trace is printed.
     */
    public static boolean startGoogleInvite(Activity activity, int requestCode) {
        boolean success = false;
        try {
            Log.i("AppLog", "string:" + AppPrefs.getShareMessage(activity));
            Intent intent = new AppInviteInvitation.IntentBuilder("Free 3G/4G and Talktime Recharge")
                    .setMessage("Get UNLIMITED FREE 3G, 4G and Talktime recharge with this app ")
                    .setDeepLink(Uri.parse(AppPrefs.getInstance(activity).getProfileUrl()))
                    .setCustomImage(Uri.parse("http://rewards.example/images/google_invite_image.png")).setCallToActionText("Get Free 3G Recharge")
                    .build();
            activity.startActivityForResult(intent, requestCode);
            // The invite event is recorded right after launch, before the user has sent anything.
            EventTracker.getInstance().track(new InviteRecord().setMethod("Invite_Google"));
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Fragment form of the invite: the result is delivered to the fragment's onActivityResult, and
     * AppPrefs is reached through the fragment's context.
     */
    public static boolean startGoogleInvite(Fragment fragment, int requestCode) {
        boolean success = false;
        try {
            Intent intent = new AppInviteInvitation.IntentBuilder("Free 3G/4G and Talktime Recharge")
                    .setMessage("Get UNLIMITED FREE 3G, 4G and Talktime recharge with this app ")
                    .setDeepLink(Uri.parse(AppPrefs.getInstance(fragment.getContext()).getProfileUrl()))
                    .setCustomImage(Uri.parse("http://rewards.example/images/google_invite_image.png")).setCallToActionText("Get Free 3G Recharge")
                    .build();
            fragment.startActivityForResult(intent, requestCode);
            EventTracker.getInstance().track(new InviteRecord().setMethod("Invite_Google"));
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns a full-width view 1 dp tall, converted with dpToPx, with the given color as its
     * background.
     */
    public static View createDivider(Context context, int color) {
        View view = new View(context);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(context, 1)));
        view.setBackgroundColor(color);
        return view;
    }
}
