package com.symezo.app.bluetoothlehelper;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultOTAActivityTest {
    @Test
    public void opensWithTheVersionsFromItsExtras() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DefaultOTAActivity.class)
                .putExtra("current version", 3).putExtra("latest version", 4);
        DefaultOTAActivity activity = Robolectric.buildActivity(DefaultOTAActivity.class, intent).create().get();

        assertEquals("Firmware update", activity.getTitle().toString());
        assertEquals("Current version: 3", ((TextView) activity.findViewById(R.id.currentVersion)).getText().toString());
        assertEquals("Latest version: 4", ((TextView) activity.findViewById(R.id.latestVersion)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.updateContent).getVisibility());
    }
}
