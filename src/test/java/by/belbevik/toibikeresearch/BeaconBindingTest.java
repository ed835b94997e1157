/*
 * Tests the path from a beacon's advertisement to binding. LE scan callbacks get records, the app
 * parses them into RenlaTo beacons, announces entries by broadcast and lists them on MainActivity.
 * Picking a row and confirming saves the bound beacon and starts TrackService. Further tests cover
 * discovery of the bound beacon starting and stopping TrackService, scanning ending with the
 * service, and the adapter kept on except in airplane mode. Each test records the app's device
 * broadcasts in received and drives the app by calling its callbacks and sending intents directly.
 */
package by.belbevik.toibikeresearch;

import static by.belbevik.toibikeresearch.AppTestSupport.adapter;
import static by.belbevik.toibikeresearch.AppTestSupport.app;
import static by.belbevik.toibikeresearch.AppTestSupport.broadcast;
import static by.belbevik.toibikeresearch.AppTestSupport.device;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import by.belbevik.toibikeresearch.bluetooth.BluetoothScanningService;
import by.belbevik.toibikeresearch.bluetooth.RenlaTo;
import by.belbevik.toibikeresearch.bluetooth.ScannedDevice;
import by.belbevik.toibikeresearch.gps.TrackService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BeaconBindingTest {
    /**
     * The MAC of the beacon under test; unrelated devices use other final octets.
     */
    private static final String MAC = "C8:FD:19:00:00:01";
    /**
     * Holds every device broadcast sent during the test, in order; lastEntered and the exit check
     * read it.
     */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Granted up front so that screens and services take their normal path instead of the
        // permission request that SetupScreenTest checks.
        AppTestSupport.grantAllPermissions();
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter("MESSAGE_DEVICE_ENTERED");
        filter.addAction("MESSAGE_DEVICE_EXITED");
        filter.addAction("MESSAGE_DEVICES_LIST_RECEIVED");
        // Registered on the application, so broadcasts are caught whichever component sends them.
        app().registerReceiver(listener, filter);
    }

    private void scan(BluetoothDevice device, byte[] record) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter()).getLeScanCallbacks()) {
            // Calls each LE callback the app registered, as a real scan hit would, with -60 as the
            // signal strength.
            callback.onLeScan(device, -60, record);
        }
        AppTestSupport.idle();
    }

    private RenlaTo lastEntered() {
        // Searches from the end so that the newest entry wins; it returns null when no entry was
        // broadcast, as for a refused device.
        for (int i = received.size() - 1; i >= 0; i--) {
            if ("MESSAGE_DEVICE_ENTERED".equals(received.get(i).getAction())) {
                return received.get(i).getParcelableExtra("extra_beacon");
            }
        }
        return null;
    }

    private MainActivity launchScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listDevices);
        // Makes the ListView lay out its adapter's rows; without this, getChildAt finds no child.
        shadowOf(list).populateItems();
        return list.getChildAt(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void beaconNearbyIsParsedListedAndSentOnRequest() {
        // The service starts first because its registered callback is what scan calls.
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        MainActivity screen = launchScreen();
        scan(device(MAC, "beacon"), AppTestSupport.iBeaconRecord());

        RenlaTo beacon = lastEntered();
        // The expected values are those built into iBeaconRecord: major 300, minor 7, SN
        // TZ0000001234 and battery 90.
        assertEquals(AppTestSupport.BEACON_UUID, beacon.toMap().get(RenlaTo.FIELDNAME_UUID));
        assertEquals(300, beacon.getMajor());
        assertEquals(7, beacon.toMap().get(RenlaTo.FIELDNAME_MINOR));
        assertEquals("TZ0000001234", beacon.toMap().get(RenlaTo.FIELDNAME_SN));
        assertEquals(90, beacon.toMap().get(RenlaTo.FIELDNAME_BATTERY));
        View row = row(screen, 0);
        assertEquals("beacon", text(row, R.id.tvDeviceName));
        assertEquals(MAC, text(row, R.id.tvDeviceMacAdress));
        assertEquals("TZ0000001234", text(row, R.id.tvDeviceId));

        // a screen opened later asks the service for the list and shows what it was sent
        MainActivity later = launchScreen();
        // Lets the later screen's list request and the service's reply broadcast both be handled.
        AppTestSupport.idle();
        assertEquals(MAC, text(row(later, 0), R.id.tvDeviceMacAdress));
    }

    @Test
    public void aliBeaconFormGivesUuidOnlyAndNamelessDeviceIsRefused() {
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        scan(device(MAC, "beacon"), AppTestSupport.aliBeaconRecord());
        RenlaTo beacon = lastEntered();
        assertEquals(AppTestSupport.BEACON_UUID, beacon.toMap().get(RenlaTo.FIELDNAME_UUID));
        // An ali record carries no major, which reads as -1, and no SN, which reads as an empty
        // string.
        assertEquals(-1, beacon.getMajor());
        assertEquals("", beacon.toMap().get(RenlaTo.FIELDNAME_SN));

        // Cleared so that the null check below sees only what the nameless scan caused.
        received.clear();
        // Same iBeacon data but with a null name: no entry may be broadcast for it.
        scan(device("C8:FD:19:00:00:02", null), AppTestSupport.iBeaconRecord());
        assertNull(lastEntered());
    }

    @Test
    public void scansOfOneAddressAreOneEntryInAHashSet() {
        RenlaTo iBeacon = new RenlaTo(device(MAC, "beacon"), AppTestSupport.iBeaconRecord());
        RenlaTo aliBeacon = new RenlaTo(device(MAC, "beacon"), AppTestSupport.aliBeaconRecord());
        // Equality is expected to go by address alone, so records of different forms from one MAC
        // count once, and ScannedDevice ignores the name.
        assertEquals(1, new HashSet<>(List.of(iBeacon, aliBeacon)).size());
        assertEquals(1, new HashSet<>(List.of(new ScannedDevice("beacon", MAC), new ScannedDevice(null, MAC))).size());
    }

    @Test
    public void pickingARowAndConfirmingBindsTheBeacon() {
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        MainActivity screen = launchScreen();
        scan(device(MAC, "beacon"), AppTestSupport.iBeaconRecord());

        // Confirming before any row is picked must bind nothing and leave the screen open.
        screen.findViewById(R.id.btnConfirm).performClick();
        AppTestSupport.idle();
        assertTrue(MyApplication.isBoundDeviceEmpty());
        assertFalse(screen.isFinishing());

        ListView list = (ListView) screen.findViewById(R.id.listDevices);
        list.performItemClick(row(screen, 0), 0, 0);
        // Cleared so that the started service read below is the one the confirm asked for, not the
        // earlier scanning service.
        shadowOf(app()).clearStartedServices();
        screen.findViewById(R.id.btnConfirm).performClick();
        AppTestSupport.idle();

        // Reads back what the confirm saved from the same preferences file the app uses.
        RenlaTo saved = new RenlaTo(app().getSharedPreferences(Const.BOUND_DEVICE_PREFERENCES_NAME, 0));
        assertEquals(MAC, saved.getMacAdress());
        assertEquals("TZ0000001234", saved.toMap().get(RenlaTo.FIELDNAME_SN));
        Intent track = shadowOf(app()).getNextStartedService();
        assertEquals(TrackService.class.getName(), track.getComponent().getClassName());
        assertEquals(MAC, ((RenlaTo) track.getParcelableExtra("extra_beacon")).getMacAdress());
        // After binding, LE scanning is off and classic discovery runs, which is the mode the
        // ACTION_FOUND tests below rely on.
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
        assertTrue(adapter().isDiscovering());
        assertTrue(screen.isFinishing());
    }

    private ServiceController<BluetoothScanningService> restartWithBoundBeacon() {
        // Saving the beacon and rerunning onCreate makes the application load it as bound, as on a
        // restart.
        new RenlaTo("beacon", MAC).saveToPrefs(app().getSharedPreferences(Const.BOUND_DEVICE_PREFERENCES_NAME, 0));
        app().onCreate();
        ServiceController<BluetoothScanningService> service = AppTestSupport.startRequestedService(BluetoothScanningService.class);
        // Cleared so that later checks see only TrackService starts.
        shadowOf(app()).clearStartedServices();
        return service;
    }

    private void found(String mac) {
        // The device is given no name, so any match can only come from the address.
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device(mac, null)));
    }

    @Test
    public void boundBeaconFoundStartsTrackingOnceAndLeavingStopsIt() {
        restartWithBoundBeacon();
        assertTrue(adapter().isDiscovering());
        // A device other than the bound one starts nothing.
        found("C8:FD:19:00:00:09");
        assertNull(shadowOf(app()).getNextStartedService());

        found(MAC);
        // A second hit of the bound beacon must not start TrackService again.
        found(MAC);
        assertEquals(TrackService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app()).getNextStartedService());

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app(), TrackService.class);
        ActivityManager activityManager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        // Robolectric lists as running only what is set here, so this lets a check of running
        // services find TrackService.
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        // Last seen 121 s ago; with 90 s more of looper time, the app's delayed check must find
        // the beacon gone, broadcast the exit and stop TrackService.
        MyApplication.getBoundDevice().setLastScanTime(new Date(System.currentTimeMillis() - 121000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));

        assertEquals("MESSAGE_DEVICE_EXITED", received.get(received.size() - 1).getAction());
        assertEquals(TrackService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void scanningEndsWithTheService() {
        // Destroying the service must take its LE callback off the adapter.
        AppTestSupport.startRequestedService(BluetoothScanningService.class).destroy();
        assertTrue(shadowOf(adapter()).getLeScanCallbacks().isEmpty());

        restartWithBoundBeacon().destroy();
        // 90 s of looper time after destroy shows that no delayed task restarts discovery.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertFalse(adapter().isDiscovering());
    }

    @Test
    public void bluetoothIsKeptOnAndFollowsAirplaneMode() {
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        adapter().disable();
        // Bluetooth switched off outside airplane mode: after the state broadcast, the app is
        // expected to turn it back on.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertTrue(adapter().isEnabled());

        // The global setting is written before each broadcast so that it agrees with the intent's
        // state extra; Bluetooth must go off and then come back when the mode ends.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        assertFalse(adapter().isEnabled());
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        broadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
        assertTrue(adapter().isEnabled());
    }
}
