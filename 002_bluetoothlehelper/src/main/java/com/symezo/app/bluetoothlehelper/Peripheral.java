/*
 * A handle for one remote device address. It holds the current GATT, a connection state, a close
 * flag and the callback that BluetoothLEService invokes for that GATT's events. Reads, writes and
 * notification changes look up the service and characteristic by UUID on the current GATT, and
 * they queue a request only when the state is STATE_CONNECTED. BluetoothLEService.connect creates
 * instances and swaps in a new GATT on each reconnect, so a caller can keep one Peripheral across
 * connections. The state is set by the service's connection events and also directly by close()
 * and disconnect().
 */
package com.symezo.app.bluetoothlehelper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import java.util.UUID;

public class Peripheral {
    public static final String TAG = Peripheral.class.getSimpleName();
    /**
     * 连接建立状态
     */
    public static final int STATE_CONNECTED = 0;
    /**
     * 连接正在建立中
     */
    public static final int STATE_CONNECTING = 1;
    /**
     * 连接已断开
     */
    public static final int STATE_DISCONNECTED = 2;

    /**
     * Replaced by BluetoothLEService.connect on each reconnect.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Starts disconnected. write, read and setNotify return false unless this is STATE_CONNECTED.
     */
    private int mState = STATE_DISCONNECTED;

    private BluetoothLEService mBluetoothLEService;

    /**
     * A non-null default with no overrides, so the service can invoke callbacks before setCallback
     * is called. setCallback(null) makes the service skip them.
     */
    private PeripheralCallback mCallback = new PeripheralCallback() {

    };

    private String mAddress;

    private boolean mServiceDiscovered;

    /**
     * Set by close() or by a failed connect. It tells onConnectionStateChange to release the GATT
     * when the disconnect event arrives.
     */
    private boolean mClose;

    Peripheral(BluetoothGatt gatt, BluetoothLEService service) {
        this.mBluetoothGatt = gatt;
        this.mBluetoothLEService = service;
    }

    /**
     * 根据uuid写入数据
     */
    public boolean write(UUID serviceUuid, UUID characteristicUuid, byte[] value, boolean writeResponse) {
        // The value is stored on the characteristic before the write is queued. writeResponse true
        // selects WRITE_TYPE_DEFAULT, which waits for the device's acknowledgement; false selects
        // WRITE_TYPE_NO_RESPONSE.
        if (mState == STATE_CONNECTED) {
            // getService returns null until service discovery has finished on this GATT, and that
            // case is logged as a missing service.
            BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUuid.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                Log.e(TAG, "没有找到特征值 uuid: " + characteristicUuid.toString());
                return false;
            }
            characteristic.setValue(value);
            if (writeResponse) {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            } else {
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            }
            // Returns whether the request was queued; the real result arrives in
            // onCharacteristicWrite.
            return mBluetoothGatt.writeCharacteristic(characteristic);
        } else {
            Log.e(TAG, "设备没有连接");
        }
        return false;

    }

    /**
     * 根据uuid读取数据
     */
    public boolean read(UUID serviceUuid, UUID characteristicUuid) {
        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUuid.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic == null) {
                Log.e(TAG, "没有找到特征值 uuid: " + characteristicUuid.toString());
                return false;
            }
            // The value arrives later in onCharacteristicRead; true only means the request was
            // queued.
            return mBluetoothGatt.readCharacteristic(characteristic);
        } else {
            Log.e(TAG, "设备没有连接");
        }
        return false;
    }

    /**
     * 设置通知
     */
    public boolean setNotify(UUID serviceUuid, UUID charUuid, boolean enable) {

        if (mState == STATE_CONNECTED) {
            BluetoothGattService service = mBluetoothGatt.getService(serviceUuid);
            if (service == null) {
                Log.e(TAG, "没有找到服务 uuid: " + serviceUuid.toString());
                return false;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
            if (characteristic == null) {
                Log.e(TAG, "没有找到特征值 uuid: " + charUuid.toString());
                return false;
            }

            // Enabling this locally only routes incoming changes to onCharacteristicChanged; the
            // descriptor write below asks the device to send them.
            mBluetoothGatt.setCharacteristicNotification(characteristic, enable);

            // If the characteristic lacks this descriptor, the method returns false, although the
            // local notification setting above has already changed.
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor != null) {
                descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                        BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                // True only means the descriptor write was queued.
                return mBluetoothGatt.writeDescriptor(descriptor);
            } else {
                Log.e(TAG, "descriptor is null");
                return false;
            }
        } else {
            Log.e(TAG, "设备没有连接");
        }
        return false;
    }

    /**
     * 关闭设备
     */
    public void close() {
        // Sets the state before any disconnect event arrives. The Peripheral is marked for closing
        // only when it has a GATT, and the service then closes that GATT on the resulting
        // disconnect event.
        mState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.disconnect();
            mClose = true;
        }
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        // Unlike close(), this leaves the close flag unchanged, so the GATT stays open after the
        // disconnect event unless it was already marked.
        mState = STATE_DISCONNECTED;
        if (mBluetoothGatt != null) {
            Log.d(TAG, "disconnect");
            mBluetoothGatt.disconnect();
        }
    }

    public void connect() {
        // Reconnects through the service with the stored address. The service finds and reuses
        // this same object by that address.
        mBluetoothLEService.connect(mAddress);
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Package-private; BluetoothLEService.connect calls it to swap in the GATT of a new
     * connection.
     */
    void setBluetoothGatt(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public PeripheralCallback getCallback() {
        return mCallback;
    }

    public void setCallback(PeripheralCallback callback) {
        mCallback = callback;
    }

    /**
     * Null before a GATT exists. It can also be null when the device reports no name.
     */
    public String getName() {
        if (mBluetoothGatt != null) {
            return mBluetoothGatt.getDevice().getName();
        }
        return null;
    }

    public boolean isServiceDiscovered() {
        return mServiceDiscovered;
    }

    public void setServiceDiscovered(boolean serviceDiscovered) {
        mServiceDiscovered = serviceDiscovered;
    }

    public boolean isClose() {
        return mClose;
    }

    public void setClose(boolean close) {
        mClose = close;
    }
}
