package il.teltatix.smsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScanPairingTest extends BridgeTestBase {
    @After
    public void takeCodeAway() {
        GmsBarcodeScanning.holdUp(null);
    }

    @Test
    public void scannedLinkPairsAtOnceAndFailedOrBlankScansDoNot() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(activity, R.id.btnScan);
        assertEquals("סריקה נכשלה", ShadowToast.getTextOfLatestToast());

        GmsBarcodeScanning.holdUp("   ");
        click(activity, R.id.btnScan);
        assertEquals("", text(activity, R.id.tokenInput));
        assertFalse(BridgePrefs.isPaired(app));

        GmsBarcodeScanning.holdUp("fluxsms://pair?token=" + server.issueCode(""));
        click(activity, R.id.btnScan);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        waitFor(() -> shown(activity, R.id.panelInbox));
        assertTrue(BridgePrefs.isPaired(app));
    }
}
