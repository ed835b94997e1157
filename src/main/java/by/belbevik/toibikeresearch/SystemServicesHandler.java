/*
 * Wraps Android checks and controls for Bluetooth, GPS, Wi-Fi and the app's two background
 * services behind static methods. The start and stop methods set public flags to the wanted state,
 * then consult ActivityManager so a service is started only when not listed as running and stopped
 * only when listed; the check methods overwrite those flags with the actual state. Bluetooth
 * methods share one cached adapter and a discovery flag that keeps start and cancel calls paired.
 * init must run before any logging method, since it creates the shared log helper, and most calls
 * take their context from MyApplication.
 */
package by.belbevik.toibikeresearch;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import by.belbevik.toibikeresearch.bluetooth.BluetoothScanningService;
import by.belbevik.toibikeresearch.bluetooth.RenlaTo;
import by.belbevik.toibikeresearch.gps.TrackService;
import by.belbevik.toibikeresearch.logging.LogHelperCsv;

/**
 * class for checking and controlling system services
 */
public class SystemServicesHandler {
    public static final String LOG_TAG = "SystemServicesHandler";
    public static LogHelperCsv logHelper;

    /**
     * Records whether this class started discovery, so a second start call does nothing and stop
     * only cancels after a start; discovery changes made elsewhere are not seen here.
     */
    private static boolean bluetoothDiscoveryOn = false;
    /**
     * Cached adapter that the Bluetooth methods assign from getDefaultBluetoothAdapter; it stays
     * null when the platform reports no adapter.
     */
    private static BluetoothAdapter bluetoothAdapter;

    /**
     * Public wanted-state flags: the start and stop methods set them and the check methods replace
     * them with what is actually running.
     */
    public static boolean boolTrackListeningIsOn = false;
    public static boolean boolBluetoothServiceIsOn = false;

    /**
     * Caches the adapter and creates the log helper once; every method here that logs needs this
     * to have run first.
     */
    public static void init() {
        bluetoothAdapter = getDefaultBluetoothAdapter();

        //init logHelper object
        if (logHelper == null) {
            logHelper = new LogHelperCsv(LOG_TAG);
        }
    }

    //check whether service is running
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        boolean isService = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches on the full class name of each running service; the platform limits this list to
        // services visible to the caller, which covers this app's own services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                isService = true;
                break;
            }
        }
        return isService;
    }

    //check whether GPS is enabled
    public static boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) MyApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location being on still returns
        // false.
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        logHelper.put(Const.LOG_TAG_GPS, "GPS on: " + isGPSEnabled);
        return isGPSEnabled;

    }

    public static boolean isWiFiEnabled() {
        WifiManager wifiManager = (WifiManager) MyApplication.getContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiEnabled();
    }

    public static boolean isWiFiConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null when there is no Wi-Fi network, which counts as not
        // connected.
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean connected = networkInfo != null && networkInfo.isConnected();

        logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "isWiFiConnected: " + connected);

        return connected;
    }

    public static void startTrackService() {
        Context context = MyApplication.getContext();
        // The flag is set before the running check, so it reads true even when the service was
        // already running and nothing new was started.
        boolTrackListeningIsOn = true;
        if (!isMyServiceRunning(context, TrackService.class)) {
            context.startService(new Intent(context, TrackService.class));
        }
    }

    /**
     * Same as the plain overload but passes the beacon as an intent extra; if the service is
     * already running, no intent is sent and the beacon is not delivered.
     */
    public static void startTrackService(RenlaTo beacon) {
        logHelper.put(Const.LOG_TAG_GPS, "STARTING TRACK SERVICE, device: " + beacon.getName());
        Context context = MyApplication.getContext();
        boolTrackListeningIsOn = true;
        if (!isMyServiceRunning(context, TrackService.class)) {
            Intent i = new Intent(context, TrackService.class);
            i.putExtra(Const.INTENT_CONTENT_EXTRA_BEACON, beacon);
            context.startService(i);
        }
    }

    public static void stopTrackService() {
        Context context = MyApplication.getContext();
        boolTrackListeningIsOn = false;
        if (isMyServiceRunning(context, TrackService.class)) {
            context.stopService(new Intent(context, TrackService.class));
        }
    }

    public static void checkTrackServiceState() {
        Context context = MyApplication.getContext();
        // Replaces the wanted-state flag with what ActivityManager reports, so the flag becomes
        // false if the service is no longer running.
        boolTrackListeningIsOn = isMyServiceRunning(context, TrackService.class);
    }

    public static void startBluetoothScanningService() {
        Context context = MyApplication.getContext();
        boolBluetoothServiceIsOn = true;
        if (!isMyServiceRunning(context, BluetoothScanningService.class)) {
            context.startService(new Intent(context, BluetoothScanningService.class));
        }
    }

    public static void stopBluetoothScanningService() {
        Context context = MyApplication.getContext();
        boolBluetoothServiceIsOn = false;
        if (isMyServiceRunning(context, BluetoothScanningService.class)) {
            context.stopService(new Intent(context, BluetoothScanningService.class));
        }
    }

    public static void checkBluetoothScanningServiceState() {
        Context context = MyApplication.getContext();
        boolBluetoothServiceIsOn = isMyServiceRunning(context, BluetoothScanningService.class);
    }

    /**
     * Returns a BLESupport ID rather than the enum: 0 when BLE is available, 1 below API 18
     * (JELLY_BEAN_MR2, the first level with BLE APIs), and 2 when the system lacks the Bluetooth
     * LE feature.
     */
    public static int checkBluetoothModule() {

        int result = BLESupport.SUPPORTED.getBLESupportStateID();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            result = BLESupport.BAD_SDK.getBLESupportStateID();
            logHelper.errMessage("checkBluetoothModule", "bad SDK");
        } else {
            if (!MyApplication.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                result = BLESupport.NOT_SUPPORTED.getBLESupportStateID();
                logHelper.errMessage("checkBluetoothModule", "BLE 4.0 not supported");
            } else {
                logHelper.put(Const.LOG_TAG_BLUETOOTH, "checkBluetoothModule", "BLE 4.0 supported");
            }
        }

        return result;
    }

    /**
     * Returns true when the adapter exists and is either already enabled or has been asked to
     * enable. enable is asynchronous, so true does not mean the radio is already on. Airplane mode
     * and a missing adapter both give false.
     */
    public static boolean switchBluetoothOn() {
        boolean result = false;

        // Airplane mode is checked first, so no enable is attempted while it is on.
        if (isAirplaneModeOn(MyApplication.getContext())) {
            logHelper.put(Const.LOG_TAG_BLUETOOTH, "flying mode, unable to use bluetooth");
        } else {

            bluetoothAdapter = getDefaultBluetoothAdapter();

            if (bluetoothAdapter == null) {
                logHelper.put(Const.LOG_TAG_BLUETOOTH, "bluetoothAdapter is null");
            } else {
                if (!bluetoothAdapter.isEnabled()) {
                    logHelper.put(Const.LOG_TAG_BLUETOOTH, "bluetoothAdapter disabled");
                    try {
                        bluetoothAdapter.enable();
                        logHelper.put(Const.LOG_TAG_BLUETOOTH, "bluetoothAdapter switched on");
                    } catch (NullPointerException npe) {
                        logHelper.errMessage("switchBluetoothOn", "npe error " + npe.toString());
                        return result;
                    }
                }
                result = true;
            }
        }
        return result;
    }


    public static void switchBluetoothOff() {
        bluetoothAdapter = getDefaultBluetoothAdapter();

        if (bluetoothAdapter == null) {
            logHelper.put(Const.LOG_TAG_BLUETOOTH, "bluetoothAdapter is null");
        } else {
            if (bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.disable();
            }
        }

    }

    public static void startBluetoothDiscovery() {
        bluetoothAdapter = getDefaultBluetoothAdapter();

        if (bluetoothAdapter != null && !bluetoothDiscoveryOn) {
            bluetoothAdapter.startDiscovery();
            bluetoothDiscoveryOn = true;
        }
    }

    public static void stopBluetoothDiscovery() {
        bluetoothAdapter = getDefaultBluetoothAdapter();

        if (bluetoothAdapter != null && bluetoothDiscoveryOn) {
            bluetoothAdapter.cancelDiscovery();
            bluetoothDiscoveryOn = false;
        }
    }

    /**
     * Returns the cached adapter when set, otherwise asks the platform without storing the result;
     * the callers here assign it to the field themselves.
     */
    public static BluetoothAdapter getDefaultBluetoothAdapter() {
        return bluetoothAdapter == null ? BluetoothAdapter.getDefaultAdapter() : bluetoothAdapter;
    }


    /**
     * check if current device is in flying mode
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static boolean isAirplaneModeOn(Context context) {
        // The airplane-mode setting lives in Settings.System before API 17 and in Settings.Global
        // from then on, so the table is picked by version; a missing value defaults to 0 and reads
        // as off.
        final boolean isLowerThanAndroid42 = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;
        return isLowerThanAndroid42
                ? Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0
                : Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }


    //states for checking BLESupport
    public enum BLESupport {
        SUPPORTED,
        BAD_SDK,
        NOT_SUPPORTED;

        /**
         * Maps each state to a fixed number that does not depend on declaration order;
         * checkBluetoothModule returns these numbers, so callers compare against 0, 1 and 2.
         */
        public int getBLESupportStateID() {
            int result;
            switch (this) {
                case BAD_SDK:
                    result = 1;
                    break;
                case SUPPORTED:
                    result = 0;
                    break;
                case NOT_SUPPORTED:
                    result = 2;
                    break;
                default:
                    result = 0;
            }
            return result;
        }
    }
}
