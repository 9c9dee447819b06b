/*
 * Manages Bluetooth LE access as an in-process bound or started service: it lazily obtains the
 * system adapter, runs LE scans and opens GATT connections. Each connection is tracked as a
 * Peripheral in a shared list keyed by device address. A single BluetoothGattCallback turns GATT
 * events into calls on that Peripheral's PeripheralCallback. init must succeed (via onBind or
 * onStartCommand) before scanning or connecting does anything.
 */
package com.symezo.app.bluetoothlehelper;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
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
    private final static String TAG = BluetoothLEService.class.getSimpleName();
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Set from init's result on every bind or start while false, so a failed init is retried on
     * the next bind or start; startScan, stopScan and connect are no-ops while it is false.
     */
    private boolean mInited;

    /**
     * Searched by address in findGattWithAddress and pruned in closeGatt; isConnectedToAddress
     * answers from this list, not from mPeripheralList.
     */
    private List<BluetoothGatt> mConnectedGattList = new ArrayList<>();

    /**
     * Created when the service is constructed, which Android does on the main thread, so runnables
     * posted here run on the main thread.
     */
    private Handler mHandler = new Handler();

    /**
     * One entry per address ever passed to connect; connect reuses an existing entry instead of
     * adding a duplicate.
     */
    private List<Peripheral> mPeripheralList = new ArrayList<>();

    /**
     * Hands bound clients the service object itself, so this binding works only for clients in the
     * same process.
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
        // Initialisation runs here as well as in onStartCommand because a client may bind without
        // ever starting the service.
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
        // Every tracked Peripheral is closed whatever its state, so open GATT handles do not
        // outlive the service.
        closeAllPeripheral();
    }

    /**
     * Returns false if either the BluetoothManager or its adapter is unavailable; the manager is
     * cached across retries, but the adapter is re-read each time.
     */
    private boolean init() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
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
     * Returns the adapter's result, or false without scanning when init has not succeeded.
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

    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        // GATT callbacks arrive on a Bluetooth binder thread, so anything that must touch the UI
        // has to be posted by the receiver or by this code.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.d(TAG, "onConnectionStateChange");
            final Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            // GATT_FAILURE is logged and, like any other status whose newState is not CONNECTED,
            // handled in the disconnect branch.
            if(status == BluetoothGatt.GATT_FAILURE) {
                Log.e(TAG, "连接失败");
            }
            if (status != BluetoothGatt.GATT_FAILURE && newState == BluetoothProfile.STATE_CONNECTED) {
                // The connected callback is posted to the main thread, unlike onDisconnected
                // below, which runs directly on the binder thread.
                peripheral.setState(Peripheral.STATE_CONNECTED);
                mConnectedGattList.add(gatt);
                if (peripheral.getCallback() != null) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            peripheral.getCallback().onConnected(peripheral);
                        }
                    });
                }

                // The binder thread is blocked for 500 ms after onConnected is queued, so
                // discovery is always requested after the client has seen onConnected.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // discoverServices is posted to the main handler; its result returns through
                // onServicesDiscovered below.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                });
            } else {
                peripheral.setState(Peripheral.STATE_DISCONNECTED);
                mConnectedGattList.remove(gatt);
                if (peripheral.getCallback() != null) {
                    Log.d(TAG, "onDisconnected perpheral");
                    peripheral.getCallback().onDisconnected(peripheral);
                }
                // Closing here releases the handle, so a later connect must open a new
                // BluetoothGatt, which connect does.
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            // The discovered flag is only set when a callback is registered.
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.setServiceDiscovered(true);
                peripheral.getCallback().onServicesDiscovered(peripheral, status);
            }
        }

        // This and the remaining events are forwarded on the binder thread only if the address
        // maps to a known Peripheral with a callback; otherwise they are dropped.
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

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Peripheral peripheral = findPeripheralWithAddress(gatt.getDevice().getAddress());
            if (peripheral != null && peripheral.getCallback() != null) {
                peripheral.getCallback().onDescriptorWrite(peripheral, descriptor, status);
            }
        }
    };

    public boolean isConnectedToAddress(String address) {
        return findGattWithAddress(address) != null;
    }

    /**
     * Linear search by exact, case-sensitive address match; returns null if nothing matches.
     */
    public BluetoothGatt findGattWithAddress(String address) {
        for (BluetoothGatt gatt : mConnectedGattList) {
            if (gatt.getDevice().getAddress().equals(address)) {
                return gatt;
            }
        }

        return null;
    }

    /**
     * Removes the handle from the tracked list before disconnecting and closing it; a null
     * argument does nothing.
     */
    public void closeGatt(BluetoothGatt gatt) {
        if (gatt != null) {
            mConnectedGattList.remove(gatt);
            gatt.disconnect();
            if (gatt != null) {
                gatt.close();
            }
        }
    }

    /**
     * Returns null when init has not succeeded; otherwise returns the Peripheral for the address,
     * which stays STATE_CONNECTING until onConnectionStateChange reports.
     */
    public Peripheral connect(String address) {
        if (mInited) {
            Peripheral peripheral = findPeripheralWithAddress(address);
            // A peripheral already connected is closed before reconnecting; the handle of
            // any known peripheral is released below, so its late events cannot reach the new one.
            if (peripheral != null && peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripheral.close();
            }

            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            // autoConnect is false, so Android makes a single direct connection attempt rather
            // than waiting for the device in the background.
            BluetoothGatt gatt = device.connectGatt(this, false, mBluetoothGattCallback);
            // A new Peripheral is added to the list only on the first connect to an address; later
            // connects update the existing object.
            if (peripheral == null) {
                peripheral = new Peripheral(gatt, this);
                peripheral.setAddress(address);
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
                mPeripheralList.add(peripheral);
            } else {
                // The existing callback is not touched, so a client registered before a reconnect
                // keeps receiving events.
                closeGatt(peripheral.getBluetoothGatt());
                peripheral.setState(Peripheral.STATE_CONNECTING);
                peripheral.setBluetoothGatt(gatt);
                peripheral.setAddress(address);
                peripheral.setServiceDiscovered(false);
                peripheral.setClose(false);
            }

            return peripheral;
        }

        return null;
    }

    /**
     * Only connected peripherals are asked to disconnect; connecting ones are left alone.
     */
    public void disconnectAllPeripheral() {
        for (Peripheral peripheral : mPeripheralList) {
            if (peripheral.getState() == Peripheral.STATE_CONNECTED) {
                peripheral.disconnect();
            }
        }
    }

    public void closeAllPeripheral() {
        for (Peripheral peripheral : mPeripheralList) {
            peripheral.close();
        }
    }

    /**
     * Returns the first entry whose address equals the argument, or null; every entry examined is
     * logged.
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
     * Compares by reference, so it matches only the exact BluetoothGatt object currently stored in
     * a Peripheral.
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
     * Builds a new list on each call holding only connected entries; it is empty, not null, when
     * none are connected.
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
