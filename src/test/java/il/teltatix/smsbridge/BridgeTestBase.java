package il.teltatix.smsbridge;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import il.teltatix.stub.AgencyServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the stand-in agency server and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTestBase {
    protected AgencyServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new AgencyServer(0);
        app = RuntimeEnvironment.getApplication();
        BridgePrefs.get(app).edit().putString("base_url", server.baseUrl()).commit();
    }

    /** Stops the server, then lets the calls that the app still has in flight end within this test. */
    @After
    public void stopServer() throws InterruptedException {
        server.stop();
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the main looper until the condition holds, for up to 10 seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Launches MainActivity and pairs it with a code typed into the pair panel. */
    protected ActivityController<MainActivity> launchPaired() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        type(activity, R.id.tokenInput, server.issueCode(""));
        click(activity, R.id.btnPair);
        waitFor(() -> shown(activity, R.id.panelInbox));
        return controller;
    }

    /** Starts a chat with the phone from the inbox and waits for its thread. */
    protected static void openNewChat(MainActivity activity, String phone) throws InterruptedException {
        type(activity, R.id.newChatPhone, phone);
        click(activity, R.id.btnNewChat);
        waitFor(() -> shown(activity, R.id.panelThread));
    }

    protected static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static void type(MainActivity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static View row(MainActivity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    protected static int count(MainActivity activity, int listId) {
        return ((ListView) activity.findViewById(listId)).getAdapter().getCount();
    }

    protected static boolean shown(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void chooseInboxMenuItem(MainActivity activity, int which) {
        click(activity, R.id.btnInboxMenu);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(which);
    }
}
