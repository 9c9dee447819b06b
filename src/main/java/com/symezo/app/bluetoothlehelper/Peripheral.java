/*
 * Wraps the BluetoothGatt of one remote device, together with a connection state that gates read,
 * write and notification requests. Each request looks up the service and then the characteristic,
 * logs and returns false if either is missing or the device is not connected, and otherwise
 * returns the result of queuing the GATT call. The actual result arrives later through the GATT
 * callback. The class also holds flags that other code sets: services discovered, manual close,
 * and whether OTAUpdate found newer firmware.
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
	
	public final static int STATE_CONNECTED = 0;
	public final static int STATE_CONNECTING = 1;
	public final static int STATE_DISCONNECTED = 2;
	
	private int mState = STATE_DISCONNECTED;
	private BluetoothLEService mBluetoothLEService;
	private BluetoothGatt mBluetoothGatt;

	private String mAddress;

	/**
	 * A non-null no-op default, so the callback can be used before setCallback is called.
	 */
	private PeripheralCallback mCallback = new PeripheralCallback() {};
	private boolean mServiceDiscovered;
	
	//标记手动去执行关闭动作
	private boolean mClose;
	
	/**
	 * Package-private; instances are created together with the service that connect() delegates
	 * to.
	 */
	Peripheral(BluetoothGatt gatt, BluetoothLEService bluetoothLEService){
		mBluetoothGatt = gatt;
		mBluetoothLEService = bluetoothLEService;
	}

	public boolean write(UUID serviceUUID, UUID characteristicUUID, byte[] value, boolean response) {
		if (mState == STATE_CONNECTED) {
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service == null) {
				Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
				return false;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
			if (characteristic == null) {
				Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
				return false;
			}
			// The value is stored on the characteristic object before the write is queued.
			characteristic.setValue(value);
			//writeType的选择很重要
			if (response) {
				// DEFAULT waits for the device to acknowledge each write; NO_RESPONSE sends
				// without that acknowledgement.
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
			} else {
				characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			}
			return mBluetoothGatt.writeCharacteristic(characteristic);
		} else {
			Log.e(TAG, "设备没有连接");
			return false;
		}
	}
	
	public boolean read(UUID serviceUUID, UUID characteristicUUID) {
		if (mState == STATE_CONNECTED) {
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service == null) {
				Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
				return false;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
			if (characteristic == null) {
				Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
				return false;
			}
			return mBluetoothGatt.readCharacteristic(characteristic);
		} else {
			Log.e(TAG, "设备没有连接");
			return false;
		}
	}
	
	public boolean setNotify(UUID serviceUUID, UUID characteristicUUID, boolean status) {
		if (mState == STATE_CONNECTED) {
			BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
			if (service == null) {
				Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
				return false;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
			if (characteristic == null) {
				Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
				return false;
			}
			// Enabling locally is not enough: the client configuration descriptor must also be
			// written so the device starts sending. Without that descriptor this returns false
			// after the local flag was already changed.
			mBluetoothGatt.setCharacteristicNotification(characteristic, status);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(status ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
						BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				if (!mBluetoothGatt.writeDescriptor(descriptor)) {
					return false;
				}
			} else {
				Log.e(TAG, "descriptor is null");
				return false;
			}
			return true;
		} else {
			Log.e(TAG, "设备没有连接");
			return false;
		}
	}
	
	/**
	 * Same as disconnect, but it also sets the manual-close flag, so isClose can tell a requested
	 * close apart from a dropped link. The flag is set only when a GATT object exists.
	 */
	public void close() {
		mState = STATE_DISCONNECTED;
		if (mBluetoothGatt != null) {
			Log.d(TAG, "disconnect");
			mBluetoothGatt.disconnect();
			mClose = true;
		}
	}
	
	public void disconnect() {
		mState = STATE_DISCONNECTED;
		if (mBluetoothGatt != null) {
			Log.d(TAG, "disconnect");
			mBluetoothGatt.disconnect();
		}
	}
	
	public void connect() {
		// Uses the address given through setAddress; until that is called the address is null.
		mBluetoothLEService.connect(mAddress);
	}
	
	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
		mBluetoothGatt = bluetoothGatt;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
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
		this.mCallback = callback;
	}

	public String getName() {
		// Returns null until a GATT object is attached.
		if (mBluetoothGatt != null) {
			return mBluetoothGatt.getDevice().getName();
		}
		return null;
	}

	public boolean isServiceDiscovered() {
		return mServiceDiscovered;
	}

	public void setServiceDiscovered(boolean serviceDiscovered) {
		this.mServiceDiscovered = serviceDiscovered;
	}

	public boolean isClose() {
		return mClose;
	}

	public void setClose(boolean close) {
		mClose = close;
	}

	/**
	 * Unlike read and write, this does not check the state and needs a non-null GATT. getService
	 * returns null before service discovery, so this is false until then.
	 */
	public boolean hasCharacteristic(UUID serviceUUID, UUID characteristicUUID) {
		BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
		if (service == null) {
			Log.e(TAG, "没有找到服务 uuid: " + serviceUUID.toString());
			return false;
		}
		BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
		if (characteristic == null) {
			Log.e(TAG, "没有找到特征值 uuid: " + characteristicUUID.toString());
			return false;
		}
		return true;
	}

	public boolean hasService(UUID serviceUUID) {
		BluetoothGattService service = mBluetoothGatt.getService(serviceUUID);
		if (service == null) {
			return false;
		}
		return true;
	}

	/**
	 * Set by OTAUpdate on the UI thread after it compares versions.
	 */
	private boolean mHasOTAUpdate;

	public boolean isHasOTAUpdate() {
		return mHasOTAUpdate;
	}

	public void setHasOTAUpdate(boolean hasOTAUpdate) {
		mHasOTAUpdate = hasOTAUpdate;
	}
}
