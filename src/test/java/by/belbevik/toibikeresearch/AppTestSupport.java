package by.belbevik.toibikeresearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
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
import java.util.Collection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part in the app's tests: what Android would do around the app's own classes.
 */
public final class AppTestSupport {

    private static final Class<?>[] CLASSES_WITH_STATE = {MyApplication.class, SystemServicesHandler.class,
            BluetoothScanningService.class, TrackService.class, Track.class, TrackPoint.class, RenlaTo.class,
            ScannedDevice.class, ServerRequestsHandler.class, LogSettings.class};

    private AppTestSupport() {
    }

    /** Clears the app's static state (references, lists and flags), as a new process would have it. */
    public static void resetStatics() {
        try {
            for (Class<?> c : CLASSES_WITH_STATE) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (!Modifier.isStatic(m) || Modifier.isFinal(m)) {
                        continue;
                    }
                    f.setAccessible(true);
                    if (f.getType() == boolean.class) {
                        f.setBoolean(null, false);
                    } else if (Collection.class.isAssignableFrom(f.getType()) && f.get(null) != null) {
                        ((Collection<?>) f.get(null)).clear();
                    } else if (!f.getType().isPrimitive()) {
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantAllPermissions() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.BLUETOOTH_ADMIN,
                android.Manifest.permission.BLUETOOTH, android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
                android.Manifest.permission.INTERNET, android.Manifest.permission.READ_PHONE_STATE,
                android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_WIFI_STATE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Builds and starts the service that the app asked for last, as Android would. */
    public static <T extends android.app.Service> ServiceController<T> startRequestedService(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app()).getNextStartedService();
        }
        if (intent == null) {
            throw new AssertionError(type.getSimpleName() + " was not asked for");
        }
        ServiceController<T> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        idle();
        return controller;
    }

    public static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /** Hex digits to bytes, for advertisements written out by hand. */
    public static byte[] bytes(String hex) {
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    public static final String BEACON_UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    /**
     * An iBeacon advertisement (major 300, minor 7, measured power -59) followed by the vendor's
     * service data: a 16-bit UUID, the SN "TZ" + "0000001234" (digits one a byte), a heartbeat and
     * battery 90.
     */
    public static byte[] iBeaconRecord() {
        return bytes("020106" + "1aff4c000215" + BEACON_UUID.replace("-", "") + "012c" + "0007" + "c5"
                + "1216" + "f0ff" + "545a" + "00000000000001020304" + "0001" + "5a");
    }

    /** The 0xA8 0x01 form: only a UUID, at byte 8. */
    public static byte[] aliBeaconRecord() {
        return bytes("0201061bffa80100" + BEACON_UUID.replace("-", "") + "00000000000000");
    }

    public static android.bluetooth.BluetoothDevice device(String mac, String name) {
        android.bluetooth.BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** Wi-Fi connected or lost, as Android reports it: the network info and its broadcast. */
    public static void setWifiConnected(boolean connected) {
        android.net.NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                connected ? android.net.NetworkInfo.DetailedState.CONNECTED : android.net.NetworkInfo.DetailedState.DISCONNECTED,
                android.net.ConnectivityManager.TYPE_WIFI, 0, true, connected);
        shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, info);
        broadcast(new Intent(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO, info));
    }

    /** Lets the app's delayed sends and their threads run until the condition holds or time is up. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The scanning service's queue ("tracks" or "answers"), which it keeps to itself. */
    public static java.util.List<?> queue(String name) {
        try {
            Field field = BluetoothScanningService.class.getDeclaredField(name);
            field.setAccessible(true);
            return (java.util.List<?>) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
