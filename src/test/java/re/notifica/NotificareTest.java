/*
 * Checks the launched library end to end against the local test API server: launch fetching the
 * application info, session open and close events, notification, region and custom events, replies
 * and webhook calls, and the errors that failed requests give. Each test reads what the server
 * recorded. It waits with await until the expected number of events or callbacks has arrived,
 * because requests finish on other threads.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import re.notifica.api.Request;
import re.notifica.api.Response;
import re.notifica.model.NotificareRegionSession;

public class NotificareTest extends LaunchedTestCase {

    /** Collects what a callback got: true, or the error. */
    static class Outcome implements NotificareCallback<Boolean> {
        /**
         * Successes and errors land in one list in arrival order, so a test can compare the whole
         * list at once.
         */
        final List<Object> results = new ArrayList<>();

        @Override
        public void onSuccess(Boolean result) {
            results.add(result);
        }

        @Override
        public void onError(NotificareError error) {
            results.add(error);
        }
    }

    @Test
    public void launchFetchesTheApplicationInfoThenIsReady() {
        assertNotNull(receiver.last("onReady"));
        // The first request recorded is the application info fetch, and the "shop" category must
        // come from that response.
        assertEquals("GET /application/info", api.getRequests().get(0));
        assertTrue(Notificare.shared().hasActionCategory("shop"));
    }

    @Test
    public void aSessionOpensThenClosesAfterTheTimeoutWithItsLength() throws Exception {
        NotificareLogger logger = Notificare.shared().getEventLogger();
        // With a 50 ms timeout, ending the session only sends the close once the timeout has
        // passed. Sleeping 60 ms and then idling the main looper for 60 ms moves both the wall
        // clock and the looper's clock past it.
        logger.setSessionTimeout(50);
        logger.logStartSession();
        logger.logEndSession();
        Thread.sleep(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        await(() -> api.getEvents().size() == 2);

        JSONObject open = api.getEvents().get(0);
        JSONObject close = api.getEvents().get(1);
        assertEquals("re.notifica.event.application.Open", open.getString("type"));
        assertEquals("re.notifica.event.application.Close", close.getString("type"));
        // Open and Close share one sessionID, and the close carries the session's length.
        assertEquals(open.getString("sessionID"), close.getString("sessionID"));
        assertTrue(close.getJSONObject("data").getDouble("length") >= 0);
    }

    @Test
    public void eventsCarryTheirNotificationOrDataAndANullRegionSessionSendsNothing() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("product", "shoes");
        NotificareLogger logger = Notificare.shared().getEventLogger();
        // A null region session sends nothing. That is why exactly three events are awaited, and
        // why indices 0 to 2 match the other three calls in order.
        logger.logRegionSession(null);
        logger.logOpenNotification("n1");
        logger.logRegionSession(new NotificareRegionSession("r1"));
        logger.logCustomEvent("purchase", data);
        await(() -> api.getEvents().size() == 3);

        assertEquals("re.notifica.event.notification.Open", api.getEvents().get(0).getString("type"));
        assertEquals("n1", api.getEvents().get(0).getString("notification"));
        assertEquals("re.notifica.event.region.Session", api.getEvents().get(1).getString("type"));
        assertEquals("r1", api.getEvents().get(1).getJSONObject("data").getString("region"));
        assertEquals("re.notifica.event.custom.purchase", api.getEvents().get(2).getString("type"));
        assertEquals("shoes", api.getEvents().get(2).getJSONObject("data").getString("product"));
    }

    @Test
    public void repliesAndWebhooksReachTheApi() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("target", "yes");
        Outcome outcome = new Outcome();
        Notificare.shared().createReply("n1", "Yes", data, outcome);
        // Both calls report to the same Outcome, so two results are awaited and both must be true.
        Notificare.shared().callWebhook(api.getUrl() + "/webhook/answer", "n1", "Yes", data, outcome);
        await(() -> outcome.results.size() == 2);

        assertEquals(List.of(true, true), outcome.results);
        assertEquals("Yes", api.getReplies().get(0).getString("label"));
        assertEquals("yes", api.getReplies().get(0).getJSONObject("data").getString("target"));
        assertEquals("n1", api.getWebhookCalls().get(0).getString("notification"));
        assertEquals("/webhook/answer", api.getWebhookCalls().get(0).getString("path"));
    }

    @Test
    public void failedRequestsGiveTheirOwnErrors() throws Exception {
        // A path the server does not know gives a 404, and its error carries the server's message.
        Response notFound = new Request(new URL(api.getUrl() + "/nothing"), "GET", true, null, null).execute();
        assertEquals("Not found", notFound.getError().getMessage());
        assertEquals(404, notFound.getError().getCode());

        // With the secret changed in the properties, the next request is refused with a 401 and
        // the authentication message.
        Notificare.shared().getProperties().setProperty("developmentApplicationSecret", "wrong");
        Response refused = new Request(new URL(api.getUrl() + "/application/info"), "GET", true, null, null).execute();
        assertEquals(401, refused.getResponseCode());
        assertEquals("Authentication error, please check your keys", refused.getError().getMessage());

        int closedPort;
        // Binding to port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Request unreachable = new Request(new URL("http://localhost:" + closedPort + "/event"), "GET", false, null, null);
        // After two retries the request gives up and returns its own error message instead of a
        // server response.
        unreachable.setMaxRetries(2);
        assertEquals("Network request failed after maximum retries", unreachable.execute().getError().getMessage());
    }
}
