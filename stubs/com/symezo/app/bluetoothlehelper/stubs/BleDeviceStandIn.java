/*
 * Stand-in, not part of the library: a BLE device with an OTA interface for Robolectric's
 * Bluetooth shadows. In normal mode it offers the OTA interface service (enter, app version,
 * patch version) and the battery service (battery level, with notifications), advertises under
 * its address while nobody is connected and answers connect, discovery, reads, writes, descriptor
 * writes and RSSI through GattStandIn. Writing 1 to "enter" makes it drop the link and advertise
 * under its update-mode address, with its own address in scan-record bytes 25..30; there it
 * offers the DFU service and answers the control point from what it received: start -> success,
 * receive image -> start collecting data, validate -> success only when the data matches the
 * length and CRC-32 that the start command carried, activate -> keep the image and reboot,
 * reset -> reboot without it. image() makes such an image file.
 */
package com.symezo.app.bluetoothlehelper.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.symezo.app.bluetoothlehelper.BluetoothDescriptorUUID;
import com.symezo.app.bluetoothlehelper.OTAClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public class BleDeviceStandIn {
    /** Status Android reports when the remote side ends the link. */
    public static final int STATUS_REMOTE_TERMINATED = 0x13;
    /** Status Android reports when a connection attempt finds nobody. */
    public static final int STATUS_NOT_FOUND = 0x85;
    private static final int ADVERTISING_INTERVAL_MS = 100;

    private final String mName;
    private final String mAddress;
    private final String mDfuAddress;
    private final BluetoothAdapter mAdapter;
    private final Handler mAir = new Handler(Looper.getMainLooper());

    private short mAppVersion;
    private short mPatchVersion;
    private int mBattery;
    private final int mRssi = -60;
    private boolean mHasOtaService = true;
    private boolean mHasBatteryService = true;
    private boolean mRefusesConnections;

    private boolean mPoweredOn;
    private boolean mDfuMode;
    private GattStandIn mLink;
    private final Set<UUID> mNotifying = new HashSet<>();
    private final List<Integer> mControlPointLog = new ArrayList<>();
    private byte[] mStartInfo = new byte[16];
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private byte[] mImage = new byte[0];

    private final BluetoothGattService mOtaService = service(OTAClient.SERVICE_OTA_INTERFACE);
    private final BluetoothGattService mBatteryService = service(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE);
    private final BluetoothGattService mDfuService = service(OTAClient.SERVICE_DFU);

    public BleDeviceStandIn(String name, String address, String dfuAddress, int appVersion, int patchVersion, int battery) {
        mName = name;
        mAddress = address;
        mDfuAddress = dfuAddress;
        mAppVersion = (short) appVersion;
        mPatchVersion = (short) patchVersion;
        mBattery = battery;
        mAdapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();

        int rw = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        characteristic(mOtaService, OTAClient.CHAR_OTA_ENTER, rw, false);
        characteristic(mOtaService, OTAClient.CHAR_OTA_APP_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, false);
        characteristic(mOtaService, OTAClient.CHAR_OTA_PATCH_VERSION, BluetoothGattCharacteristic.PROPERTY_READ, false);
        characteristic(mBatteryService, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
        characteristic(mDfuService, OTAClient.AN_DEVICE_DFU_DATA, rw, false);
        characteristic(mDfuService, OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, true);
    }

    private static BluetoothGattService service(UUID uuid) {
        return new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    }

    private static void characteristic(BluetoothGattService service, UUID uuid, int properties, boolean notifies) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
    }

    /** A device whose firmware has no OTA interface service. */
    public BleDeviceStandIn withoutOtaService() {
        mHasOtaService = false;
        return this;
    }

    public BleDeviceStandIn withoutBatteryService() {
        mHasBatteryService = false;
        return this;
    }

    /** A device that turns every connection attempt down: the phone reports GATT_FAILURE. */
    public BleDeviceStandIn refusingConnections() {
        mRefusesConnections = true;
        return this;
    }

    /** Switches the device on: it accepts connections and advertises while nobody is connected. */
    public BleDeviceStandIn powerOn() {
        BluetoothDevice device = mAdapter.getRemoteDevice(mAddress);
        shadowOf(device).setName(mName);
        shadowOf(device).setGattConnectionInterceptor(gatt -> onConnectRequest(gatt, false));
        BluetoothDevice dfuDevice = mAdapter.getRemoteDevice(mDfuAddress);
        shadowOf(dfuDevice).setName(mName + " DFU");
        shadowOf(dfuDevice).setGattConnectionInterceptor(gatt -> onConnectRequest(gatt, true));
        mPoweredOn = true;
        mAir.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
        return this;
    }

    /** Switches the device off, or takes it out of range: a connected phone sees the link drop. */
    public void powerOff() {
        mPoweredOn = false;
        mAir.removeCallbacksAndMessages(null);
        dropLink();
    }

    private void advertise() {
        if (mLink == null) {
            BluetoothDevice device = mAdapter.getRemoteDevice(mDfuMode ? mDfuAddress : mAddress);
            byte[] record = scanRecord();
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(mAdapter).getLeScanCallbacks())) {
                callback.onLeScan(device, mRssi, record);
            }
        }
        mAir.postDelayed(this::advertise, ADVERTISING_INTERVAL_MS);
    }

    /**
     * Normal mode: flags and the complete local name. Update mode: flags and 27 bytes of
     * manufacturer data (company 0xFFFF) that end with the device's own address at bytes 25..30.
     */
    private byte[] scanRecord() {
        ByteBuffer record = ByteBuffer.allocate(31);
        record.put(new byte[] {2, 0x01, 0x06});
        if (mDfuMode) {
            record.put(new byte[] {27, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
            record.position(25);
            for (String part : mAddress.split(":")) {
                record.put((byte) Integer.parseInt(part, 16));
            }
            return record.array();
        }
        byte[] name = mName.getBytes();
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return Arrays.copyOf(record.array(), record.position());
    }

    private void onConnectRequest(BluetoothGatt gatt, boolean dfuAddress) {
        GattStandIn client = Shadow.extract(gatt);
        if (mPoweredOn && !mRefusesConnections && dfuAddress == mDfuMode) {
            dropLink();
            mLink = client;
            client.device = this;
            client.deliver(callback -> callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED));
        } else {
            int status = mRefusesConnections ? BluetoothGatt.GATT_FAILURE : STATUS_NOT_FOUND;
            client.deliver(callback -> callback.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    /** The device ends the link itself, as when it reboots or goes out of range. */
    private void dropLink() {
        GattStandIn link = mLink;
        if (link != null) {
            unlink(link);
            link.deliver(callback -> callback.onConnectionStateChange(link.gatt, STATUS_REMOTE_TERMINATED,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    private void unlink(GattStandIn link) {
        link.device = null;
        mLink = null;
        mNotifying.clear();
    }

    void disconnect(GattStandIn client) {
        if (client == mLink) {
            unlink(client);
            client.deliver(callback -> callback.onConnectionStateChange(client.gatt, BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    void close(GattStandIn client) {
        if (client == mLink) {
            unlink(client);
        }
    }

    List<BluetoothGattService> services() {
        List<BluetoothGattService> services = new ArrayList<>();
        if (mDfuMode) {
            services.add(mDfuService);
        } else {
            if (mHasOtaService) {
                services.add(mOtaService);
            }
            if (mHasBatteryService) {
                services.add(mBatteryService);
            }
        }
        return services;
    }

    boolean read(GattStandIn client, BluetoothGattCharacteristic characteristic) {
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(OTAClient.CHAR_OTA_APP_VERSION)) {
            characteristic.setValue(littleEndian(mAppVersion));
        } else if (uuid.equals(OTAClient.CHAR_OTA_PATCH_VERSION)) {
            characteristic.setValue(littleEndian(mPatchVersion));
        } else if (uuid.equals(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
            characteristic.setValue(new byte[] {(byte) mBattery});
        } else {
            return false;
        }
        client.answer(callback -> callback.onCharacteristicRead(client.gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    private static byte[] littleEndian(short value) {
        return ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(value).array();
    }

    boolean write(GattStandIn client, BluetoothGattCharacteristic characteristic, byte[] value) {
        client.answer(callback -> callback.onCharacteristicWrite(client.gatt, characteristic, BluetoothGatt.GATT_SUCCESS));
        UUID uuid = characteristic.getUuid();
        if (uuid.equals(OTAClient.CHAR_OTA_ENTER) && value.length > 0 && value[0] == 1) {
            mDfuMode = true;
            dropLink();
        } else if (uuid.equals(OTAClient.AN_DEVICE_DFU_DATA)) {
            mReceived.write(value, 0, value.length);
        } else if (uuid.equals(OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR) && value.length > 0) {
            onControlPoint(client, value);
        }
        return true;
    }

    private void onControlPoint(GattStandIn client, byte[] command) {
        int opcode = command[0];
        mControlPointLog.add(opcode);
        switch (opcode) {
            case OTAClient.OPCODE_DFU_START_DFU:
                mStartInfo = Arrays.copyOfRange(command, 1, 17);
                respond(opcode, OTAClient.ERROR_STATE_SUCCESS);
                break;
            case OTAClient.OPCODE_DFU_RECEIVE_FW_IMAGE:
                mReceived.reset();
                break;
            case OTAClient.OPCODE_DFU_VALIDATE_FW_IMAGE:
                respond(opcode, receivedImageIsValid() ? OTAClient.ERROR_STATE_SUCCESS : OTAClient.ERROR_STATE_CRC_ERROR);
                break;
            case OTAClient.OPCODE_DFU_ACTIVE_IMAGE_RESET:
                mImage = mReceived.toByteArray();
                reboot();
                break;
            case OTAClient.OPCODE_DFU_RESET_SYSTEM:
                reboot();
                break;
            case OTAClient.OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO:
                byte[] info = ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN).put((byte) OTAClient.OPCODE_DFU_RESPONSE_CODE)
                        .put((byte) opcode).put((byte) OTAClient.ERROR_STATE_SUCCESS).putInt(mReceived.size()).array();
                notify(OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR, info);
                break;
            default:
                respond(opcode, OTAClient.ERROR_STATE_OPCODE_NOT_SUPPORTED);
        }
    }

    private void respond(int opcode, int result) {
        notify(OTAClient.AN_DEVICE_FIRMWARE_UPDATE_CHAR,
                new byte[] {OTAClient.OPCODE_DFU_RESPONSE_CODE, (byte) opcode, (byte) result});
    }

    private boolean receivedImageIsValid() {
        ByteBuffer info = ByteBuffer.wrap(mStartInfo).order(ByteOrder.LITTLE_ENDIAN);
        int length = info.getInt();
        int crc = info.getInt();
        CRC32 crc32 = new CRC32();
        crc32.update(mReceived.toByteArray());
        return mReceived.size() == length && (int) crc32.getValue() == crc;
    }

    private void reboot() {
        mDfuMode = false;
        dropLink();
    }

    boolean writeDescriptor(GattStandIn client, BluetoothGattDescriptor descriptor, byte[] value) {
        if (descriptor.getUuid().equals(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG)) {
            UUID characteristic = descriptor.getCharacteristic().getUuid();
            if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                mNotifying.add(characteristic);
            } else {
                mNotifying.remove(characteristic);
            }
        }
        client.answer(callback -> callback.onDescriptorWrite(client.gatt, descriptor, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    boolean readRssi(GattStandIn client) {
        int rssi = mRssi;
        client.deliver(callback -> callback.onReadRemoteRssi(client.gatt, rssi, BluetoothGatt.GATT_SUCCESS));
        return true;
    }

    /** Sends a notification to the connected phone if it has enabled them for that characteristic. */
    private void notify(UUID uuid, byte[] value) {
        GattStandIn client = mLink;
        if (client == null || !mNotifying.contains(uuid)) {
            return;
        }
        for (BluetoothGattService service : services()) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                client.deliver(callback -> {
                    characteristic.setValue(value);
                    callback.onCharacteristicChanged(client.gatt, characteristic);
                });
            }
        }
    }

    /** The battery level changes; a phone that enabled battery notifications is told. */
    public void setBatteryLevel(int level) {
        mBattery = level;
        notify(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC, new byte[] {(byte) level});
    }

    public String getAddress() {
        return mAddress;
    }

    public String getDfuAddress() {
        return mDfuAddress;
    }

    public boolean isInUpdateMode() {
        return mDfuMode;
    }

    public boolean isConnected() {
        return mLink != null;
    }

    /** The image data the device runs after the last activated update; empty before one. */
    public byte[] getImage() {
        return mImage.clone();
    }

    /** Opcodes written to the DFU control point, in order. */
    public List<Integer> getControlPointLog() {
        return mControlPointLog;
    }

    /**
     * An image file as OTAClient reads it: the 12-byte header (offset, signature, version,
     * checksum (unused, 0), length in 4-byte words, flag, reserved; little-endian), then the 16 bytes sent
     * with the start command (data length and CRC-32 of the data, then zeros), then the data,
     * padded with zeros to whole words.
     */
    public static byte[] image(int version, byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length + 3) / 4 * 4);
        CRC32 crc32 = new CRC32();
        crc32.update(padded);
        return ByteBuffer.allocate(28 + padded.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) 0).putShort((short) 0x5A17).putShort((short) version).putShort((short) 0)
                .putShort((short) (padded.length / 4)).put((byte) 0).put((byte) 0)
                .putInt(padded.length).putInt((int) crc32.getValue()).putLong(0)
                .put(padded).array();
    }
}
