package com.cyrozo.keeper.utils;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking HTTP calls to the app's server, so callers run them off the main thread. Every answer
 * is the body parsed as JSON; a failed request or a body that is not a JSON object gives an empty
 * object, which has no "e" and so never counts as a success.
 */
public class OKHttpManager {
    /**
     * Flag for isApiSuccessNoException: only answer, without logging a failure.
     */
    public static final int IS_ONLY_RETURN_RES = 1;
    private static final String TICKET_KEY = "app_ticket";

    private static OKHttpManager instance = null;
    /**
     * One client for every call, so connections and the connection pool are shared.
     */
    private OkHttpClient client;

    private OKHttpManager() {
        client = new OkHttpClient();
    }

    public synchronized static OKHttpManager getInstance() {
        if (instance == null) {
            instance = new OKHttpManager();
        }
        return instance;
    }

    public JSONObject get(String url) {
        // An empty map, so only the app_ticket is sent, when one is stored.
        return get(url, new HashMap<String, String>());
    }

    /**
     * The params go in the query string, with the stored app_ticket added when they lack one.
     */
    public JSONObject get(String url, Map<String, String> params) {
        // HttpUrl.get throws IllegalArgumentException on a malformed url, and that does not become
        // the empty object.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> param : withTicket(params).entrySet()) {
            // addQueryParameter encodes keys and values itself, so pass them unencoded.
            builder.addQueryParameter(param.getKey(), param.getValue());
        }
        Request request = new Request.Builder().url(builder.build()).build();
        return execute(request);
    }

    /**
     * A form post of the params, with the stored app_ticket added when they lack one.
     */
    public JSONObject post(String url, Map<String, String> params) {
        return clearPost(url, withTicket(params));
    }

    /**
     * A form post of exactly the params given.
     */
    public JSONObject clearPost(String url, Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            // add form-encodes the key and value; a null key or value throws.
            builder.add(param.getKey(), param.getValue());
        }
        // url(String) also throws on a malformed url, outside the empty-object rule.
        Request request = new Request.Builder().url(url).post(builder.build()).build();
        return execute(request);
    }

    public boolean isApiSuccessNoException(JSONObject result) {
        return isApiSuccessNoException(result, new HashSet<String>());
    }

    public boolean isApiSuccessNoException(JSONObject result, Set<String> mustContainKeys) {
        // Flag 0 means a failure is logged.
        return isApiSuccessNoException(result, mustContainKeys, 0);
    }

    /**
     * True when e.code is 0 and every key asked for is a top-level key of the result. Unless the
     * flag is IS_ONLY_RETURN_RES, a failure is also logged with its desc.
     */
    public boolean isApiSuccessNoException(JSONObject result, Set<String> mustContainKeys, int flag) {
        boolean success;
        try {
            // A missing e, an e that is not an object or a code that is not a number all end up in
            // the catch as failure. getInt also accepts the string "0".
            success = result.getJSONObject("e").getInt("code") == 0;
        } catch (JSONException e) {
            success = false;
        }

        if (success) {
            // Looked at only after e.code passes; an empty set adds no condition.
            for (String key : mustContainKeys) {
                // has() is true even when the key holds JSON null.
                if (!result.has(key)) {
                    success = false;
                    break;
                }
            }
        }

        if (!success && flag != IS_ONLY_RETURN_RES) {
            Log.e("miller", "api failed, desc = " + getResultDesc(result, "") + ", result = " + result.toString());
        }
        return success;
    }

    /**
     * e.desc when the result carries a non-empty one, else the default.
     */
    public String getResultDesc(JSONObject result, String defaultDesc) {
        String desc = defaultDesc;
        JSONObject e = result.optJSONObject("e");
        // optString gives "" for a missing desc, so missing and empty both fall back to the
        // default.
        if (e != null && !e.optString("desc").isEmpty()) {
            desc = e.optString("desc");
        }
        return desc;
    }

    /**
     * Blocking download to the callback's path/name. The handler hears what=4 with arg1 as the
     * percent done while it goes, what=1 when it is done and what=2 when it fails; a canceled
     * download removes its partial file and sends nothing more.
     */
    public void download(String url, Callback callback) {
        File dir = new File(callback.path);
        // The result is ignored; a directory that cannot be made fails when the file is opened,
        // which reports what=2.
        dir.mkdirs();
        File file = new File(dir, callback.name);

        Request request = new Request.Builder().url(url).build();
        Call call = client.newCall(request);
        // Stored before execute, so setCanceled on another thread can cancel the running call.
        callback.call = call;

        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                // Nothing has been written yet, so a non-2xx answer leaves no file behind.
                callback.handler.sendEmptyMessage(2);
                return;
            }

            ResponseBody body = response.body();
            // -1 when the server sends no length.
            long total = body.contentLength();
            long done = 0;
            // Starts at -1, so the first chunk always reports, even at 0%.
            int lastPercent = -1;
            try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int len;
                // The flag is checked before each read, so a cancel stops at the next chunk;
                // call.cancel() also breaks a read that is waiting, through IOException.
                while (!callback.canceled && (len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    // Without a known length there is no percent to report.
                    if (total > 0) {
                        // Worked out in long: 1,000,000 of 4,000,000 bytes gives 25. Each percent
                        // is sent only once.
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            callback.handler.obtainMessage(4, percent, 0).sendToTarget();
                        }
                    }
                }
            }

            // A cancel seen by the loop ends it normally, so the partial file is removed here.
            if (callback.canceled) {
                file.delete();
            } else {
                // Also sent when the length was unknown, in which case no progress messages came
                // first.
                callback.handler.sendEmptyMessage(1);
            }
        } catch (IOException e) {
            // A cancelled call ends in IOException; the flag tells it apart from a real failure,
            // and nothing is sent.
            if (callback.canceled) {
                file.delete();
            } else {
                Log.e("miller", "download failed, url = " + url, e);
                callback.handler.sendEmptyMessage(2);
            }
        }
    }

    /**
     * The app_ticket is added only when the params lack it and one is stored; the caller's map is
     * left as it was.
     */
    private Map<String, String> withTicket(Map<String, String> params) {
        Map<String, String> all = new HashMap<String, String>(params);
        // PreferenceManager.init must have run, or getInstance() gives null. A missing ticket
        // reads as "", never null.
        String ticket = PreferenceManager.getInstance().getString(TICKET_KEY);
        // A ticket the caller passed, even an empty one, takes the place of the stored one.
        if (!all.containsKey(TICKET_KEY) && !ticket.isEmpty()) {
            all.put(TICKET_KEY, ticket);
        }
        return all;
    }

    private JSONObject execute(Request request) {
        // Starts empty, so every failure path below returns the same empty object.
        JSONObject result = new JSONObject();
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // A body that is a JSON array or not JSON at all throws JSONException and leaves
                // the empty object.
                result = new JSONObject(response.body().string());
            } else {
                // The body of a non-2xx answer is never parsed.
                Log.e("miller", "request failed, code = " + response.code() + ", url = " + request.url());
            }
        } catch (IOException e) {
            Log.e("miller", "request failed, url = " + request.url(), e);
        } catch (JSONException e) {
            Log.e("miller", "response is not json, url = " + request.url());
        }
        return result;
    }

    /**
     * Where a download goes and whom it reports to; setCanceled() stops it.
     */
    public static class Callback {
        private String path;
        private String name;
        private Handler handler;
        /**
         * Volatile because setCanceled runs on one thread and the download loop reads the flag on
         * another.
         */
        private volatile boolean canceled = false;
        private volatile Call call;

        public Callback(String path, String name, Handler handler) {
            this.path = path;
            this.name = name;
            this.handler = handler;
        }

        /**
         * Cancelling the call also ends a read that is waiting on the network.
         */
        public void setCanceled() {
            canceled = true;
            if (call != null) {
                call.cancel();
            }
        }
    }
}
