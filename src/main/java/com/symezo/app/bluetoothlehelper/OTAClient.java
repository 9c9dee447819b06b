/*
 * Runs a firmware update over Bluetooth LE against a peripheral's DFU service, driven by the
 * peripheral's responses. It loads an image file, parses a 12-byte little-endian header from it,
 * and builds control-point commands from opcodes and the header signature.
 * otaProcessControlPointResponse reacts to control-point notification data, and
 * onCharacteristicWrite reacts to write completions, so together they chain start, push, data
 * units, validate and activate or reset. The loaded buffer, parsed header, sent-byte counter and
 * mOtaing flag are shared across these steps. Callers must run otaInit and load an image before
 * any command that reads the header, then pass write completions and notification data in.
 */
package com.symezo.app.bluetoothlehelper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Timer;
import java.util.UUID;

public class OTAClient {

    private static final String TAG = OTAClient.class.getSimpleName();

    /**
     * The OTA interface service and its characteristics are exposed as constants, while every
     * transfer below goes through SERVICE_DFU.
     */
    public static final UUID SERVICE_OTA_INTERFACE = UUID.fromString("0000d0ff-3C17-D293-8E48-14FE2E4DA212");
    public static final UUID CHAR_OTA_ENTER = UUID.fromString("0000ffd1-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_BDADDR = UUID.fromString("0000ffd2-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_PATCH_VERSION = UUID.fromString("0000ffd3-0000-1000-8000-00805f9b34fb");
    public static final UUID CHAR_OTA_APP_VERSION = UUID.fromString("0000ffd4-0000-1000-8000-00805f9b34fb");

    /**
     * AN_DEVICE_FIRMWARE_UPDATE_CHAR is the control point, which takes opcode commands written
     * with the response flag set and sends notifications back. AN_DEVICE_DFU_DATA takes image data
     * units written without that flag.
     */
    public static final UUID SERVICE_DFU = UUID.fromString("00006287-3C17-D293-8E48-14FE2E4DA212");
    public static final UUID AN_DEVICE_DFU_DATA = UUID.fromString("00006387-3c17-d293-8e48-14fe2e4da212");
    public static final UUID AN_DEVICE_FIRMWARE_UPDATE_CHAR = UUID.fromString("00006487-3c17-d293-8e48-14fe2e4da212");

    /**
     * Each command puts one of these values in its first byte; 0x07 is never sent by the code
     * here.
     */
    public static final int OPCODE_DFU_START_DFU  = 0x01;
    public static final int OPCODE_DFU_RECEIVE_FW_IMAGE = 0x02;
    public static final int OPCODE_DFU_VALIDATE_FW_IMAGE = 0x03;
    public static final int OPCODE_DFU_ACTIVE_IMAGE_RESET = 0x04;
    public static final int OPCODE_DFU_RESET_SYSTEM = 0x05;
    public static final int OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO = 0x06;
    public static final int OPCODE_DFU_PACKET_RECEIPT_NOTIFICATION_REQUEST =   0x07;

    /**
     * These codes arrive in the first byte of a notification, and only 0x10 is acted on.
     */
    public static final int OPCODE_DFU_RESPONSE_CODE = 0x10;
    public static final int OPCODE_DFU_PACKET_RECEIPT_NOTIFICATION = 0x11;

    /**
     * Response values come in the third notification byte. Only SUCCESS is compared, and any other
     * value is handed to the callback unchanged, whereas locally detected failures report status
     * 0.
     */
    public static final int ERROR_STATE_SUCCESS = 0x01;
    public static final int ERROR_STATE_OPCODE_NOT_SUPPORTED = 0x02;
    public static final int ERROR_STATE_INVALID_PARA = 0x03;
    public static final int ERROR_STATE_OPRERATION_FAILED = 0x04;
    public static final int ERROR_STATE_DATA_SIZE_EXCEEDS = 0x05;
    public static final int ERROR_STATE_CRC_ERROR = 0x06;

    private Callback mCallback;
    private Peripheral mPeripheral;
    private File mImageFile;
    /**
     * Holds the whole image file, or null after an I/O error while loading.
     */
    private byte[] mBuffer;
    /**
     * Holds the payload sent as data units, which is the file from offset 28 onward.
     */
    private byte[] mDataBuf;
    /**
     * Counts acknowledged data bytes and also gives the offset of the next unit to send.
     */
    private int mSendedFileSize;
    private Timer mTimer;
    /**
     * While true, a completed control-point write starts the data transfer.
     */
    private boolean mOtaing;
    private BufferedInputStream mBufferedInputStream;
    /**
     * The field is static, so setUpdateInterval changes the pacing for every instance.
     */
    private static int mUpdateInterval = 15;  // delay in ms between 20-byte data units
    private ImageHeader mImageHeader;

    /**
     * If a notification is shorter than 3 bytes, all fields stay 0, which matches no opcode, so
     * the notification is ignored.
     */
    public static class ResponseHeader {
        byte opcode;
        byte reqOpcode;
        byte rspValue;

        public ResponseHeader(byte[] data) {
            if (data.length >= 3) {
                opcode = data[0];
                reqOpcode = data[1];
                rspValue = data[2];
            }
        }
    }
    /**
     * Fields are listed in the order they are parsed from the file. length is counted in 4-byte
     * words, so a length of 256 is reported as 1024 bytes.
     */
    public static class ImageHeader {
        public short offset;
        public short signature;
        public short version;
        public short checksum;
        public short length;
        public byte otaFlag;
        public byte reserved8;
    }

    public static void setUpdateInterval(int updateInterval) {
        mUpdateInterval = updateInterval;
    }

    /**
     * onOTAFinishedWithStatus gets 0 for local failures and the peripheral's response value
     * otherwise. onSendAUnit receives the running total of sent bytes, not the size of one unit.
     */
    public interface Callback {
        public void onReadFWVersion(short version);
        public void onGetFileVersion(short version, int fileSize);
        public void onOTAFinishedWithStatus(int status);
        public void onSendAUnit(int unitSize, int totalSize);
    }

    public OTAClient(Peripheral peripheral) {
        mPeripheral = peripheral;
    }

    /**
     * Responses only arrive once notifications are enabled, so this must come before any command
     * whose answer is awaited.
     */
    public void otaInit() {
        Log.d(TAG, "OTA Step1: Enable Notify");
        otaSetNotifyOfControlPoint(true);
    }

    public void otaSetNotifyOfControlPoint(boolean isEnable) {
        mPeripheral.setNotify(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, isEnable);
    }

    /**
     * Reads the whole file into mBuffer in one read sized by available(). The header parse needs
     * at least 12 bytes and otaStartDFU reads up to byte 27, so shorter files throw. I/O errors
     * are printed and drop the image, so otaStartDFU then reports status 0.
     */
    public void otaLoadFMImageFromFile(File file) {
        mImageFile = file;
        try {
            mBufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            mBuffer = new byte[mBufferedInputStream.available()];
            mBufferedInputStream.read(mBuffer);
            mBufferedInputStream.close();

            // The file is read little-endian, so the bytes 0x34 0x12 become the short 0x1234.
            ByteBuffer byteBuffer = ByteBuffer.wrap(mBuffer, 0, 12);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            mImageHeader = new ImageHeader();
            mImageHeader.offset = byteBuffer.getShort();
            mImageHeader.signature = byteBuffer.getShort();
            mImageHeader.version = byteBuffer.getShort();
            mImageHeader.checksum = byteBuffer.getShort();
            mImageHeader.length = byteBuffer.getShort();
            mImageHeader.otaFlag = byteBuffer.get();
            mImageHeader.reserved8 = byteBuffer.get();

            Log.d(TAG, "" + mImageHeader.offset + " " + mImageHeader.signature + " " +
                    mImageHeader.version + " " + mImageHeader.checksum + " " + mImageHeader.length
                    + " " + mImageHeader.otaFlag + " " + mImageHeader.reserved8);

            if (mCallback != null) {
                // The reported size is taken from the header, not from the file's real length.
                mCallback.onGetFileVersion(mImageHeader.version, mImageHeader.length * 4);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mBuffer = null;
        } catch (IOException e) {
            e.printStackTrace();
            mBuffer = null;
        }
    }

    /**
     * Sends opcode 6 followed by the signature, low byte first; for example, signature 0x1234
     * gives 06 34 12. otaProcessControlPointResponse ignores the reply to this command.
     */
    public void otaGetTargetImageInfo() {
        byte[] imageInfo = new byte[3];
        imageInfo[0] = OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO;
        imageInfo[1] = (byte) (mImageHeader.signature & 0xff);
        imageInfo[2] = (byte) (mImageHeader.signature >> 8 & 0xff);

        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, imageInfo, true);
    }

    /**
     * Sends opcode 1 followed by the 16 file bytes at offsets 12 to 27, 17 bytes in all. A missing
     * image or a failed write is reported as status 0.
     */
    public void otaStartDFU() {
        if (mBuffer == null) {
            if (mCallback != null) {
                mCallback.onOTAFinishedWithStatus(0);
            }
            return;
        }
        byte[] data = new byte[17];
        int index = 1;
        data[0] = OPCODE_DFU_START_DFU;  // byte 0
        // Copies file bytes 12 to 27 into data[1] to data[16].
        for (int i = 12; i < 28; i++, index++) {
            data[index] = mBuffer[i];
            Log.d(TAG, "" + (data[index] & 0xff) );
        }
        Log.d(TAG, "Start DFU");
        Log.d(TAG, Arrays.toString(data));
        if (!mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, data, true)) {
            if (mCallback != null) {
                mCallback.onOTAFinishedWithStatus(0);
            }
        }
    }

    public void otaPushImageToTarget() {
        // The flag is set before the write so that this write's completion makes
        // onCharacteristicWrite call startSendData.
        mOtaing = true;
        byte[] receiveImg = new byte[7];
        receiveImg[0] = OPCODE_DFU_RECEIVE_FW_IMAGE;
        receiveImg[1] = (byte) (mImageHeader.signature & 0xff);
        receiveImg[2] = (byte) (mImageHeader.signature >> 8 & 0xff);
        // Byte 3 is 12, and bytes 4 to 6 stay zero.
        receiveImg[3] = 12;

        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, receiveImg, true);
    }

    public void startSendData() {
        // The payload size comes from the file length, not from the header length, which is only
        // logged. A file shorter than 28 bytes throws here.
        mDataBuf = new byte[mBuffer.length - 28];
        System.arraycopy(mBuffer, 28, mDataBuf, 0, mBuffer.length - 28);
        int length = mImageHeader.length * 4;

        Log.d(TAG, "data len: " + length + " buffer len: " + mDataBuf.length);
        mSendedFileSize = 0;
        Log.d(TAG, Arrays.toString(mDataBuf));
        sendData();
    }

    /**
     * Sends the up-to-20-byte slice at mSendedFileSize; a 45-byte payload goes out as 20, 20 and
     * 5. The counter only advances in onCharacteristicWrite on success, so a failed unit is resent
     * from the same offset.
     */
    public void sendData() {
        int unitLen = 20;
        if (mSendedFileSize + unitLen > mDataBuf.length) {
            unitLen = mDataBuf.length - mSendedFileSize;
        }
        byte[] unit = new byte[unitLen];
        System.arraycopy(mDataBuf, mSendedFileSize, unit, 0, unitLen);
        Log.d(TAG,"send:" + Arrays.toString(unit));
        mPeripheral.write(SERVICE_DFU, AN_DEVICE_DFU_DATA, unit, false);

        // stop when the peripheral is no longer connected
        if (mPeripheral.getState() != Peripheral.STATE_CONNECTED) {
            // mTimer is only cancelled here and is never started in this class.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mOtaing = false;
        }
    }

    /**
     * Sends opcode 3 followed by the signature, low byte first.
     */
    public void otaValidFW() {
        byte[] validImg = new byte[3];
        validImg[0] = OPCODE_DFU_VALIDATE_FW_IMAGE;
        validImg[1] = (byte) (mImageHeader.signature & 0xff);
        validImg[2] = (byte) (mImageHeader.signature >> 8 & 0xff);

        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, validImg, true);
    }

    /**
     * This single-byte command is sent only after validation succeeds.
     */
    public void otaActiveAndReset() {
        byte[] activeReset = new byte[1];
        activeReset[0] = OPCODE_DFU_ACTIVE_IMAGE_RESET;

        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, activeReset, true);
    }

    /**
     * This single-byte command is sent when validation reports any value other than SUCCESS.
     */
    public void otaImmediatelyReset() {
        byte[] data = new byte[1];
        data[0] = OPCODE_DFU_RESET_SYSTEM;

        mPeripheral.write(SERVICE_DFU, AN_DEVICE_FIRMWARE_UPDATE_CHAR, data, true);
    }

    /**
     * Only opcode 0x10 responses are handled. After a start command, only SUCCESS moves on to the
     * push; any other start result ends the handling here.
     */
    public void otaProcessControlPointResponse(byte[] data) {
        ResponseHeader responseHeader = new ResponseHeader(data);
        if (responseHeader.opcode == OPCODE_DFU_RESPONSE_CODE) {
            if (responseHeader.reqOpcode != OPCODE_DFU_REPORT_RECEIVED_IMAGE_INFO) {
                if (responseHeader.reqOpcode == OPCODE_DFU_START_DFU) {
                    if (responseHeader.rspValue == ERROR_STATE_SUCCESS) {
                        Log.d(TAG, "OTA Step5: otaPushImageToTarget");
                        otaPushImageToTarget();
                    }
                } else if (responseHeader.reqOpcode == OPCODE_DFU_VALIDATE_FW_IMAGE) {
                    if (responseHeader.rspValue == ERROR_STATE_SUCCESS) {
                        Log.d(TAG, "OTA Step7: otaActiveAndReset");
                        if (mCallback != null) {
                            mCallback.onOTAFinishedWithStatus(responseHeader.rspValue);
                        }
                        // As on the failure path, the command goes out whether or not a callback
                        // is set.
                        otaActiveAndReset();
                    } else {
                        Log.e(TAG, "OTA otaValidFW fail code: " + responseHeader.rspValue);
                        if (mCallback != null) {
                            mCallback.onOTAFinishedWithStatus(responseHeader.rspValue);
                        }
                        otaImmediatelyReset();
                    }
                }
            }
        }
    }

    public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getUuid().equals(AN_DEVICE_DFU_DATA)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The counter grows by the size of the unit just written, which is 20 bytes except
                // for the last one.
                mSendedFileSize += characteristic.getValue().length;
                Log.e(TAG, "write: " + mSendedFileSize + " total: " + mDataBuf.length);
                if (mCallback != null) {
                    mCallback.onSendAUnit(mSendedFileSize, mDataBuf.length);
                }
            }

            // This check also runs after a failed write, so a failure simply resends the unit at
            // the unchanged offset.
            if (mSendedFileSize >= mDataBuf.length) {
                // Clearing the flag before otaValidFW stops the validate write's completion from
                // restarting the transfer.
                mOtaing = false;
                mSendedFileSize = 0;
                try {
                    // The sleep blocks whichever thread delivers this callback, and it happens
                    // before validation is requested.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                otaValidFW();
            } else {
                try {
                    // Pacing between units comes from the static interval, 15 ms unless changed.
                    Thread.sleep(mUpdateInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendData();
            }
        } else if (characteristic.getUuid().equals(AN_DEVICE_FIRMWARE_UPDATE_CHAR) && mOtaing) {
            startSendData();
        }
    }

    public Callback getCallback() {
        return mCallback;
    }

    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isOtaing() {
        return mOtaing;
    }

    /**
     * Clearing the flag from outside stops a later control-point write completion from starting
     * the data transfer.
     */
    public void setOtaing(boolean otaing) {
        mOtaing = otaing;
    }
}
