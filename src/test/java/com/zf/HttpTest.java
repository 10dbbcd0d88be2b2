/*
 * Checks the URL loader and the lower-level HTTP worker against a local JDK HttpServer. Its paths
 * answer with a body, a 404, a redirect, an echo of the request and a 1.5 s delay. The server
 * starts before each test and stops after it. The loader tests launch the game to get the loader
 * from its registry; the worker test builds requests directly and reads results from the recorded
 * engine calls.
 */
package com.zf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zf3.network.HttpRequest;
import com.zf3.network.HttpWorker;

import engine.Engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** HTTP against a server on 127.0.0.1 that each test starts. */
public class HttpTest extends GameTest {
    private HttpServer server;
    private String base;
    private final List<String> received = new ArrayList<String>();

    /**
     * A length of -1 tells HttpServer that no body follows; 0 would mean a chunked body of unknown
     * length.
     */
    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", e -> reply(e, 200, "hello"));
        server.createContext("/missing", e -> reply(e, 404, "nope"));
        server.createContext("/moved", e -> {
            e.getResponseHeaders().add("Location", "/ok");
            reply(e, 302, "");
        });
        server.createContext("/echo", e -> {
            String body = read(e.getRequestBody());
            // Handlers run on the server's thread, so appends take the list's lock.
            synchronized (received) {
                received.add(e.getRequestMethod() + " " + e.getRequestHeaders().getFirst("Content-Type") + " " + body);
            }
            // Two values under one header name, for the worker's header iterator.
            e.getResponseHeaders().add("X-Seen", "one");
            e.getResponseHeaders().add("X-Seen", "two");
            reply(e, 200, "got " + body);
        });
        // Sleeps past the 200 ms timeout that the worker test sets.
        server.createContext("/slow", e -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            reply(e, 200, "late");
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for exchanges to finish.
        server.stop(0);
    }

    @Test
    public void theUrlLoaderGivesStatusAndBody() {
        launch();
        ZURLLoader loader = service("urlLoader");
        int[] status = new int[1];

        assertEquals("hello", new String(loader.loadURLWithStatusCode(base + "/ok", status)));
        assertEquals(200, status[0]);
        // An error status yields null, with the code still written into status.
        assertNull(loader.loadURLWithStatusCode(base + "/missing", status));
        assertEquals(404, status[0]);
        // The redirect to /ok is followed, giving its body and a final 200.
        assertEquals("hello", new String(loader.loadURLWithStatusCode(base + "/moved", status)));
        assertEquals(200, status[0]);
        // A redirect that the connection leaves to the loader leads to its Location too.
        HttpURLConnection.setFollowRedirects(false);
        try {
            assertEquals("hello", new String(loader.loadURLWithStatusCode(base + "/moved", status)));
        } finally {
            // setFollowRedirects is static and JVM-wide, so it is restored for later tests.
            HttpURLConnection.setFollowRedirects(true);
        }

        // Raw bytes are posted as they are, and the echo prefixes them with "got".
        assertEquals("got raw", new String(loader.postUrlWithDataAndStatusCode(base + "/echo", "raw".getBytes(), status)));
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("a b", "x&y");
        params.put("n", "1");
        // Parameters are joined in insertion order with & and percent-encoded: the space becomes
        // %20 and & becomes %26.
        assertEquals("got a%20b=x%26y&n=1", new String(loader.postUrlWithParamsAndStatusCode(base + "/echo", params, status)));
        assertNull(loader.postUrlWithDataAndStatusCode(base + "/missing", "raw".getBytes(), status));
        assertEquals(404, status[0]);

        ZURLLoader.sendPostRequest(base + "/echo", "application/json", "{}".getBytes());
        // The static sender posts with the given Content-Type, and the newest echo entry records
        // it.
        assertEquals("POST application/json {}", received.get(received.size() - 1));

        // Basic authentication is for https only.
        status[0] = -1;
        // Over plain http the authenticated load returns null without touching status, so the -1
        // set before it stays.
        assertNull(loader.loadAuthURLWithStatusCode(base + "/ok", "user", "secret", status));
        assertEquals(-1, status[0]);

        javax.net.ssl.SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Replaces the process-wide default SSL socket factory.
        loader.acceptAllCertificates();
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    public void asyncLoadsReachTheEngineOnTheGameThread() throws Exception {
        launch();
        ZURLLoader loader = service("urlLoader");
        Map<String, String> params = new LinkedHashMap<String, String>();
        params.put("k", "v");
        // Three loads, tagged 1 to 3, finish in no fixed order.
        loader.loadURLAsync(base + "/ok", 1);
        loader.postUrlWithDataAsync(base + "/echo", "body".getBytes(), 2);
        loader.postUrlWithParamsAsync(base + "/missing", params, 3);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s; engine() drains the GL queue each time, so delivered results are
        // counted.
        while (engine("nativeAsyncLoadFinished").size() < 3 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        List<String> results = new ArrayList<String>();
        for (Engine.Call call : engine("nativeAsyncLoadFinished")) {
            results.add(call.toString());
        }
        // Sorted because arrival order varies; each entry reads body, tag and status, with null as
        // the body for the 404.
        results.sort(null);
        assertEquals("[nativeAsyncLoadFinished[got body, 2, 200], nativeAsyncLoadFinished[hello, 1, 200], "
                + "nativeAsyncLoadFinished[null, 3, 404]]", results.toString());
    }

    /**
     * Concatenates every onChunk for one handle, since a body can arrive in several chunks.
     */
    private static String body(long handle) {
        StringBuilder text = new StringBuilder();
        for (Engine.Call call : Engine.calls("onChunk")) {
            if (call.args.get(0).equals(handle)) {
                text.append(call.args.get(1));
            }
        }
        return text.toString();
    }

    @Test
    public void theWorkerSendsRequestsAndHandsTheBodyToTheEngine() {
        HttpRequest post = new HttpRequest(1, base + "/echo");
        post.addHeader("X-Game", "ctrm");
        post.addParameter("a b", "x&y");
        // A repeated name is sent twice, in order.
        post.addParameter("a b", "z");
        // With parameters set, the data is not sent, as the echo below shows.
        post.setData("ignored".getBytes());
        HttpWorker worker = new HttpWorker();
        worker.performRequest(post);
        assertEquals(200, worker.responseCode());
        assertTrue(worker.readBody(5));
        // The worker form-encodes: the space becomes + here, where the loader above wrote %20.
        assertEquals("got a+b=x%26y&a+b=z", body(5));
        List<String> seen = new ArrayList<String>();
        HttpWorker.HeaderIterator headers = worker.new HeaderIterator();
        while (headers.next()) {
            // Matched without regard to case, so the test does not depend on how the server cases
            // header names.
            if ("X-seen".equalsIgnoreCase(headers.key())) {
                seen.add(headers.value());
            }
        }
        // Both values of the repeated header come through; their order is not checked.
        assertEquals(2, seen.size());
        assertTrue(seen.contains("one") && seen.contains("two"));
        worker.disconnect();

        HttpRequest data = new HttpRequest(1, base + "/echo");
        // Without parameters, the data is the request body.
        data.setData("payload".getBytes());
        worker = new HttpWorker();
        worker.performRequest(data);
        assertTrue(worker.readBody(6));
        assertEquals("got payload", body(6));

        // An error status: the error body still reaches the engine, and the read reports failure.
        worker = new HttpWorker();
        worker.performRequest(new HttpRequest(0, base + "/missing"));
        assertEquals(404, worker.responseCode());
        // readBody returns false for an error status, yet the error body is still delivered under
        // handle 7.
        assertFalse(worker.readBody(7));
        assertEquals("nope", body(7));

        HttpRequest moved = new HttpRequest(0, base + "/moved");
        worker = new HttpWorker();
        worker.performRequest(moved);
        // Redirects are not followed unless the request asks for them.
        assertEquals(302, worker.responseCode());
        // The same request object is reused with following turned on.
        moved.setFollowRedirects(true);
        worker = new HttpWorker();
        worker.performRequest(moved);
        assertEquals(200, worker.responseCode());

        // A cancelled worker hands nothing more on.
        worker.cancel();
        assertTrue(worker.readBody(8));
        assertEquals("", body(8));

        HttpRequest slow = new HttpRequest(0, base + "/slow");
        // 200 ms against a 1.5 s reply: the worker gives up, leaves the code at 0 and logs an
        // error.
        slow.setTimeout(200);
        worker = new HttpWorker();
        worker.performRequest(slow);
        assertEquals(0, worker.responseCode());
        assertFalse(Engine.calls("logError").isEmpty());

        // A malformed URL fails the request with an error in the log, as a failed connection does.
        HttpRequest malformed = new HttpRequest(0, "not a url");
        // Counted beforehand so that exactly one new error is tied to this request.
        int logged = Engine.calls("logError").size();
        new HttpWorker().performRequest(malformed);
        assertEquals(logged + 1, Engine.calls("logError").size());
    }
}
