/*
 * Drives BluetoothLEService and Peripheral against a BleDeviceStandIn under the GattStandIn
 * shadow, covering scanning, connecting, reads, writes, notifications, RSSI, refusals and the
 * disconnect and close paths. Every GATT callback is recorded as a short string in mEvents, and
 * events() runs the main looper, then returns and clears the list, so each assertion sees only
 * what happened since the previous call. A fresh device is powered on before each test, and each
 * test starts its own service. DefaultOTAActivityTest reuses the UUID constants and idle().
 */
package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Looper;

import com.symezo.app.bluetoothlehelper.stubs.AndroidStandIn;
import com.symezo.app.bluetoothlehelper.stubs.BleDeviceStandIn;
import com.symezo.app.bluetoothlehelper.stubs.GattStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattStandIn.class)
public class BluetoothLEServiceTest {
    /**
     * Package-private so DefaultOTAActivityTest can use the same battery UUIDs.
     */
    static final UUID BATTERY = BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE;
    static final UUID LEVEL = BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC;
    static final UUID OTA = OTAClient.SERVICE_OTA_INTERFACE;

    private BleDeviceStandIn mDevice;
    /**
     * Kept in the order the callbacks fire; the assertions compare whole lists, so both order and
     * count matter.
     */
    private final List<String> mEvents = new ArrayList<>();
    private final PeripheralCallback mCallback = new PeripheralCallback() {
        @Override
        public void onConnected(Peripheral peripheral) {
            mEvents.add("connected");
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            mEvents.add("disconnected");
        }

        @Override
        public void onServicesDiscovered(Peripheral peripheral, int status) {
            mEvents.add("discovered " + status);
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            mEvents.add("read " + Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            // The write type is recorded so tests can tell a write with response from one without.
            mEvents.add("written " + Arrays.toString(characteristic.getValue()) + " " + characteristic.getWriteType());
        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
            mEvents.add("changed " + Arrays.toString(characteristic.getValue()));
        }

        @Override
        public void onReadRemoteRssi(Peripheral peripheral, int rssi, int status) {
            mEvents.add("rssi " + rssi);
        }

        @Override
        public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {
            mEvents.add("descriptor " + Arrays.toString(descriptor.getValue()));
        }
    };

    @Before
    public void setUp() {
        // powerOn returns the device, so one line both creates and starts it.
        mDevice = new BleDeviceStandIn("Band", "0A:1B:2C:3D:4E:5F", "0A:1B:2C:3D:4E:60", 3, 1, 80).powerOn();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving the clock; GATT callbacks
        // arrive as such tasks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Attaches the callback and idles, so the connected and discovered events are already in
     * mEvents when this returns.
     */
    private Peripheral connect(BluetoothLEService service) {
        Peripheral peripheral = service.connect(mDevice.getAddress());
        peripheral.setCallback(mCallback);
        idle();
        return peripheral;
    }

    private List<String> events() {
        idle();
        // The list is copied before clearing, so the returned list does not change when new events
        // arrive.
        List<String> events = new ArrayList<>(mEvents);
        mEvents.clear();
        return events;
    }

    @Test
    public void startingTheServiceInitialisesBluetooth() {
        // Runs the service through its create and start-command steps; afterwards scanning starts
        // and connect gives a peripheral that is still connecting.
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().startCommand(0, 1).get();
        assertTrue(service.startScan((device, rssi, record) -> { }));
        assertEquals(Peripheral.STATE_CONNECTING, service.connect(mDevice.getAddress()).getState());
    }

    @Test
    public void withoutAnAdapterNeitherScanNorConnectRuns() {
        // With Bluetooth unsupported, startScan returns false and connect returns null instead of
        // a peripheral.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        assertFalse(service.startScan((device, rssi, record) -> { }));
        assertNull(service.connect(mDevice.getAddress()));
    }

    @Test
    public void scanHandsAdvertisementsToTheCallerUntilStopped() {
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        List<String> seen = new ArrayList<>();
        BluetoothAdapter.LeScanCallback callback = (device, rssi, record) -> seen.add(device.getName() + " " + device.getAddress() + " " + rssi);
        assertTrue(service.startScan(callback));
        // 100 ms of looper time is enough for one advertisement, reported at RSSI −60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("Band 0A:1B:2C:3D:4E:5F -60"), seen);

        service.stopScan(callback);
        // A further 500 ms after stopScan adds nothing, so the callback was removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, seen.size());
    }

    @Test
    public void connectGivesAPeripheralThatConnectsAndDiscoversServices() {
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        Peripheral peripheral = service.connect(mDevice.getAddress());
        // Right after connect, nothing has run on the looper yet, so the peripheral is still
        // connecting and the service does not count it as connected.
        assertEquals(Peripheral.STATE_CONNECTING, peripheral.getState());
        assertFalse(service.isConnectedToAddress(mDevice.getAddress()));
        peripheral.setCallback(mCallback);

        // Status 0 is GATT_SUCCESS; discovery follows the connection on its own, with no request
        // from the test.
        assertEquals(Arrays.asList("connected", "discovered 0"), events());
        assertEquals(Peripheral.STATE_CONNECTED, peripheral.getState());
        assertTrue(peripheral.isServiceDiscovered());
        assertEquals("Band", peripheral.getName());
        assertEquals(Arrays.asList(peripheral), service.getConnectedPeripherals());
        assertSame(peripheral, service.findPeripheralWithAddress(mDevice.getAddress()));
        assertSame(peripheral, service.findPeripheralWithGatt(peripheral.getBluetoothGatt()));
        assertTrue(service.isConnectedToAddress(mDevice.getAddress()));
        assertSame(peripheral.getBluetoothGatt(), service.findGattWithAddress(mDevice.getAddress()));
        // An address never connected finds nothing.
        assertNull(service.findPeripheralWithAddress("00:00:00:00:00:01"));
    }

    @Test
    public void peripheralReadsWritesNotifiesAndReadsRssi() {
        Peripheral peripheral = connect(AndroidStandIn.startBluetoothLEService());
        // Drains the connect events so the lists below hold only the I/O results.
        events();
        assertTrue(peripheral.hasService(BATTERY));
        assertTrue(peripheral.hasCharacteristic(OTA, OTAClient.CHAR_OTA_APP_VERSION));

        assertTrue(peripheral.read(BATTERY, LEVEL));
        // The device was created with battery 80, so the read returns [80].
        assertEquals(Arrays.asList("read [80]"), events());

        assertTrue(peripheral.write(OTA, OTAClient.CHAR_OTA_ENTER, new byte[] {0}, true));
        assertEquals(Arrays.asList("written [0] " + BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT), events());
        assertTrue(peripheral.write(OTA, OTAClient.CHAR_OTA_ENTER, new byte[] {2}, false));
        // Passing true selects WRITE_TYPE_DEFAULT and false selects WRITE_TYPE_NO_RESPONSE.
        assertEquals(Arrays.asList("written [2] " + BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE), events());

        // This change comes before notifications are on, so it produces no changed event; only the
        // later level of 60 does.
        mDevice.setBatteryLevel(70);
        assertTrue(peripheral.setNotify(BATTERY, LEVEL, true));
        // [1, 0] is the standard client configuration value that turns notifications on.
        assertEquals(Arrays.asList("descriptor [1, 0]"), events());
        mDevice.setBatteryLevel(60);
        assertEquals(Arrays.asList("changed [60]"), events());

        // An RSSI read made on the raw BluetoothGatt still reaches the peripheral's callback.
        assertTrue(peripheral.getBluetoothGatt().readRemoteRssi());
        assertEquals(Arrays.asList("rssi -60"), events());
    }

    @Test
    public void peripheralRefusesIoWhenNotConnectedTheTargetIsMissingOrARequestIsPending() {
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        Peripheral peripheral = service.connect(mDevice.getAddress());
        // Before the looper runs, the peripheral is not connected, so all three requests are
        // refused.
        assertFalse(peripheral.read(BATTERY, LEVEL));
        assertFalse(peripheral.write(OTA, OTAClient.CHAR_OTA_ENTER, new byte[] {0}, true));
        assertFalse(peripheral.setNotify(BATTERY, LEVEL, true));
        idle();

        // A UUID the device does not offer.
        UUID missing = UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb");
        assertFalse(peripheral.hasService(OTAClient.SERVICE_DFU));
        assertFalse(peripheral.hasCharacteristic(OTA, missing));
        assertFalse(peripheral.read(OTAClient.SERVICE_DFU, LEVEL));
        assertFalse(peripheral.write(OTA, missing, new byte[] {0}, false));
        assertFalse(peripheral.setNotify(OTA, missing, true));
        // Refused even though the characteristic exists, so setNotify needs more than the
        // characteristic being present.
        assertFalse(peripheral.setNotify(OTA, OTAClient.CHAR_OTA_APP_VERSION, true));

        // The looper is not run after this read, so it stays pending and each of the next three
        // requests is refused.
        assertTrue(peripheral.read(BATTERY, LEVEL));
        assertFalse(peripheral.read(OTA, OTAClient.CHAR_OTA_APP_VERSION));
        assertFalse(peripheral.write(OTA, OTAClient.CHAR_OTA_ENTER, new byte[] {0}, true));
        assertFalse(peripheral.setNotify(BATTERY, LEVEL, true));
    }

    @Test
    public void aFailedConnectionAttemptEndsDisconnected() {
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        // The attempt ends with a disconnected event alone, and no connected event comes first.
        mDevice.refusingConnections();
        Peripheral peripheral = connect(service);

        assertEquals(Arrays.asList("disconnected"), events());
        assertEquals(Peripheral.STATE_DISCONNECTED, peripheral.getState());
    }

    @Test
    public void connectingAgainWhileConnectingOrConnectedLeavesOneConnection() {
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        Peripheral peripheral = service.connect(mDevice.getAddress());
        peripheral.setCallback(mCallback);
        // A second connect while connecting returns the same peripheral, and only one connected
        // and one discovered event follow.
        assertSame(peripheral, service.connect(mDevice.getAddress()));
        assertEquals(Arrays.asList("connected", "discovered 0"), events());

        // Connecting an already connected address reports connected and discovered again, on the
        // same peripheral, with one connection.
        assertSame(peripheral, service.connect(mDevice.getAddress()));
        assertEquals(Arrays.asList("connected", "discovered 0"), events());
        assertEquals(Peripheral.STATE_CONNECTED, peripheral.getState());
        assertTrue(service.isConnectedToAddress(mDevice.getAddress()));
    }

    @Test
    public void disconnectAndCloseDropTheLinkAndConnectReusesThePeripheral() {
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        Peripheral peripheral = connect(service);
        events();

        // disconnect keeps the peripheral open and removes it from the connected list; connect on
        // the same object brings it back.
        peripheral.disconnect();
        assertEquals(Arrays.asList("disconnected"), events());
        assertEquals(Peripheral.STATE_DISCONNECTED, peripheral.getState());
        assertFalse(peripheral.isClose());
        assertFalse(service.isConnectedToAddress(mDevice.getAddress()));
        assertTrue(service.getConnectedPeripherals().isEmpty());

        peripheral.connect();
        assertEquals(Arrays.asList("connected", "discovered 0"), events());
        assertSame(peripheral, service.findPeripheralWithAddress(mDevice.getAddress()));
        assertTrue(service.isConnectedToAddress(mDevice.getAddress()));

        // close also drops the link and reports it, and the device sees the disconnect; connecting
        // the address again reopens the same peripheral.
        peripheral.close();
        assertEquals(Arrays.asList("disconnected"), events());
        assertTrue(peripheral.isClose());
        assertFalse(mDevice.isConnected());

        assertSame(peripheral, service.connect(mDevice.getAddress()));
        assertFalse(peripheral.isClose());
        assertEquals(Arrays.asList("connected", "discovered 0"), events());
    }

    @Test
    public void serviceWideDisconnectCloseAndDestroyReachEveryPeripheral() {
        BluetoothLEService service = AndroidStandIn.startBluetoothLEService();
        Peripheral peripheral = connect(service);
        events();
        // Each service-wide call below is checked after reconnecting the same peripheral.
        service.disconnectAllPeripheral();
        assertEquals(Arrays.asList("disconnected"), events());

        peripheral.connect();
        events();
        service.closeAllPeripheral();
        assertEquals(Arrays.asList("disconnected"), events());
        assertTrue(peripheral.isClose());

        peripheral.connect();
        events();
        // closeGatt drops the link without any callback event, unlike the other paths here.
        service.closeGatt(peripheral.getBluetoothGatt());
        assertFalse(service.isConnectedToAddress(mDevice.getAddress()));
        assertFalse(mDevice.isConnected());
        assertTrue(events().isEmpty());

        peripheral.connect();
        events();
        // onDestroy disconnects the peripheral and reports it through the callback.
        service.onDestroy();
        assertEquals(Arrays.asList("disconnected"), events());
        assertFalse(mDevice.isConnected());
    }
}
