/*
 * Exercises the shared OKHttpManager against the local test server. A test puts a reply body under
 * a path in answers, calls the client, then reads what the server received through request and
 * param. The tests pin down when a reply counts as success, which text getResultDesc gives, what a
 * failed request returns, and which calls add the stored app_ticket.
 */
package com.cyrozo.keeper.utils;

import com.cyrozo.keeper.ServerTestCase;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The client's success check, its desc, its never-null result and the ticket it adds. */
public class OKHttpManagerTest extends ServerTestCase {
    /**
     * The test server's address; one test sends a request to port 1 instead, where nothing
     * listens.
     */
    private static final String BASE = "http://localhost:8686/";
    private final OKHttpManager http = OKHttpManager.getInstance();

    /**
     * A reply succeeds only with code 0 and every required key present. withData passes with data
     * required but fails with oid, since oid sits inside data. withOid holds oid at the top level,
     * which counts only with IS_ONLY_RETURN_RES. Code 50106 fails whatever the keys, and so does
     * an object with no e.
     */
    @Test
    public void successNeedsCodeZeroAndTopLevelKeysAndDescFallsBack() throws Exception {
        Set<String> data = Collections.singleton("data");
        Set<String> oid = Collections.singleton("oid");
        JSONObject withData = new JSONObject(ok("{\"oid\":\"9\"}"));
        assertTrue(http.isApiSuccessNoException(withData));
        assertTrue(http.isApiSuccessNoException(withData, data));
        assertFalse(http.isApiSuccessNoException(withData, oid));
        JSONObject withOid = new JSONObject(ok(null)).put("oid", "9");
        assertTrue(http.isApiSuccessNoException(withOid, oid, OKHttpManager.IS_ONLY_RETURN_RES));
        assertFalse(http.isApiSuccessNoException(withOid, data, OKHttpManager.IS_ONLY_RETURN_RES));
        JSONObject refused = new JSONObject(answer(50106, "密码错误", "{}"));
        assertFalse(http.isApiSuccessNoException(refused, data));
        assertFalse(http.isApiSuccessNoException(refused, data, OKHttpManager.IS_ONLY_RETURN_RES));
        assertFalse(http.isApiSuccessNoException(new JSONObject()));

        // getResultDesc gives the reply's desc when it is non-empty, and the default for an empty
        // desc, an e without desc, or no e at all.
        assertEquals("密码错误", http.getResultDesc(refused, "失败"));
        assertEquals("失败", http.getResultDesc(new JSONObject(answer(1, "", null)), "失败"));
        assertEquals("失败", http.getResultDesc(new JSONObject("{\"e\":{\"code\":1}}"), "失败"));
        assertEquals("失败", http.getResultDesc(new JSONObject(), "失败"));
    }

    /**
     * An unreachable port, a non-JSON page and an unanswered path each give an object without e,
     * which the success check rejects.
     */
    @Test
    public void failedRequestsGiveAnObjectWithoutE() {
        answers.put("page", "<html>not json</html>");
        Map<String, String> none = new HashMap<>();
        JSONObject[] results = {
                http.get("http://localhost:1/login"),
                http.post(BASE + "page", none),
                http.clearPost(BASE + "missing", none)};
        for (JSONObject result : results) {
            assertFalse(result.toString(), result.has("e"));
            assertFalse(http.isApiSuccessNoException(result));
        }
        // The server saw both local requests, so those failures come from the replies, not from
        // requests that were never sent.
        assertTrue(request("page") != null && request("missing") != null);
    }

    @Test
    public void getAndPostAddTheStoredTicketButClearPostDoesNot() {
        PreferenceManager.getInstance().setString("app_ticket", "T9");
        answers.put("g", ok(null));
        Map<String, String> params = new HashMap<>();
        // The space checks that values arrive exactly as they were sent.
        params.put("a", "1 2");
        assertTrue(http.isApiSuccessNoException(http.get(BASE + "g", params)));
        assertEquals("GET", request("g").getMethod());
        assertEquals("1 2", param("g", "a"));
        assertEquals("T9", param("g", "app_ticket"));

        http.post(BASE + "p", params);
        assertEquals("POST", request("p").getMethod());
        assertTrue(request("p").getHeader("Content-Type").startsWith("application/x-www-form-urlencoded"));
        assertEquals("1 2", param("p", "a"));
        assertEquals("T9", param("p", "app_ticket"));
        // Adding the ticket leaves the caller's map unchanged.
        assertEquals(1, params.size());

        http.clearPost(BASE + "c", params);
        assertEquals("1 2", param("c", "a"));
        assertNull(param("c", "app_ticket"));

        // A caller's own app_ticket wins over the stored one.
        params.put("app_ticket", "own");
        http.post(BASE + "q", params);
        assertEquals("own", param("q", "app_ticket"));
    }
}
