package com.cyrozo.keeper.tools;

import android.content.Context;
import android.webkit.WebView;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * Makes a page's analytics calls. A page asks for one by opening a URL of the form
 * umeng:&lt;function&gt;?&lt;params&gt;:
 * <ul>
 * <li>umeng:onEvent?event_id=E, umeng:onEvent?event_id=E&amp;label=L, or
 * umeng:onEvent?event_id=E&amp;k1=v1&amp;k2=v2 (every param but event_id goes into the attribute
 * map, unless label is the only one);</li>
 * <li>umeng:onPageStart?page=P and umeng:onPageEnd?page=P.</li>
 * </ul>
 * Any other URL is left alone. The URL arrives already decoded.
 */
public class UMHybrid {
    private static final String SCHEME = "umeng:";
    private static UMHybrid instance = null;
    private Context context;

    private UMHybrid() {
    }

    /**
     * The application context of the latest caller is the one the calls are made with.
     */
    public synchronized static UMHybrid getInstance(Context context) {
        if (instance == null) {
            instance = new UMHybrid();
        }
        // The application context, so the shared instance never holds on to an activity.
        instance.context = context.getApplicationContext();
        return instance;
    }

    public void execute(String url, WebView webView) {
        // url must not be null.
        if (!url.startsWith(SCHEME)) {
            return;
        }

        String call = url.substring(SCHEME.length());
        String function = call;
        HashMap<String, String> params = new HashMap<String, String>();
        // Without '?', the whole rest is the function name and params stay empty.
        int query = call.indexOf('?');
        if (query >= 0) {
            function = call.substring(0, query);
            for (String pair : call.substring(query + 1).split("&")) {
                int equals = pair.indexOf('=');
                // Pairs with no '=' or an empty key are dropped; a value may be empty, and a
                // repeated key keeps its last value.
                if (equals > 0) {
                    // Only the first '=' splits, so "a=b=c" maps a to "b=c".
                    params.put(pair.substring(0, equals), pair.substring(equals + 1));
                }
            }
        }

        switch (function) {
            case "onEvent":
                onEvent(params);
                break;
            case "onPageStart":
                if (params.get("page") != null) {
                    MobclickAgent.onPageStart(params.get("page"));
                }
                break;
            case "onPageEnd":
                if (params.get("page") != null) {
                    MobclickAgent.onPageEnd(params.get("page"));
                }
                break;
            default:
                break;
        }
    }

    private void onEvent(HashMap<String, String> params) {
        // Removed rather than read, so event_id is never sent as an attribute and the size checks
        // below count only the other params.
        String eventId = params.remove("event_id");
        if (eventId == null || eventId.isEmpty()) {
            return;
        }

        if (params.isEmpty()) {
            MobclickAgent.onEvent(context, eventId);
        } else if (params.size() == 1 && params.containsKey("label")) {
            MobclickAgent.onEvent(context, eventId, params.get("label"));
        } else {
            MobclickAgent.onEvent(context, eventId, params);
        }
    }
}
