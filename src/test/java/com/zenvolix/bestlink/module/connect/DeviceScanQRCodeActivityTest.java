/*
 * Checks how the device-binding scanner routes a scanned code. Setup loads two models and two
 * device units into the server, then opens the scanner the way the add-device list's scan button
 * does. Tests feed decoded text straight to barcodeResult, so no camera runs. A MAC and an "IMEI:"
 * code must each start AddNewDeviceActivity with the matching device in extra arg2. Plain text
 * must show an error dialog and start nothing.
 */
package com.zenvolix.bestlink.module.connect;

import static com.zenvolix.bestlink.AppTestKit.firstFragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.zenvolix.bestlink.AppTestKit;
import com.zenvolix.bestlink.R;
import com.zenvolix.bestlink.basic.AlertDialog;
import com.zenvolix.bestlink.entity.PlatformSupportDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** A code scanned to bind a device is routed by what it holds: a watch's MAC or IMEI opens its connect screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanQRCodeActivityTest {
    private AppTestKit kit;
    private DeviceScanQRCodeActivity activity;

    @Before
    public void setUp() throws Exception {
        kit = new AppTestKit();
        kit.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Each media source is given a 150 ms duration with no preparation delay, so the beep can
        // be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(150, 0)); // the scanner's beep plays
        kit.server.load("devices", "[{\"duid\":\"g1-duid\",\"product\":\"bestlink-g\",\"deviceAlias\":\"G1\",\"protocolMode\":1},"
                + "{\"duid\":\"f1-duid\",\"product\":\"bestlink-f\",\"deviceAlias\":\"F1\",\"protocolMode\":2}]");
        // Each unit links a uuid, either a MAC or an IMEI, to a model through deviceAlias, and
        // carries the name the device gets.
        kit.server.load("deviceUnits", "[{\"uuid\":\"D4:3A:2C:00:00:07\",\"deviceAlias\":\"G1\",\"deviceName\":\"BestLink G1\"},"
                + "{\"uuid\":\"860000000000033\",\"deviceAlias\":\"F1\",\"deviceName\":\"BestLink F1\"}]");
        // Opened from the scan button of the add-device list.
        AddNewDeviceActivity add = Robolectric.buildActivity(AddNewDeviceActivity.class).setup().get();
        add.findViewById(R.id.collapseAppBarRightButton).performClick();
        // The scanner is built from the intent the scan button started, so it has the same extras.
        Intent scan = shadowOf(add).getNextStartedActivity();
        activity = Robolectric.buildActivity(DeviceScanQRCodeActivity.class, scan).setup().get();
    }

    @After
    public void tearDown() {
        kit.stop();
    }

    @Test
    public void macCodeOpensTheWatchConnectScreen() throws Exception {
        PlatformSupportDevice device = scanAndConnect("D4:3A:2C:00:00:07");
        assertEquals("bestlink-g", device.getProduct());
        assertEquals("D4:3A:2C:00:00:07", device.getMac());
        // The loaded data has no password, so "0000" comes from the app.
        assertEquals("0000", device.getPassword());
        assertEquals("g1-duid", device.getDeviceDuid());
    }

    @Test
    public void imeiCodeOpensThe4gWatchPairScreen() throws Exception {
        // The "IMEI:" prefix is stripped, and the device keeps only the digits.
        PlatformSupportDevice device = scanAndConnect("IMEI:860000000000033");
        assertEquals("bestlink-f", device.getProduct());
        assertEquals("860000000000033", device.getImei());
        assertNull(device.getMac());
        assertEquals("BestLink F1", device.getName());
    }

    @Test
    public void unsupportedCodeIsRefused() throws Exception {
        // Only the decoded text is set, and the raw bytes, points and source data are null.
        activity.barcodeResult(new BarcodeResult(new Result("hello watch", null, null, BarcodeFormat.QR_CODE), null));
        AppTestKit.await("error dialog", () -> firstFragment(activity, AlertDialog.class) != null);
        assertEquals(activity.getString(R.string.code_not_supported),
                ((TextView) firstFragment(activity, AlertDialog.class).requireView().findViewById(R.id.message)).getText().toString());
        // A null intent means no screen was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Hands the scanner a decoded code; returns the device of the connect screen it opens. */
    private PlatformSupportDevice scanAndConnect(String code) throws Exception {
        activity.barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
        // A one-slot array lets the lambda store the intent. It must be kept on the first hit
        // because getNextStartedActivity removes it from Robolectric's queue.
        Intent[] next = new Intent[1];
        AppTestKit.await("connect screen", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(AddNewDeviceActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0].getParcelableExtra("arg2");
    }
}
