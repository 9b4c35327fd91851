/*
 * Tests the ICDispatch queues and RestMethod directly. The dispatch test logs each block's name
 * together with the thread it ran on, so order and thread identity can be compared afterwards. The
 * REST test sends GETs to the store at the store.url property and to a port with nothing
 * listening, and collects each outcome in Receiver.
 */
package com.telderen.appfetch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.zendelin.risch.ICRest.lib.ICDispatch.ICBlock;
import com.zendelin.risch.ICRest.lib.ICDispatch.ICDispatch;
import com.zendelin.risch.ICRest.lib.RestMethod;
import com.zendelin.risch.ICRest.lib.ResultReceiver;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The dispatch and REST library's public calls.
 */
public class LibraryTest extends AppHostBase {

    /**
     * Each block adds two entries, its name and then its thread, so block n's thread sits at index
     * 2n+1.
     */
    private static ICBlock record(final List<Object> log, final String name) {
        return new ICBlock() {
            @Override
            public int doAction() {
                log.add(name);
                log.add(Thread.currentThread());
                return 0;
            }
        };
    }

    @Test
    public void queueThreeRunsOnTheMainThreadAndOtherQueuesInOrderOnTheirOwnThreads() throws Exception {
        // Synchronised because blocks add to it from queue threads while the test thread reads its
        // size.
        final List<Object> log = Collections.synchronizedList(new ArrayList<>());
        ICDispatch dispatch = ICDispatch.getInstance();
        dispatch.executeOn(1, record(log, "first"));
        dispatch.executeOn(1, record(log, "second"));
        runQueuesUntil(() -> log.size() == 4);
        dispatch.executeOn(0, record(log, "other queue"));
        runQueuesUntil(() -> log.size() == 6);
        // Queue 3's block runs only when the main looper runs, so right after posting the log
        // still holds 6 entries.
        dispatch.executeOn(3, record(log, "main"));
        assertEquals(6, log.size());
        runQueuesUntil(() -> log.size() == 8);

        assertEquals("first", log.get(0));
        assertEquals("second", log.get(2));
        // Reading the log: indices 1 and 3 are the threads of first and second, equal because
        // queue 1 ran both on one thread; index 5 is queue 0's different thread; index 7 is the
        // test's own thread.
        assertEquals(log.get(1), log.get(3));
        assertNotEquals(Thread.currentThread(), log.get(1));
        assertNotEquals(log.get(1), log.get(5));
        assertEquals(Thread.currentThread(), log.get(7));
    }

    private static class Receiver implements ResultReceiver {
        /**
         * Records 200 for each success and the given code for each error, in call order.
         */
        final List<Integer> answers = new ArrayList<>();

        @Override
        public void onError(RestMethod restMethod, int errorCode) {
            answers.add(errorCode);
        }

        @Override
        public void onResult(RestMethod restMethod) {
            answers.add(200);
        }
    }

    @Test
    public void restGetReadsTheBodyAndReportsErrorsAndSilence() throws Exception {
        String details = System.getProperty("store.url") + "/store/apps/details?id=";
        Receiver receiver = new Receiver();

        RestMethod found = new RestMethod(details + "org.sample.beats", RestMethod.Method.GET, RestMethod.ResponseType.STRING, receiver);
        // execute returns true whenever a response arrives, even a 404, and mRawBody holds the
        // page in both cases.
        assertTrue(found.execute());
        assertTrue(found.mRawBody.contains("/store/apps/category/MUSIC_AND_AUDIO\""));

        RestMethod missing = new RestMethod(details + "org.unknown", RestMethod.Method.GET, RestMethod.ResponseType.STRING, receiver);
        assertTrue(missing.execute());
        assertTrue(missing.mRawBody.contains("<title>Not Found</title>"));

        // Opening and closing a socket on port 0 yields a free local port that nothing then
        // listens on, so the request fails to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(new RestMethod("http://127.0.0.1:" + closedPort + "/", RestMethod.Method.GET, RestMethod.ResponseType.STRING, receiver).execute());
        // The three calls report success, the store's 404, and -1 for no connection.
        assertEquals(List.of(200, 404, -1), receiver.answers);
    }
}
