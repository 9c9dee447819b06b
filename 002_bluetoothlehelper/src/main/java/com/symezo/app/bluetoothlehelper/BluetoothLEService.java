/*
 * An Android service that manages Bluetooth LE access. It scans through the adapter, opens GATT
 * connections by device address and keeps one Peripheral per address, which it hands back to
 * callers. A single BluetoothGattCallback receives every GATT event, finds the Peripheral by its
 * device address and forwards the event to that Peripheral's PeripheralCallback. Two lists are
 * updated by those events: mPeripheralList gains an entry on the first connect to an address and
 * keeps it for later reconnects, while mConnectedGattList holds each GATT from its successful
 * connect until its disconnect. init() must succeed, through onBind or onStartCommand, before
 * scanning or connecting does anything.
 */
package com.symezo.app.bluetoothlehelper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLEService extends Service {
    private static final String TAG = BluetoothLEService.class.getSimpleName();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * GATTs are added when a connect succeeds and removed on a disconnect event or by closeGatt.
     * isConnectedToAddress reads this list, not the Peripheral state.
     */
    private List<BluetoothGatt> mConnectedGattList = new ArrayList<>();
    /**
     * Built during service construction, so it is bound to the Looper of the thread that creates
     * the service; it is used to deliver onConnected there.
     */
    private Handler mHandler = new Handler();

    /**
     * One Peripheral per address. connect() reuses it on later connects, so callers keep the same
     * object and its callback.
     */
    private List<Peripheral> mPeripheralList = new ArrayList<>();
    /**
     * 是否初始化
     */
    private boolean mInited;

    /**
     * GATT events arrive on a system binder thread. Each handler maps the GATT back to its
     * Peripheral by device address, not by GATT identity.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange");
            final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());

            // A GATT_FAILURE status marks the Peripheral for closing, so the else branch below
            // also releases its GATT.
            if (status == BluetoothGatt.GATT_FAILURE) {
                Log.e(TAG, "连接失败");
                peripheral.setClose(true);
            }
            // Only a successful connect enters this branch. Any other combination, including
            // failure together with STATE_CONNECTED, is handled as a disconnect.
            if (status != BluetoothGatt.GATT_FAILURE && newState == BluetoothGatt.STATE_CONNECTED) {
                peripheral.setState(Peripheral.STATE_CONNECTED);
                mConnectedGattList.add(gatt);
                if (peripheral.getCallback() != null) {
                    // onConnected is posted to mHandler's thread, whereas the disconnect and data
                    // callbacks run directly on the callback thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            peripheral.getCallback().onConnected(peripheral);
                        }
                    });

                }
                try {
                    // Waits half a second on the callback thread before requesting discovery. The
                    // discovery result comes back through onServicesDiscovered.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.discoverServices();
            } else {
                peripheral.setState(Peripheral.STATE_DISCONNECTED);
                mConnectedGattList.remove(gatt);
                if (peripheral.getCallback() != null) {
                    Log.d(TAG, "onDisconnected perpheral");
                    peripheral.getCallback().onDisconnected(peripheral);
                }
                // Only a Peripheral marked by close() or a failed connect has its GATT released
                // here; after a plain disconnect it stays open until the next connect closes it.
                if (peripheral.isClose()) {
                    peripheral.getBluetoothGatt().close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                // The discovered flag is set only when a callback is present. Peripheral's default
                // callback is non-null, so the flag is normally set.
                peripheral.setServiceDiscovered(true);
                peripheral.getCallback().onServicesDiscovered(peripheral, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicRead(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicWrite(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onCharacteristicChanged(peripheral, characteristic);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onReadRemoteRssi(peripheral, rssi, status);
            }
        }
    };

    /**
     * Lets a component in the same process that binds through onBind get this instance directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLEService getService() {
            return BluetoothLEService.this;
        }
    }

    public LocalBinder mLocalBinder = new LocalBinder();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Initialization runs on the first bind or start. If init() fails, mInited stays false and
        // init() runs again on the next bind or start.
        if (!mInited) {
            mInited = init();
        }
        return mLocalBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mInited) {
            mInited = init();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks each Peripheral for closing and disconnects it. Each GATT is released when its
        // disconnect event reaches onConnectionStateChange.
        closeAllPeripheral();
    }

    /**
     * The BluetoothManager is cached across calls, but the adapter is fetched each time. Returns
     * false if either is unavailable, which leaves mInited false.
     */
    private boolean init() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManger");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter");
            return false;
        }
        return true;
    }


    /**
     * Returns false without scanning until init() has succeeded.
     */
    public boolean startScan(BluetoothAdapter.LeScanCallback callback) {
        if (mInited) {
            return mBluetoothAdapter.startLeScan(callback);
        }
        return false;
    }

    public void stopScan(BluetoothAdapter.LeScanCallback callback) {
        if (mInited) {
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * True from the STATE_CONNECTED event until the disconnect event or closeGatt removes the
     * GATT, whatever the Peripheral state says.
     */
    public boolean isConnectedToAddress(String address) {
        return findGattWithAddress(address) != null;
    }

    /**
     * Searches mConnectedGattList, which holds each GATT from its connect to its disconnect.
     */
    public BluetoothGatt findGattWithAddress(String address) {
        for (BluetoothGatt gatt : mConnectedGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return gatt;
            }
        }
        return null;
    }

    public void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            // The GATT is removed from the connected list first, so isConnectedToAddress turns
            // false at once; then the GATT is disconnected and closed.
            mConnectedGattList.remove(gatt);
            gatt.disconnect();
            if (gatt != null) {
                gatt.close();
            }
        }
    }

    /**
     * 连接设备
     */
    public Peripheral connect(String address) {
        // Returns null until init() has succeeded.
        if (mInited) {
            Peripheral peripheral = findPeripheralWithAddress(address);
            // A connected Peripheral is closed before reconnecting; the old GATT of a known
            // Peripheral is released below, so its late disconnect cannot mark the new connection.
            if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripheral.close();
            }

            // getRemoteDevice throws IllegalArgumentException for a malformed address string.
            // autoConnect is false, so a direct connection attempt starts immediately.
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            BluetoothGatt gatt = device.connectGatt(this, false, mBluetoothGattCallback);
            // A new address gets a new Peripheral in STATE_CONNECTING. A known address reuses its
            // Peripheral and callback, closes the old GATT and stores the new one. For example,
            // calling connect twice for the same address leaves one list entry, whose GATT is the
            // second connectGatt result.
            if (peripheral == null) {
                peripheral = new Peripheral(gatt, this);
                peripheral.setAddress(address);
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
                mPeripheralList.add(peripheral);
            } else {
                closeGatt(peripheral.getBluetoothGatt());
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setBluetoothGatt(gatt);
                peripheral.setAddress(address);
                peripheral.setServiceDiscovered(false);
                // This clears the flag that close() above may have set, so the new GATT is not
                // closed on its next plain disconnect.
                peripheral.setClose(false);
            }
            return peripheral;
        }
        return null;
    }

    /**
     * 断开所有连接
     */
    public void disconnectAllPeripheral() {
        // Peripherals still connecting are skipped, and none are marked for closing.
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripheral.disconnect();
            }
        }
    }

    /**
     * Runs close() on every known Peripheral whatever its state, setting each to
     * STATE_DISCONNECTED.
     */
    public void closeAllPeripheral() {
        for (Peripheral peripheral : mPeripheralList) {
            peripheral.close();
        }
    }

    /**
     * Linear search by exact string match, so two addresses that differ only in letter case count
     * as different entries.
     */
    public Peripheral findPeripheralWithAddress(String address) {
        for (Peripheral peripheral : mPeripheralList) {
            Log.d(TAG, "findPeripheralWithAddress " + peripheral.getAddress());
            if (peripheral.getAddress().equals(address)) {
                return peripheral;
            }
        }
        return null;
    }

    /**
     * Matches by reference, so it finds a Peripheral only through its current GATT, not through
     * one replaced by a reconnect.
     */
    public Peripheral findPeripheralWithGatt(BluetoothGatt gatt) {
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getBluetoothGatt() == gatt) {
                return peripheral;
            }
        }
        return null;
    }

    /**
     * Builds a new list filtered by Peripheral state. This can differ from mConnectedGattList, for
     * example after disconnect() has set STATE_DISCONNECTED but before the disconnect event
     * arrives.
     */
    public List<Peripheral> getConnectedPeripherals() {
        List<Peripheral> peripherals = new ArrayList<>();
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripherals.add(peripheral);
            }
        }
        return peripherals;
    }
}
