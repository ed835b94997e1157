package by.belbevik.toibikeresearch;

import static by.belbevik.toibikeresearch.AppTestSupport.adapter;
import static by.belbevik.toibikeresearch.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import by.belbevik.toibikeresearch.bluetooth.BluetoothScanningService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsEmptyBoundBeaconAndStartsScanning() {
        assertTrue(MyApplication.isBoundDeviceEmpty());
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bootStartsTheScanningService() {
        shadowOf(app()).clearStartedServices();
        new AutoLauncher().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BluetoothScanningService.class.getName(), started.getComponent().getClassName());
    }
}
