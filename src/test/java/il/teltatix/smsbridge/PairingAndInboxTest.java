package il.teltatix.smsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PairingAndInboxTest extends BridgeTestBase {

    @Test
    public void pairWithTypedLinkOpensInboxWithServerPhone() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btnPair);
        assertEquals("חסר קוד חיבור", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.tokenInput, "NOSUCHCODE");
        click(activity, R.id.btnPair);
        waitFor(() -> text(activity, R.id.detailText).contains("Unknown or used pairing code"));
        assertTrue(shown(activity, R.id.panelPair));
        assertFalse(BridgePrefs.isPaired(app));

        type(activity, R.id.phoneInput, "0500000000");
        type(activity, R.id.tokenInput, "https://agency.example/pair?token=" + server.issueCode("+972521234567"));
        click(activity, R.id.btnPair);
        waitFor(() -> shown(activity, R.id.panelInbox));
        assertEquals("מחובר · +972521234567", text(activity, R.id.inboxStatusText).replace(" · חסרות הרשאות", ""));
        assertEquals("+972521234567", text(activity, R.id.phoneInput));
    }

    @Test
    public void pairingTokenIsTakenFromCodeLinkOrJson() {
        assertEquals("AB12", MainActivity.extractPairToken(" AB12 "));
        assertEquals("AB12", MainActivity.extractPairToken("fluxsms://pair?token=AB12"));
        assertEquals("AB12", MainActivity.extractPairToken("{\"token\":\"AB12\"}"));
        assertEquals("AB12", MainActivity.extractPairToken("{\"deepLink\":\"fluxsms://pair?token=AB12\"}"));
        assertEquals("{\"x\":1}", MainActivity.extractPairToken("{\"x\":1}"));
        assertEquals("", MainActivity.extractPairToken("  "));
    }

    @Test
    public void fluxsmsLinkPairsAfterConfirmationWithWordingForRepairing() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("fluxsms://pair?token=" + server.issueCode("")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        MainActivity activity = controller.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("לחבר את המכשיר עם הקוד שהתקבל בקישור?", shadowOf(dialog).getMessage().toString());
        assertFalse(BridgePrefs.isPaired(app));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shown(activity, R.id.panelInbox));
        String firstToken = BridgePrefs.deviceToken(app);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("fluxsms://pair?token=" + server.issueCode(""))));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("המכשיר כבר מחובר. לחבר אותו מחדש עם הקוד שהתקבל בקישור?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !BridgePrefs.deviceToken(app).equals(firstToken));
        assertTrue(shown(activity, R.id.panelInbox));
    }

    @Test
    public void inboxListsConversationsAndShowsEmptyAndErrors() throws Exception {
        MainActivity activity = launchPaired().get();
        waitFor(() -> shown(activity, R.id.inboxEmptyText));

        server.nameClient("0521234567", "dana levi");
        BridgeApiClient.inbound(app, "+972531112233", "שלום");
        click(activity, R.id.btnRefreshInbox);
        waitFor(() -> count(activity, R.id.conversationList) == 2);
        assertFalse(shown(activity, R.id.inboxEmptyText));
        View newest = row(activity, R.id.conversationList, 0);
        assertEquals("0531112233", text(newest, R.id.rowTitle));
        assertEquals("0531112233", text(newest, R.id.rowPhone));
        assertEquals("שלום", text(newest, R.id.rowPreview));
        assertEquals("33", text(newest, R.id.rowAvatar));
        assertEquals("1", text(newest, R.id.rowUnread));
        View named = row(activity, R.id.conversationList, 1);
        assertEquals("dana levi", text(named, R.id.rowTitle));
        assertEquals("DL", text(named, R.id.rowAvatar));
        assertEquals(View.GONE, named.findViewById(R.id.rowUnread).getVisibility());

        server.stop();
        click(activity, R.id.btnRefreshInbox);
        waitFor(() -> shown(activity, R.id.inboxErrorText));
        assertTrue(text(activity, R.id.inboxStatusText).startsWith("מחובר — תקלה בסנכרון"));
    }

    @Test
    public void threadShowsBubblesAndReturnsToInbox() throws Exception {
        MainActivity activity = launchPaired().get();
        BridgeApiClient.inbound(app, "0531112233", "incoming");
        long id = BridgeApiClient.conversations(app).get(0).getLong("id");
        BridgeApiClient.sendMessage(app, id, "outgoing");
        click(activity, R.id.btnRefreshInbox);
        waitFor(() -> count(activity, R.id.conversationList) == 1);

        ListView list = activity.findViewById(R.id.conversationList);
        list.performItemClick(row(activity, R.id.conversationList, 0), 0, id);
        waitFor(() -> count(activity, R.id.messageList) == 2);
        assertTrue(shown(activity, R.id.panelThread));
        assertEquals("0531112233", text(activity, R.id.threadTitle));
        View in = row(activity, R.id.messageList, 0);
        View out = row(activity, R.id.messageList, 1);
        assertEquals("incoming", text(in, R.id.bubbleBody));
        assertFalse(text(in, R.id.bubbleMeta).contains("received"));
        assertTrue(text(out, R.id.bubbleMeta).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d · queued"));
        int inGravity = ((FrameLayout.LayoutParams) in.findViewById(R.id.bubbleWrap).getLayoutParams()).gravity;
        int outGravity = ((FrameLayout.LayoutParams) out.findViewById(R.id.bubbleWrap).getLayoutParams()).gravity;
        assertNotEquals(inGravity, outGravity);
        assertEquals(Gravity.END, outGravity);

        click(activity, R.id.btnBackThread);
        assertTrue(shown(activity, R.id.panelInbox));
        list.performItemClick(row(activity, R.id.conversationList, 0), 0, id);
        activity.onBackPressed();
        assertTrue(shown(activity, R.id.panelInbox));
        assertFalse(shown(activity, R.id.panelThread));
    }

    @Test
    public void newChatOpensThreadAndInboxListsIt() throws Exception {
        MainActivity activity = launchPaired().get();
        click(activity, R.id.btnNewChat);
        assertEquals("נא להזין מספר טלפון", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.newChatPhone, "054-111-2233");
        click(activity, R.id.btnNewChat);
        waitFor(() -> shown(activity, R.id.panelThread));
        assertEquals("0541112233", text(activity, R.id.threadSubtitle));
        click(activity, R.id.btnBackThread);
        waitFor(() -> count(activity, R.id.conversationList) == 1);
        assertEquals("0541112233", text(row(activity, R.id.conversationList, 0), R.id.rowPhone));
    }

    @Test
    public void sendQueuesMessageInThread() throws Exception {
        MainActivity activity = launchPaired().get();
        BridgeApiClient.createConversation(app, "0529998877");
        openNewChat(activity, "0541112233");
        click(activity, R.id.btnSend);
        assertEquals("נא להזין תוכן הודעה", ShadowToast.getTextOfLatestToast());

        type(activity, R.id.composeInput, "מה שלומך?");
        click(activity, R.id.btnSend);
        waitFor(() -> count(activity, R.id.messageList) == 1);
        assertEquals("בתור לשליחה מהמכשיר", ShadowToast.getTextOfLatestToast());
        assertEquals("מה שלומך?", text(row(activity, R.id.messageList, 0), R.id.bubbleBody));
        assertTrue(text(row(activity, R.id.messageList, 0), R.id.bubbleMeta).endsWith("queued"));
        assertEquals("", text(activity, R.id.composeInput));

        // A send that ends after the user has opened another thread leaves that thread's draft.
        type(activity, R.id.composeInput, "שוב");
        click(activity, R.id.btnSend);
        click(activity, R.id.btnBackThread);
        int other = text(row(activity, R.id.conversationList, 0), R.id.rowPhone).equals("0529998877") ? 0 : 1;
        ListView list = activity.findViewById(R.id.conversationList);
        list.performItemClick(row(activity, R.id.conversationList, other), other, 0);
        type(activity, R.id.composeInput, "טיוטה");
        waitFor(() -> activity.findViewById(R.id.btnSend).isEnabled());
        assertEquals("0529998877", text(activity, R.id.threadSubtitle));
        assertEquals("טיוטה", text(activity, R.id.composeInput));
    }

    @Test
    public void unpairReturnsToPairPanelAndStopsService() throws Exception {
        MainActivity activity = launchPaired().get();
        chooseInboxMenuItem(activity, 3);
        assertTrue(shown(activity, R.id.panelPair));
        assertEquals("לא מחובר", text(activity, R.id.statusText));
        assertEquals("נותק מקומית", ShadowToast.getTextOfLatestToast());
        assertEquals(SmsBridgeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        try {
            BridgeApiClient.conversations(app);
            throw new AssertionError("a call went through unpaired");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("Not paired"));
        }
    }
}
