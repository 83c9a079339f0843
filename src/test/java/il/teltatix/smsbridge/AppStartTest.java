package il.teltatix.smsbridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class AppStartTest extends BridgeTestBase {
    private static final String[] SMS_PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void unpairedStartShowsPairPanelWithSavedElseSimElseNoNumber() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("0527654321");
        MainActivity activity = launch();
        assertTrue(shown(activity, R.id.panelPair));
        assertEquals("לא מחובר", text(activity, R.id.statusText));
        assertEquals("קו: —\nהרשאות SMS: חסרות\nסוללה: לא מוחרג", text(activity, R.id.detailText));
        assertEquals("", text(activity, R.id.phoneInput));

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("0527654321", text(launch(), R.id.phoneInput));

        BridgePrefs.setPhone(app, "0501112222");
        activity = launch();
        assertEquals("0501112222", text(activity, R.id.phoneInput));
        assertTrue(text(activity, R.id.detailText).startsWith("קו: 0501112222\n"));
    }

    @Test
    public void smsPermissionsAreRequestedTogetherUntilAllGranted() {
        MainActivity activity = launch();
        click(activity, R.id.btnPermissions);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(SMS_PERMISSIONS, request.requestedPermissions);

        shadowOf(app).grantPermissions(SMS_PERMISSIONS);
        activity = launch();
        click(activity, R.id.btnPermissions);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals("כל ההרשאות כבר ניתנו", ShadowToast.getTextOfLatestToast());
        assertTrue(text(activity, R.id.detailText).contains("הרשאות SMS: OK"));
    }

    @Test
    public void batteryExemptionOpensSystemRequestUnlessExempt() {
        MainActivity activity = launch();
        click(activity, R.id.btnBattery);
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.getAction());
        assertEquals("package:il.teltatix.smsbridge", request.getDataString());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        click(activity, R.id.btnBattery);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("כבר מוחרג מאופטימיזציית סוללה", ShadowToast.getTextOfLatestToast());
    }
}
