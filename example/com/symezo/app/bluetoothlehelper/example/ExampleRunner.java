/*
 * Runs the example under Robolectric, Android's stand-in here, against the BLE device and OTA
 * server stand-ins, plays the network and the user, and prints each step:
 * mvn -B -q test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false (see README).
 */
package com.symezo.app.bluetoothlehelper.example;

import static com.symezo.app.bluetoothlehelper.example.ExampleActivity.print;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.symezo.app.bluetoothlehelper.DefaultOTAActivity;
import com.symezo.app.bluetoothlehelper.OTAUpdate;
import com.symezo.app.bluetoothlehelper.R;
import com.symezo.app.bluetoothlehelper.stubs.AndroidStandIn;
import com.symezo.app.bluetoothlehelper.stubs.BleDeviceStandIn;
import com.symezo.app.bluetoothlehelper.stubs.GattStandIn;
import com.symezo.app.bluetoothlehelper.stubs.OtaServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GattStandIn.class)
public class ExampleRunner {
    /**
     * Advances the main looper's clock by the given time and runs every task that falls due,
     * including delayed ones such as scan results and timeouts.
     */
    private static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Reads the dialog shown most recently, so it is only called after a dialog has appeared.
     */
    private static String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return "\"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++) {
            // The cast keeps the low eight bits, so i = 40 gives 280, stored as 24; the varied
            // pattern makes the final Arrays.equals comparison meaningful.
            firmware[i] = (byte) (i * 7);
        }
        File images = Files.createTempDirectory("ota-images").toFile();
        new File(images, ExampleActivity.APP_ID).mkdir();
        // The file sits under the app ID's folder, so it matches the ID ExampleActivity sets;
        // image(4, firmware) wraps the bytes with version 4.
        Files.write(new File(images, ExampleActivity.APP_ID + "/ota.bin").toPath(), BleDeviceStandIn.image(4, firmware));
        OtaServerStandIn server = new OtaServerStandIn(images);
        print("OTA server stand-in at " + server.getUrl() + " with firmware version 4 for " + ExampleActivity.APP_ID);
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
        OTAUpdate update = OTAUpdate.getInstance(controller.get());
        // Written before controller.setup() runs onCreate, so updateOnlineConfig already uses this
        // server URL.
        update.getSharedPrefernces().edit().putString("ota_server", server.getUrl()).commit();
        // A connected Wi-Fi network is reported before the activity starts, so the online check
        // sees a network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        // The arguments are name, normal address, update-mode address, app version 3, patch 1 and
        // battery 80%.
        BleDeviceStandIn device = new BleDeviceStandIn("Band", "0A:1B:2C:3D:4E:5F", "0A:1B:2C:3D:4E:60", 3, 1, 80).powerOn();
        print("device stand-in on: Band at " + device.getAddress() + ", app version 3, patch 1, battery 80%");
        // The service is started before the activity's onCreate binds to it.
        AndroidStandIn.startBluetoothLEService();
        ExampleActivity example = controller.setup().get();

        File downloaded = new File(app.getFilesDir(), "ota.bin");
        // Waits in wall-clock time, up to 100 × 100 ms = 10 s, for the online app version to
        // become non-zero; the loop stops early once it is set.
        for (int i = 0; i < 100 && update.getOnlineAppVersion() == 0; i++) {
            Thread.sleep(100);
        }
        print("asked the server: " + server.getRequests());
        print("stored online versions: app " + update.getOnlineAppVersion() + ", patch " + update.getOnlinePatchVersion()
                + "; downloaded " + downloaded.getName() + ": " + downloaded.length() + " bytes");

        // One second of looper time lets the scan, connect, discovery, reads and update check run
        // until the prompt is shown.
        run(1000);
        print("the app shows " + dialog());

        print("device's battery level drops to 79%");
        // Battery notifications are on by now, so this change reaches onCharacteristicChanged and
        // is printed.
        device.setBatteryLevel(79);
        run(100);

        print("the user taps Update");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        // The click makes the app start an activity; Robolectric only records the intent, so the
        // update screen is built from it below.
        Intent intent = shadowOf(example).getNextStartedActivity();
        print("the app opens " + intent.getComponent().getShortClassName());
        DefaultOTAActivity screen = Robolectric.buildActivity(DefaultOTAActivity.class, intent).setup().get();
        TextView current = screen.findViewById(R.id.currentVersion);
        TextView latest = screen.findViewById(R.id.latestVersion);
        print("the update screen shows \"" + current.getText() + "\", \"" + latest.getText() + "\"");

        TextView percent = screen.findViewById(R.id.percent);
        String shown = "";
        boolean inUpdateMode = false;
        // Runs one task at a time so each step can be checked, up to 5000 tasks, until a new
        // dialog replaces the prompt and the update screen has ended.
        for (int i = 0; i < 5000 && ShadowAlertDialog.getLatestAlertDialog() == prompt; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            if (device.isInUpdateMode() && !inUpdateMode) {
                inUpdateMode = true;
                print("the device is in update mode, advertising at " + device.getDfuAddress());
            }
            // The pattern \d*0% matches 0%, 10% and so on up to 100%, and comparing with shown
            // prints each step once.
            if (percent.getText().toString().matches("\\d*0%") && !percent.getText().toString().equals(shown)) {
                shown = percent.getText().toString();
                print("the update screen shows " + shown);
            }
        }
        print("the update screen ends on " + dialog());
        // Gives the device time to reset and return to its normal address before its image and
        // mode are checked.
        run(1000);
        print("the device holds a " + device.getImage().length + "-byte image, the firmware served: "
                + Arrays.equals(firmware, device.getImage()) + "; back in normal mode at " + device.getAddress() + ": "
                + !device.isInUpdateMode());
        server.stop();
    }
}
