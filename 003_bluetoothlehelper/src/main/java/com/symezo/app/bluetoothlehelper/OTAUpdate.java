/*
 * Checks a server for newer firmware and asks the user whether to update a connected Bluetooth LE
 * peripheral. On Wi-Fi, updateOnlineConfig fetches JSON on a background thread and parses it into
 * OTAInfo. If the server version is above the stored one, the firmware is downloaded to ota.bin in
 * the app files dir, then the version is saved in SharedPreferences. Separately, the GATT
 * callbacks read app version, patch version and battery level one after another. Then, on the UI
 * thread, checkUpdate compares the device version with the stored version and may show the dialog
 * that launches DefaultOTAActivity. One shared instance holds all this state.
 */
package com.symezo.app.bluetoothlehelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OTAUpdate {
    private static final String TAG = OTAUpdate.class.getSimpleName();
    private String mAppID;
    private Activity mContext;
    private short mAppVersion;
    private short mPatchVersion;
    private String mSuccessMessage;
    private boolean mDialogShown;
    /**
     * Last parsed server response; checkShouldDownloadNewVersion, downloadOTAFile and saveConfig
     * all read it after updateOnlineConfig assigns it.
     */
    private OTAInfo mOTAInfo;
    private int mOnlineAppVersion;
    private int mOnlinePatchVersion;

    private Gson mGson;

    private static OTAUpdate mInstance;

    /**
     * Starts at 100 so the low-battery branch in showDialog is not taken when no battery
     * characteristic was read.
     */
    private int mBattery = 100;

    private boolean mDebug;

    private OTAUpdate() {
        mGson = new Gson();
    }

    /**
     * Double-checked locking creates the single instance once. Every call replaces the stored
     * Activity, so dialogs, preferences and file paths use the most recent caller.
     */
    public static OTAUpdate getInstance(Activity context) {
        if (mInstance == null) {
            synchronized (OTAUpdate.class) {
                if (mInstance == null) {
                    mInstance = new OTAUpdate();
                }
            }
        }
        mInstance.setContext(context);
        return mInstance;
    }

    public String getAppID() {
        return mAppID;
    }

    public void setAppID(String appID) {
        this.mAppID = appID;
    }

    public String getSaveLocation() {
        File dir = mContext.getFilesDir();
        // Points at the same file that downloadOTAFile writes through openFileOutput("ota.bin").
        String location = new String(dir.getAbsolutePath() + "/ota.bin");
        return location;
    }

    public SharedPreferences getSharedPrefernces() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("OTAUpdate", Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    public int getOnlineAppVersion() {
        SharedPreferences sharedPreferences = getSharedPrefernces();
        // Defaults to 0 when nothing was stored yet, so before any successful check only a
        // negative device version counts as older.
        mOnlineAppVersion = sharedPreferences.getInt("online_app_version", 0);
        return mOnlineAppVersion;
    }

    public void setOnlineAppVersion(int onlineAppVersion) {
        SharedPreferences sharedPreferences = getSharedPrefernces();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("online_app_version", onlineAppVersion);
        editor.apply();
        // The cached field is updated right away; apply() writes to disk asynchronously.
        this.mOnlineAppVersion = onlineAppVersion;
    }

    public void setOnlinePatchVersion(int onlinePatchVersion) {
        SharedPreferences sharedPreferences = getSharedPrefernces();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt("online_patch_version", onlinePatchVersion);
        editor.apply();
        this.mOnlinePatchVersion = onlinePatchVersion;
    }

    public int getOnlinePatchVersion() {
        SharedPreferences sharedPreferences = getSharedPrefernces();
        mOnlinePatchVersion = sharedPreferences.getInt("online_patch_version", 0);
        return mOnlinePatchVersion;
    }

    public void setContext(Activity context) {
        this.mContext = context;
    }

    private boolean isWifi() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        return (network != null && network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public String getOTAInofURL() {
        return "https://ota.example/api/ota/" + mAppID;
    }

    public String getSuccessMessage() {
        return mSuccessMessage;
    }

    public void setSuccessMessage(String successMessage) {
        this.mSuccessMessage = successMessage;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        this.mDebug = debug;
    }

    public void updateOnlineConfig() {
        // Without Wi-Fi this does nothing, so the stored version stays as it was.
        if (isWifi()) {
            Log.d(TAG, "network type: wifi");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL url = new URL(getOTAInofURL());
                        URLConnection connection = url.openConnection();
                        InputStream inputStream = connection.getInputStream();
                        // The response is read in 1 KB chunks, and each chunk is appended by
                        // copying into a new array one chunk larger. For example, 2500 bytes
                        // arrive as 1024, 1024 and 452 and end as one 2500-byte array.
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        byte[] mergeBytes = new byte[0];
                        while ((len = inputStream.read(buffer)) != -1) {
                            byte[] temp = new byte[mergeBytes.length + len];
                            System.arraycopy(mergeBytes, 0, temp, 0, mergeBytes.length);
                            System.arraycopy(buffer, 0, temp, mergeBytes.length, len);
                            mergeBytes = temp;
                        }
                        inputStream.close();
                        String json = new String(mergeBytes, "utf-8");
                        Log.d(TAG, "json: ");
                        Log.d(TAG, json);
                        // Gson returns null for an empty body, which the next check turns into an
                        // early return.
                        OTAInfo info = mGson.fromJson(json, OTAInfo.class);
                        if (info == null) {
                            return;
                        }
                        Log.d(TAG, "info: " + info.toString());
                        mOTAInfo = info;
                        // Runs on this background thread, so the download it may start also stays
                        // off the UI thread.
                        checkShouldDownloadNewVersion();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private void checkShouldDownloadNewVersion() {
        // A code of 0 is treated as success; any other code just logs the description.
        if (mOTAInfo.code == 0) {
            int version = 0;
            try {
                version = Integer.parseInt(mOTAInfo.otaVersion);
            } catch (NumberFormatException e) {
                version = 0;
                // Clearing the version makes saveConfig skip storing it, so a non-numeric version
                // is never parsed twice.
                mOTAInfo.otaVersion = null;
            }
            Log.d(TAG, "检查是否需要下载新版本");
            int localVersion = getOnlineAppVersion();
            // Example: stored 3 and server "4" starts a download. Server "3" or "2" only re-saves
            // the server value.
            if (localVersion < version) {
                Log.d(TAG, "下载新的OTA文件");
                downloadOTAFile();
            } else {
                saveConfig();
            }
        } else {
            Log.e(TAG, mOTAInfo.description);
        }
    }

    private void downloadOTAFile() {
        try {
            URL url = new URL(mOTAInfo.otaDownloadLink);
            URLConnection connection = url.openConnection();
            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = mContext.openFileOutput("ota.bin", Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int len = 0;
            try {
                // The file is written in 1 KB chunks, and the finally block closes both streams
                // even when a read or write throws.
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
                outputStream.flush();
            } finally {
                inputStream.close();
                outputStream.close();
            }
            Log.d(TAG, "download ota bin success");
            Log.d(TAG, "save location: " + getSaveLocation());
            // The version is stored only after the whole file was written. After a failed download
            // the stored version stays lower, so the next check tries again.
            saveConfig();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void saveConfig() {
        // Null here means either the server sent no version or it could not be parsed.
        if (mOTAInfo.getOtaVersion() != null) {
            setOnlineAppVersion(Integer.parseInt(mOTAInfo.getOtaVersion()));
        }
    }

    /**
     * Returns whether the device firmware is older than the stored server version. It optionally
     * shows the update dialog. Example: appVersion 2 with stored 3 gives true; 3 with stored 3
     * gives false.
     */
    public boolean checkUpdate(short appVersion, short patchVersion, boolean showDialog) {
        // Debug mode reports an update every time, whatever the versions.
        if (mDebug) {
            if (showDialog) {
                showDialog();
            }
            return true;
        } else {
            if (appVersion < getOnlineAppVersion()) {
                if (showDialog) {
                    showDialog();
                }
                return true;
            } else {
                return false;
            }
        }
    }
    public void showDialog() {
        // The flag stops a second dialog while one is open. It is set before show() and cleared by
        // both buttons and by cancel.
        if (mDialogShown) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.ota_has_udpate);
        builder.setMessage(R.string.ota_new_firmware);
        builder.setPositiveButton(R.string.ota_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialogShown = false;
                dialog.dismiss();
                // Below 60 percent the update screen is not opened and a warning is shown instead.
                if (mBattery < 60) {
                    showLowBatteryDialog();
                } else {
                    Intent intent = new Intent(mContext, DefaultOTAActivity.class);
                    if (mSuccessMessage != null) {
                        intent.putExtra("success message", mSuccessMessage);
                    }
                    mContext.startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(R.string.ota_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDialogShown = false;
                dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDialogShown = false;
            }
        });
        mDialogShown = true;
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showLowBatteryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        String title = mContext.getString(R.string.battery);
        // The battery string resource is a format pattern that receives the battery value.
        title = String.format(title, mBattery);
        builder.setTitle(title);
        builder.setMessage(R.string.low_battery);
        builder.setPositiveButton(R.string.ota_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
    /**
     * Begins the read chain, but only when discovery succeeded and the OTA service has the
     * app-version characteristic.
     */
    public void onServicesDiscovered(final Peripheral peripheral, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (peripheral.hasService(OTAClient.SERVICE_OTA_INTERFACE)
                    && peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION)) {
                peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION);
            }
        }
    }

    /**
     * Each read is started from the callback of the one before: app version, then patch version,
     * then battery level if present. Only one read is outstanding at a time, as Android GATT
     * requires.
     */
    public void onCharacteristicRead(final Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getValue() == null) return;
        ByteBuffer buffer = ByteBuffer.wrap(characteristic.getValue());
        // Versions are 16-bit little-endian values; bytes 0x05 0x00 give 5.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_APP_VERSION)) {
            mAppVersion = buffer.getShort();
            Log.d(TAG, "App version: " + mAppVersion);
            //检查修补包版本
            if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION)) {
                peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION);
            }
        } else if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_PATCH_VERSION)) {
            mPatchVersion = buffer.getShort();
            Log.d(TAG, "App patch: " + mPatchVersion);
            if (peripheral.hasCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
                peripheral.read(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
            } else {
                // GATT callbacks do not run on the main thread, and the dialog in checkUpdate must
                // be built there.
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        peripheral.setHasOTAUpdate(checkUpdate(mAppVersion, mPatchVersion, true));
                    }
                });
            }

        } else if (characteristic.getUuid().equals(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
            // Only the first byte is used, as the battery percentage.
            mBattery = characteristic.getValue()[0];
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    peripheral.setHasOTAUpdate(checkUpdate(mAppVersion, mPatchVersion, true));
                }
            });

        }
    }

    /**
     * Gson fills these public fields by matching JSON keys to their names. otaVersion is kept as a
     * string and parsed to int later.
     */
    static class OTAInfo {
        public int code;
        public String otaVersion;
        public String otaDownloadLink;
        public String description;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getOtaVersion() {
            return otaVersion;
        }

        public void setOtaVersion(String otaVersion) {
            this.otaVersion = otaVersion;
        }

        public String getOtaDownloadLink() {
            return otaDownloadLink;
        }

        public void setOtaDownloadLink(String otaDownloadLink) {
            this.otaDownloadLink = otaDownloadLink;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "code: " + code + " otaVersion: " + otaVersion + " otaDownloadLink: " + otaDownloadLink + " description: " + description;
        }
    }
}
