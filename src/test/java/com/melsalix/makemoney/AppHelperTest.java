/*
 * Checks the retry behaviour of AppHelper's shared client by adding an interceptor that counts
 * every attempt reaching it. A normal answer is counted once, a 404 answer seven times (the first
 * try plus six retries), and a thrown IOException once, since it is not retried.
 */
package com.melsalix.makemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melsalix.makemoney.data.AppHelper;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** AppHelper's shared client, which every job's requests go through: its retry interceptor. */
public class AppHelperTest extends AppTestCase {

    @Test
    public void retriesFailedAnswersSixTimesButNotIoErrors() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        AppHelper.getHttpClient(app).interceptors().add(chain -> {
            calls.incrementAndGet();
            if (chain.request().httpUrl().encodedPath().equals("/offline")) {
                throw new IOException("offline");
            }
            return chain.proceed(chain.request());
        });
        String[] paths = {"operator_code.php?no=9810012345", "unknown.php", "offline"};
        // Attempts expected per path, in the same order as paths.
        int[] expected = {1, 7, 1};
        for (int i = 0; i < paths.length; i++) {
            calls.set(0);
            try {
                Response response = AppHelper.getHttpClient(app).newCall(new Request.Builder()
                        .url("https://rewards-api.example/" + paths[i]).build()).execute();
                // The operator lookup answers "28" with 200; the unknown path answers a JSON error
                // with 404.
                assertEquals(i == 0 ? "28" : "{\"error\":\"Not found\"}", response.body().string());
                assertEquals(i == 0 ? 200 : 404, response.code());
            } catch (IOException e) {
                // Only the offline path may throw.
                assertEquals(2, i);
            }
            assertEquals(paths[i], expected[i], calls.get());
        }
    }
}
