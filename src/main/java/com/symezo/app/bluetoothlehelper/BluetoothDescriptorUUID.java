/*
 * Shared Bluetooth UUID constants; Peripheral.setNotify uses CLIENT_CHARACTERISTIC_CONFIG to find
 * the descriptor it writes notification settings to.
 */
package com.symezo.app.bluetoothlehelper;

import java.util.UUID;

public class BluetoothDescriptorUUID {
    public static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static UUID BATTERY_LEVEL_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
}
