/*
 * Exercises Feeds end to end under Robolectric against FeedServer, an HTTP server started
 * in-process that records requests, feed bodies and issued tokens. setUp clears the token, counts
 * earlier hisses, starts the activity and waits until Feeds holds a public key, so each test
 * begins after the key exchange. stopTimer shuts down Feeds' scheduled executor and restores the
 * token lifetime. Waiting goes through await, which idles the main looper where replies are
 * delivered. Tests share the static server and the Feeds singleton, so feeds are mostly found by
 * their event numbers rather than by position.
 */
package com.milevo.owl.android.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.auth0.android.jwt.JWT;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milevo.owl.android.feed.api.FeedCallback;
import com.milevo.owl.android.feed.api.OwlMateApi;
import com.milevo.owl.android.feed.listener.MainActivityEventListener;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;

import stubs.AdvertisingIdService;
import stubs.FeedServer;

/**
 * Each job from simpleInit on, against the feed server's stand-in started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    private static final String APP_KEY = "test-app-key";
    /**
     * Initialized with the class, so the URL property is set before the first test touches
     * OwlMateApi.
     */
    private static final FeedServer server = startServer();

    private Feeds feeds;
    private ActivityController<Activity> activity;
    private int hissesBeforeStart;
    private long initAt;

    /** OwlMateApi reads owl.api.url once, so one server serves the whole run. */
    private static FeedServer startServer() {
        try {
            int port;
            // Binding port 0 lets the OS pick a free port. The socket is closed at once, so
            // FeedServer can bind that port.
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // 3600 is the token lifetime in seconds that the server grants. stopTimer sets it back
            // after tests that shorten it.
            FeedServer started = new FeedServer(port, 3600);
            started.start();
            System.setProperty("owl.api.url", "http://127.0.0.1:" + port + "/api");
            return started;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Points sourceDir at an existing temporary file, so code that reads the app's package
        // file finds one.
        app.getApplicationInfo().sourceDir = File.createTempFile("app", ".apk").getPath();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        // Registers an advertising-id service for the app with id ad-id-1 and limit tracking on,
        // so the advertising-id lookup can connect.
        new AdvertisingIdService("ad-id-1", true).bind(app);
        activity = Robolectric.buildActivity(Activity.class).create();
        initAt = System.currentTimeMillis();
        feeds = Feeds.sharedInstance().simpleInit(activity.get(), APP_KEY);
        // Cleared because the Feeds singleton keeps the token from the previous test.
        feeds.token = "";
        // Counted before the start, so a test can tell the hiss this start causes from earlier
        // ones.
        hissesBeforeStart = hisses();
        // Starting the activity makes Feeds request hiss. Its reply sets publicKey, and the await
        // below blocks until then.
        activity.start().resume();
        await(() -> !feeds.publicKey.isEmpty());
    }

    private static int hisses() {
        int count = 0;
        for (String request : server.requests) {
            // Requests are recorded as method, path and status, as in "GET /api/v1/hiss 200", so a
            // prefix match counts every hiss.
            if (request.startsWith("GET /api/v1/hiss")) count++;
        }
        return count;
    }

    /** Feeds' timer outlives a test: stop it, so the next test sees only its own. */
    @After
    public void stopTimer() throws Exception {
        // Reset here as well, so a test that failed before restoring the value doesn't shorten
        // tokens for the next one.
        server.tokenLifetimeSeconds = 3600;
        // timerService is reached by reflection. shutdownNow also drops sends that are scheduled
        // but not yet run.
        Field timer = Feeds.class.getDeclaredField("timerService");
        timer.setAccessible(true);
        ((ScheduledExecutorService) timer.get(feeds)).shutdownNow();
    }

    @Test
    public void initSendsFeedsWithTheDeviceIdNestIdAndAppKey() throws Exception {
        // The login number is unique, so it picks out this feed among all the feeds the shared
        // server holds.
        feeds.loginEvent("init-1");
        JsonObject feed = awaitFeed("login_seq_num", "init-1");
        // The device id sent must equal the stored one that FeedObserver reports.
        assertEquals(FeedObserver.getDeviceId(RuntimeEnvironment.getApplication()), feed.get("device_id").getAsString());
        assertEquals(APP_KEY, feed.get("appkey").getAsString());
        assertFalse(feed.get("nest_id").getAsString().isEmpty());

        try {
            Feeds.sharedInstance().simpleInit(Robolectric.buildActivity(Activity.class).create().get(), "");
            fail("an empty appKey is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void startFetchesTheKeyAndTheLastStopSendsABackgroundFeed() throws Exception {
        // Waits for this start's hiss, then notes the feed count, so the next feed to arrive is
        // the one the stop causes.
        await(() -> hisses() > hissesBeforeStart);
        int before = server.feeds.size();
        long stopped = System.currentTimeMillis();
        activity.pause().stop();
        JsonObject feed = await(() -> server.feeds.size() > before ? parse(server.feeds.get(before)) : null);
        // The 5 s bound tells a send on stop apart from a send by the timer, whose first feed
        // comes about 10 s after init.
        assertTrue("sent on stop, not by the timer", System.currentTimeMillis() - stopped < 5000);
        assertEquals("background", feed.getAsJsonObject("_application").get("status").getAsString());
    }

    @Test
    public void theTimerSendsTheFirstFeedAboutTenSecondsAfterInit() throws Exception {
        int before = server.feeds.size();
        // No event is sent, so the first new feed after setUp comes from the timer.
        await(() -> server.feeds.size() > before);
        long elapsed = System.currentTimeMillis() - initAt;
        // The window from 9.5 s to 15 s around the expected 10 s leaves room for scheduling and
        // polling delay.
        assertTrue("first timer feed after " + elapsed + " ms", elapsed > 9500 && elapsed < 15000);
    }

    @Test
    public void authStoresTheTokenAndRenewsItPastItsExpiry() throws Exception {
        // A 2 s lifetime makes the first token expire during the sleep below.
        server.tokenLifetimeSeconds = 2;
        feeds.loginEvent("auth-1");
        awaitFeed("login_seq_num", "auth-1");
        // The newest token the server issued, which Feeds must have stored.
        String first = server.tokens.get(server.tokens.size() - 1);
        assertEquals(first, feeds.token);
        // The stored nestId must match the nestId claim in the token.
        assertEquals(new JWT(first).getClaim("nestId").asString(), FeedObserver.getNestId(RuntimeEnvironment.getApplication()));

        server.tokenLifetimeSeconds = 3600;
        // 3.1 s outlasts the 2 s lifetime, so the next send must authenticate again, and it gets a
        // token with the restored 3600 s lifetime.
        Thread.sleep(3100);
        feeds.loginEvent("auth-2");
        awaitFeed("login_seq_num", "auth-2");
        // Passes only if the token changed and the new one was issued by the server.
        assertTrue(!first.equals(feeds.token) && server.tokens.contains(feeds.token));
    }

    @Test
    public void theDevicePrintCarriesEverySection() throws Exception {
        feeds.loginEvent("print-1");
        JsonObject feed = awaitFeed("login_seq_num", "print-1");
        // Each key is a section of the device print; a missing one fails with its name as the
        // message.
        for (String key : new String[]{"_application", "_device", "_location", "_network", "_account", "_event",
                "_telephone", "reg_date", "nest_id", "device_id", "appkey", "os"}) {
            assertTrue(key, feed.has(key));
        }
        assertEquals("android", feed.get("os").getAsString());
    }

    @Test
    public void setUserIdGoesIntoTheNextFeed() throws Exception {
        // A user id set before an event must appear in that event's _account section.
        feeds.setUserId("user-7");
        feeds.mileageEvent("user-1");
        JsonObject feed = awaitFeed("milg_seq_num", "user-1");
        assertEquals("user-7", feed.getAsJsonObject("_account").get("user_id").getAsString());
    }

    @Test
    public void eachEventSendsAFeedWithItsKindAndNumbers() throws Exception {
        // The events go out one after another, and each is found by its own number field. The
        // transaction also carries its order and mileage numbers in _event.
        feeds.loginEvent("L-1");
        assertEquals("login", awaitFeed("login_seq_num", "L-1").getAsJsonObject("_event").get("kind").getAsString());
        feeds.transactionEvent("T-1", "O-1", "M-1");
        JsonObject transaction = awaitFeed("trans_seq_num", "T-1").getAsJsonObject("_event");
        assertEquals("transaction", transaction.get("kind").getAsString());
        assertEquals("O-1", transaction.get("order_seq_num").getAsString());
        assertEquals("M-1", transaction.get("milg_seq_num").getAsString());
        feeds.mileageEvent("M-2");
        assertEquals("mileage", awaitFeed("milg_seq_num", "M-2").getAsJsonObject("_event").get("kind").getAsString());
        feeds.remitEvent("R-1");
        assertEquals("remit", awaitFeed("sndm_seq_num", "R-1").getAsJsonObject("_event").get("kind").getAsString());
    }

    @Test
    public void theListenerCountsStartedActivitiesAndReportsTransitions() {
        final List<String> calls = new ArrayList<>();
        // Registered after setUp's activity started, so that activity is never counted. The second
        // activity makes the count 1, and stopping it makes it 0 and signals background.
        MainActivityEventListener listener = new MainActivityEventListener(activity.get(), APP_KEY);
        listener.resolve();
        listener.addListener(new MainActivityEventListener.Listener() {
            @Override
            public void onBecameForeground() {
                calls.add("foreground");
            }

            @Override
            public void onBecameBackground() {
                calls.add("background");
            }
        });
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, listener.getActivityCount());
        assertTrue(listener.isForeground());
        second.pause().stop();
        assertTrue(listener.isBackground());
        // A third activity takes the count from 0 to 1 again, so foreground is signalled a second
        // time.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals("[foreground, background, foreground]", calls.toString());
    }

    @Test
    public void apiErrorsReachTheCallback() throws Exception {
        final List<String> errors = new ArrayList<>();
        FeedCallback callback = new FeedCallback() {
            @Override
            public void onSuccess(JsonArray json) {
                errors.add("success");
            }

            @Override
            public void onError(String key, List<String> values) {
                errors.add(key);
            }
        };
        // A malformed body gets a JSON error reply, and each of its top-level keys reaches onError
        // once, here status and then message.
        OwlMateApi.auth("not|a|body", callback);
        await(() -> errors.size() >= 2);
        assertEquals("[status, message]", errors.toString());

        errors.clear();
        // A token the server refuses gets a single message error.
        OwlMateApi.hoot("x|y|z", "a.forged.token", callback);
        await(() -> !errors.isEmpty());
        assertEquals("[message]", errors.toString());

        errors.clear();
        // With the server stopped, the connection fails and is reported as server_error. finally
        // restarts the server for later tests.
        server.stop();
        try {
            OwlMateApi.hiss(callback);
            await(() -> !errors.isEmpty());
        } finally {
            server.start();
        }
        assertEquals("[server_error]", errors.toString());
    }

    @Test
    public void unexpectedRepliesStillReachTheCallback() throws Exception {
        final String[] reply = new String[2];
        final List<String> calls = new ArrayList<>();
        FeedCallback callback = new FeedCallback() {
            @Override
            public void onSuccess(JsonArray json) {
                calls.add("success" + json);
            }

            @Override
            public void onError(String key, List<String> values) {
                calls.add(key + values);
            }
        };
        // Frees the port, so a raw HttpServer can take it and send a chosen status and body for
        // each case.
        server.stop();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", server.port), 0);
        other.createContext("/", exchange -> {
            byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
            // "+" declares one byte more than is sent: the connection closes with the body cut.
            int cut = reply[0].endsWith("+") ? 1 : 0;
            // Length -1 tells HttpExchange that no body follows; otherwise the declared length is
            // the body's, plus one for a cut reply.
            exchange.sendResponseHeaders(Integer.parseInt(reply[0].replace("+", "")), body.length == 0 ? -1 : body.length + cut);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A request that Feeds still has in flight gets an error it only logs.
        reply[0] = "503";
        reply[1] = "";
        other.start();
        try {
            // Each row gives a status, with + for a cut body, then a body, then the error key
            // expected first. A 503 with a JSON message gives message, while a 404 with no body
            // gives server_error.
            String[][] cases = {
                    {"503", "{\"message\":\"down\"}", "message"},
                    {"200", "", "parse_error"},
                    {"200+", "{\"cut\"", "parse_error"},
                    {"200", "<html>ok</html>", "parse_error"},
                    {"200", "42", "parse_error"},
                    {"404", "", "server_error"},
                    {"400", "<html>bad</html>", "server_error"},
            };
            for (String[] each : cases) {
                reply[0] = each[0];
                reply[1] = each[1];
                calls.clear();
                OwlMateApi.auth("x|y|z", callback);
                await(() -> !calls.isEmpty());
                // Exactly one callback must arrive per reply, and its text must start with the
                // expected key and a bracketed value list.
                assertTrue(each[0] + " " + each[1] + ": " + calls, calls.size() == 1 && calls.get(0).startsWith(each[2] + "["));
            }

            reply[0] = "400";
            // Each top-level key becomes one onError call, in key order. null, an object, or an
            // array's elements become its values.
            reply[1] = "{\"code\":null,\"detail\":{\"field\":\"x\"},\"name\":[\"a\",{\"b\":1}]}";
            calls.clear();
            OwlMateApi.auth("x|y|z", callback);
            await(() -> calls.size() >= 3);
            assertEquals("[code[null], detail[{\"field\":\"x\"}], name[a, {\"b\":1}]]", calls.toString());
        } finally {
            // Gives the port back to FeedServer for later tests.
            other.stop(0);
            server.start();
        }
    }

    @Test
    public void aFeedWithARefusedTokenIsNotSaved() throws Exception {
        // A token the server rejects, so the hoot is answered 401 and the feed is not stored.
        feeds.token = "a.forged.token";
        int before = server.feeds.size();
        feeds.remitEvent("refused-1");
        // Waits on the last recorded request, which the server logs together with its status.
        await(() -> server.requests.get(server.requests.size() - 1).equals("POST /api/v1/hoot 401"));
        assertEquals(before, server.feeds.size());
    }

    private static JsonObject parse(String json) {
        return JsonParser.parseString(json).getAsJsonObject();
    }

    /** The first feed whose _event has that value. */
    private static JsonObject awaitFeed(final String eventKey, final String value) throws Exception {
        return await(() -> {
            for (String json : server.feeds) {
                JsonObject event = parse(json).getAsJsonObject("_event");
                // Skips feeds whose _event lacks the key or holds it as JSON null, as feeds from
                // other events do.
                if (event.has(eventKey) && !event.get(eventKey).isJsonNull() && value.equals(event.get(eventKey).getAsString())) {
                    return parse(json);
                }
            }
            return null;
        });
    }

    /** Idles the main looper, where Ion delivers, until the condition holds (non-null, or true). */
    private static <T> T await(Callable<T> condition) throws Exception {
        // A 20 s deadline, above the 15 s bound of the timer test.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = condition.call();
            // Serves both kinds of condition: a non-null object, or Boolean true; FALSE keeps
            // waiting.
            if (result != null && !Boolean.FALSE.equals(result)) return result;
            // A short sleep lets the server and background threads make progress between idles.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
