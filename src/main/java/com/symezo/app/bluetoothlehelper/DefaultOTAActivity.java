/*
 * Runs an over-the-air firmware update on a BLE peripheral that is already connected through
 * BluetoothLEService. Binding the service on resume picks the connected peripheral, remembers its
 * address and writes an enter-update command to it. When that peripheral then disconnects, the
 * activity scans for an advertisement carrying the same address, reconnects, and loads the
 * firmware file into an OTAClient. GATT events (service discovery, notification enable, write
 * completions, notifications) are then relayed to that client. OTAClient reports progress and its
 * final status back through the Callback methods, which move the progress bar or show a dialog
 * that finishes the activity.
 */
package com.symezo.app.bluetoothlehelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class DefaultOTAActivity extends Activity implements OTAClient.Callback {
    private final static String TAG = DefaultOTAActivity.class.getSimpleName();

    private TextView mCurrentView;
    private TextView mLatestView;
    private Button mUpdateButton;
    private ProgressBar mProgressBar;
    private TextView mPercentText;

    private RelativeLayout mUpdateContent;
    private ProgressBar mLoading;

    /**
     * Body of the success dialog: the "success message" intent extra, or the ota_success string
     * when the extra is absent.
     */
    private String mSuccessMessage;

    // dfu service connection
    private BluetoothLEService mBluetoothLEService;
    /**
     * Main-looper handler that holds the 5-second scan timeout; removeCallbacksAndMessages(null)
     * in scanDFUDevice and onPause cancels it.
     */
    private Handler mHandler;

    /**
     * Created only in onConnected after the reconnect, so it is null until then; handlers that
     * call it without a null check depend on that ordering.
     */
    private OTAClient mOTAClient;
    /**
     * Address of the peripheral that was told to enter update mode; each scan result's embedded
     * address is compared with it.
     */
    private String mAddress;
    private boolean mDialogShowed;
    /**
     * Set true on connect and false on disconnect; the scan timeout fails only while it is false.
     */
    private boolean mTargetConnected;

    /**
     * Replaced by the new instance returned from connect when the device is found again by the
     * scan.
     */
    private Peripheral mPeripheral;

    /**
     * True from each resume until onPause or a reported final status. While true, a disconnect is
     * treated as the expected drop and starts a rescan; afterwards a disconnect during an update
     * shows a failure.
     */
    private boolean mAutoOTA;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resources here are resolved by name through the helpers below, not through generated R
        // constants.
        setTitle(getString("default_ota_activity"));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // getIntent
        Intent intent = getIntent();
        mSuccessMessage = intent.getStringExtra("success message");
        if (mSuccessMessage == null)
            mSuccessMessage = getString("ota_success");

        // Both versions default to 0 when the extras are missing and are used only for display.
        int currentVersion = intent.getIntExtra("current version", 0);
        int latestVersion = intent.getIntExtra("latest version", 0);

        setContentView(getLayout("activity_default_ota"));

        mAutoOTA = true;
        mHandler = new Handler(getMainLooper());
        mUpdateButton = findViewById(getId("update"));
        mProgressBar = findViewById(getId("progressBar"));
        mPercentText = findViewById(getId("percent"));
        mUpdateContent = findViewById(getId("updateContent"));
        mLoading = findViewById(getId("loading"));
        // These two views use generated R ids directly, unlike the name-resolved lookups above.
        mCurrentView = findViewById(R.id.currentVersion);
        mLatestView = findViewById(R.id.latestVersion);
        mCurrentView.setText(getString("ota_current_version") + currentVersion);
        mLatestView.setText(getString("ota_new_version") + latestVersion);

        // Show the spinner until the target reconnects in update mode.
        setViewState(false);

        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // A maximum of 100 matches the percentage computed in onSendAUnit.
        mProgressBar.setMax(100);
    }

    /**
     * Looks up a string resource by name in this package; getIdentifier returns 0 for an unknown
     * name, and Resources.getString(0) then throws NotFoundException.
     */
    private String getString(String key) {
        int id =
                getResources().getIdentifier(key, "string", getPackageName());
        return getResources().getString(id);
    }

    /**
     * Returns 0 when no layout with this name exists.
     */
    private int getLayout(String key) {
        return getResources().getIdentifier(key, "layout", getPackageName());
    }

    /**
     * Returns 0 when no id with this name exists, so findViewById yields null.
     */
    private int getId(String key) {
        return getResources().getIdentifier(key, "id", getPackageName());
    }

    /**
     * True hides the spinner and shows the update content with the progress bar; false does the
     * reverse.
     */
    public void setViewState(boolean otaing) {
        if (otaing) {
            mLoading.setVisibility(View.GONE);
            mUpdateContent.setVisibility(View.VISIBLE);
        } else {
            mLoading.setVisibility(View.VISIBLE);
            mUpdateContent.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start dfu service
        Intent intent = new Intent(this, BluetoothLEService.class);
        // Bound on every resume and unbound in onPause; the update flow continues in
        // onServiceConnected. Setting the flag again lets the expected drop start a rescan.
        mAutoOTA = true;
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A running transfer is reset as soon as the activity leaves the foreground.
        if (mOTAClient != null && mOTAClient.isOtaing())
            mOTAClient.otaImmediatelyReset();
        // Clearing the flag keeps the following disconnect from starting a rescan, and clearing
        // the handler cancels any pending scan timeout.
        mAutoOTA = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mPeripheral != null)
            mPeripheral.setCallback(null);
        // Stops a rescan that may still be running before the service is unbound; the service is
        // null while the bind is still pending.
        if (mBluetoothLEService != null)
            mBluetoothLEService.stopScan(mLeScanCallback);
        unbindService(mServiceConnection);
    }

    /**
     * 建立ble服务实例
     */
    ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLEService = ((BluetoothLEService.LocalBinder)
                    service).getService();

            // With more than one connected peripheral, the first one flagged with an OTA update is
            // stored and a dialog asks for a single device, which finishes the activity without
            // starting an update. If none is flagged, control falls through and index 0 is used.
            if (mBluetoothLEService.getConnectedPeripherals().size() > 1) {
                for (int i = 0; i < mBluetoothLEService.getConnectedPeripherals().size(); i++) {
                    Peripheral peripheral = mBluetoothLEService
                            .getConnectedPeripherals().get(i);
                    if (peripheral.isHasOTAUpdate()) {
                        mPeripheral = peripheral;
                        showOnlyOneDeviceDialog();
                        return;
                    }
                }
            }

            // One connected peripheral: register the callback and keep its address for the later
            // scan match. With zero connected, the disconnected failure dialog is shown instead.
            if (mBluetoothLEService.getConnectedPeripherals().size() > 0) {
                mPeripheral = mBluetoothLEService.getConnectedPeripherals().get(0);
                mPeripheral.setCallback(mPeripheralCallback);
                mAddress = mPeripheral.getAddress();

                // start dfu updating
                DefaultOTAActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startDFU();
                    }
                });
            } else {
                showFailDialog(getString("ota_disconnected"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLEService = null;
        }

    };

    /**
     * Peripheral events may arrive off the UI thread, so UI and OTAClient state changes are posted
     * with runOnUiThread.
     */
    PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        @Override
        public void onConnected(Peripheral peripheral) {
            super.onConnected(peripheral);

            Log.d(TAG, "connect to target device");

            // Reached after the reconnect: a fresh OTAClient is bound to the new peripheral and
            // loads the image from OTAUpdate's save location.
            DefaultOTAActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTargetConnected = true;

                    setViewState(true);
                    mOTAClient = new OTAClient(mPeripheral);
                    mOTAClient.setCallback(DefaultOTAActivity.this);
                    mOTAClient.otaLoadFMImageFromFile(new File(OTAUpdate.getInstance
                            (DefaultOTAActivity.this).getSaveLocation()));
                }
            });
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            super.onDisconnected(peripheral);
            // With mAutoOTA set, the drop is the device rebooting into update mode, so the view
            // returns to loading and a scan looks for it again.
            if (mAutoOTA) {
                DefaultOTAActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTargetConnected = false;
                        setViewState(false);
                        scanDFUDevice();
                    }
                });
            } else {
                // After mAutoOTA is cleared, a disconnect is reported as a failure only while the
                // client is mid-transfer.
                if (mOTAClient != null && mOTAClient.isOtaing())
                    DefaultOTAActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailDialog(getString("ota_disconnected"));
                        }
                    });
            }
        }

        @Override
        public void onConnecting(Peripheral peripheral) {
            super.onConnecting(peripheral);
        }

        @Override
        public void onServicesDiscovered(Peripheral peripheral, int status) {
            super.onServicesDiscovered(peripheral, status);
            // Service discovery triggers the client's initialization. The transfer itself starts
            // in onDescriptorWrite, once a client characteristic configuration write succeeds.
            DefaultOTAActivity.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mOTAClient.otaInit();
                }
            });
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral,
                                         BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(peripheral, characteristic, status);

        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral,
                                          BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(peripheral, characteristic, status);

            Log.d(TAG, "onCharacteristicWrite");
            // Write completions are forwarded only while a transfer is running, so the earlier
            // enter-update write never reaches the client.
            if (mOTAClient != null && mOTAClient.isOtaing())
                mOTAClient.onCharacteristicWrite(peripheral, characteristic,
                        status);

        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral,
                                            BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(peripheral, characteristic);
            // Every notification is handed to the client as a control point response, once the
            // client exists.
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: " + Arrays.toString(data));
            if (mOTAClient != null)
                mOTAClient.otaProcessControlPointResponse(data);
        }

        @Override
        public void onDescriptorWrite(Peripheral peripheral,
                                      BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(peripheral, descriptor, status);
            // Only a successful write to the client characteristic configuration descriptor starts
            // the transfer; other descriptors or failed statuses are ignored.
            if (status == BluetoothGatt.GATT_SUCCESS
                    && descriptor.getUuid().equals(
                    BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG))
            {
                Log.d(TAG, "set notify success!");
                mOTAClient.otaStartDFU();
            }
        }

    };

    /**
     * 让设备进入 DFU 模式
     */
    public void startDFU() {
        // Single byte 0x01 written to the enter characteristic of the OTA interface service.
        byte[] data = new byte[1];
        data[0] = 0x01;
        mPeripheral.write(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_ENTER, data, false);
    }

    /**
     * 扫描单链接设备DFU
     */
    public void scanDFUDevice() {
        Log.d(TAG, "scan dfu devices");
        // Earlier timeouts are cleared first so only one timer is pending per scan.
        mHandler.removeCallbacksAndMessages(null);
        mBluetoothLEService.startScan(mLeScanCallback);
        // If nothing has reconnected 5000 ms after the scan starts, the scan stops and a timeout
        // dialog ends the activity.
        mHandler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (mTargetConnected == false)
                {
                    mBluetoothLEService.stopScan(mLeScanCallback);
                    showTimeoutDialog();
                }
            }
        }, 5000);
    }

    public void showTimeoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString("ota_fail"));
        builder.setMessage(getString("ota_scan_fail"));
        builder.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                DefaultOTAActivity.this.finish();
            }

        });
        builder.create().show();
    }

    /**
     * 扫描
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Records shorter than 31 bytes are ignored; bytes 25 to 30 are taken as the device's
            // six-byte id.
            if (scanRecord.length >= 31) {
                byte[] buffer = new byte[6];
                System.arraycopy(scanRecord, 25, buffer, 0, 6);
                String deviceID = Bytes2HexString(buffer);
                // The 12 hex characters are spread over 17 slots, with a colon wherever (j+1)%3 is
                // 0 (slots 2, 5, 8, 11, 14). For example, bytes 0A 1B 2C 3D 4E 5F become
                // "0A1B2C3D4E5F" and then "0A:1B:2C:3D:4E:5F".
                char[] tmp = deviceID.toCharArray();
                char[] address = new char[17];
                int i = 0;
                for (int j = 0; j < 17; j++) {
                    if ((j + 1) % 3 == 0) {
                        address[j] = ':';
                    } else {
                        address[j] = tmp[i++];
                    }
                }

                Log.d(TAG, "address: " + String.valueOf(address));

                // The match uses the address embedded in the record, but the connection uses the
                // advertiser's own address from device.getAddress().
                if (String.valueOf(address).equals(mAddress)) {
                    DefaultOTAActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mPeripheral = mBluetoothLEService.connect(device.getAddress());
                            mPeripheral.setCallback(mPeripheralCallback);
                            mBluetoothLEService.stopScan(mLeScanCallback);
                        }
                    });

                }
            }
        }
    };

    /**
     * 将字节数组转换为String类型
     *
     * @param bytes 字节
     * @return String
     */
    public static String Bytes2HexString(byte[] bytes) {
        // Each byte is masked with 0xFF so negative values map to 0 to 255, padded to two digits
        // and uppercased. For example, (byte)-1 gives "ff" then "FF", and 5 gives "05". An empty
        // array gives "".
        String ret = "";
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    public void showOnlyOneDeviceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString("ota_only_one_title"));
        // The ota_only_one string is used as a format with the chosen peripheral's name as its
        // argument.
        String msg = String.format(getString("ota_only_one"), mPeripheral.getName());
        builder.setMessage(msg);
        builder.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DefaultOTAActivity.this.finish();
            }

        });
        builder.create().show();
    }

    /**
     * A null message leaves the dialog with only its title; every dialog here finishes the
     * activity on OK.
     */
    public void showFailDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString("ota_fail"));
        if (msg != null)
            builder.setMessage(msg);
        builder.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DefaultOTAActivity.this.finish();
            }

        });
        builder.create().show();
    }

    public void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mSuccessMessage);
        builder.setTitle(getString("ota_success"));
        builder.setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                DefaultOTAActivity.this.finish();
            }

        });
        builder.create().show();
    }

    @Override
    public void onOTAFinishedWithStatus(int status) {
        // Cleared first so the disconnect that follows completion does not trigger a rescan.
        mAutoOTA = false;
        // ERROR_STATE_SUCCESS counts as success; any other value is shown as an error code.
        if (status == OTAClient.ERROR_STATE_SUCCESS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSuccessDialog();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailDialog(String.format("Error Code: %d", status));
                }
            });
        }
    }

    /**
     * Firmware and file version reports are not used; the displayed versions come from the intent
     * extras.
     */
    @Override
    public void onReadFWVersion(short version) {

    }

    @Override
    public void onGetFileVersion(short version, int size) {
    }

    @Override
    public void onSendAUnit(int sendedSize, int totalSize) {
        // Float arithmetic avoids integer truncation before scaling. For example, 512 of 2048
        // gives 0.25 × 100 = 25. With 0 sent of a total of 0, the NaN result casts to 0.
        int percent = (int) (sendedSize * 1.0F / (totalSize * 1.0F) *
                100.0F);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(percent);
                mPercentText.setText(percent + "%");
            }
        });
    }
}
