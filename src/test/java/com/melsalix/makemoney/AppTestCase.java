package com.melsalix.makemoney;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.AccessToken;
import com.melsalix.makemoney.data.AppHelper;
import com.melsalix.makemoney.data.AppPrefs;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;

import example.backend.BackendServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the backend stand-in for each test and points the app's HTTP client at it; each request
 * that the client sends must use TLS. The app keeps
 * its preferences and client in static fields, which are cleared so each test starts fresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected BackendServer server;
    protected Application app;
    private final List<String> plainHttp = new CopyOnWriteArrayList<>();

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        clearStatic(AppPrefs.class, "instance");
        clearStatic(AppHelper.class, "httpClient");
        AccessToken.setCurrentAccessToken(null);
        server = BackendServer.start(0);
        AppHelper.getHttpClient(app).interceptors().add(0, chain -> {
            if (!chain.request().isHttps()) {
                plainHttp.add(chain.request().urlString());
            }
            return chain.proceed(chain.request());
        });
        AppHelper.getHttpClient(app).interceptors().add(server.interceptor());
    }

    @After
    public void stopBackend() {
        server.stop();
        assertEquals("requests sent without TLS", Collections.emptyList(), plainHttp);
    }

    private static void clearStatic(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Registers a Facebook user with the backend as SplashScreen does; returns the answer. */
    protected JSONObject register(String fbId, String name, String ref) throws Exception {
        JSONObject profile = new JSONObject().put("id", fbId).put("name", name)
                .put("link", "https://www.facebook.com/" + fbId).put("picture", new JSONObject().put("data",
                        new JSONObject().put("url", "https://graph.facebook.example/" + fbId + "/picture")));
        return new JSONObject(post("profile.php", "uuid", fbId, "email", fbId + "@mail.example",
                "token", "token-" + fbId, "jsondata", profile.toString(), "ref", ref));
    }

    /** Signs in and registers a user on this device; returns the uniqid. */
    protected String registerUser(String fbId, String name, String ref) throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("token-" + fbId, fbId, name, fbId + "@mail.example",
                Arrays.asList("email", "public_profile", "user_friends")));
        JSONObject res = register(fbId, name, ref);
        AppPrefs.getInstance(app).saveUserInfo(res.getString("uuid"), res.getString("email"),
                res.getString("uniqid"), res.getString("id"));
        return res.getString("uniqid");
    }

    /** Posts a form to the backend through the app's client. */
    protected String post(String path, String... pairs) throws Exception {
        FormEncodingBuilder form = new FormEncodingBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            form.add(pairs[i], pairs[i + 1]);
        }
        return AppHelper.getHttpClient(app).newCall(new Request.Builder().url("https://backend.example/" + path)
                .post(form.build()).build()).execute().body().string();
    }

    /** Forgets the signed-in and registered user, as on a new device. */
    protected void clearUser() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
    }

    /** Runs the main looper until the condition holds; background tasks and HTTP calls finish meanwhile. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not met in time");
    }
}
