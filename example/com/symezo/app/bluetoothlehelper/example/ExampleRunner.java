/*
 * Runs the example under Robolectric, Android's stand-in here, against the BLE device stand-in,
 * and prints each step: mvn -B -q test -Dtest=ExampleRunner (see README).
 */
package com.symezo.app.bluetoothlehelper.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.symezo.app.bluetoothlehelper.stubs.AndroidStandIn;
import com.symezo.app.bluetoothlehelper.stubs.BleDeviceStandIn;
import com.symezo.app.bluetoothlehelper.stubs.GattStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattStandIn.class)
public class ExampleRunner {
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() {
        BleDeviceStandIn device = new BleDeviceStandIn("Band", "0A:1B:2C:3D:4E:5F", "0A:1B:2C:3D:4E:60", 3, 1, 80).powerOn();
        ExampleActivity.print("device stand-in on: Band at " + device.getAddress());
        AndroidStandIn.startBluetoothLEService();
        Robolectric.buildActivity(ExampleActivity.class).setup();
        run(1000);

        ExampleActivity.print("device's battery level drops to 79%");
        device.setBatteryLevel(79);
        run(100);
    }
}
