/*
 * Sends requests through HttpClientStack to a local JDK HttpServer, which records each exchange,
 * then checks the method, path, headers and body as they arrived. The first test sends a GET and
 * then a POST with one extra header. It checks the library's own headers, the date format on a
 * fixed clock, the signature built from the API key and that date, and the POST body and content
 * type. The second test checks that a pinned connection rejects a URL that is not HTTPS.
 */
package ly.warp.sdk.io;

import android.os.SystemClock;

import com.android.volley.Request;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import ly.warp.sdk.WarplyTestBase;
import ly.warp.sdk.io.request.WarplyJsonObjectRequest;
import ly.warp.sdk.io.volley.toolbox.HttpClientStack;
import ly.warp.sdk.utils.WarpUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@Config(instrumentedPackages = "ly.warp.sdk.io.request.WarplyJsonObjectRequest")
public class HttpClientStackTest extends WarplyTestBase {

    /**
     * Created only by the first test; stopServer skips it when it is null.
     */
    private HttpServer server;
    /** Method, path, headers and body of each request the server got. */
    private final List<Object[]> received = Collections.synchronizedList(new ArrayList<>());

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @Test
    public void carriesSignedGetAndPostWithHeadersAndBody() throws Exception {
        initWarply();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records every request in arrival order, then answers each with an empty JSON object
            // and status 200.
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(new Object[]{exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(), new String(body, StandardCharsets.UTF_8)});
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // An afternoon request is dated on the 24-hour clock.
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2026, Calendar.JANUARY, 1, 13, 5, 0);
        // The date header comes from this clock; 13:05 must appear as 13 and not 01, which shows a
        // 24-hour format.
        SystemClock.setCurrentTimeMillis(afternoon.getTimeInMillis());
        HttpClientStack stack = new HttpClientStack(app);

        send(stack, new WarplyJsonObjectRequest(Request.Method.GET, url + "/get", null, r -> { }, e -> { }));
        JSONObject body = new JSONObject().put("k", "v");
        send(stack, new WarplyJsonObjectRequest(Request.Method.POST, url + "/post", body, r -> { }, e -> { }));

        assertEquals(2, received.size());
        String[] methods = {"GET", "POST"};
        for (int i = 0; i < 2; i++) {
            Object[] got = received.get(i);
            Headers headers = (Headers) got[2];
            assertEquals(methods[i], got[0]);
            assertEquals("/" + methods[i].toLowerCase(), got[1]);
            // X-Extra comes only from the additional headers given to performRequest, so it shows
            // that they are merged with the library's headers.
            assertEquals("1", headers.getFirst("X-Extra"));
            assertEquals("mobile", headers.getFirst("channel"));
            assertEquals("android:" + app.getPackageName(), headers.getFirst("loyalty-bundle-id"));
            assertEquals(WarpUtils.getWebId(app), headers.getFirst("loyalty-web-id"));
            assertEquals("2026-01-01 13:05:00", headers.getFirst("loyalty-date"));
            // The expected signature is recomputed from the stored API key followed by the
            // received date header, so any change in either breaks the match.
            assertEquals(WarpUtils.produceSignature(WarpUtils.getApiKey(app) + headers.getFirst("loyalty-date")),
                    headers.getFirst("loyalty-signature"));
        }
        // The GET arrives with an empty body; the POST arrives with the exact text JSONObject
        // produced.
        assertEquals("", received.get(0)[3]);
        assertEquals(body.toString(), received.get(1)[3]);
        assertEquals("application/json; charset=utf-8", ((Headers) received.get(1)[2]).getFirst("Content-Type"));
    }

    @Test
    public void pinnedConnectionRefusesPlainHttp() {
        assertThrows(IllegalArgumentException.class, () -> HttpClientStack.getPinnedHttpsURLConnection(
                app, new String[]{"pin"}, new URL("http://127.0.0.1/")));
    }

    private static void send(HttpClientStack stack, Request<?> request) throws Exception {
        // Every request gets X-Extra as an additional header, and the entity is consumed so the
        // response stream is read to its end.
        HttpResponse response = stack.performRequest(request, Collections.singletonMap("X-Extra", "1"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        EntityUtils.consume(response.getEntity());
    }
}
