/*
 * Drives DefaultOTAActivity through a firmware update of a connected BleDeviceStandIn and through
 * each failure dialog, then calls OTAClient directly. Before each test, setUp resets OTAUpdate,
 * writes a version-4 image of 200 bytes to ota.bin in the app's files folder, starts the service
 * and powers on the device. Tests connect the device, open the screen, and run main-looper tasks
 * one at a time until a dialog appears. They then check the dialog text and the device's stored
 * image, control-point log and mode.
 */
package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.symezo.app.bluetoothlehelper.stubs.AndroidStandIn;
import com.symezo.app.bluetoothlehelper.stubs.BleDeviceStandIn;
import com.symezo.app.bluetoothlehelper.stubs.GattStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattStandIn.class)
public class DefaultOTAActivityTest {
    /**
     * Filled in setUp and compared with the image the device ends up storing.
     */
    private final byte[] mFirmware = new byte[200];
    private BluetoothLEService mService;
    private BleDeviceStandIn mDevice;

    @Before
    public void setUp() throws Exception {
        // Clears OTAUpdate state left by earlier tests before the next line fetches an instance.
        OTAUpdateTest.resetOTAUpdate();
        // A bare Activity serves as the context; BIN matches the ota.bin file written below.
        OTAUpdate.getInstance(Robolectric.buildActivity(Activity.class).get()).setUpdateType(OTAUpdate.OTAUpdateType.BIN);
        Arrays.fill(mFirmware, (byte) 0x5A);
        install(BleDeviceStandIn.image(4, mFirmware));
        mService = AndroidStandIn.startBluetoothLEService();
        mDevice = new BleDeviceStandIn("Band", "0A:1B:2C:3D:4E:5F", "0A:1B:2C:3D:4E:60", 3, 1, 80).powerOn();
    }

    /** The image OTAUpdate downloaded. */
    private static void install(byte[] image) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota.bin").toPath(), image);
    }

    /**
     * No callback is attached; idling lets the connection and service discovery finish before the
     * screen opens.
     */
    private Peripheral connect(BleDeviceStandIn device) {
        Peripheral peripheral = mService.connect(device.getAddress());
        BluetoothLEServiceTest.idle();
        return peripheral;
    }

    private static DefaultOTAActivity open() {
        return Robolectric.buildActivity(DefaultOTAActivity.class, intent()).setup().get();
    }

    private static Intent intent() {
        // The screen shows these extras as the current and latest versions.
        return new Intent(RuntimeEnvironment.getApplication(), DefaultOTAActivity.class)
                .putExtra("current version", 3).putExtra("latest version", 4);
    }

    private static AlertDialog runUntilDialog() {
        // runOneTask also moves the clock to the next task's time, so delayed timeouts fire; if no
        // dialog appears within 5000 tasks, null is returned and the caller's assertion fails.
        for (int i = 0; i < 5000 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog) {
        return shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void opensWithTheVersionsFromItsExtras() {
        // Only created, so nothing has run: the loading view shows and the update content is
        // hidden.
        DefaultOTAActivity activity = Robolectric.buildActivity(DefaultOTAActivity.class, intent()).create().get();

        assertEquals("Firmware update", activity.getTitle().toString());
        assertEquals("Current version: 3", ((TextView) activity.findViewById(R.id.currentVersion)).getText().toString());
        assertEquals("Latest version: 4", ((TextView) activity.findViewById(R.id.latestVersion)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.updateContent).getVisibility());
    }

    @Test
    public void updatesTheConnectedDeviceThroughUpdateModeToTheSuccessDialog() {
        connect(mDevice);
        DefaultOTAActivity screen = open();
        AlertDialog dialog = runUntilDialog();

        assertArrayEquals(mFirmware, mDevice.getImage());
        // A successful update sends start, receive image, validate and activate-with-reset, in
        // that order.
        assertEquals(Arrays.asList(OTAClient.OPCODE_DFU_START_DFU, OTAClient.OPCODE_DFU_RECEIVE_FW_IMAGE,
                OTAClient.OPCODE_DFU_VALIDATE_FW_IMAGE, OTAClient.OPCODE_DFU_ACTIVE_IMAGE_RESET), mDevice.getControlPointLog());
        assertFalse(mDevice.isInUpdateMode());
        assertEquals(100, ((ProgressBar) screen.findViewById(R.id.progressBar)).getProgress());
        assertEquals("100%", ((TextView) screen.findViewById(R.id.percent)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.updateContent).getVisibility());
        assertEquals("Update succeeded: Update succeeded", text(dialog));

        OTAUpdateTest.tap(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedValidationShowsTheErrorCodeAndResetsTheDevice() throws Exception {
        byte[] image = BleDeviceStandIn.image(4, mFirmware);
        // Flipping the lowest bit of the last byte makes validation fail with a CRC error.
        image[image.length - 1] ^= 1;
        install(image);
        connect(mDevice);
        open();

        assertEquals("Update failed: Error Code: " + OTAClient.ERROR_STATE_CRC_ERROR, text(runUntilDialog()));
        // Lets the reset that follows the failure go out, which appears as the fourth
        // control-point opcode.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OTAClient.OPCODE_DFU_RESET_SYSTEM, (int) mDevice.getControlPointLog().get(3));
        assertFalse(mDevice.isInUpdateMode());
        assertEquals(0, mDevice.getImage().length);
    }

    @Test
    public void withNoConnectedDeviceTheScreenFails() {
        // No device is connected before the screen opens.
        open();
        assertEquals("Update failed: The device is not connected.", text(runUntilDialog()));
    }

    @Test
    public void aDeviceNotFoundInUpdateModeWithin5SecondsEndsInTheTimeoutDialog() {
        connect(mDevice);
        open();
        // Runs until the device switches to update mode; powering it off then means the reconnect
        // never finds it, and the empty callback list shows the scan was stopped.
        while (!mDevice.isInUpdateMode()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        mDevice.powerOff();

        assertEquals("Update failed: The device was not found in update mode.", text(runUntilDialog()));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter())
                .getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aDropMidTransferReturnsToScanningAndTimesOut() {
        connect(mDevice);
        DefaultOTAActivity screen = open();
        TextView percent = screen.findViewById(R.id.percent);
        // The percent text stays empty until the transfer starts, so the device is switched off
        // mid-transfer.
        while (percent.getText().length() == 0) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        mDevice.powerOff();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.updateContent).getVisibility());
        assertEquals("Update failed: The device was not found in update mode.", text(runUntilDialog()));
        assertFalse(Arrays.equals(mFirmware, mDevice.getImage()));
    }

    @Test
    public void withSeveralConnectedDevicesItAsksForOnlyOne() {
        // Band is marked as having an update, so the dialog names it; with two devices connected,
        // nothing enters update mode.
        connect(mDevice).setHasOTAUpdate(true);
        connect(new BleDeviceStandIn("Tag", "0A:1B:2C:3D:4E:70", "0A:1B:2C:3D:4E:71", 3, 1, 80).powerOn());
        DefaultOTAActivity screen = open();

        assertEquals("One device only: Disconnect the other devices and keep only Band connected to update it.",
                text(runUntilDialog()));
        assertFalse(mDevice.isInUpdateMode());
        OTAUpdateTest.tap(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aMissingImageFailsWithStatus0AndSendsNothing() {
        // With no image file, the screen fails with code 0 before sending any control-point
        // request.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota.bin").delete();
        connect(mDevice);
        open();

        assertEquals("Update failed: Error Code: 0", text(runUntilDialog()));
        assertTrue(mDevice.getControlPointLog().isEmpty());
    }

    @Test
    public void aNotificationBeforeTheReconnectDoesNotStopTheUpdate() {
        // Notifications are on before the screen opens, and the level change comes after its
        // lifecycle steps, before the update-mode reconnect.
        connect(mDevice).setNotify(BluetoothLEServiceTest.BATTERY, BluetoothLEServiceTest.LEVEL, true);
        BluetoothLEServiceTest.idle();
        Robolectric.buildActivity(DefaultOTAActivity.class, intent()).create().start().resume();
        mDevice.setBatteryLevel(79);

        assertEquals("Update succeeded: Update succeeded", text(runUntilDialog()));
    }

    @Test
    public void pausedBeforeTheServiceIsBoundThenResumedTheUpdateRuns() {
        connect(mDevice);
        ActivityController<DefaultOTAActivity> screen = Robolectric.buildActivity(DefaultOTAActivity.class, intent());
        // Pausing and resuming before the looper runs means the service binding arrives only after
        // the resume.
        screen.create().start().resume().pause().resume();

        assertEquals("Update succeeded: Update succeeded", text(runUntilDialog()));
        assertArrayEquals(mFirmware, mDevice.getImage());
    }

    /** The connected device, sent into update mode and connected again at its update address. */
    private Peripheral inUpdateMode() {
        Peripheral normal = connect(mDevice);
        // A 1 written here sends the device to its update address, where the next connect finds
        // it.
        normal.write(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_ENTER, new byte[] {1}, false);
        BluetoothLEServiceTest.idle();
        Peripheral dfu = mService.connect(mDevice.getDfuAddress());
        BluetoothLEServiceTest.idle();
        return dfu;
    }

    @Test
    public void otaClientReadsTheImageHeaderAndSendsImageInfoAndReset() {
        Peripheral dfu = inUpdateMode();
        OTAClient client = new OTAClient(dfu);
        int[] header = new int[2];
        client.setCallback(new OTAClient.Callback() {
            public void onReadFWVersion(short version) { }
            // The header reports version 4 and a size equal to the firmware length, 200.
            public void onGetFileVersion(short version, int fileSize) {
                header[0] = version;
                header[1] = fileSize;
            }
            public void onOTAFinishedWithStatus(int status) { }
            public void onSendAUnit(int unitSize, int totalSize) { }
        });
        client.otaLoadFMImageFromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota.bin"));
        assertArrayEquals(new int[] {4, mFirmware.length}, header);

        client.otaGetTargetImageInfo();
        BluetoothLEServiceTest.idle();
        client.otaImmediatelyReset();
        BluetoothLEServiceTest.idle();
        // Only image info and reset reach the device, and the reset also drops the update-mode
        // connection.
        assertEquals(Arrays.asList(OTAClient.OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO, OTAClient.OPCODE_DFU_RESET_SYSTEM),
                mDevice.getControlPointLog());
        assertFalse(mDevice.isInUpdateMode());
        assertEquals(Peripheral.STATE_DISCONNECTED, dfu.getState());
    }

    @Test
    public void otaClientWithoutACallbackStillActivatesAValidatedImage() {
        OTAClient client = new OTAClient(inUpdateMode());
        client.otaLoadFMImageFromFile(new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota.bin"));
        // The three bytes are the response code, the request answered and its status; with no
        // callback set, a successful validation still leads to activate-with-reset.
        client.otaProcessControlPointResponse(new byte[] {OTAClient.OPCODE_DFU_RESPONSE_CODE,
                OTAClient.OPCODE_DFU_VALIDATE_FW_IMAGE, OTAClient.ERROR_STATE_SUCCESS});
        BluetoothLEServiceTest.idle();

        assertEquals(Arrays.asList(OTAClient.OPCODE_DFU_ACTIVE_IMAGE_RESET), mDevice.getControlPointLog());
        assertFalse(mDevice.isInUpdateMode());
    }
}
