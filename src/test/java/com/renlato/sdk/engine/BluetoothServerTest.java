/*
 * Runs BluetoothServer, an Activity, as a caller would: subclass it, build it with Robolectric,
 * call Init and then StartScanBeacon, and listen to its three reports. Scan results are fed
 * through the LE scan callbacks the server registered on the shadow adapter, and the main looper
 * is advanced to reach its periodic check. The tests cover entering, refreshing, filtering,
 * exiting and the case with no adapter.
 */
package com.renlato.sdk.engine;

import static by.belbevik.toibikeresearch.AppTestSupport.adapter;
import static by.belbevik.toibikeresearch.AppTestSupport.device;
import static by.belbevik.toibikeresearch.AppTestSupport.iBeaconRecord;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import by.belbevik.toibikeresearch.AppTestSupport;

import com.renlato.sdk.base.Beacon.Beacon;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServerTest {
    private static final String MAC = "C8:FD:19:00:00:01";

    /** The library's caller subclasses the server and hears its reports. */
    public static class Scanner extends BluetoothServer {
        final List<String> events = new ArrayList<>();

        @Override
        public void OnBeaconEntered(Beacon beacon) {
            events.add("entered " + beacon.MacAddress);
        }

        @Override
        public void OnBeaconExited(String macAddress) {
            events.add("exited " + macAddress);
        }

        @Override
        public void OnBeaconsChang() {
            // Beacons is the server's own list, so each period reports how many beacons it holds.
            events.add("period " + Beacons.size());
        }
    }

    private Scanner scanner;

    @Before
    public void setUp() throws Exception {
        shadowOf(AppTestSupport.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        scanner = Robolectric.buildActivity(Scanner.class).setup().get();
        scanner.Init();
        scanner.StartScanBeacon();
    }

    private void scan(String mac, int rssi) {
        // Every callback the server registered gets the same record; idle then runs whatever the
        // server posted to the main thread.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            callback.onLeScan(device(mac, "beacon"), rssi, iBeaconRecord());
        }
        AppTestSupport.idle();
    }

    @Test
    public void beaconEntersOnceIsRefreshedAndEachPeriodIsReported() {
        scan(MAC, -60);
        scan(MAC, -50);
        // A second sighting of the same MAC updates the held beacon's RSSI without a second
        // entered report.
        assertEquals(List.of("entered " + MAC), scanner.events);
        assertEquals(-50, scanner.Beacons.get(0).RSSI);

        // One second of looper time is enough for one periodic report to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("period 1", scanner.events.get(1));
    }

    @Test
    public void rssiRangeAndKeyKeepOthersOut() {
        // -80 lies below the -70 end of the RSSI range and is dropped; with key "9999", a beacon
        // at -60 is dropped as well.
        scanner.Filter_RssiEnd = -70;
        scan(MAC, -80);
        scanner.Filter_Key = "9999";
        scan(MAC, -60);
        assertEquals(0, scanner.Beacons.size());
        // With "1234" the same record passes and enters once.
        scanner.Filter_Key = "1234";
        scan(MAC, -60);
        assertEquals(List.of("entered " + MAC), scanner.events);
    }

    @Test
    public void withoutAnAdapterScanningStartsAndStopsNothing() throws Exception {
        // Robolectric then provides no default adapter, so starting leaves IsScanning false and
        // stopping returns without throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Scanner other = Robolectric.buildActivity(Scanner.class).setup().get();
        other.Init();
        other.StartScanBeacon();
        assertFalse(other.IsScanning);
        other.StopScanBeacon();
    }

    @Test
    public void beaconUnseenLongerThanTheExitTimeExits() {
        scan(MAC, -60);
        // Backdating the last sighting by eleven minutes puts it past the exit time. The next
        // periodic check reports the exit before its period count of 0.
        scanner.Beacons.get(0).LastScanTime = new Date(System.currentTimeMillis() - 11 * 60000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("entered " + MAC, "exited " + MAC, "period 0"), scanner.events);
    }
}
