package il.teltatix.smsbridge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The background bridge: while paired, it sends the SMS that the server queued for this device,
 * reports each outcome, and relays the SMS that the phone receives to the server.
 */
public class SmsBridgeService extends Service {
    private static final String CHANNEL_ID = "bridge";
    private static final int NOTIFICATION_ID = 1;
    private static final long PERIOD_SECONDS = 30;

    /** One worker runs every round and every relay of a received SMS, in order. */
    private ScheduledExecutorService worker;

    private final BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
            if (parts == null || parts.length == 0) {
                return;
            }
            StringBuilder body = new StringBuilder();
            for (SmsMessage part : parts) {
                body.append(part.getMessageBody());
            }
            String from = parts[0].getOriginatingAddress();
            worker.execute(() -> {
                try {
                    BridgeApiClient.inbound(SmsBridgeService.this, from, body.toString());
                } catch (Exception e) {
                    BridgeApiClient.log("inbound SMS relay failed", e);
                }
            });
        }
    };

    static void start(Context ctx) {
        ctx.startForegroundService(new Intent(ctx, SmsBridgeService.class));
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, SmsBridgeService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "גשר SMS", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("גשר SMS פעיל")
                .setContentText("הודעות נשלחות ומתקבלות דרך המכשיר")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        if (!BridgePrefs.isPaired(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (worker == null) {
            worker = Executors.newSingleThreadScheduledExecutor();
            worker.scheduleWithFixedDelay(this::syncRound, 0, PERIOD_SECONDS, TimeUnit.SECONDS);
            registerReceiver(smsReceiver, new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), RECEIVER_EXPORTED);
        }
        return START_STICKY;
    }

    /** A heartbeat, then each queued message is sent as SMS and its outcome reported. */
    private void syncRound() {
        if (!BridgePrefs.isPaired(this)) {
            return;
        }
        try {
            BridgeApiClient.heartbeat(this, BridgePrefs.phoneE164(this), null);
            BridgePrefs.touchHeartbeat(this);
            // SmsManager is a system service from API 31; older versions have only the default one.
            SmsManager sms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? getSystemService(SmsManager.class) : SmsManager.getDefault();
            for (JSONObject message : BridgeApiClient.outbox(this)) {
                String error = null;
                try {
                    sms.sendMultipartTextMessage(message.getString("phone"), null,
                            sms.divideMessage(message.getString("body")), null, null);
                } catch (Exception e) {
                    error = String.valueOf(e.getMessage());
                }
                BridgeApiClient.reportOutcome(this, message.getLong("id"), error == null ? "sent" : "failed", error);
            }
            BridgePrefs.setStatus(this, "online", "");
        } catch (Exception e) {
            BridgeApiClient.log("sync round failed", e);
            BridgePrefs.setStatus(this, "error", e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        if (worker != null) {
            worker.shutdownNow();
            unregisterReceiver(smsReceiver);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
