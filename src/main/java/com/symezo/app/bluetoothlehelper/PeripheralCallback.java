/*
 * An abstract base with empty methods, so subclasses override only the events they need.
 * BluetoothLEService calls these with the Peripheral it finds by device address. onConnected is
 * posted to the service's handler, while the other events it forwards run on the thread that
 * delivers the GATT event.
 */
package com.symezo.app.bluetoothlehelper;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public abstract class PeripheralCallback {
    public void onConnected(Peripheral peripheral) {

    }

    public void onDisconnected(Peripheral peripheral) {

    }

    /**
     * BluetoothLEService never calls this method.
     */
    public void onConnecting(Peripheral peripheral) {

    }

    public void onServicesDiscovered(Peripheral peripheral, int status) {

    }

    public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {

    }

    public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {

    }

    public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {

    }

    public void onReadRemoteRssi(Peripheral peripheral, int rssi, int status) {

    }

    public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {

    }
}
