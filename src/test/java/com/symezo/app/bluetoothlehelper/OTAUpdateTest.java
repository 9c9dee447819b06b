package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.symezo.app.bluetoothlehelper.stubs.AndroidStandIn;
import com.symezo.app.bluetoothlehelper.stubs.BleDeviceStandIn;
import com.symezo.app.bluetoothlehelper.stubs.GattStandIn;
import com.symezo.app.bluetoothlehelper.stubs.OtaServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * GattStandIn shadows BluetoothGatt; BleDeviceStandIn extracts it from each connecting gatt to
 * answer connects, discovery and reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattStandIn.class)
public class OTAUpdateTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Activity mActivity;
    private OTAUpdate mUpdate;
    private OtaServerStandIn mServer;
    /**
     * Returned by the listener's isInterruptOTA;
     * interruptSuppressesTheDialogAndDebugModeAlwaysOffersIt sets it to keep the dialog from
     * showing.
     */
    private boolean mInterrupt;
    /**
     * Callbacks in arrival order, such as "checked true" then "ready", so a test can compare the
     * whole sequence at once.
     */
    private final List<String> mEvents = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Clears the static instance before getInstance, so state from an earlier test does not
        // carry into this one.
        resetOTAUpdate();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mUpdate = OTAUpdate.getInstance(mActivity);
        mUpdate.setOTAUpdateListener(new OTAUpdate.OTAUpdateListener() {
            @Override
            public void onCheckOTAUpdateFinished(boolean hasUpdate) {
                mEvents.add("checked " + hasUpdate);
            }

            @Override
            public void onReadyStartOTA() {
                mEvents.add("ready");
            }

            @Override
            public void onCancelStartOTA() {
                mEvents.add("cancelled");
            }

            @Override
            public boolean isInterruptOTA() {
                return mInterrupt;
            }
        });
        mServer = new OtaServerStandIn(mFolder.getRoot());
        // commit writes synchronously, so the server URL is stored before any test calls
        // updateOnlineConfig.
        mUpdate.getSharedPrefernces().edit().putString("ota_server", mServer.getUrl()).commit();
    }

    /** OTAUpdate is a singleton; each test starts with a new one. */
    static void resetOTAUpdate() throws Exception {
        Field instance = OTAUpdate.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // The field is static, so the receiver passed to set is null.
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void onWifi(boolean wifi) {
        // The active network's type, wifi or mobile, decides whether updateOnlineConfig contacts
        // the server, as the wifi and off-wifi tests show.
        shadowOf(mActivity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds. The final assert fails the test if
        // the condition is still false.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private byte[] publish(String appId, String name, int version, int size) throws Exception {
        File dir = new File(mFolder.getRoot(), appId);
        dir.mkdirs();
        // The data is size zero bytes, padded to whole words behind a 28-byte header. For example,
        // size 100 gives a 128-byte file and size 40 gives 68.
        byte[] image = BleDeviceStandIn.image(version, new byte[size]);
        Files.write(new File(dir, name).toPath(), image);
        return image;
    }

    /** Connects the device the way the example does, its callback handing discovery and reads to OTAUpdate. */
    private Peripheral check(BleDeviceStandIn device) {
        // Creates the service and registers its binder for bindService, so the connect below can
        // bind.
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        // powerOn installs the connection interceptors; connect targets the normal-mode address.
        Peripheral peripheral = service.connect(device.powerOn().getAddress());
        peripheral.setCallback(new PeripheralCallback() {
            @Override
            public void onServicesDiscovered(Peripheral peripheral, int status) {
                mUpdate.onServicesDiscovered(peripheral, status);
            }

            @Override
            public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
                mUpdate.onCharacteristicRead(peripheral, characteristic, status);
            }
        });
        // Assertions after check depend on the connect, discovery and reads having finished by the
        // time this returns.
        BluetoothLEServiceTest.idle();
        return peripheral;
    }

    private static BleDeviceStandIn device(int battery) {
        // Firmware version 3 and patch 1, so an online version of 4 or patch of 2 counts as newer.
        return new BleDeviceStandIn("Band", "0A:1B:2C:3D:4E:5F", "0A:1B:2C:3D:4E:60", 3, 1, battery);
    }

    static void tap(AlertDialog dialog, int button) {
        // Idles after the click, so the events, started activity or follow-up dialog it causes can
        // be asserted at once.
        dialog.getButton(button).performClick();
        BluetoothLEServiceTest.idle();
    }

    private static AlertDialog dialog() {
        // Null when no dialog has been created in this test, which assertNull relies on.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void onlineConfigOnWifiDownloadsNewerImagesAndStoresTheirVersions() throws Exception {
        // Nothing is stored yet, so both version 4 firmware and version 2 patch are fetched.
        byte[] firmware = publish("band", "ota.bin", 4, 100);
        byte[] patch = publish("band", "patch.bin", 2, 40);
        mUpdate.setAppID("band");
        onWifi(true);
        mUpdate.updateOnlineConfig();

        waitFor(() -> mUpdate.getOnlinePatchVersion() == 2);
        assertEquals(4, mUpdate.getOnlineAppVersion());
        // The first request is the config request, carrying the app ID and the package name.
        assertEquals("/api/v2/ota/band?android-package-name=" + mActivity.getPackageName(), mServer.getRequests().get(0));
        assertTrue(Arrays.equals(firmware, Files.readAllBytes(new File(mActivity.getFilesDir(), "ota.bin").toPath())));
        assertTrue(Arrays.equals(patch, Files.readAllBytes(new File(mActivity.getFilesDir(), "patch.bin").toPath())));

        // Versions already stored are not downloaded again.
        mUpdate.updateOnlineConfig();
        // The first round made 3 requests (config plus two images), and the second round adds only
        // the config, giving 4. The sleep then shows no download follows.
        waitFor(() -> mServer.getRequests().size() == 4);
        Thread.sleep(200);
        assertEquals(4, mServer.getRequests().size());
    }

    @Test
    public void aDownloadCutHalfwayOffersNoUpdateAndIsDownloadedAgain() throws Exception {
        byte[] firmware = publish("band", "ota.bin", 4, 3000);
        // A stored version of 3 shows the failed download resets it to 0 rather than leaving it
        // alone.
        mUpdate.setOnlineAppVersion(3);
        mUpdate.setAppID("band");
        onWifi(true);
        mServer.cutDownloads(true);
        mUpdate.updateOnlineConfig();

        waitFor(() -> mUpdate.getOnlineAppVersion() == 0);
        // With version 0 stored, device version 2 gets no offer even though the published image is
        // version 4.
        assertFalse(mUpdate.checkUpdate((short) 2, (short) 1, false));

        mServer.cutDownloads(false);
        mUpdate.updateOnlineConfig();
        waitFor(() -> mUpdate.getOnlineAppVersion() == 4);
        assertTrue(Arrays.equals(firmware, Files.readAllBytes(new File(mActivity.getFilesDir(), "ota.bin").toPath())));
    }

    @Test
    public void anOnlineVersionThatIsNoNumberIsNotStoredAndCrashesNothing() throws Exception {
        // Port 0 lets the system pick a free port. This server answers with an otaVersion that is
        // no integer.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"code\":0,\"otaVersion\":\"4-beta\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects exceptions that escape any thread, including OTAUpdate's background work, so a
        // crash fails the assertion below; the finally block restores the old handler.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            mUpdate.setOnlineAppVersion(3);
            mUpdate.getSharedPrefernces().edit().putString("ota_server", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort()).commit();
            mUpdate.setAppID("band");
            onWifi(true);
            mUpdate.updateOnlineConfig();
            // There is no request log to poll here, so a fixed wait.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
            server.stop(0);
        }
        assertEquals(Arrays.asList(), crashes);
        // The version stored before the fetch survives the bad answer.
        assertEquals(3, mUpdate.getOnlineAppVersion());
    }

    @Test
    public void onlineConfigWithANonZeroCodeLogsTheDescriptionAndStoresNothing() throws Exception {
        mUpdate.setAppID("nobody");
        onWifi(true);
        mUpdate.updateOnlineConfig();

        // The server rejects the unknown app ID with a non-zero code, and the test expects that
        // code's description logged under the OTAUpdate tag.
        waitFor(() -> ShadowLog.getLogsForTag("OTAUpdate").stream().anyMatch(log -> log.msg.equals("Unknown app ID: nobody")));
        assertEquals(0, mUpdate.getOnlineAppVersion());
    }

    @Test
    public void onlineConfigOffWifiAsksNothing() throws Exception {
        publish("band", "ota.bin", 4, 100);
        mUpdate.setAppID("band");
        onWifi(false);
        mUpdate.updateOnlineConfig();

        // Nothing to poll for when no request should happen, so a fixed wait before checking the
        // server saw none.
        Thread.sleep(300);
        assertTrue(mServer.getRequests().isEmpty());
        assertEquals(0, mUpdate.getOnlineAppVersion());
    }

    @Test
    public void deviceCheckReadsVersionsAndBatteryThenFlagsTheNewerFirmware() {
        mUpdate.setOnlineAppVersion(4);
        Peripheral peripheral = check(device(80));

        // Online 4 is newer than device 3, so there is one "checked true" event, the peripheral is
        // flagged and the BIN dialog shows.
        assertEquals(Arrays.asList("checked true"), mEvents);
        assertTrue(peripheral.isHasOTAUpdate());
        assertEquals(OTAUpdate.OTAUpdateType.BIN, mUpdate.getUpdateType());
        assertEquals("New firmware is available for your device.", shadowOf(dialog()).getMessage().toString());
        assertTrue(dialog().isShowing());
    }

    @Test
    public void deviceCheckOffersANewerPatchBeforeNewerFirmware() {
        mUpdate.setOnlineAppVersion(4);
        // Patch 2 beats device patch 1, and PATCH is chosen even though firmware 4 is also newer.
        mUpdate.setOnlinePatchVersion(2);
        check(device(80));

        assertEquals(OTAUpdate.OTAUpdateType.PATCH, mUpdate.getUpdateType());
        assertEquals("A new patch is available for your device.", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void deviceCheckWithoutOtaServiceFindsNoUpdateAndWithoutBatteryStillChecks() {
        mUpdate.setOnlineAppVersion(4);
        // With no OTA service, no versions are read, so the check reports false and no dialog
        // appears.
        Peripheral peripheral = check(device(80).withoutOtaService());
        assertEquals(Arrays.asList("checked false"), mEvents);
        assertFalse(peripheral.isHasOTAUpdate());
        assertNull(dialog());

        mEvents.clear();
        // Its own addresses make this a separate device. It lacks only the battery service, and
        // its version 3 still counts as outdated.
        peripheral = check(new BleDeviceStandIn("Tag", "0A:1B:2C:3D:4E:70", "0A:1B:2C:3D:4E:71", 3, 1, 80).withoutBatteryService());
        assertEquals(Arrays.asList("checked true"), mEvents);
        assertTrue(peripheral.isHasOTAUpdate());
    }

    @Test
    public void updateOpensTheUpdateScreenWithItsExtras() {
        mUpdate.setOnlineAppVersion(4);
        mUpdate.setSuccessMessage("Band updated");
        check(device(60));
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertEquals(Arrays.asList("checked true", "ready"), mEvents);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(DefaultOTAActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Band updated", intent.getStringExtra("success message"));
        // The extras carry update type 0 for this firmware update, current version 3 from the
        // device and latest version 4 from the online config.
        assertEquals(0, intent.getIntExtra("update type", -1));
        assertEquals(3, intent.getIntExtra("current version", 0));
        assertEquals(4, intent.getIntExtra("latest version", 0));
    }

    @Test
    public void updateWithBatteryUnder60ShowsTheLowBatteryDialogInstead() {
        mUpdate.setOnlineAppVersion(4);
        // Battery 59 is under the 60 threshold the test name gives, so the positive button leads
        // to a battery dialog instead of the update screen.
        check(device(59));
        tap(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("Battery 59%", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void laterCancelsAndTheDialogCanComeAgain() {
        mUpdate.setOnlineAppVersion(4);
        check(device(80));
        AlertDialog first = dialog();
        // The negative button cancels: one "cancelled" event, the dialog closed and no activity
        // started.
        tap(first, DialogInterface.BUTTON_NEGATIVE);

        assertEquals(Arrays.asList("checked true", "cancelled"), mEvents);
        assertFalse(first.isShowing());
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        // showDialog creates a new dialog rather than showing the dismissed one again.
        mUpdate.showDialog();
        assertTrue(dialog() != first && dialog().isShowing());
    }

    @Test
    public void interruptSuppressesTheDialogAndDebugModeAlwaysOffersIt() {
        mInterrupt = true;
        mUpdate.setOnlineAppVersion(4);
        // The check still reports an update, but the interrupt keeps the dialog from appearing.
        check(device(80));
        assertEquals(Arrays.asList("checked true"), mEvents);
        assertNull(dialog());

        mInterrupt = false;
        mUpdate.setOnlineAppVersion(0);
        mUpdate.setDebug(true);
        // Debug mode offers an update for device 3 even with the online version at 0.
        assertTrue(mUpdate.checkUpdate((short) 3, (short) 1, true));
        assertTrue(dialog().isShowing());
    }
}
