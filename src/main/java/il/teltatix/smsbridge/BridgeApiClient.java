package il.teltatix.smsbridge;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Blocking JSON calls to the agency's server. After pairing, every call carries the device token.
 * A non-2xx answer throws an Exception with the server's error text.
 */
public final class BridgeApiClient {
    private static final String TAG = "SmsBridge";

    private BridgeApiClient() {
    }

    static JSONObject pair(Context ctx, String token, String deviceName) throws Exception {
        return call(ctx, "POST", "/api/pair", new JSONObject().put("token", token).put("deviceName", deviceName));
    }

    /** extra, when not null, adds its fields to the heartbeat. */
    static void heartbeat(Context ctx, String phone, JSONObject extra) throws Exception {
        call(ctx, "POST", "/api/heartbeat", (extra == null ? new JSONObject() : extra).put("phone", phone));
    }

    static List<JSONObject> conversations(Context ctx) throws Exception {
        return list(call(ctx, "GET", "/api/conversations", null), "conversations");
    }

    static List<JSONObject> messages(Context ctx, long conversationId) throws Exception {
        return list(call(ctx, "GET", "/api/conversations/" + conversationId + "/messages", null), "messages");
    }

    static JSONObject createConversation(Context ctx, String phone) throws Exception {
        return call(ctx, "POST", "/api/conversations", new JSONObject().put("phone", phone));
    }

    static JSONObject sendMessage(Context ctx, long conversationId, String body) throws Exception {
        return call(ctx, "POST", "/api/conversations/" + conversationId + "/messages", new JSONObject().put("body", body));
    }

    /** Messages queued on the server for this device to send: id, phone, body. */
    static List<JSONObject> outbox(Context ctx) throws Exception {
        return list(call(ctx, "GET", "/api/outbox", null), "messages");
    }

    /** Reports the outcome of sending a queued message: "sent" or "failed". */
    static void reportOutcome(Context ctx, long messageId, String status, String error) throws Exception {
        call(ctx, "POST", "/api/outbox/" + messageId, new JSONObject().put("status", status).put("error", error));
    }

    /** An SMS that the phone received. */
    static void inbound(Context ctx, String from, String body) throws Exception {
        call(ctx, "POST", "/api/inbound", new JSONObject().put("from", from).put("body", body));
    }

    static void log(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    private static JSONObject call(Context ctx, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BridgePrefs.baseUrl(ctx) + path).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Accept", "application/json");
            String deviceToken = BridgePrefs.deviceToken(ctx);
            if (!deviceToken.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + deviceToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            boolean ok = code >= 200 && code < 300;
            String text = read(ok ? conn.getInputStream() : conn.getErrorStream());
            JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
            if (!ok) {
                throw new Exception(json.optString("error", ""));
            }
            return json;
        } finally {
            conn.disconnect();
        }
    }

    private static String read(InputStream in) throws Exception {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = stream.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            return buf.toString("UTF-8");
        }
    }

    private static List<JSONObject> list(JSONObject json, String key) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray arr = json.optJSONArray(key);
        for (int i = 0; arr != null && i < arr.length(); i++) {
            rows.add(arr.getJSONObject(i));
        }
        return rows;
    }
}
