/*
 * Example host app, not part of the library: what an app does to use it. It binds
 * BluetoothLEService, scans, connects to the first device it finds, reads the battery level,
 * writes a characteristic, enables battery notifications and prints what comes back.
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
import com.symezo.app.bluetoothlehelper.Peripheral;
import com.symezo.app.bluetoothlehelper.PeripheralCallback;

import java.util.Arrays;

public class ExampleActivity extends Activity {
    private BluetoothLEService mService;
    private Peripheral mPeripheral;

    static void print(String step) {
        System.out.println("[example] " + step);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, BluetoothLEService.class), mConnection, BIND_AUTO_CREATE);
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((BluetoothLEService.LocalBinder) binder).getService();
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
            mService.stopScan(this);
            print("found " + device.getName() + " at " + device.getAddress() + ", RSSI " + rssi + " dBm; connecting");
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
            print("services discovered: " + peripheral.getBluetoothGatt().getServices().size());
            peripheral.read(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            print("read " + characteristic.getUuid() + ": " + Arrays.toString(characteristic.getValue()));
            // 0 asks the device to stay in normal mode; 1 would start its firmware update.
            peripheral.write(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_ENTER, new byte[] {0}, true);
        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            print("wrote " + Arrays.toString(characteristic.getValue()) + " to " + characteristic.getUuid() + ", status " + status);
            peripheral.setNotify(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC, true);
        }

        @Override
        public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {
            print("battery notifications on, status " + status);
        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
            print("notification from " + characteristic.getUuid() + ": battery level " + characteristic.getValue()[0] + "%");
        }
    };
}
