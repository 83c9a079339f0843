package il.teltatix.smsbridge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The bridge's stored state: the line number, the pairing with the agency's server and the last
 * sync status.
 */
public final class BridgePrefs {
    private static final String DEFAULT_BASE_URL = "https://sms.teltatix.co.il";

    private BridgePrefs() {
    }

    static SharedPreferences get(Context ctx) {
        return ctx.getSharedPreferences("bridge", Context.MODE_PRIVATE);
    }

    static String phoneE164(Context ctx) {
        return get(ctx).getString("phone_e164", "");
    }

    static void setPhone(Context ctx, String phone) {
        get(ctx).edit().putString("phone_e164", phone).apply();
    }

    static String deviceToken(Context ctx) {
        return get(ctx).getString("device_token", "");
    }

    static boolean isPaired(Context ctx) {
        return !deviceToken(ctx).isEmpty();
    }

    /** The server that requests go to; the "base_url" setting overrides the default. */
    static String baseUrl(Context ctx) {
        return get(ctx).getString("base_url", DEFAULT_BASE_URL);
    }

    /** A null baseUrl keeps the server that the pairing was made with. */
    static void savePairing(Context ctx, String deviceToken, String agencyId, String baseUrl) {
        SharedPreferences.Editor editor = get(ctx).edit()
                .putString("device_token", deviceToken)
                .putString("agency_id", agencyId)
                .putString("last_status", "paired")
                .remove("last_error");
        if (baseUrl != null) {
            editor.putString("base_url", baseUrl);
        }
        editor.apply();
    }

    static void setStatus(Context ctx, String status, String error) {
        get(ctx).edit().putString("last_status", status).putString("last_error", error).apply();
    }

    static String lastError(Context ctx) {
        return get(ctx).getString("last_error", "");
    }

    static void touchHeartbeat(Context ctx) {
        get(ctx).edit().putLong("last_heartbeat", System.currentTimeMillis()).apply();
    }

    /** Drops the pairing and its status; the line number stays. */
    static void clearPairing(Context ctx) {
        get(ctx).edit()
                .remove("device_token")
                .remove("agency_id")
                .remove("last_status")
                .remove("last_error")
                .remove("last_heartbeat")
                .apply();
    }
}
