/*
 * Tests the HTTP sync side: how SyncJsonRequest parses responses, the error path of SyncManager,
 * and a full forward to a local JDK HttpServer. parse builds a POST request with empty JSON bodies
 * and feeds it a canned NetworkResponse, so the status and body rules are checked without any
 * network. The forward test binds a free port and points Settings at it with a PUT method and a
 * custom header. It then pumps the main looper until Volley delivers the reply.
 */
package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorbefen.locationmanager.Fresh;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.settings.Settings;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Records every ResponseData posted on the default bus.
     */
    public static class Posted {
        final List<ResponseData> responses = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onResponse(ResponseData data) {
            responses.add(data);
        }
    }

    private static NetworkResponse response(int status, String body) {
        // The response has not-modified false, 0 ms of network time and no headers, so only the
        // status and the body vary.
        return new NetworkResponse(status, body.getBytes(), false, 0, new ArrayList<>());
    }

    private static Response parse(int status, String body) {
        SyncJsonRequest request = new SyncJsonRequest(Request.Method.POST, "http://localhost/", new JSONObject(), new JSONObject(), null, null);
        return request.parseNetworkResponse(response(status, body));
    }

    @Test
    public void requestStatusRules() {
        Fresh.reset();
        // Status 401 counts as success here just as the 2xx codes do, while a redirect, a 404 and
        // a 500 all fail.
        for (int status : new int[] {200, 201, 204, 401}) {
            assertTrue("status " + status, parse(status, "{\"ok\":true}").isSuccess());
        }
        for (int status : new int[] {301, 404, 500}) {
            assertFalse("status " + status, parse(status, "{\"ok\":true}").isSuccess());
        }
        // An empty or unparsable body still succeeds, and the result is an empty JSONObject rather
        // than an error.
        assertEquals(0, ((JSONObject) parse(200, "").result).length());
        assertEquals(0, ((JSONObject) parse(200, "not json").result).length());
        // A valid body is parsed as it is, so the ok key keeps its boolean true.
        assertEquals(true, ((JSONObject) parse(201, "{\"ok\":true}").result).opt("ok"));
    }

    @Test
    public void anErrorAnswersTheCallbackPostsTheResponseAndEndsTheSync() throws Exception {
        Fresh.reset();
        Posted posted = new Posted();
        EventBus.getDefault().register(posted);
        // The manager is built directly instead of through the singleton, so callback and busy can
        // be set by reflection on this one object.
        SyncManager manager = new SyncManager(RuntimeEnvironment.getApplication());
        Fresh.Answer answer = new Fresh.Answer();
        ReflectionHelpers.setField(manager, "callback", answer);
        // Marks a sync as in flight, so the test can see handleError end it.
        ReflectionHelpers.setField(manager, "busy", true);

        // Passes a 500 response wrapped in a VolleyError. The test expects the body text as the
        // callback's error, a posted ResponseData with status 500, and busy cleared.
        manager.handleError(new VolleyError(response(500, "server down")));

        assertEquals("server down", answer.await().error);
        assertEquals(500, posted.responses.get(0).statusCode);
        assertFalse(manager.isBusy());
    }

    @Test
    public void forwardSendsTheJsonAndAnswersTheReply() throws Exception {
        BackgroundGeolocation geolocation = Fresh.geolocation();
        List<String> received = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, which is read back below from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/locations", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                // Records the method, the X-Device header and the raw body in one string, so a
                // single assertion checks all three.
                received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Device") + " " + body);
            }
            byte[] reply = "{\"stored\":1}".getBytes();
            // The server replies 201 with an exact length, a status that the parsing rules above
            // count as success.
            exchange.sendResponseHeaders(201, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            // The method is given as PUT and the headers object becomes request headers; the
            // server below sees both.
            Settings.configure(new JSONObject().put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/locations")
                    .put("method", "PUT").put("headers", new JSONObject().put("X-Device", "a1")));
            Fresh.Answer answer = new Fresh.Answer();
            geolocation.forward(new JSONObject("{\"latitude\":1.5}"), answer);

            // Volley answers on the main looper.
            for (int i = 0; i < 200 && answer.success == null && !answer.failed; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(1, ((JSONObject) answer.await().success).getInt("stored"));
            assertEquals("PUT a1 {\"latitude\":1.5}", received.get(0));
        } finally {
            // The server stops with no delay even when an assertion has failed, so the port is
            // released.
            server.stop(0);
        }
    }
}
