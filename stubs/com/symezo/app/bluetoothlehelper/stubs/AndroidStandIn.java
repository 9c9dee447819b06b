/*
 * Stand-in, not part of the library: the part of Android that Robolectric leaves to the test.
 * Robolectric answers bindService without creating the service; this creates BluetoothLEService
 * once, as Android does for an app's process, and hands its binder to every bindService call.
 */
package com.symezo.app.bluetoothlehelper.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.symezo.app.bluetoothlehelper.BluetoothLEService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AndroidStandIn {
    public static BluetoothLEService startBluetoothLEService() {
        Application application = RuntimeEnvironment.getApplication();
        BluetoothLEService service = Robolectric.buildService(BluetoothLEService.class).create().get();
        Intent intent = new Intent(application, BluetoothLEService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BluetoothLEService.class), service.onBind(intent));
        return service;
    }
}
