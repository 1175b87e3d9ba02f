/*
 * Stand-in for the app's backend (backend.example, rewards.example, rewards-api.example,
 * invite.example): an OkHttp interceptor that sends requests for these hosts to the local
 * BackendServer on 127.0.0.1, keeping path and query. Other hosts pass through unchanged.
 */
package example.backend;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class BackendInterceptor implements Interceptor {
    static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
            "backend.example", "rewards.example", "rewards-api.example", "invite.example"));

    private final int port;

    public BackendInterceptor(int port) {
        this.port = port;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.httpUrl();
        if (!HOSTS.contains(url.host())) {
            return chain.proceed(request);
        }
        HttpUrl local = url.newBuilder().scheme("http").host("127.0.0.1").port(port).build();
        return chain.proceed(request.newBuilder().url(local).build());
    }
}
