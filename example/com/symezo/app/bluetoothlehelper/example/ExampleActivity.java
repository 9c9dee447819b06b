/*
 * Example host app, not part of the library: what an app does to use it. It sets its app ID and
 * fetches the online OTA config, binds BluetoothLEService, scans, connects to the first device it
 * finds and hands its discovery and reads to OTAUpdate, which reads the device's versions and
 * battery and offers an update. Then it writes a characteristic and enables battery
 * notifications. It prints what comes back.
 */
package com.symezo.app.bluetoothlehelper.example;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.symezo.app.bluetoothlehelper.BluetoothDescriptorUUID;
import com.symezo.app.bluetoothlehelper.BluetoothLEService;
import com.symezo.app.bluetoothlehelper.OTAClient;
import com.symezo.app.bluetoothlehelper.OTAUpdate;
import com.symezo.app.bluetoothlehelper.Peripheral;
import com.symezo.app.bluetoothlehelper.PeripheralCallback;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Each field below is assigned in a callback that runs on the main thread: the service in the
 * binding callback, the peripheral in the scan callback, and the listeners when the activity is
 * built, before onCreate runs.
 */
public class ExampleActivity extends Activity {
    public static final String APP_ID = "example-band";
    /**
     * Set only while the binding is up; the scan and peripheral callbacks read it directly, so
     * they rely on the service still being bound.
     */
    private BluetoothLEService mService;
    /**
     * The device from the first scan result; mUpdateListener writes through it once the update
     * check ends.
     */
    private Peripheral mPeripheral;

    /**
     * Static so ExampleRunner can import it and print its own steps with the same prefix.
     */
    static void print(String step) {
        System.out.println("[example] " + step);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OTAUpdate update = OTAUpdate.getInstance(this);
        // The app ID and listener are set before updateOnlineConfig, so the fetch has the ID it
        // looks up and the result has a listener to report to.
        update.setAppID(APP_ID);
        update.setOTAUpdateListener(mUpdateListener);
        update.updateOnlineConfig();
        // BIND_AUTO_CREATE creates the service if needed; scanning waits for onServiceConnected,
        // so nothing Bluetooth-related runs before the binding arrives.
        bindService(new Intent(this, BluetoothLEService.class), mConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((BluetoothLEService.LocalBinder) binder).getService();
            // startScan returns false when there is no Bluetooth adapter, so the printed value
            // shows whether scanning really started.
            print("service bound, scanning: " + mService.startScan(mScanCallback));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Stopping the scan inside the first callback means any later advertisement cannot
            // start a second connect.
            mService.stopScan(this);
            print("found " + device.getName() + " at " + device.getAddress() + ", RSSI " + rssi + " dBm; connecting");
            // connect returns at once with the peripheral still connecting, and the connection
            // events arrive later, so attaching the callback on the next line misses none of them.
            mPeripheral = mService.connect(device.getAddress());
            mPeripheral.setCallback(mCallback);
        }
    };

    private final PeripheralCallback mCallback = new PeripheralCallback() {
        @Override
        public void onConnected(Peripheral peripheral) {
            print("connected to " + peripheral.getName() + ": " + mService.isConnectedToAddress(peripheral.getAddress()));
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            print("disconnected from " + peripheral.getAddress());
        }

        @Override
        public void onServicesDiscovered(Peripheral peripheral, int status) {
            // The count is the number of GATT services found on the device.
            print("services discovered: " + peripheral.getBluetoothGatt().getServices().size());
            // Forwarded so OTAUpdate can start its reads on the services just found; the reads
            // come back through onCharacteristicRead below.
            OTAUpdate.getInstance(ExampleActivity.this).onServicesDiscovered(peripheral, status);
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_APP_VERSION)) {
                // Versions are two little-endian bytes read as a signed short, so bytes {3, 0}
                // print 3, and values above 32767 would print negative.
                print("device's app version: " + ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort());
            } else if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_PATCH_VERSION)) {
                print("device's patch version: " + ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getShort());
            } else if (characteristic.getUuid().equals(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
                // The battery level is the first byte, read signed; percentages up to 100 fit.
                print("device's battery: " + value[0] + "%");
            }
            // Every read is forwarded, including ones not matched above, because OTAUpdate issued
            // them.
            OTAUpdate.getInstance(ExampleActivity.this).onCharacteristicRead(peripheral, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            print("wrote " + Arrays.toString(characteristic.getValue()) + " to " + characteristic.getUuid() + ", status " + status);
            // Enabling notifications only after the write completes keeps one request in flight at
            // a time; a peripheral refuses a new request while another is pending.
            peripheral.setNotify(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC, true);
        }

        @Override
        public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {
            // The only descriptor write this activity makes is the notification switch from
            // setNotify.
            print("battery notifications on, status " + status);
        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
            print("notification from " + characteristic.getUuid() + ": battery level " + characteristic.getValue()[0] + "%");
        }
    };

    private final OTAUpdate.OTAUpdateListener mUpdateListener = new OTAUpdate.OTAUpdateListener() {
        @Override
        public void onCheckOTAUpdateFinished(boolean hasUpdate) {
            // Runs whether or not an update was found; the write below happens in both cases.
            print("update found: " + hasUpdate);
            // 0 asks the device to stay in normal mode; 1 would start its firmware update.
            mPeripheral.write(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_ENTER, new byte[] {0}, true);
        }

        @Override
        public void onReadyStartOTA() {
            print("the user chose Update");
        }

        @Override
        public void onCancelStartOTA() {
            print("the user chose Later");
        }

        @Override
        public boolean isInterruptOTA() {
            // Returning false never asks OTAUpdate to interrupt an update.
            return false;
        }
    };
}
