/*
 * Plays Android's part around the app in tests. It resets the app's static fields, grants
 * permissions, builds the services the app asked to start, sends broadcasts, reports Wi-Fi
 * changes, and builds beacon devices and advertisement records. Most helpers end by idling the
 * main looper, so that handlers and receivers the app posted run before the test checks anything.
 * await advances the looper clock while polling a condition. queue reads one of the scanning
 * service's private lists by reflection.
 */
package by.belbevik.toibikeresearch;

import static com.renlato.sdk.common.StringConvertUtil.hexStringToBytes;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import by.belbevik.toibikeresearch.bluetooth.BluetoothScanningService;
import by.belbevik.toibikeresearch.bluetooth.RenlaTo;
import by.belbevik.toibikeresearch.bluetooth.ScannedDevice;
import by.belbevik.toibikeresearch.bluetooth.ServerRequestsHandler;
import by.belbevik.toibikeresearch.gps.Track;
import by.belbevik.toibikeresearch.gps.TrackPoint;
import by.belbevik.toibikeresearch.gps.TrackService;
import by.belbevik.toibikeresearch.logging.LogSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The host's part in the app's tests: what Android would do around the app's own classes.
 */
public final class AppTestSupport {

    /**
     * These are the classes whose mutable statics resetStatics clears. A class with static state
     * that is missing here keeps that state from one test to the next in the same sandbox.
     */
    private static final Class<?>[] CLASSES_WITH_STATE = {MyApplication.class, SystemServicesHandler.class,
            BluetoothScanningService.class, TrackService.class, Track.class, TrackPoint.class, RenlaTo.class,
            ScannedDevice.class, ServerRequestsHandler.class, LogSettings.class};

    /**
     * Both advertisement builders embed this UUID without its dashes, and tests compare parsed
     * UUIDs against this dashed form.
     */
    public static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private AppTestSupport() {
    }

    /** Clears the app's static state (references, lists and flags), as a new process would have it. */
    public static void resetStatics() {
        try {
            for (Class<?> c : CLASSES_WITH_STATE) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    // Instance fields are not process state, and static finals cannot be set this
                    // way, so both are passed over.
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
                        continue;
                    }
                    f.setAccessible(true);
                    // Booleans go back to false; other primitives, such as int counters, keep
                    // their values.
                    if (f.getType() == boolean.class) {
                        f.setBoolean(null, false);
                    } else if (Collection.class.isAssignableFrom(f.getType()) && f.get(null) != null) {
                        ((Collection<?>) f.get(null)).clear();
                    } else if (!f.getType().isPrimitive()) {
                        // Every other reference field, maps and arrays included, becomes null.
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown as an error so that a field that cannot be reset fails the test at once.
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(permission.BLUETOOTH_ADMIN,
                permission.BLUETOOTH, permission.RECEIVE_BOOT_COMPLETED,
                permission.INTERNET, permission.READ_PHONE_STATE,
                permission.ACCESS_NETWORK_STATE, permission.ACCESS_COARSE_LOCATION,
                permission.ACCESS_FINE_LOCATION, permission.ACCESS_WIFI_STATE,
                permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE);
    }

    /** Builds and starts the service of that type that the app asked for, as Android would. */
    public static <T extends Service> ServiceController<T> startRequestedService(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Start requests for other services are taken off the queue and discarded until one for
        // this type turns up. A later call for the same type therefore needs a later request.
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not asked for");
        }
        // create followed by startCommand with flags 0 and start id 1 is the order in which
        // Android brings up a started service.
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        // Lets work that the service posted from onCreate or onStartCommand run before the caller
        // checks anything.
        idle();
        return controller;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        // Receivers run on the main looper, so idling delivers the broadcast before this returns.
        idle();
    }

    /**
     * An iBeacon advertisement (major 300, minor 7, measured power -59) followed by the vendor's
     * service data: a 16-bit UUID, the SN "TZ" + "0000001234" (digits one a byte), a heartbeat and
     * battery 90.
     */
    public static byte[] iBeaconRecord() {
        // The UUID is spliced in without dashes so that the record holds it as 16 raw bytes.
        return hexStringToBytes("020106" + "1aff4c000215" + BEACON_UUID.replace("-", "") + "012c" + "0007" + "c5"
                + "1216" + "f0ff" + "545a" + "00000000000001020304" + "0001" + "5a");
    }

    /** The 0xA8 0x01 form: only a UUID, at byte 8. */
    public static byte[] aliBeaconRecord() {
        return hexStringToBytes("0201061bffa80100" + BEACON_UUID.replace("-", "") + "00000000000000");
    }

    public static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        // The name may be null, which gives a nameless device as BeaconBindingTest uses it.
        shadowOf(device).setName(name);
        return device;
    }

    /** Wi-Fi connected or lost, as Android reports it: the network info and its broadcast. */
    public static void setWifiConnected(boolean connected) {
        // The network is always marked available; only its detailed state and its connected flag
        // follow the argument.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
        // The connectivity manager is updated before the broadcast, so a receiver that queries it
        // sees the same state as the intent's extra.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** Lets the app's delayed sends and their threads run until the condition holds or time is up. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Each round moves the looper clock on by 5 s, which runs delayed sends that have come
            // due, and only then checks the condition. Even millis of 0 therefore gets one round.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives the app's worker threads wall-clock time, which looper time
            // does not give them. The loop gives up at the wall-clock deadline and returns false.
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The scanning service's queue ("tracks" or "answers"), which it keeps to itself. */
    public static List<?> queue(String name) {
        try {
            // A wrong name throws NoSuchFieldException, which is turned into an AssertionError
            // below.
            Field field = BluetoothScanningService.class.getDeclaredField(name);
            field.setAccessible(true);
            // get(null) works only because the field is static. The list object itself is
            // returned, so later sends show up in it.
            return (List<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        // idle runs only tasks that are due now; delayed tasks need idleFor, as await uses.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
