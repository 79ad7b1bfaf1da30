/*
 * Unit tests of the mirror logic, run without Android. Most Fetch calls go to a lambda that logs
 * each asked origin and answers with a list holding only that origin. Tests check candidate
 * ordering and filtering, pick's first-alone-then-rest timing and give-up cases, choose following
 * an answered list, and fetch rejecting bad replies.
 */
package com.rentarel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.MirrorApi;

public class MirrorsTest {

    /**
     * pick asks several origins at once, so fetch can run on several threads and the log is
     * synchronized.
     */
    private final List<String> asked = Collections.synchronizedList(new ArrayList<>());

    /** Answers each origin with its own address after waitMs; "bad" origins fail at once. */
    private Mirrors.Fetch fetch(long waitMs, String... bad) {
        // Origins ending in "slow" sleep waitMs first; each "bad" origin logs a failure entry and
        // throws at once.
        return origin -> {
            asked.add(origin);
            if (Arrays.asList(bad).contains(origin)) {
                asked.add(origin + " failed");
                throw new IOException(origin);
            }
            try {
                Thread.sleep(origin.endsWith("slow") ? waitMs : 0);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return Collections.singletonList(origin);
        };
    }

    @Test
    public void candidatesKeepTheirOrderAndTakeHttpOnlyWhenAllowed() {
        assertEquals(
            Arrays.asList("https://a", "https://site", "https://last", "https://b", "https://extra"),
            Mirrors.candidates("https://last/", "https://a,http://plain,https://b//,https://site",
                "https://site", "https://extra,https://a", false));
        assertEquals(Arrays.asList("http://plain", "https://site"),
            Mirrors.candidates(null, "http://plain", "https://site", null, true));
    }

    @Test
    public void pickAsksTheFirstAloneThenTheOthers() {
        List<String> cands = Arrays.asList("https://a", "https://b-slow", "https://c");
        // a fails at once; then b-slow and c are asked together, and c answers before b-slow's 500
        // ms.
        Mirrors.Result won = Mirrors.pick(cands, fetch(500, "https://a"));
        assertEquals("https://c", won.origin);
        // a is asked alone: its failure is logged before any other origin is asked.
        assertEquals(Arrays.asList("https://a", "https://a failed"), asked.subList(0, 2));

        asked.clear();
        long start = System.nanoTime();
        // a-slow would take 6 s, so b wins only after pick has waited TIMEOUT_MS on a alone, well
        // before 5 s.
        won = Mirrors.pick(Arrays.asList("https://a-slow", "https://b"), fetch(6000));
        long tookMs = (System.nanoTime() - start) / 1_000_000;
        assertEquals("https://b", won.origin);
        assertTrue(tookMs >= Mirrors.TIMEOUT_MS && tookMs < 5000);
        assertEquals("https://a-slow", asked.get(0));
    }

    @Test
    public void pickFailsWithAnEmptyListWhenAllFailOrTimeRunsOut() {
        // When every origin fails, the result keeps the first candidate's origin with an empty
        // origins list.
        Mirrors.Result failed = Mirrors.pick(Arrays.asList("https://a", "https://b"),
            fetch(0, "https://a", "https://b"));
        assertEquals("https://a", failed.origin);
        assertTrue(failed.origins.isEmpty());

        long start = System.nanoTime();
        // The third argument caps the wait at 300 ms, so pick gives up long before the 5 s answer.
        failed = Mirrors.pick(Collections.singletonList("https://a-slow"), fetch(5000), 300);
        assertTrue(failed.origins.isEmpty());
        assertTrue((System.nanoTime() - start) / 1_000_000 < 2000);
    }

    @Test
    public void chooseAgainAmongTheAnsweredHttpsListUnlessThatFails() {
        Mirrors.Fetch moved = origin -> {
            if (origin.equals("https://old")) return Arrays.asList("https://new", "https://other");
            return fetch(0, "https://gone").origins(origin);
        };
        assertEquals("https://new", Mirrors.choose(Collections.singletonList("https://old"), moved, false).origin);
        Mirrors.Fetch movedToPlain = origin -> origin.equals("https://old")
            ? Arrays.asList("http://plain", "https://new") : moved.origins(origin);
        assertEquals("https://new",
            Mirrors.choose(Collections.singletonList("https://old"), movedToPlain, false).origin);

        Mirrors.Fetch movedAway = origin -> origin.equals("https://old")
            ? Collections.singletonList("https://gone") : moved.origins(origin);
        Mirrors.Result kept = Mirrors.choose(Collections.singletonList("https://old"), movedAway, false);
        assertEquals("https://old", kept.origin);
        assertEquals(Collections.singletonList("https://gone"), kept.origins);
    }

    @Test
    public void fetchFailsOnErrorStatusMissingOrEmptyOrigins() throws IOException {
        // The server answers with an empty list: the wrong path gives 404, and the right path
        // gives no origins; each is an IOException.
        try (MirrorApi api = new MirrorApi(Collections.emptyList())) {
            assertThrows(IOException.class, () -> Mirrors.fetch(api.origin + "/elsewhere"));
            assertThrows(IOException.class, () -> Mirrors.fetch(api.origin));
        }
        // A 200 reply of "{}" has no origins field, which is also an IOException.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        page.start();
        try {
            assertThrows(IOException.class,
                () -> Mirrors.fetch("http://127.0.0.1:" + page.getAddress().getPort()));
        } finally {
            page.stop(0);
        }
    }
}
