/*
 * Drives a firmware update of an already connected device from one screen. After binding to
 * BluetoothLEService, it takes the first connected Peripheral, remembers its address and writes 1
 * to the OTA enter characteristic. When that link drops, it scans for an advertisement whose
 * embedded six bytes spell the remembered address and connects to the advertiser. Then it loads
 * the image into an OTAClient and steps it through init, notification setup and the DFU run, with
 * progress and the result reported back through the OTAClient.Callback methods. mAutoOTA decides
 * whether a disconnect means rescan or failure.
 */
package com.symezo.app.bluetoothlehelper;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

public class DefaultOTAActivity extends AppCompatActivity implements OTAClient.Callback {
    private final static String TAG = DefaultOTAActivity.class.getSimpleName();
    private BluetoothLEService mBluetoothLEService;
    private Peripheral mPeripheral;
    private Handler mHandler;
    private Button mUpdateButton;
    private ProgressBar mProgressBar;
    private TextView mPercentText;
    private String mAddress;
    private boolean mDialogShowed;
    private RelativeLayout mUpdateContent;
    private ProgressBar mLoading;
    private Toolbar mToolbar;
    private OTAClient mOTAClient;
    /**
     * While true, a disconnect starts a rescan for the target; onPause and the finish callback
     * clear it, after which a disconnect during an active OTA shows the failure dialog instead.
     */
    private boolean mAutoOTA;

    /**
     * Set on the main thread when the target connects; the 5-second scan timeout checks it to
     * decide whether to give up.
     */
    private boolean mTargetConnected;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.default_ota_activity);
        setContentView(R.layout.activity_default_ota);
        mAutoOTA = true;
        // Bound to the main looper, so delayed runnables such as the scan timeout run on the UI
        // thread and can show dialogs.
        mHandler = new Handler(getMainLooper());
        mUpdateButton = (Button)findViewById(R.id.update);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        mPercentText = (TextView)findViewById(R.id.percent);
        mUpdateContent = (RelativeLayout)findViewById(R.id.updateContent);
        mLoading =(ProgressBar) findViewById(R.id.loading);
        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The loading spinner is shown until the target device connects.
        setViewState(false);

        mUpdateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mProgressBar.setMax(100);
    }

    /**
     * False shows the loading spinner and hides the update panel; true does the reverse.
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

    ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBluetoothLEService = ((BluetoothLEService.LocalBinder)service).getService();
            // Only the first connected peripheral is used; if none is connected, nothing starts
            // and the spinner stays.
            if (mBluetoothLEService.getConnectedPeripherals().size() > 0) {
                mPeripheral = mBluetoothLEService.getConnectedPeripherals().get(0);
                mPeripheral.setCallback(mPeripheralCallback);
                mAddress = mPeripheral.getAddress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startDFU();
                    }
                });
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBluetoothLEService = null;
        }
    };

    /**
     * Binding happens on every resume, matching the unbind in onPause; BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    @Override
    protected void onResume() {
        super.onResume();

        mAutoOTA = true;
        Intent intent = new Intent(this, BluetoothLEService.class);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Clearing mAutoOTA first means a disconnect after pausing is not answered with a rescan, and
     * removing handler callbacks cancels any pending scan timeout.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mAutoOTA = false;
        mHandler.removeCallbacksAndMessages(null);
        if (mBluetoothLEService != null) {
            mBluetoothLEService.stopScan(mLeScanCallback);
        }
        unbindService(mServiceConnection);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPeripheral != null) {
            mPeripheral.setCallback(null);
        }
    }

    /**
     * Writes a single byte of value 1 to the OTA enter characteristic; the subsequent disconnect
     * of this peripheral is what triggers the scan in onDisconnected.
     */
    public void startDFU() {
        byte[] data = new byte[1];
        data[0] = 1;

        mPeripheral.write(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_ENTER, data, false);
    }

    /**
     * The service may invoke these on a binder thread, so every UI or OTAClient setup step is
     * pushed through runOnUiThread.
     */
    PeripheralCallback mPeripheralCallback = new PeripheralCallback() {
        @Override
        public void onConnected(Peripheral peripheral) {
            super.onConnected(peripheral);
            Log.d(TAG, "connect to target device");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTargetConnected = true;
                    setViewState(true);
                    // A fresh OTAClient is created for each connection to the target and loads the
                    // image from the path OTAUpdate reports; onServicesDiscovered below assumes
                    // this has already happened.
                    mOTAClient = new OTAClient(mPeripheral);
                    mOTAClient.setCallback(DefaultOTAActivity.this);
                    mOTAClient.otaLoadFMImageFromFile(new File(OTAUpdate.getInstance(DefaultOTAActivity.this).getSaveLocation()));
                }
            });
        }

        @Override
        public void onDisconnected(Peripheral peripheral) {
            super.onDisconnected(peripheral);
            if (mAutoOTA) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTargetConnected = false;
                        setViewState(false);
                        scanDFUDevice();
                    }
                });

            } else {
                // With auto-OTA off, only a drop in the middle of an OTA counts as failure; a drop
                // before or after is ignored.
                if (mOTAClient != null && mOTAClient.isOtaing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showFailDialog();
                        }
                    });
                }
            }

        }

        @Override
        public void onConnecting(Peripheral peripheral) {
            super.onConnecting(peripheral);
        }

        @Override
        public void onServicesDiscovered(Peripheral peripheral, int status) {
            super.onServicesDiscovered(peripheral, status);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Discovery on the reconnected target is the trigger to initialise the OTA
                    // sequence.
                    mOTAClient.otaInit();
                }
            });
        }

        @Override
        public void onCharacteristicRead(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(peripheral, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(peripheral, characteristic, status);
            Log.d(TAG, "onCharacteristicWrite");
            // Write completions are forwarded only during an active OTA, so the earlier enter-mode
            // write from startDFU is not passed to the client.
            if (mOTAClient != null && mOTAClient.isOtaing()) {
                mOTAClient.onCharacteristicWrite(peripheral, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(Peripheral peripheral, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(peripheral, characteristic);
            byte[] data = characteristic.getValue();
            Log.d(TAG, "onCharacteristicChanged: " + Arrays.toString(data));
            // Every notification is handed to the OTAClient, once it exists, as a control point
            // response without checking which characteristic sent it.
            if (mOTAClient != null) {
                mOTAClient.otaProcessControlPointResponse(data);
            }
        }

        @Override
        public void onDescriptorWrite(Peripheral peripheral, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(peripheral, descriptor, status);

            // A successful write of the client characteristic configuration descriptor means
            // notifications are enabled, and only then does the DFU transfer begin.
            if (status == BluetoothGatt.GATT_SUCCESS && descriptor.getUuid().equals(BluetoothDescriptorUUID.CLIENT_CHARACTERISTIC_CONFIG)) {

                Log.d(TAG, "set notify success!");
                mOTAClient.otaStartDFU();
            }
        }
    };

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Records shorter than 31 bytes are ignored.
            if (scanRecord.length >= 31) {
                byte[] manufacturerData = new byte[6];
                // Six bytes from offset 25 of the raw record are hex-encoded into twelve
                // characters.
                System.arraycopy(scanRecord, 25, manufacturerData, 0, 6);
                String manufacturerDataString = Bytes2HexString(manufacturerData);

                char[] tempDeviceAddress = manufacturerDataString.toCharArray();
                char[] deviceAddress = new char[17];
                int j = 0;
                // Rebuilds the twelve hex digits as a 17-character colon-separated address:
                // positions 2, 5, 8, 11 and 14 get ':' and the rest take digits in order, so
                // "A1B2C3D4E5F6" becomes "A1:B2:C3:D4:E5:F6".
                for (int i = 0; i < 17; i++) {
                    if ((i + 1) % 3 == 0) {
                        deviceAddress[i] = ':';
                    } else {
                        deviceAddress[i] = tempDeviceAddress[j++];
                    }
                }

                Log.d(TAG, "address: " + String.valueOf(deviceAddress));
                // The comparison is exact, so it depends on mAddress using uppercase hex digits
                // like Bytes2HexString's output.
                if (String.valueOf(deviceAddress).equals(mAddress)) {
                    //连接目标设备
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The connection goes to the advertiser's own address, not the address
                            // decoded from the record, and the scan is stopped once the connect
                            // has been issued.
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
     * Clearing the handler first drops any earlier timeout, so repeated disconnects leave at most
     * one pending timeout.
     */
    public void scanDFUDevice() {
        mHandler.removeCallbacksAndMessages(null);
        mBluetoothLEService.startScan(mLeScanCallback);
        // If the target has not connected within 5000 ms, the scan stops and the timeout dialog
        // offers only a button that closes the screen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!mTargetConnected) {
                    mBluetoothLEService.stopScan(mLeScanCallback);
                    showTimeoutDialog();
                }
            }
        }, 5000);
    }

    public void showTimeoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ota_fail);
        builder.setMessage(R.string.ota_scan_fail);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Each byte is masked to 0-255 and written as two uppercase hex digits, so 5 becomes "05" and
     * -1 becomes "FF"; an empty array gives an empty string.
     */
    public static String Bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }


    public void showFailDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ota_fail);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.create().show();
    }

    public void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ota_success);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });

        builder.create().show();
    }

    /**
     * Auto-OTA is turned off before the dialog so a disconnect that follows completion does not
     * restart scanning.
     */
    @Override
    public void onOTAFinishedWithStatus(int status) {
        mAutoOTA = false;

        // Only status 1 counts as success; every other value shows the failure dialog, and both
        // dialogs close the screen on OK.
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
                    showFailDialog();
                }
            });
        }
    }

    @Override
    public void onReadFWVersion(short version) {

    }

    @Override
    public void onGetFileVersion(short version, int size) {

    }

    @Override
    public void onSendAUnit(int sendedSize, int totalSize) {
        // The ratio is computed in floats and truncated, so 1023 of 2048 sent gives 49.95, shown
        // as 49; the bar's max of 100 from onCreate matches this scale.
        final int percent = (int)((sendedSize * 1.0f / (totalSize * 1.0f)) * 100);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(percent);
                mPercentText.setText(percent + "%");
            }
        });

    }
}
