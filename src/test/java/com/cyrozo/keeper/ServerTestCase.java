package com.cyrozo.keeper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: the app runs in Robolectric against a MockWebServer on 127.0.0.1:8686, the
 * address that the app's address strings name. Each test sets the answer of each path it needs
 * and reads back what the app sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected MockWebServer server;
    /**
     * Keys are paths without the leading slash, e.g. "log" for /log.
     */
    protected final Map<String, String> answers = new HashMap<>();
    /**
     * The dispatcher adds requests on the server's thread while the test reads them on its own,
     * hence the copy-on-write list.
     */
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // encodedPath holds no query, so /pay?oid=42 is looked up as "pay".
                String path = request.getRequestUrl().encodedPath().substring(1);
                String body = answers.get(path);
                // A path with no answer set gets 404.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        // The port is fixed, so two test runs at once on one machine cannot both bind it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 8686);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** An answer in the server's form: {"e":{"code":code,"desc":desc},"data":data}. */
    protected static String answer(int code, String desc, String data) {
        // desc and data go in unescaped, so a quote in desc breaks the JSON. Null data leaves the
        // key out: answer(1, "busy", null) gives {"e":{"code":1,"desc":"busy"}}.
        return "{\"e\":{\"code\":" + code + ",\"desc\":\"" + desc + "\"}" + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    protected static String ok(String data) {
        return answer(0, "", data);
    }

    /** Runs the main looper, while worker threads go on, until the condition holds (5 s at most). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Queued main-looper work runs before each check. The sleep gives worker threads time
            // between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline, so a late success passes and a failure carries the
        // message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The last request that reached the given path, or null. */
    protected RecordedRequest request(String path) {
        // Later matches overwrite earlier ones, so the last request wins.
        RecordedRequest found = null;
        for (RecordedRequest r : requests) {
            if (r.getRequestUrl().encodedPath().equals("/" + path)) {
                found = r;
            }
        }
        return found;
    }

    /** A form field or query parameter of the last request to the path. */
    protected String param(String path, String name) {
        RecordedRequest r = request(path);
        if (r == null) {
            return null;
        }
        // The query wins over the body when both carry the name.
        String query = r.getRequestUrl().queryParameter(name);
        if (query != null) {
            return query;
        }
        // The body is read from a clone so it can be read again by later calls. split("=", 2)
        // keeps any '=' in the value, and a pair without '=' gives "".
        for (String pair : r.getBody().clone().readUtf8().split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                try {
                    return java.net.URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8");
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /** Lets the next tap through the app's double-click guard (CommonUtils.isNotFastDoubleClick). */
    protected static void passDoubleClickGuard() {
        try {
            java.lang.reflect.Field last = com.cyrozo.keeper.utils.CommonUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            // The field is static, hence the null target. Zero makes the next tap count as not
            // fast.
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a view of the screen, its android:onClick included, past the double-click guard. */
    protected static void tap(Activity activity, int id) {
        passDoubleClickGuard();
        activity.findViewById(id).performClick();
    }

    /** Waits for the activity to start another one and answers its intent. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it answers, so it is kept as read. The
        // one-element array lets the lambda store it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
