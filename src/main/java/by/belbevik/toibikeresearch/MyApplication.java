/*
 * Sets up process-wide state when the app process starts, then launches the Bluetooth scanning
 * service. Static fields hold the application context, two log writers, a CSV log helper and the
 * bound device, so other classes reach them through static getters only after onCreate has run
 * init. The bound device is read from a private SharedPreferences file. If it comes back empty, a
 * receiver waits for a device-bound broadcast, stores the device and starts the track service;
 * bindDevice offers the same path as a direct call. The same preferences file also keeps a running
 * counter that hands out track IDs.
 */
package by.belbevik.toibikeresearch;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import by.belbevik.toibikeresearch.bluetooth.ScannedDevice;
import by.belbevik.toibikeresearch.bluetooth.ServerRequestsHandler;
import by.belbevik.toibikeresearch.bluetooth.RenlaTo;
import by.belbevik.toibikeresearch.gps.Track;
import by.belbevik.toibikeresearch.gps.TrackPoint;
import by.belbevik.toibikeresearch.logging.LogHelperCsv;
import by.belbevik.toibikeresearch.logging.LogSettings;
import by.belbevik.toibikeresearch.logging.LogWriter;

import java.util.Date;

public class MyApplication extends Application {

    private static final String LOG_TAG = "MyApplication";
    /**
     * Null until init runs; the preference helpers, getNewTrackID and handleProblemsViaActivity
     * all dereference it, so they depend on onCreate having run first.
     */
    private static Context context;
    /**
     * init leaves this non-null, falling back to an empty RenlaTo when reading the preferences
     * throws NullPointerException, so callers test isEmpty rather than null to mean "no device
     * bound yet".
     */
    private static RenlaTo BOUND_DEVICE;

    /**
     * Key in the bound-device preferences file for the highest track ID handed out so far; when
     * the key is absent it reads as 0.
     */
    private static final String TRACKS_NUMBER_FIELD = "TRACKS_NUMBER";
    private static final String TRACKS_SINCE_LAST_QUESTION_FIELD = "TRACKS_SINCE_LAST_QUESTION";

    private static final String LOG_FILENAME = "TOIBikeResearchLog";
    private static final String STATS_FILENAME = "ScanStats";
    private static final String STATS_FOLDER = "/TOIBikeResearch/";
    public static final String APP_FOLDER = "/TOIBikeResearch/";
    /**
     * getTracksSubdir appends this right after APP_FOLDER, so the result reads <external
     * storage>/TOIBikeResearch//tracks.
     */
    public static final String TRACKS_SUBDIR = "/tracks";

    /**
     * Main log writer; its file name starts with the date formatted when init first creates it, so
     * each new process gets a new dated file name.
     */
    private static LogWriter logWriterSingletone;
    /**
     * Scan statistics writer; its file name has no date part, so every process start uses the same
     * name.
     */
    private static LogWriter logWriterForScanStatsSingletone;

    private static LogHelperCsv logHelper;

    //BroadcastReceiver waiting for the "device bound" message
    public static BroadcastReceiver broadcastReceiver;

    //get the context

    public static Context getContext() {
        return context;
    }

    public static RenlaTo getBoundDevice() {
        return BOUND_DEVICE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(Const.APP_GLOBAL_LOG_TAG, "app on create");
        // init must come first because the scanning service start reads the context set here, and
        // SystemServicesHandler logs through the helper that globalLogInit creates.
        init();
        SystemServicesHandler.startBluetoothScanningService();
    }

    /**
     * Each object is created only while its static field is still null, so a repeated call keeps
     * existing instances. Order matters: logHelper must exist before the start marker and the
     * bound-device logging, and the context must exist before the preferences are read.
     */
    private void init() {

        //init application if it hasn't been initialized yet
        if (context == null) {
            context = getApplicationContext();
            Log.i(Const.APP_GLOBAL_LOG_TAG, "context got");
        }

        if (logWriterSingletone == null) {
            //prepare name for the log file
            logWriterSingletone = new LogWriter(APP_FOLDER, Const.DATE_FORMAT_FOR_FILENAME.format(new Date()) + " " + LOG_FILENAME);
            Log.i(Const.APP_GLOBAL_LOG_TAG, "logWriter got");
        }

        if (logWriterForScanStatsSingletone == null) {
            //prepare name for the log file
            logWriterForScanStatsSingletone = new LogWriter(STATS_FOLDER, STATS_FILENAME);
            Log.i(Const.APP_GLOBAL_LOG_TAG, "logWriterForScanStatsSingletone got");
        }

        //LogHelper for writing logs
        if (logHelper == null) {
            logHelper = new LogHelperCsv(LOG_TAG);
            Log.i(Const.APP_GLOBAL_LOG_TAG, "logHelper got");
        }

        if (LogSettings.isLoggingEnabled(LogSettings.NO_OPTIONS)) {
            logHelper.put(Const.LOG_TAG_PROGRAM, "###### APPLICATION START ######");
        }

        // Runs the static init of the track, device and handler classes;
        // SystemServicesHandler.init here creates the log helper its methods use.
        globalLogInit();

        //get bound device data from Shared Prefs
        SharedPreferences prefs = getBoundDevicePreferences();
        if (BOUND_DEVICE == null) {
            // A NullPointerException from reading the preferences is treated as "nothing stored"
            // and replaced by an empty device, which then triggers the receiver registration
            // below.
            try {
                BOUND_DEVICE = new RenlaTo(prefs);
                logHelper.put(Const.LOG_TAG_PROGRAM, "BOUND_DEVICE: " + BOUND_DEVICE.toString());
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                logHelper.put(Const.LOG_TAG_PROGRAM, "application init", "getting bound device " + npe.getMessage());
                BOUND_DEVICE = new RenlaTo();
            }
        }

        //if bound device is empty, register receiver for one message
        if (BOUND_DEVICE.isEmpty()) {
            logHelper.put(Const.LOG_TAG_PROGRAM, "bound device is empty!");
            // Handles a single bind: once a device is stored it unregisters itself and starts the
            // track service, so the receiver never binds a second time.
            broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    //receiving "bind BOUND_DEVICE" message
                    if (intent.getAction().equals(Const.MESSAGE_DEVICE_BOUND)) {
                        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, Const.MESSAGE_DEVICE_BOUND);
                        // bindDevice can set the device without unregistering this receiver, so
                        // this check keeps an already bound device from being replaced.
                        if (BOUND_DEVICE.isEmpty()) {
                            RenlaTo beacon = intent.getParcelableExtra(Const.INTENT_CONTENT_EXTRA_BEACON);
                            BOUND_DEVICE = beacon;
                            BOUND_DEVICE.saveToPrefs(getBoundDevicePreferences());
                            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "BOUND DEVICE IS NOW: " + BOUND_DEVICE.toString());
                            MyApplication.this.unregisterReceiver(broadcastReceiver);
                            SystemServicesHandler.startTrackService(BOUND_DEVICE);
                            logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "unregister receiver");
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter(Const.MESSAGE_DEVICE_BOUND);
            // On API 33 and later the receiver is registered as not exported, so only broadcasts
            // from this app reach it; older versions take no such flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(broadcastReceiver, intentFilter);
            }
            logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "register receiver");

        }

        //log the number of tracks stored in Shared preferences
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, TRACKS_NUMBER_FIELD + " = " + getTrackNumberFromPrefs());

    }


    /**
     * Direct-call counterpart of the receiver: it binds only when no device is stored yet, saves
     * the beacon to preferences and starts the track service. A call when a device is already
     * bound does nothing, and init must have run so BOUND_DEVICE is non-null.
     */
    public static void bindDevice(RenlaTo beacon) {
        if (BOUND_DEVICE.isEmpty()) {
            BOUND_DEVICE = beacon;
            beacon.saveToPrefs(getBoundDevicePreferences());
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "BOUND DEVICE IS NOW: " + BOUND_DEVICE.toString());
            SystemServicesHandler.startTrackService(BOUND_DEVICE);
            logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "unregister receiver");
        }
    }

    public static void handleProblemsViaActivity() {
        logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "calling MainActivity");
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context rather than from an activity.
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //SharedPreferences for storing information about bound device
    private static SharedPreferences getBoundDevicePreferences() {

        // The bound device and the track counter share this one private preferences file.
        SharedPreferences prefs = context.getSharedPreferences(Const.BOUND_DEVICE_PREFERENCES_NAME, Application.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.apply();
        return prefs;
    }

    /**
     * Reads the stored count, adds one, stores it and returns it: with 4 stored it returns 5 and
     * leaves 5 stored, and with nothing stored the first ID is 1. apply updates the in-memory
     * preferences at once, so the read-back log already shows the new value.
     */
    public static int getNewTrackID() {
        int tracksNumber = getTrackNumberFromPrefs();
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "getNewTrackID: tracksNumber in prefs = " + tracksNumber);
        tracksNumber++;
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "getNewTrackID: tracksNumber inncremented = " + tracksNumber);

        savePrefsTracksNumber(tracksNumber);
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "getNewTrackID: tracksNumber in prefs " + getTrackNumberFromPrefs());

        return tracksNumber;
    }

    private static int getTrackNumberFromPrefs() {
        SharedPreferences prefs = getBoundDevicePreferences();
        return prefs.getInt(TRACKS_NUMBER_FIELD, 0);
    }

    /**
     * Returns the last ID handed out without changing the counter; 0 means none has been handed
     * out yet.
     */
    public static int getLastTrackID() {
        return getTrackNumberFromPrefs();
    }

    private static void savePrefsTracksNumber(int tracksNumber) {

        //update shared prefs
        SharedPreferences prefs = getBoundDevicePreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(TRACKS_NUMBER_FIELD, tracksNumber);
        editor.apply();

    }

    public static boolean isBoundDeviceEmpty() {
        return BOUND_DEVICE.isEmpty();
    }

    /**
     * Only LOG_TYPE_SCAN_STATS selects the stats writer; every other type falls back to the main
     * log writer. Both are null until init has run.
     */
    public static LogWriter getLogWriterSingleton(int type) {
        LogWriter returnedLogWriter;

        switch (type) {
            case LogSettings.LOG_TYPE_SCAN_STATS:
                returnedLogWriter = logWriterForScanStatsSingletone;
                break;
            default:
                returnedLogWriter = logWriterSingletone;
        }

        return returnedLogWriter;
    }

    private void globalLogInit() {
        Track.init();
        TrackPoint.logInit();
        RenlaTo.logInit();
        ScannedDevice.logInit();
        SystemServicesHandler.init();
        ServerRequestsHandler.init();
    }

    public static String getTracksSubdir() {
        return Environment.getExternalStorageDirectory().getPath() + APP_FOLDER + TRACKS_SUBDIR;
    }
}
