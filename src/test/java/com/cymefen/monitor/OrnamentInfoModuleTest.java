/*
 * Drives OrnamentInfoModule.getInfo against a local HTTP server found through the
 * ornament.info.url property. The server records each request's headers and holds its first answer
 * on a latch. That lets a test queue several calls behind one pending fetch, then count fetches to
 * check the cache.
 */
package com.cymefen.monitor;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import com.cymefen.monitor.OrnamentInfo.OrnamentInfoModule;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrnamentInfoModuleTest {
    private final List<Headers> requests = new CopyOnWriteArrayList<>();
    /**
     * Served first in, first out, one body per request; a request with none left makes remove()
     * throw inside the handler.
     */
    private final Queue<String> bodies = new ConcurrentLinkedQueue<>();
    /** The server holds its first answer until this opens, so that getInfo calls can queue. */
    private final CountDownLatch answer = new CountDownLatch(1);
    private HttpServer server;
    private OrnamentInfoModule module;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/info", exchange -> {
            requests.add(exchange.getRequestHeaders());
            try {
                // The wait is capped at ten seconds and its result is ignored, so a test that
                // never counts down still gets an answer, only late.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException error) {
                throw new IOException(error);
            }
            byte[] body = bodies.remove().getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("ornament.info.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/info");
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private Host.Result getInfo() {
        // Built on first use, after setUp has set the URL; later calls in the same test reuse this
        // module and its cache.
        if (module == null) module = (OrnamentInfoModule) new Host().modules.get("OrnamentInfoModule");
        Host.Result result = new Host.Result();
        module.getInfo(result);
        return result;
    }

    @Test
    public void getInfoQueuesUntilTheNestedDocumentArrivesThenAnswersFromTheCache() throws Exception {
        bodies.add("{\"a\":1,\"b\":{\"c\":[1,\"x\",true,null]},\"s\":\"t\"}");
        Host.Result queued = getInfo();
        Host.Result alsoQueued = getInfo();
        answer.countDown();
        // Numbers come back as doubles, so 1 is expected as 1.0.
        Map<String, Object> document = Map.of("a", 1.0, "b", Map.of("c", Arrays.asList(1.0, "x", true, null)), "s", "t");
        assertEquals(document, queued.value());
        assertEquals(document, alsoQueued.value());
        // The bridge consumes a map when it hands it to JS, so each promise needs its own.
        assertNotSame(queued.value(), alsoQueued.value());
        assertEquals("application/json", requests.get(0).getFirst("Accept"));
        assertEquals("3.26.1", requests.get(0).getFirst("app-version"));
        // A later call must answer from memory, so the request count stays at one.
        assertEquals(document, getInfo().value());
        assertEquals(1, requests.size());
    }

    @Test
    public void aBodyThatIsNotJsonResolvesNullAndTheNextGetInfoAsksAgain() throws Exception {
        bodies.add("not json");
        bodies.add("{\"s\":\"t\"}");
        Host.Result failed = getInfo();
        answer.countDown();
        assertNull(failed.value());
        // The failed parse must not be cached: this call fetches again and gets the second queued
        // body.
        assertEquals(Map.of("s", "t"), getInfo().value());
        assertEquals(2, requests.size());
        // Confirms that the null resolution is the only settlement, with no reject after it.
        assertEquals(1, failed.settlements.get());
    }
}
