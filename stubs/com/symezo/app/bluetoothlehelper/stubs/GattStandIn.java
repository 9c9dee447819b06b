/*
 * Stand-in, not part of the library: the phone's side of a GATT connection under Robolectric.
 * Every BluetoothGatt the library opens is tied to the BleDeviceStandIn it reached; each request
 * goes to that device, which answers through the connection's callback later, on the main looper,
 * as Android delivers GATT events after the call has returned. As on Android, a read or write
 * asked for before the previous one has been answered is refused. Register it with
 * @Config(shadows = GattStandIn.class).
 */
package com.symezo.app.bluetoothlehelper.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

@Implements(BluetoothGatt.class)
public class GattStandIn extends ShadowBluetoothGatt {
    @RealObject
    BluetoothGatt gatt;
    BleDeviceStandIn device;
    private boolean closed;
    private boolean discovered;
    private boolean busy;
    private final Handler binder = new Handler(Looper.getMainLooper());

    /** Queues a GATT event for this connection; a closed connection gets no more events. */
    void deliver(Consumer<BluetoothGattCallback> event) {
        deliver(event, false);
    }

    /** Queues the answer to a read or write, which lets the next one through. */
    void answer(Consumer<BluetoothGattCallback> event) {
        deliver(event, true);
    }

    private void deliver(Consumer<BluetoothGattCallback> event, boolean answer) {
        binder.post(() -> {
            if (answer) {
                busy = false;
            }
            if (!closed) {
                event.accept(getGattCallback());
            }
        });
    }

    @Implementation
    protected void disconnect() {
        if (device != null) {
            device.disconnect(this);
        }
    }

    @Implementation
    protected void close() {
        closed = true;
        if (device != null) {
            device.close(this);
        }
    }

    @Implementation
    protected boolean discoverServices() {
        if (device == null) {
            return false;
        }
        discovered = true;
        deliver(callback -> callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    @Implementation
    protected List<BluetoothGattService> getServices() {
        return discovered && device != null ? device.services() : new ArrayList<>();
    }

    @Implementation
    protected BluetoothGattService getService(UUID uuid) {
        for (BluetoothGattService service : getServices()) {
            if (service.getUuid().equals(uuid)) {
                return service;
            }
        }
        return null;
    }

    @Implementation
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        return device != null;
    }

    @Implementation
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return device != null && !busy && (busy = device.read(this, characteristic));
    }

    @Implementation
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return device != null && !busy && (busy = device.write(this, characteristic, characteristic.getValue().clone()));
    }

    @Implementation
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return device != null && !busy && (busy = device.writeDescriptor(this, descriptor, descriptor.getValue().clone()));
    }

    @Implementation
    protected boolean readRemoteRssi() {
        return device != null && device.readRssi(this);
    }
}
