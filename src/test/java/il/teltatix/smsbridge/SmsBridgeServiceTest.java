package il.teltatix.smsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@Config(shadows = SmsBridgeServiceTest.SplittingSmsManager.class)
public class SmsBridgeServiceTest extends BridgeTestBase {

    /** Robolectric's SmsManager has no SMS service to divide a message with: one part each here. */
    @Implements(SmsManager.class)
    public static class SplittingSmsManager extends ShadowSmsManager {
        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            return new ArrayList<>(List.of(text));
        }
    }

    private ServiceController<SmsBridgeService> running;

    /** Runs the service from the last start that the app asked for. */
    private ServiceController<SmsBridgeService> startServiceAsApp() {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(SmsBridgeService.class.getName(), start.getComponent().getClassName());
        running = Robolectric.buildService(SmsBridgeService.class, start).create().startCommand(0, 1);
        return running;
    }

    @After
    public void destroyService() {
        if (running != null) {
            running.destroy();
        }
    }

    /** A GSM SMS-DELIVER PDU from an international number, with a UCS-2 body. */
    private static byte[] deliverPdu(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        String digits = from.replace("+", "");
        pdu.writeBytes(new byte[]{0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[]{0x00, 0x08, 0x62, 0x21, 0x51, 0x21, 0x43, 0x65, 0x00, (byte) text.length});
        pdu.writeBytes(text);
        return pdu.toByteArray();
    }

    @Test
    public void menuStartsServiceWhilePaired() throws Exception {
        MainActivity activity = launchPaired().get();
        shadowOf(app).clearStartedServices();
        chooseInboxMenuItem(activity, 2);
        assertEquals("השירות הופעל", ShadowToast.getTextOfLatestToast());
        assertEquals(SmsBridgeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void queuedMessageIsSentAsSmsAndShowsSent() throws Exception {
        ActivityController<MainActivity> controller = launchPaired();
        MainActivity activity = controller.get();
        openNewChat(activity, "0541112233");
        type(activity, R.id.composeInput, "hello");
        click(activity, R.id.btnSend);
        waitFor(() -> "בתור לשליחה מהמכשיר".equals(ShadowToast.getTextOfLatestToast()));

        SmsBridgeService service = startServiceAsApp().get();
        ShadowSmsManager sms = shadowOf(service.getSystemService(SmsManager.class));
        waitFor(() -> sms.getLastSentMultipartTextMessageParams() != null);
        assertEquals("+972541112233", sms.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("hello", String.join("", sms.getLastSentMultipartTextMessageParams().getParts()));

        waitFor(() -> {
            controller.pause().resume();
            return text(row(activity, R.id.messageList, 0), R.id.bubbleMeta).matches("[-\\d :]+");
        });
    }

    @Test
    public void receivedSmsAppearsInInboxAsUnreadIncoming() throws Exception {
        MainActivity activity = launchPaired().get();
        startServiceAsApp();
        Intent received = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{
                        deliverPdu("+972529998877", "שלום, "), deliverPdu("+972529998877", "מה נשמע?")});
        app.sendBroadcast(received);
        waitFor(() -> {
            click(activity, R.id.btnRefreshInbox);
            return count(activity, R.id.conversationList) == 1;
        });
        View row = row(activity, R.id.conversationList, 0);
        assertEquals("0529998877", text(row, R.id.rowPhone));
        assertEquals("שלום, מה נשמע?", text(row, R.id.rowPreview));
        assertEquals("1", text(row, R.id.rowUnread));

        ((ListView) activity.findViewById(R.id.conversationList)).performItemClick(row, 0, 0);
        waitFor(() -> count(activity, R.id.messageList) == 1);
        View bubble = row(activity, R.id.messageList, 0).findViewById(R.id.bubbleWrap);
        assertEquals("שלום, מה נשמע?", text(bubble, R.id.bubbleBody));
        assertEquals(Gravity.START, ((FrameLayout.LayoutParams) bubble.getLayoutParams()).gravity);
    }

    @Test
    public void failedRoundShowsSyncFault() throws Exception {
        ActivityController<MainActivity> controller = launchPaired();
        waitFor(() -> "online".equals(BridgePrefs.get(app).getString("last_status", "")));
        controller.pause();
        server.stop();
        startServiceAsApp();
        waitFor(() -> "error".equals(BridgePrefs.get(app).getString("last_status", "")));
        controller.resume();
        assertTrue(text(controller.get(), R.id.inboxStatusText).startsWith("מחובר — תקלה בסנכרון"));
        assertFalse(BridgePrefs.lastError(app).isEmpty());
    }
}
