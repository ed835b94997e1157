/*
 * Runs as a started foreground service that keeps Bluetooth on, scans for beacons, and queues
 * finished tracks and helmet answers for upload. onCreate calls Init, builds the notifications and
 * registers one receiver for Bluetooth, Wi-Fi and app broadcasts. onStartCommand picks a
 * continuous LE scan while no device is bound, otherwise a classic discovery that restarts every
 * SCAN_PERIOD_MILLIS and drops beacons unseen for EXITED_TIME_MILLIS. When the bound device enters
 * or exits, the track service is started or stopped. Uploads run on worker threads after a 5 s
 * delay and report success through handlerServerMessages, which removes sent items from the shared
 * static queues.
 */
package by.belbevik.toibikeresearch.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import by.belbevik.toibikeresearch.Const;
import by.belbevik.toibikeresearch.MainActivity;
import by.belbevik.toibikeresearch.MyApplication;
import by.belbevik.toibikeresearch.R;
import by.belbevik.toibikeresearch.SystemServicesHandler;
import by.belbevik.toibikeresearch.gps.Track;
import by.belbevik.toibikeresearch.logging.LogHelper;
import by.belbevik.toibikeresearch.logging.LogHelperCsv;
import by.belbevik.toibikeresearch.logging.LogSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All state is static, so the nested handler, the static upload methods and the receiver share one
 * set of queues, flags and handlers; Init resets only the times, the beacon list and the handlers.
 */
public class BluetoothScanningService extends Service {
    /**
     * Read from a system property with a default. A port and path are appended directly, as in
     * base + ":8090/add_track", so the value must carry a scheme and host but no trailing slash or
     * port.
     */
    private static final String SERVER_ADRESS = System.getProperty("toibikeresearch.server", "http://203.0.113.10");
    /**
     * Readable aliases passed as the boolean argument of setAggressiveScanMode and
     * setPassiveScanMode.
     */
    private static final boolean SCAN_MODE_ON = true;
    private static final boolean SCAN_MODE_OFF = false;
    /**
     * Compared with equals against the whole response body, so any other text, extra whitespace
     * included, counts as a failed upload and the item stays queued.
     */
    private static final String RESPONSE_TRACK_ADDED_SUCCESFULLY = "ok";
    private static final String RESPONSE_ANSWER_ADDED_SUCCESFULLY = "ok";
    /**
     * Used by nameFits as an exact, case-sensitive match against the device name.
     */
    private static final String matchStringForName = "beacon";
    private static Notification notificationTrackServiceStarted;
    private static Notification notificationBluetoothServiceRunning;
    private static NotificationManager notificationManager;
    private static BroadcastReceiver mReceiver;
    /**
     * Guards setPassiveScanMode so that only one delayed restart chain is scheduled; the restart
     * runnable clears it before restarting, and disabling the mode clears it so a pending runnable
     * does nothing.
     */
    private static boolean IsScanning = false;
    /**
     * Set by Init and at the start of each passive discovery window; handed to the bound device's
     * newScan when classic discovery finds it.
     */
    private static Date LastActiveTime = null;
    /**
     * Tracks the last seen Wi-Fi state so the connect message fires only on a
     * disconnected-to-connected transition. The send loops read it before each item and abort the
     * pass once it turns false.
     */
    private static boolean IS_WIFI_CONNECTED = false;
    /**
     * Beacons currently treated as present: IsDeviceNewEnter adds them, IsBeaconExited removes
     * them. Kept as an ArrayList because putParcelableArrayListExtra requires that type.
     */
    private static ArrayList<RenlaTo> scannedBeacons = new ArrayList<>();
    /**
     * Message codes for ServerMessagesHandler; upload threads post them so queue updates happen on
     * the handler's thread.
     */
    private static final int MESSAGE_WIFI_CONNECTED = 0;
    private static final int MESSAGE_TRACK_SENT_SUCCESFULLY = 1;
    private static final int MESSAGE_TRACKS_SENDING_FINISHED = 2;
    private static final int MESSAGE_ANSWERS_SENDING_FINISHED = 3;
    private static final int MESSAGE_ANSWER_SENT_SUCCESFULLY = 4;

    @Override
    public void onCreate() {
        super.onCreate();

        // The log helpers are created before Init because Init and everything after it log through
        // logHelper.
        logHelper = new LogHelperCsv(LOG_TAG);
        logHelperForScanStats = new LogHelper(LogSettings.LOG_TYPE_SCAN_STATS);

        logHelper.put(Const.LOG_TAG_PROGRAM,"onCreate",  "");

        // Init runs before the receiver is registered, so the handlers exist and the list is
        // cleared before any broadcast arrives. If Bluetooth cannot be switched on, Init calls
        // stopSelf, but the rest of onCreate still runs.
        Init();

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Both notifications are built once and reused by onStartCommand, OnDeviceEntered and
        // OnDeviceExited under the same notification id.
        buildNotifications();

        // Dispatches on the intent action: Bluetooth and airplane-mode system events, the app's
        // device-list and binding requests, Wi-Fi state, and finished tracks and helmet answers.
        mReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    logHelper.put(Const.LOG_TAG_BLUETOOTH, "bluetooth discovery started");
                }
                else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    logHelper.put(Const.LOG_TAG_BLUETOOTH, "bluetooth discovery finished");
                }
                else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    logHelper.put(Const.LOG_TAG_SCANNING, "received BluetoothAdapter.ACTION_STATE_CHANGED");
                    // A missing extra yields ERROR, which matches no case, so nothing is done.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch(state) {
                        case(BluetoothAdapter.STATE_OFF):
                            // Whenever the adapter reports it is off, the service switches it back
                            // on, keeping Bluetooth enabled for scanning.
                            SystemServicesHandler.switchBluetoothOn();
                            break;
                        case(BluetoothAdapter.STATE_TURNING_ON):
                            logHelper.put(Const.LOG_TAG_BLUETOOTH,"Turning Bluetooth on...");
                            break;
                    }
                }
                else if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    logHelper.put(Const.LOG_TAG_BLUETOOTH,"received Intent.ACTION_AIRPLANE_MODE_CHANGED");
                    // A missing "state" extra reads as false, which switches Bluetooth on.
                    boolean isAirplaneModeOn = intent.getBooleanExtra("state", false);
                    logHelper.put(Const.LOG_TAG_BLUETOOTH, "isAirplaneModeOn = "+ isAirplaneModeOn);

                    if(isAirplaneModeOn) SystemServicesHandler.switchBluetoothOff();
                    else SystemServicesHandler.switchBluetoothOn();
                }

                else if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice bluetoothDevice = null;
                    try {
                        // If extraction throws, bluetoothDevice stays null and the found event is
                        // only logged.
                        bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        logHelper.errMessage("tryng to get BluetoothDevice from intent: " + e.toString());
                    }

                    if (bluetoothDevice != null) {
                        try {
                            RenlaTo renlaTo = new RenlaTo(bluetoothDevice);

                            logHelper.put(Const.LOG_TAG_SCANNING, "DEVICE FOUND: " + renlaTo.toString());

                            // Classic discovery acts only on the bound device; any other found
                            // device is just logged. The shared bound instance replaces the fresh
                            // copy, so newScan and deviceScanned work on the object MyApplication
                            // holds.
                            if (renlaTo.equals(MyApplication.getBoundDevice())) {
                                renlaTo = MyApplication.getBoundDevice();
                                renlaTo.newScan(getLastActiveTime());
                                deviceScanned(renlaTo);
                            }
                        }
                        catch(Exception e) {
                            logHelper.put(e);
                            logHelper.errMessage("trying to get ScannedDevice from BluetoothDevice: " + e.toString());
                        }
                    }
                }
                else if(Const.REQUEST_DEVICES_LIST.equals(action)) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "received Const.REQUEST_DEVICES_LIST");
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "got " + scannedBeacons.size() + " devices from devices list");

                    Intent i = new Intent(Const.MESSAGE_DEVICES_LIST_RECEIVED);
                    i.putParcelableArrayListExtra(Const.INTENT_CONTENT_EXTRA_BEACONS_LIST, scannedBeacons);
                    sendBroadcast(i);
                }
                else if(Const.MESSAGE_DEVICE_PICKED_IN_LIST.equals(action)) {

                    // The extra must be present, because getScannedBeacon calls equals on this
                    // value and a null would throw.
                    String macAdress = intent.getStringExtra(Const.INTENT_CONTENT_EXTRA_MAC_ADRESS);
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "MESSAGE_DEVICE_PICKED_IN_LIST, mac adress: " + macAdress);

                    // A MAC address that is not in scannedBeacons is ignored, and scanning stays
                    // unchanged.
                    RenlaTo beacon = getScannedBeacon(macAdress);
                    if (beacon != null) {
                        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "### BIND DEVICE!!! ###");
                        Intent i = new Intent(Const.MESSAGE_DEVICE_BOUND);
                        i.putExtra(Const.INTENT_CONTENT_EXTRA_BEACON, beacon);
                        sendBroadcast(i);

                        // Once a device is bound, the service leaves the continuous LE scan and
                        // switches to periodic classic discovery.
                        setAggressiveScanMode(SCAN_MODE_OFF);
                        setPassiveScanMode(SCAN_MODE_ON);
                    }
                }
                if(Const.MESSAGE_TRACK_FINISHED.equals(action)) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "received MESSAGE_TRACK_FINISHED");
                    // The parcelled track goes straight into the upload queue, and may trigger an
                    // upload and a helmet question.
                    Track newTrack = intent.getParcelableExtra(Const.INTENT_CONTENT_EXTRA_TRACK);
                    onNewTrackReceived(newTrack);
                }
                else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // Only the first connected event after a disconnect posts
                    // MESSAGE_WIFI_CONNECTED; repeated connected broadcasts change nothing.
                    if(networkInfo.isConnected()) {
                        if(!IS_WIFI_CONNECTED) {
                            IS_WIFI_CONNECTED = true;
                            logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "NETWORK_STATE_CHANGED_ACTION: WiFi IS connected");
                            handlerServerMessages.sendEmptyMessage(MESSAGE_WIFI_CONNECTED);
                        }
                    }
                    else {
                        if(IS_WIFI_CONNECTED) {
                            IS_WIFI_CONNECTED = false;
                            logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS, "NETWORK_STATE_CHANGED_ACTION: WIFI is NOT connected");
                            // After a disconnect, the code checks whether Wi-Fi is disabled
                            // entirely, but only to log it.
                            if(!SystemServicesHandler.isWiFiEnabled()) {
                                logHelper.put(Const.LOG_TAG_SYSTEM_ACTIONS,"WIFI is NOT enabled!");
                            }
                        }
                    }

                }
                else if(Const.MESSAGE_TRACK_SAVED_ON_SDCARD.equals(action)) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "received " + "MESSAGE_TRACK_SAVED_ON_SDCARD");

                    // Missing extras give -1 for both ids and null for the dates.
                    Track newTrack = new Track(intent.getLongExtra(Const.INTENT_CONTENT_EXTRA_USER_ID, -1),
                            intent.getIntExtra(Const.INTENT_CONTENT_EXTRA_TRACK_ID, -1),
                            (Date)intent.getSerializableExtra(Const.INTENT_CONTENT_EXTRA_TRACK_START_TIME),
                            (Date)intent.getSerializableExtra(Const.INTENT_CONTENT_EXTRA_TRACK_END_TIME));

                    String trackFilePath = intent.getStringExtra(Const.INTENT_CONTENT_EXTRA_TRACK_FILENAME);
                    // Rejects names that resolve outside the tracks directory, such as "../x.csv".
                    // Returning here leaves onReceive without queueing anything.
                    if (!isInsideTracksDir(trackFilePath)) {
                        logHelper.errMessage(Const.MESSAGE_TRACK_SAVED_ON_SDCARD, "track file is outside of tracks dir: " + trackFilePath);
                        return;
                    }
                    // The file name is resolved against the same tracks subdirectory that was
                    // checked above.
                    newTrack.readPointsFromCSV(MyApplication.getTracksSubdir(), trackFilePath);
                        onNewTrackReceived(newTrack);
                }
                else if(Const.MESSAGE_HELMET_ANSWER_GOT.equals(action)) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "received " + Const.MESSAGE_HELMET_ANSWER_GOT);
                    // The answer arrives as a Serializable extra; onNewHelmetAnswerReceived drops
                    // it if an equal answer is already queued.
                    onNewHelmetAnswerReceived((UserAnswerHelmet)intent.getSerializableExtra(Const.INTENT_CONTENT_EXTRA_HELMET_ANSWER));
                }
            }
        };

        IntentFilter i = new IntentFilter();
        i.addAction(BluetoothDevice.ACTION_FOUND);
        i.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        i.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        i.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        i.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        i.addAction(Const.REQUEST_DEVICES_LIST);
        i.addAction(Const.MESSAGE_DEVICE_PICKED_IN_LIST);
        i.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        i.addAction(Const.MESSAGE_TRACK_FINISHED);
        i.addAction(Const.MESSAGE_TRACK_SAVED_ON_SDCARD);
        i.addAction(Const.MESSAGE_HELMET_ANSWER_GOT);
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver the
        // custom app actions, while system broadcasts still arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, i, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, i);
        }
    }
    /**
     * Created in Init with the no-argument Handler constructor, so messages run on the looper of
     * the thread that called Init. The trackId and bundle fields are scratch values overwritten by
     * each message.
     */
    private static class ServerMessagesHandler extends Handler {
        int trackId;
        Bundle bundle;

        @Override
        public void handleMessage(Message m) {

            switch (m.what) {
                // A new Wi-Fi connection starts one upload pass for tracks and one for answers.
                case MESSAGE_WIFI_CONNECTED:
                    BluetoothScanningService.trySendTracksInSeparateThread();
                    BluetoothScanningService.trySendAnswersInSeparateThread();
                    break;
                case MESSAGE_TRACK_SENT_SUCCESFULLY:
                    bundle = m.getData();
                    // The id and the start time together identify the queued track, because the
                    // removal below matches on both.
                    trackId = bundle.getInt(Const.INTENT_CONTENT_EXTRA_TRACK_ID);
                    Date startTime = (Date) bundle.getSerializable(Const.INTENT_CONTENT_EXTRA_TRACK_START_TIME);
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "MESSAGE_TRACK_SENT_SUCCESFULLY",
                            "track_id: " + trackId + ", start_time: " + Const.DATE_TIME_FORMAT.format(startTime));
                    BluetoothScanningService.OnTrackSentSuccesfully(trackId, startTime);
                    break;
                // Only logged; removal has already happened per track through
                // MESSAGE_TRACK_SENT_SUCCESFULLY.
                case MESSAGE_TRACKS_SENDING_FINISHED:
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "MESSAGE_TRACKS_SENDING_FINISHED");

                    break;
                case MESSAGE_ANSWERS_SENDING_FINISHED:
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "MESSAGE_ANSWERS_SENDING_FINISHED");
                    break;
                // This is the last case, so no break is needed.
                case MESSAGE_ANSWER_SENT_SUCCESFULLY:
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "MESSAGE_ANSWER_SENT_SUCCESFULLY");
                    bundle = m.getData();
                    trackId = bundle.getInt(Const.INTENT_CONTENT_EXTRA_TRACK_ID);
                    // Removes only the first queued answer with this track id.
                    OnAnswerSentSuccesfully(trackId);
            }
        }
    }
    /**
     * Returns null until Init has run.
     */
    public static Date getLastActiveTime(){
        return LastActiveTime;
    }

    /**
     * Both paths are canonicalised, so "." and ".." segments and symlinks are resolved before
     * comparing. Appending the separator rejects sibling directories sharing a prefix, for example
     * base /t with /t2/a.csv, and rejects the base directory itself. With base /t, "a.csv" gives
     * /t/a.csv and true, while "../a.csv" gives /a.csv and false. A null path, or an IOException
     * during canonicalisation, returns false.
     */
    private static boolean isInsideTracksDir(String filePath) {
        if (filePath == null) return false;
        try {
            File base = new File(MyApplication.getTracksSubdir()).getCanonicalFile();
            File target = new File(base, filePath).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Resets the start and last-active times, clears the beacon list and recreates both handlers
     * on the calling thread. It must run before any scan mode is set, because setPassiveScanMode
     * posts to handlerBluetoothDiscovery.
     */
    public void Init() {
        logHelper.put(Const.LOG_TAG_PROGRAM, "init", "");

        StartTime = new Date();
        LastActiveTime = new Date();

        scannedBeacons.clear();
        // Carries the delayed restart runnable of passive scanning; onDestroy clears it.
        handlerBluetoothDiscovery = new Handler();

        handlerServerMessages = new ServerMessagesHandler();

        if (!SystemServicesHandler.switchBluetoothOn()) {
            logHelper.errMessage("init", "switchBluetoothOn failed, stopSelf");
            stopSelf();
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        logHelper.put(Const.LOG_TAG_PROGRAM,"onStartCommand", "flags " + flags + " startId " + startId);

        // The same id is used for startForeground and for every later notify call, so those calls
        // replace the foreground notification's content.
        notificationManager.notify(Const.BluetoothServiceID, notificationBluetoothServiceRunning);
        startForeground(Const.BluetoothServiceID, notificationBluetoothServiceRunning);

        // With no bound device, the service runs the LE scan to discover candidates for the list;
        // otherwise it watches for the bound device with periodic discovery.
        if (MyApplication.isBoundDeviceEmpty()) {
            setAggressiveScanMode(SCAN_MODE_ON);
        }
        else setPassiveScanMode(SCAN_MODE_ON);

        return START_STICKY;
    }

    private void buildNotifications(){
        notificationBluetoothServiceRunning = createNotificationBluetoothServiceRunning();
        notificationTrackServiceStarted = createNotificationTrackServiceStarted();
    }

    private Notification createNotificationTrackServiceStarted() {
        return createNotification(getText(R.string.track_service_start_ticker).toString(),
                getText(R.string.track_service_start_title).toString(),
                getText(R.string.track_service_start_message).toString(),
                new HashMap<String, String>());
    }

    private Notification createNotificationBluetoothServiceRunning() {
        return createNotification(getText(R.string.bluetooth_listening_on).toString(),
                getText(R.string.bluetooth_service_title).toString(),
                getText(R.string.bluetooth_service_message).toString(),
                new HashMap<String, String>());
    }

    /**
     * Builds an ongoing notification whose tap opens MainActivity, with request code
     * BluetoothServiceID and no PendingIntent flags. Both callers pass an empty map, so the extras
     * loop adds nothing.
     */
    private Notification createNotification(String ticker, String title, String text, Map<String, String> extras) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Const.BluetoothServiceID, notificationIntent, 0);


        for(String key: extras.keySet()) {
            notificationIntent.putExtra(key, extras.get(key));
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        Notification newNotification = builder
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(ticker)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setContentText(text)
                .build();

        // FLAG_ONGOING_EVENT keeps the notification from being dismissed by the user.
        newNotification.flags |= Notification.FLAG_ONGOING_EVENT;

        return newNotification;
    }

    /**
     * Starts or stops a Bluetooth LE scan. Stopping needs the same leScanCallback instance that
     * started it, which is why the callback is a field.
     */
    private void setAggressiveScanMode(boolean scanMode) {
        if (scanMode == SCAN_MODE_ON) {
            logHelper.put(Const.LOG_TAG_SCANNING, "starting le scanning");
            SystemServicesHandler.getDefaultBluetoothAdapter().startLeScan(leScanCallback);
        } else {
            logHelper.put(Const.LOG_TAG_SCANNING, "stopping le scanning");
            SystemServicesHandler.getDefaultBluetoothAdapter().stopLeScan(leScanCallback);
        }
    }

    /**
     * Enabling starts classic discovery and schedules a runnable after SCAN_PERIOD_MILLIS that
     * stops discovery, runs the exit check and re-enables. This repeats every period, 90 s by
     * default, until disabled. Disabling clears IsScanning so the pending runnable skips its body.
     */
    private void setPassiveScanMode(boolean enable) {
        if (enable) {
            if (IsScanning) {
                logHelper.put(Const.LOG_TAG_SCANNING, "is already scanning, return!");
                return;
            }
            handlerBluetoothDiscovery.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The check prevents a restart after the mode was switched off in the
                    // meantime.
                    if (IsScanning) {
                        logHelper.put(Const.LOG_TAG_SCANNING, "postDelayed action: restart scanning");

                        // Cleared before the recursive call, otherwise the guard at the top would
                        // return without restarting.
                        IsScanning = false;

                        SystemServicesHandler.stopBluetoothDiscovery();
                        IsBeaconExited();
                        setPassiveScanMode(SCAN_MODE_ON);
                    }
                }
            }, SCAN_PERIOD_MILLIS);

            // Set after posting the runnable. LastActiveTime marks the start of this discovery
            // window.
            IsScanning = true;
            LastActiveTime = new Date();
            SystemServicesHandler.startBluetoothDiscovery();
        } else {
            IsScanning = false;
            SystemServicesHandler.stopBluetoothDiscovery();
        }
    }

    /**
     * Accepts the device when nothing is bound yet, during the picking phase, or when it is the
     * bound device; any other device is dropped without a log entry.
     */
    private void deviceScanned(RenlaTo renlaTo) {
        if(renlaTo != null) {
            logHelper.put(Const.LOG_TAG_SCANNING, "DEVICE SCANNED: " + renlaTo.toString());

            if(MyApplication.getBoundDevice().isEmpty()) {
                logHelper.put(Const.LOG_TAG_SCANNING, "BOUND_DEVICE is empty");
                IsDeviceNewEnter(renlaTo);
            }
            else if(MyApplication.getBoundDevice().equals(renlaTo)) {
                logHelper.put(Const.LOG_TAG_SCANNING, "this is a BOUND_DEVICE!");
                IsDeviceNewEnter(renlaTo);
            }
        }
        else {
            logHelper.errMessage("deviceScanned","beacon == null!!!");
        }
    }

    /**
     * Linear search using RenlaTo.equals; logs on a hit.
     */
    public boolean isDeviceInList(RenlaTo device) {
        for (RenlaTo item : scannedBeacons) {
            if (item.equals(device)) {
                logHelper.put(Const.LOG_TAG_SCANNING, "device is in list");
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by MAC address; macAdress must not be null.
     */
    public boolean isMacAdressInList(String macAdress) {
        for (RenlaTo item : scannedBeacons) {
            if (macAdress.equals(item.getMacAdress())) return true;
        }
        return false;
    }

    @Nullable
    private RenlaTo getScannedBeacon(String macAdress) {
        for(RenlaTo beacon: scannedBeacons) {
            if(macAdress.equals(beacon.getMacAdress())) return beacon;
        }
        return null;
    }

    /**
     * Stamps the current time on the device. A new device is added and announced through
     * OnDeviceEntered. For a known device, the time is copied onto the stored instance, which may
     * be a different object from the argument, so IsBeaconExited sees the refresh. Any exception
     * is logged and swallowed.
     */
    public void IsDeviceNewEnter(RenlaTo renlaTo) {
        try {
            renlaTo.setLastScanTime(new Date());

            if (!isDeviceInList(renlaTo)) {
                scannedBeacons.add(renlaTo);
                logHelper.put(Const.LOG_TAG_SCANNING, "beacon added to list, beacons number: " + scannedBeacons.size());
                OnDeviceEntered(renlaTo);
            } else {
                RenlaTo curr = getScannedBeacon(renlaTo.getMacAdress());
                if (curr != null) {
                    curr.setLastScanTime(renlaTo.getLastScanTime());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            logHelper.errMessage("IsDeviceNewEnter", e.getMessage());
        }
    }

    /**
     * Runs only from the passive restart runnable. Entries whose last scan time is more than
     * EXITED_TIME_MILLIS old are announced as exited and removed with the iterator, which avoids a
     * ConcurrentModificationException. With the defaults of 90 s and 120 s, a beacon last seen at
     * the start of a window is dropped at the second check, 180 s later.
     */
    private void IsBeaconExited() {
        try {
            Date ex = new Date();

            Iterator<RenlaTo> it = scannedBeacons.iterator();
            logHelper.put(Const.LOG_TAG_PROGRAM, "isBeaconExited", "scannedBeacons size: " + scannedBeacons.size());
            while (it.hasNext()) {
                RenlaTo item = it.next();

                // Holds a gap in milliseconds despite the name; it is divided by 1000 only for the
                // log.
                long totalSeconds = ex.getTime() - item.getLastScanTime().getTime();

                logHelper.put(Const.LOG_TAG_SCANNING, "LOG_TAG_SCANNING", item.getName() + " totalSeconds " + (totalSeconds/1000));
                if (totalSeconds > EXITED_TIME_MILLIS) {
                    logHelper.put(Const.LOG_TAG_SCANNING, "beacon exited " + item.getName());

                    OnDeviceExited(item);
                    it.remove();
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
            logHelper.errMessage("IsBeaconExited", e.getMessage());
        }
    }
    /**
     * Takes effect the next time setPassiveScanMode posts its runnable; an already pending delay
     * keeps its old value.
     */
    public void  SetScanPer(long millis){

        SCAN_PERIOD_MILLIS =millis;
    }

    /**
     * Read by IsBeaconExited at the next check.
     */
    public void SetBeaconExitTime(long millis){
        EXITED_TIME_MILLIS = millis;
    }



    /**
     * Exact, case-sensitive comparison with matchStringForName.
     */
    private boolean nameFits(ScannedDevice device) {
        return matchStringForName.equals(device.getName());
    }

    /**
     * Broadcasts the entry to the app. For the bound device, it also shows the track notification,
     * starts the track service, then restores the running notification under the same id.
     */
    public void OnDeviceEntered(RenlaTo renlaTo){
        Intent i = new Intent(Const.MESSAGE_DEVICE_ENTERED);
        i.putExtra(Const.INTENT_CONTENT_EXTRA_BEACON, renlaTo);
        sendBroadcast(i);

        if(renlaTo.equals(MyApplication.getBoundDevice())) {
            notificationManager.notify(Const.BluetoothServiceID, notificationTrackServiceStarted);
            SystemServicesHandler.startTrackService(renlaTo);
            notificationManager.notify(Const.BluetoothServiceID, notificationBluetoothServiceRunning);
        }
    }

    /**
     * Broadcasts the exit to the app. For the bound device, it also stops the track service and
     * restores the running notification.
     */
    public void OnDeviceExited(RenlaTo renlaTo){
        logHelper.put(Const.LOG_TAG_SCANNING, "OnDeviceExited", renlaTo.toString());

        Intent i = new Intent(Const.MESSAGE_DEVICE_EXITED);
        i.putExtra(Const.INTENT_CONTENT_EXTRA_BEACON, renlaTo);
        sendBroadcast(i);

        if(renlaTo.equals(MyApplication.getBoundDevice())) {
            logHelper.put(Const.LOG_TAG_PROGRAM, "STOP WRITING TRACK");

            SystemServicesHandler.stopTrackService();
            notificationManager.notify(Const.BluetoothServiceID, notificationBluetoothServiceRunning);
        }
    }
    /**
     * Queues the track and starts an upload pass if Wi-Fi is connected. When the track id is
     * divisible by Const.QUESTIONING_PERIOD, it opens MainActivity to ask the helmet question; an
     * id of 0 always qualifies.
     */
    private synchronized void onNewTrackReceived(Track newTrack) {
        logHelper.put(Const.LOG_TAG_PROGRAM, "onNewTrackReceived", "");

        addTrackToQueue(newTrack);

        if(SystemServicesHandler.isWiFiConnected()){
            trySendTracksInSeparateThread();
        }
        if(newTrack.getTrackId() % Const.QUESTIONING_PERIOD == 0){

            logHelper.put(Const.LOG_TAG_PROGRAM, "The questions about helmet is needed");
            Intent i = new Intent(MyApplication.getContext(), MainActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context rather than from an activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Const.MESSAGE_HELMET_QUESTION_NEEDED);
            i.putExtra(Const.FIELD_TRACK_ID_NAME, newTrack.getTrackId());
            logHelper.put(Const.LOG_TAG_PROGRAM, "onNewTrackReceived", "track_id = " + newTrack.getTrackId());
            i.putExtra(Const.FIELD_USER_ID_NAME, MyApplication.getBoundDevice().parseUserId());
            logHelper.put(Const.LOG_TAG_PROGRAM, "onNewTrackReceived", "user_id = " + MyApplication.getBoundDevice().parseUserId());
            logHelper.put(Const.LOG_TAG_PROGRAM, "starting the activity");
            MyApplication.getContext().startActivity(i);
        }

    }
    /**
     * Locks tracks because upload threads copy the queue and the handler removes from it under the
     * same lock.
     */
    private synchronized void addTrackToQueue(Track newTrack){
        synchronized (tracks) {
            tracks.add(newTrack);
            logHelper.put("userId = " + newTrack.getUserId() + ", trackId = " + newTrack.getTrackId());
            logHelper.put(String.valueOf(tracks.size()) + " TRACKS ARE CURRENTLY IN THE QUEUE");
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The no-argument Handler binds to the calling thread's looper, so the caller must be on a
     * looper thread such as the main thread. After 5000 ms, the upload runs on a new thread so
     * network I/O stays off that looper.
     */
    public static void trySendTracksInSeparateThread(){
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "trySendTracks", "");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        trySendTracks();
                    }
                }).start();
            }
        }, 5000);
    }
    /**
     * Static synchronized, so it shares the class lock with the other static synchronized send
     * methods, and only one track or answer pass runs at a time. Nothing is removed here: a track
     * stays queued until its success message is handled. MESSAGE_TRACKS_SENDING_FINISHED is posted
     * only when the queue was non-empty.
     */
    private static synchronized void trySendTracks(){
        if(tracks.size()<1){
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "trySendTracks", "there are no tracks to send");
        }
        else{
            // Sends from a copy, so the queue is not locked while the network is slow.
            ArrayList<Track> tracksToSend;
            synchronized (tracks){
                tracksToSend = new ArrayList<>(tracks);
            }
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "##### START SENDING TRACK #####");
            Iterator<Track> it = tracksToSend.iterator();
            while(it.hasNext()){
                // Checked before each track, so losing Wi-Fi ends the pass after the current
                // upload, and the rest waits for the next connection.
                if(!IS_WIFI_CONNECTED) {
                    logHelper.errMessage("trySendTracks", "WIFI CONNECTION LOST");
                    break;
                }
                Track track = it.next();
                trySendTrack(track);
            }
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "$$$$$ STOP SENDING $$$$$");
            Message m = new Message();
            m.what = MESSAGE_TRACKS_SENDING_FINISHED;
            handlerServerMessages.sendMessage(m);
        }
    }
    /**
     * On success, posts the track id and start time so the handler thread can remove the matching
     * queue entry.
     */
    public static synchronized void trySendTrack(Track track){

        synchronized (logHelper) {
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "### trySendTrack ###",
                    "track_id: " + track.getTrackId() + ", start_time: " + Const.DATE_TIME_FORMAT.format(track.getStartDateTime()));
        }
        if(sendTrackSuccessfully(track)){
            Message m = new Message();
            m.what = MESSAGE_TRACK_SENT_SUCCESFULLY;

            Bundle bundle = new Bundle();
            bundle.putInt(Const.INTENT_CONTENT_EXTRA_TRACK_ID, track.getTrackId());
            bundle.putSerializable(Const.INTENT_CONTENT_EXTRA_TRACK_START_TIME, track.getStartDateTime());
            m.setData(bundle);

            handlerServerMessages.sendMessage(m);
        }
    }
    /**
     * POSTs the track JSON to SERVER_ADRESS port 8090 path /add_track. On IOException the response
     * stays "", which fails the comparison, so a network error reads as not sent.
     */
    private static synchronized boolean sendTrackSuccessfully(Track track){
        String response = "";
        try {
            response = ServerRequestsHandler.postRequest(SERVER_ADRESS + ":8090" + "/add_track",
                    track.toJsonString());
            synchronized (logHelper) {
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "responce is: " + response);
            }
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            synchronized (logHelper) {
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "##### ERROR #####" + ioe.getMessage());
            }
        }
        return response.equals(RESPONSE_TRACK_ADDED_SUCCESFULLY);
    }
    /**
     * Runs on the handler thread. It removes the first queued track matching both id and start
     * time, then stops. An id of -1, the default for a missing extra, removes nothing.
     */
    public static void OnTrackSentSuccesfully(int trackId, Date startTime) {
        synchronized (tracks){
            if (trackId != -1) {
                Iterator<Track> it = tracks.iterator();
                synchronized (logHelper) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "OnTrackSentSuccesfully", tracks.size() + " TRACKS ARE CURRENTLY IN THE QUEUE");
                }
                while (it.hasNext()) {
                    Track track = it.next();
                    if (track.getTrackId() == trackId && track.getStartDateTime().equals(startTime)) {
                        it.remove();
                        synchronized (logHelper) {
                            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "OnTrackSentSuccesfully", "track removed! " + tracks.size() + " TRACKS ARE IN THE QUEUE NOW");
                        }
                        break;
                    }
                }

            }
        }
    }


    /**
     * Only an answer that was actually added triggers an upload pass, and only when Wi-Fi is
     * connected.
     */
    private synchronized void onNewHelmetAnswerReceived(UserAnswerHelmet newAnswer) {
        if(addAnswerToQueue(newAnswer)) {
            if(SystemServicesHandler.isWiFiConnected()) {
                trySendAnswersInSeparateThread();

            }
        }
    }
    /**
     * Deduplicates with contains, that is UserAnswerHelmet.equals, under the answers lock. Returns
     * whether the answer was added.
     */
    private synchronized boolean addAnswerToQueue(UserAnswerHelmet newAnswer){
        synchronized (answers){
            if(!answers.contains(newAnswer)) {
                answers.add(newAnswer);
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "answer added, answers size: " + answers.size());
               return true;
            }
            else {
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "answers already contain " + answers.toString());
                return false;
            }
        }
    }
    /**
     * Same pattern as trySendTracksInSeparateThread: a 5000 ms delay on the caller's looper, then
     * a new worker thread for the network calls.
     */
    public static void trySendAnswersInSeparateThread(){
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "trySendAnswersInSeparateThread", "");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        trySendAnswers();
                    }
                }).start();
            }
        }, 5000);
    }
    /**
     * Mirrors trySendTracks for answers: it sends from a copy of the queue, aborts when Wi-Fi is
     * lost and leaves removal to the handler.
     */
    private static synchronized void trySendAnswers(){
        if(answers.size()<1){
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "trySendAnswers", "there are no answers to send");
        }
        else{
            ArrayList<UserAnswerHelmet> answersToSend;
            synchronized (answers){
                answersToSend = new ArrayList<>(answers);
            }
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "##### START SENDING ANSWERS #####");
            Iterator<UserAnswerHelmet> it = answersToSend.iterator();
            while(it.hasNext()){
                if(!IS_WIFI_CONNECTED) {
                    logHelper.errMessage("trySendAnswers", "$$$$$ WIFI CONNECTION LOST $$$$$");
                    break;
                }
                UserAnswerHelmet answer = it.next();
                trySendAnswer(answer);
            }
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "$$$$$ STOP SENDING $$$$$");
            Message m = new Message();
            m.what = MESSAGE_ANSWERS_SENDING_FINISHED;
            handlerServerMessages.sendMessage(m);
        }
    }
    /**
     * On success, posts only the answer's track id, which the handler uses to find the entry to
     * remove.
     */
    public static synchronized void trySendAnswer(UserAnswerHelmet answer) {
        synchronized (logHelper) {
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "##### trySendAnswer ##### ", "answer: " + answer.toString());
        }
        if(sendAnswerSuccessfully(answer)){
            Message m = new Message();
            m.what = MESSAGE_ANSWER_SENT_SUCCESFULLY;

            Bundle bundle = new Bundle();
            bundle.putInt(Const.INTENT_CONTENT_EXTRA_TRACK_ID, answer.getTrackId());
            m.setData(bundle);

            handlerServerMessages.sendMessage(m);
        }
    }
    /**
     * POSTs the answer JSON to SERVER_ADRESS port 8090 path /add_answer. An IOException leaves the
     * response "", which counts as failure.
     */
    private static synchronized boolean sendAnswerSuccessfully(UserAnswerHelmet answer) {
        String response = "";
        try {
            logHelper.put(answer.toJsonString());
            response = ServerRequestsHandler.postRequest(SERVER_ADRESS + ":8090" + "/add_answer",
                    answer.toJsonString());
            synchronized (logHelper) {
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "responce is: " + response);
            }
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            synchronized (logHelper) {
                logHelper.errMessage("sendAnswerSuccessfully",ioe.getMessage());
            }
        }
        return response.equals(RESPONSE_ANSWER_ADDED_SUCCESFULLY);
    }
    /**
     * Removes the first queued answer with this track id, then stops. If several answers share an
     * id, each success message removes one. An id of -1 is ignored.
     */
    public static void OnAnswerSentSuccesfully(int trackId) {
        synchronized (answers){
            if (trackId != -1) {
                Iterator<UserAnswerHelmet> it = answers.iterator();
                synchronized (logHelper) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "OnAnswerSentSuccesfully", answers.size() + " answers are currently in the queue");
                }
                while (it.hasNext()) {
                    UserAnswerHelmet answer = it.next();
                    if (answer.getTrackId() == trackId) {
                        it.remove();
                        synchronized (logHelper) {
                            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "OnAnswerSentSuccesfully",
                                    "answer removed! " + answers.size() + " answers are in the queue now");
                        }
                        break;
                    }
                }
            }
        }

    }
    @Override
    public void onDestroy() {
        // The receiver is unregistered first so no broadcast can restart scanning during teardown.
        // Then both scan modes are stopped and any pending restart runnable is dropped.
        unregisterReceiver(mReceiver);
        setAggressiveScanMode(SCAN_MODE_OFF);
        setPassiveScanMode(SCAN_MODE_OFF);
        handlerBluetoothDiscovery.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * For each LE advertisement, reuses the listed instance when the MAC address is already known,
     * otherwise builds a new RenlaTo from the device and its scan record. If the lookup returns
     * null, toString throws; the NullPointerException is caught and logged, and deviceScanned then
     * logs the null beacon.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ScannedDevice scannedDevice = new ScannedDevice(device);

            if (scannedDevice.isBad()) logHelper.errMessage("onLeScan","device data are bad!");
            else {
                RenlaTo renlaTo;
                if (isMacAdressInList(device.getAddress())) {
                    renlaTo = getScannedBeacon(scannedDevice.getMacAdress());
                } else renlaTo = new RenlaTo(device, scanRecord);

                try {
                    logHelper.put(Const.LOG_TAG_SCANNING, "##### LE SCAN CALLBACK #####", renlaTo.toString());
                } catch (NullPointerException e) {
                    logHelper.errMessage("on le scan", e.getMessage());
                }

                deviceScanned(renlaTo);
            }
        }
    };

    /**
     * Both handlers are assigned in Init and stay null until it runs.
     */
    private static Handler handlerServerMessages;
    private static Handler handlerBluetoothDiscovery;

    /**
     * Defaults: a 90 s discovery window and a 120 s absence before a beacon counts as exited; both
     * can be changed through the setters.
     */
    private static long SCAN_PERIOD_MILLIS = 90000;
    private static long EXITED_TIME_MILLIS = 120000;
    /**
     * Passed to LogHelperCsv in onCreate.
     */
    private static final String LOG_TAG = "BluetoothService";
    /**
     * Created in onCreate with the scan-stats log type.
     */
    private static LogHelper logHelperForScanStats;
    /**
     * Shared by the main and worker threads; the static send methods lock on it around their log
     * calls.
     */
    private static LogHelperCsv logHelper;

    /**
     * Set by Init when the service starts.
     */
    private static Date StartTime = null;

    /**
     * Upload queues guarded by their own monitors. Entries leave them only through the success
     * handlers, so unsent items survive across passes.
     */
    private static ArrayList<Track> tracks = new ArrayList<>();
    private static ArrayList<UserAnswerHelmet> answers = new ArrayList<>();
}
