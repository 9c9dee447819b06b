/*
 * Checks a Bluetooth LE device for newer firmware or patch images and prompts the user to install
 * them. updateOnlineConfig fetches JSON over Wi-Fi on a background thread and parses it into
 * OTAInfo. When a server version is higher than the version stored in the "OTAUpdate"
 * SharedPreferences, it downloads ota.bin or patch.bin into the app's files directory and then
 * stores the new versions. On the device side, onServicesDiscovered and onCharacteristicRead read
 * the app version, then the patch version, then the battery level, and then run checkUpdate on the
 * UI thread. checkUpdate compares those values with the stored versions and may show a dialog that
 * opens DefaultOTAActivity; the single shared instance carries the context, versions, battery
 * level and dialog state between these steps.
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

/**
 * OTA更新tool, 使用的是单例模式, 调用{@link com.symezo.app.bluetoothlehelper.OTAUpdate#getInstance(android.app.Activity)}获取并设置当前所有的功能
 * 使用{@link com.symezo.app.bluetoothlehelper.OTAUpdate#setDebug(boolean)}设置为调试模式, 调试模式下检查更新总是返回有更新
 */
public class OTAUpdate {
    private static final String TAG = OTAUpdate.class.getSimpleName();

    // 信息
    private OTAInfo mOTAInfo;
    /**
     * Reused for every config fetch; it maps the response JSON onto OTAInfo by field name.
     */
    private Gson mGson;
    /**
     * Sent to DefaultOTAActivity as the "success message" extra, and only when it is not null.
     */
    private String mSuccessMessage;
    private String mAppID;
    private boolean mDebug; // 是否为调试模式
    /**
     * Cache of the stored "online_app_version"; the getter and setter refresh it, and showDialog
     * sends it as the "latest version" for BIN updates.
     */
    private int mOnlineAppVersion;
    /**
     * Cache of the stored "online_patch_version"; showDialog sends it as the "latest version" for
     * PATCH updates.
     */
    private int mOnlinePatchVersion;

    // 状态
    private boolean mDialogShown;

    // context
    private Activity mContext;

    // 枚举
    public enum OTAUpdateType {
        BIN,
        PATCH
    }

    // 变量
    private OTAUpdateType mUpdateType;

    // 更新信息
    private int mBattery = 100; // 电量信息
    /**
     * Set from the device's app-version characteristic, a little-endian 16-bit value, in
     * onCharacteristicRead.
     */
    private short mAppVersion;
    /**
     * Set from the device's patch-version characteristic; it is compared with the stored patch
     * version before any app-version check.
     */
    private short mPatchVersion;

    // 单例
    private static OTAUpdate mInstance;
    /**
     * Optional; every callback site checks it for null, and its callbacks are posted to the UI
     * thread.
     */
    private OTAUpdateListener mOTAUpdateListener;

    private OTAUpdate() {
        mGson = new Gson();
    }

    /**
     * Uses double-checked locking so only one instance is created, and rebinds the context on
     * every call.
     */
    public static OTAUpdate getInstance(Activity context) {
        if (mInstance == null) {
            synchronized (OTAUpdate.class) {
                if (mInstance == null) {
                    mInstance = new OTAUpdate();
                }
            }
        }

        // Done on every call, not just the first, so dialogs, preferences and files always go
        // through the Activity passed most recently.
        mInstance.setContext(context);

        return mInstance;
    }

    public String getAppID() {
        return mAppID;
    }

    /**
     * 设置AppID
     *
     * @param appID
     */
    public void setAppID(String appID) {
        mAppID = appID;
    }

    /**
     * Matches the names that downloadOTAFile and downloadPatchFile pass to openFileOutput, which
     * writes into getFilesDir. BIN gives ".../ota.bin"; PATCH and an unset type both give
     * ".../patch.bin".
     */
    public String getSaveLocation() {
        File dir = mContext.getFilesDir();

        if (mUpdateType == OTAUpdateType.BIN) {
            return dir.getAbsolutePath() + "/ota.bin";
        } else {
            return dir.getAbsolutePath() + "/patch.bin";
        }
    }

    /**
     * One preferences file holds the stored online versions and the optional "ota_server"
     * override.
     */
    public SharedPreferences getSharedPrefernces() {
        return mContext.getSharedPreferences("OTAUpdate", Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 when nothing has been stored yet, so any positive server version counts as newer.
     */
    public int getOnlineAppVersion() {
        SharedPreferences preferences = getSharedPrefernces();
        mOnlineAppVersion = preferences.getInt("online_app_version", 0);

        return mOnlineAppVersion;
    }

    /**
     * apply() writes to disk asynchronously, while the cached field changes at once.
     */
    public void setOnlineAppVersion(int onlineAppVersion) {
        SharedPreferences preferences = getSharedPrefernces();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("online_app_version", onlineAppVersion);
        editor.apply();
        mOnlineAppVersion = onlineAppVersion;
    }

    public void setOnlinePatchVersion(int onlinePatchVersion) {
        SharedPreferences preferences = getSharedPrefernces();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("online_patch_version", onlinePatchVersion);
        editor.apply();

        mOnlinePatchVersion = onlinePatchVersion;
    }

    public int getOnlinePatchVersion() {
        SharedPreferences preferences = getSharedPrefernces();
        mOnlinePatchVersion = preferences.getInt("online_patch_version", 0);

        return mOnlinePatchVersion;
    }

    public void setContext(Activity context) {
        mContext = context;
    }

    /**
     * Returns false when there is no active network or when it is not Wi-Fi, and
     * updateOnlineConfig then does nothing.
     */
    private boolean isWifi() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        } else {
            return true;
        }
    }

    public String getOTAInofURL() {
        String packageName = mContext.getApplicationContext().getPackageName();
        // The "ota_server" setting points at another server; the given one is the default.
        String server = getSharedPrefernces().getString("ota_server", "https://updates.example");
        // For example, server S, app id A and package P give
        // "S/api/v2/ota/A?android-package-name=P".
        String url = server + "/api/v2/ota/" + mAppID + "?android-package-name=" + packageName;

        Log.d(TAG, "url: " + url);

        return url;
    }

    public String getSuccessMessage() {
        return mSuccessMessage;
    }

    /**
     * 设置OTA更新成功的信息, 如果写null的话则不会传递这个信息
     *
     * @param successMessage
     */
    public void setSuccessMessage(String successMessage) {
        mSuccessMessage = successMessage;
    }

    public boolean isDebug() {
        return mDebug;
    }

    /**
     * 是否为调试模式
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public OTAUpdateListener getOTAUpdateListener() {
        return mOTAUpdateListener;
    }

    public void setOTAUpdateListener(OTAUpdateListener otaUpdateListener) {
        mOTAUpdateListener = otaUpdateListener;
    }

    public OTAUpdateType getUpdateType() {
        return mUpdateType;
    }

    public void setUpdateType(OTAUpdateType updateType) {
        mUpdateType = updateType;
    }

    /**
     * 访问网络并更新文件
     */
    public void updateOnlineConfig() {
        // The config fetch and every download happen only on Wi-Fi; on other networks the stored
        // versions are left as they are.
        if (isWifi()) {
            Log.d(TAG, "network type: wifi");
            // The fetch, any file download and saveConfig all run one after another on this one
            // worker thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        URL onlineInfoURL = new URL(getOTAInofURL());
                        URLConnection connection = onlineInfoURL.openConnection();
                        InputStream input = connection.getInputStream();
                        byte[] buff = new byte[1024];
                        int len = 0;

                        // Starts empty and grows by one copy for each chunk read. For example, a
                        // 2500-byte body read as 1024, 1024 and 452 bytes gives arrays of 1024,
                        // 2048 and 2500 bytes.
                        byte[] res = new byte[0];

                        while ((len = input.read(buff)) != -1) {
                            byte[] temp = new byte[res.length + len];

                            System.arraycopy(res, 0, temp, 0, res.length);
                            System.arraycopy(buff, 0, temp, res.length, len);

                            res = temp;
                        }
                        input.close();

                        String json = new String(res, "utf-8");
                        Log.d(TAG, "json: ");
                        Log.d(TAG, json);

                        // Gson returns null for an empty body, and the return below then leaves
                        // mOTAInfo and the stored versions unchanged.
                        OTAInfo info = mGson.fromJson(json, OTAInfo.class);
                        if (info == null) {
                            return;
                        }
                        Log.d(TAG, "info: " + info.toString());

                        // mOTAInfo is written on this worker thread, and the download and save
                        // steps below read it.
                        mOTAInfo = info;
                        checkShouldDownloadNewVersion();
                    } catch (MalformedURLException e) {
                        // Fetch or parse failures are only printed; no listener is called and the
                        // stored versions stay as they were.
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }

    /**
     * 检查是否需要下载新的版本
     */
    private void checkShouldDownloadNewVersion() {
        // Only code 0 goes on to the version checks; any other code just logs the server's
        // description.
        if (mOTAInfo.code == 0) {
            int version = 0, patchVersion = 0;
            // A version that is no number is treated as 0 here and not stored by saveConfig.
            try {
                version = Integer.parseInt(mOTAInfo.otaVersion);
            } catch (NumberFormatException e) {
                version = 0;
                mOTAInfo.otaVersion = null;
            }

            try {
                patchVersion = Integer.parseInt(mOTAInfo.otaPatchVersion);
            } catch (NumberFormatException e) {
                patchVersion = 0;
                mOTAInfo.otaPatchVersion = null;
            }

            Log.d(TAG, "检查是否需要下载新版本");
            // The comparison is strict, so a server version equal to the stored one downloads
            // nothing. For example, stored 3 and server "5" downloads ota.bin, and saveConfig then
            // stores 5.
            if (getOnlineAppVersion() < version) {
                Log.d(TAG, "下载新的OTA文件");
                // 下载新版本, 保存到手机中
                downloadOTAFile();
            }

            // Independent of the app-version step, so one response can download both files in
            // turn.
            if (getOnlinePatchVersion() < patchVersion) {
                Log.d(TAG, "下载新的Patch文件");
                // 下载新版本, 保存到手机中
                downloadPatchFile();
            }

            // Runs after the downloads so that any version reset by a failed download is what gets
            // stored.
            saveConfig();
        } else {
            Log.e(TAG, mOTAInfo.description);
        }
    }

    /**
     * Streams the image in 1024-byte chunks into ota.bin, replacing earlier content. It runs on
     * the worker thread that started in updateOnlineConfig.
     */
    private void downloadOTAFile() {
        try {
            URL downURL = new URL(mOTAInfo.otaDownloadLink);
            URLConnection connection = downURL.openConnection();
            InputStream input = connection.getInputStream();
            OutputStream output = mContext.openFileOutput("ota.bin", Context.MODE_PRIVATE);

            byte[] buff = new byte[1024];
            int len = 0;

            try {
                while ((len = input.read(buff)) != -1) {
                    output.write(buff, 0, len);
                }

                output.flush();
            } finally {
                // The finally block closes both streams even when a read or write fails; that
                // IOException then reaches the catch below.
                input.close();
                output.close();
            }

            File dir = mContext.getFilesDir();
            Log.d(TAG, "download ota bin success");
            Log.d(TAG, "save location: " + dir.getAbsoluteFile() + "/ota.bin");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mOTAInfo.otaVersion = "0";
        } catch (IOException e) {
            e.printStackTrace();
            // No usable file: version 0 offers no update and the next config fetch downloads again.
            mOTAInfo.otaVersion = "0";
        }
    }

    /**
     * Works the same way as downloadOTAFile, but uses the patch link and patch.bin and resets
     * otaPatchVersion on failure.
     */
    private void downloadPatchFile() {
        try {
            URL downURL = new URL(mOTAInfo.otaPatchDownloadLink);
            URLConnection connection = downURL.openConnection();
            InputStream input = connection.getInputStream();
            OutputStream output = mContext.openFileOutput("patch.bin", Context.MODE_PRIVATE);

            byte[] buff = new byte[1024];
            int len = 0;

            try {
                while ((len = input.read(buff)) != -1) {
                    output.write(buff, 0, len);
                }

                output.flush();
            } finally {
                input.close();
                output.close();
            }

            File dir = mContext.getFilesDir();
            Log.d(TAG, "download patch bin success");
            Log.d(TAG, "save location: " + dir.getAbsoluteFile() + "/patch.bin");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            mOTAInfo.otaPatchVersion = "0";
        } catch (IOException e) {
            e.printStackTrace();
            // No usable file: version 0 offers no update and the next config fetch downloads again.
            mOTAInfo.otaPatchVersion = "0";
        }
    }

    /**
     * A null version is skipped, so the stored value stays. A non-null one is either a string that
     * already parsed in checkShouldDownloadNewVersion or the "0" set after a failed download. For
     * example, stored 3, server "5" and a failed download store 0.
     */
    private void saveConfig() {
        if (mOTAInfo.getOtaVersion() != null) {
            setOnlineAppVersion(Integer.parseInt(mOTAInfo.getOtaVersion()));
        }

        if (mOTAInfo.getOtaPatchVersion() != null) {
            setOnlinePatchVersion(Integer.parseInt(mOTAInfo.getOtaPatchVersion()));
        }
    }

    /**
     * 检查远程是否有新的更新包
     */
    public boolean checkUpdate(short appVersion, short patchVersion, boolean useDefaultUI) {
        // Debug mode reports an update without reading the stored versions. The listener is called
        // and the dialog shown only when useDefaultUI is true, and mUpdateType keeps its previous
        // value.
        if (mDebug) {
            if (useDefaultUI) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(true);
                        }
                    }
                });
                showDialog();
            }

            return true;
        }

        // 先检查patch
        if (patchVersion < getOnlinePatchVersion()) {
            // 有新的patch版本
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOTAUpdateListener != null) {
                        mOTAUpdateListener.onCheckOTAUpdateFinished(true);
                    }
                }
            });
            // The patch check comes first. For example, device patch 1 against stored 2 reports
            // PATCH, even if the device app version 2 is below a stored 5; BIN is offered only
            // once the patch is current.
            setUpdateType(OTAUpdateType.PATCH);

            if (useDefaultUI) {
                showDialog();
            }

            return true;
        }

        // 后检查OTA
        if (appVersion < getOnlineAppVersion()) {
            // runOnUiThread lets checkUpdate be called from any thread. When it is already on the
            // UI thread, as it is from onCharacteristicRead, the callback runs at once, before
            // showDialog.
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mOTAUpdateListener != null) {
                        mOTAUpdateListener.onCheckOTAUpdateFinished(true);
                    }
                }
            });
            // 有新的app版本
            setUpdateType(OTAUpdateType.BIN);

            if (useDefaultUI) {
                showDialog();
            }

            return true;
        }

        // Reached when both device versions are at least the stored ones, or nothing has been
        // stored yet. checkUpdate only reads stored values and never fetches anything itself.
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mOTAUpdateListener != null) {
                    mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                }
            }
        });

        return false;
    }

    /**
     * 显示对话框
     */

    public void showDialog() {
        // The listener can veto the prompt, and mDialogShown keeps a second dialog from stacking
        // on an open one. Both buttons and cancel clear the flag.
        if (mOTAUpdateListener != null && mOTAUpdateListener.isInterruptOTA()) {
            return;
        }

        if (mDialogShown) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // Resource names are resolved at run time through getString, so the host app must define
        // each of these string keys.
        builder.setTitle(getString("ota_has_udpate"));
        builder.setMessage(getString("ota_new_firmware"));

        // Replaces the firmware message only for PATCH; BIN and an unset type keep the firmware
        // text.
        if (mUpdateType == OTAUpdateType.PATCH) {
            // 发现新的补丁
            builder.setMessage(getString("ota_new_patch"));
        }

        builder.setPositiveButton(getString("ota_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOTAUpdateListener != null) {
                    mOTAUpdateListener.onReadyStartOTA();
                }

                mDialogShown = false;
                dialog.dismiss();

                // mBattery stays 100 unless a battery level was read. For example, a reading of 45
                // shows the low-battery dialog instead of starting DefaultOTAActivity.
                if (mBattery < 60) {
                    // 弹提示框并返回
                    showLowBatteryDialog();
                } else {
                    // 跳转ota激活界面
                    Intent intent = new Intent(mContext, DefaultOTAActivity.class);
                    if (mSuccessMessage != null) {
                        intent.putExtra("success message", mSuccessMessage);
                    }
                    // 0 means BIN; 1 covers PATCH and an unset type.
                    intent.putExtra("update type", mUpdateType == OTAUpdateType.BIN ? 0 : 1);

                    if (mUpdateType == OTAUpdateType.BIN) {
                        // The device's short versions are widened to int to match the int "latest
                        // version" extra.
                        intent.putExtra("current version", (int) mAppVersion);
                        intent.putExtra("latest version", mOnlineAppVersion);
                    } else {
                        intent.putExtra("current version", (int) mPatchVersion);
                        intent.putExtra("latest version", mOnlinePatchVersion);
                    }


                    mContext.startActivity(intent);
                }
            }
        });

        builder.setNegativeButton(getString("ota_later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mOTAUpdateListener != null) {
                    mOTAUpdateListener.onCancelStartOTA();
                }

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

        // Set before show() so that a call made while the dialog is open returns early.
        mDialogShown = true;
        builder.create().show();
    }


    /**
     * The "battery" string is used as a format pattern with mBattery as its only argument. The
     * dialog only dismisses itself and starts nothing.
     */
    public void showLowBatteryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // 标题中填入当前电量
        String title = getString("battery");
        title = String.format(title, mBattery);
        builder.setTitle(title);

        // 低电量
        builder.setMessage(getString("low_battery"));

        builder.setPositiveButton(getString("ota_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * 设备服务发现之后调用, 读取设备的OTA版本
     */
    public void onServicesDiscovered(final Peripheral peripheral, int status) {
        // A failed discovery status does nothing and reports nothing. A device without the OTA
        // service or the app-version characteristic reports no update.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (peripheral.hasService(OTAClient.SERVICE_OTA_INTERFACE)) {
                if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION)) {
                    peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_APP_VERSION);
                } else {
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mOTAUpdateListener != null) {
                                mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                            }
                        }
                    });
                }
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * The status argument is not checked, and a null value is ignored. Each read moves the chain
     * on: app version, then patch version, then battery level, then checkUpdate.
     */
    public void onCharacteristicRead(final Peripheral peripheral, BluetoothGattCharacteristic characteristic, int status) {
        if (characteristic.getValue() == null) {
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(characteristic.getValue());
        // The versions are little-endian, so the bytes 0x02, 0x01 give 0x0102, which is 258.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_APP_VERSION)) {
            mAppVersion = byteBuffer.getShort();
            Log.d(TAG, "App version: " + mAppVersion);

            // Without a patch-version characteristic the chain stops here and reports no update;
            // checkUpdate is never run.
            if (peripheral.hasCharacteristic(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION)) {
                peripheral.read(OTAClient.SERVICE_OTA_INTERFACE, OTAClient.CHAR_OTA_PATCH_VERSION);
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mOTAUpdateListener != null) {
                            mOTAUpdateListener.onCheckOTAUpdateFinished(false);
                        }
                    }
                });
            }
        } else if (characteristic.getUuid().equals(OTAClient.CHAR_OTA_PATCH_VERSION)) {
            mPatchVersion = byteBuffer.getShort();
            Log.d(TAG, "App patch: " + mPatchVersion);

            // Without a battery characteristic, checkUpdate runs at once with the battery value
            // from an earlier read, or 100. That value persists because the instance is shared
            // across devices.
            if (peripheral.hasCharacteristic(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
                peripheral.read(BluetoothDescriptorUUID.BATTERY_LEVEL_SERVICE, BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC);
            } else {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        peripheral.setHasOTAUpdate(checkUpdate(mAppVersion, mPatchVersion, true));
                    }
                });
            }
        } else if (characteristic.getUuid().equals(BluetoothDescriptorUUID.BATTERY_LEVEL_CHARACTERISTIC)) {
            // Only the first byte of the value is taken as the battery percentage that showDialog
            // tests against 60.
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
     * 获取字符串, 方法里面的info应该是文件xml的某个key的名字
     *
     * @param info
     * @return
     */
    private String getString(String info) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        int res = mContext.getResources().getIdentifier(info, "string",
                mContext.getPackageName());
        return mContext.getResources().getString(res);
    }

    /**
     * 定义一个OTA更新时调用的listener
     */
    public interface OTAUpdateListener {
        /**
         * 检查OTA更新结束时调用, 参数为是否有新的固件
         *
         * @param hasUpdate
         */
        public void onCheckOTAUpdateFinished(boolean hasUpdate);

        /**
         * 用户确认开始OTA, 开始之前调用此方法
         */
        public void onReadyStartOTA();

        /**
         * 用户取消开始OTA时调用
         */
        public void onCancelStartOTA();

        /**
         * 是否要打断OTA
         * @return 是否要打断
         */
        public boolean isInterruptOTA();
    }

    /**
     * Gson fills these public fields from JSON keys with the same names. The versions arrive as
     * strings and are parsed in checkShouldDownloadNewVersion, where a non-numeric one becomes
     * null.
     */
    static class OTAInfo {
        public int code;
        public String otaVersion;
        public String otaDownloadLink;
        public String description;
        public String otaPatchVersion;
        public String otaPatchDownloadLink;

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

        public String getOtaPatchVersion() {
            return otaPatchVersion;
        }

        public void setOtaPatchVersion(String otaPatchVersion) {
            this.otaPatchVersion = otaPatchVersion;
        }

        public String getOtaPatchDownloadLink() {
            return otaPatchDownloadLink;
        }

        public void setOtaPatchDownloadLink(String otaPatchDownloadLink) {
            this.otaPatchDownloadLink = otaPatchDownloadLink;
        }

        @Override
        public String toString() {
            return "code: " + code + " otaVersion: " + otaVersion + " otaDownloadLink: " + otaDownloadLink + " description: " + description;
        }
    }
}
