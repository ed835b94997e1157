/*
 * A started service that records GPS fixes into one Track from creation until it is destroyed.
 * onCreate builds the empty track, names its files after the start time and prepares the location
 * listener. onStartCommand sets the user id from a beacon, goes foreground and requests updates.
 * onDestroy stops the updates, stamps the end time and a new track id, and, if any points arrived,
 * saves the track and broadcasts it. The save step records its outcome in
 * IS_TRACK_SAVED_SUCCESFULLY, and the send step reads that flag to choose between broadcasting the
 * whole track and broadcasting only its file metadata.
 */
package by.belbevik.toibikeresearch.gps;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import by.belbevik.toibikeresearch.Const;
import by.belbevik.toibikeresearch.MainActivity;
import by.belbevik.toibikeresearch.MyApplication;
import by.belbevik.toibikeresearch.R;
import by.belbevik.toibikeresearch.SystemServicesHandler;
import by.belbevik.toibikeresearch.bluetooth.RenlaTo;
import by.belbevik.toibikeresearch.logging.LogHelperCsv;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class TrackService extends Service {
    public final static String LOG_TAG = "TrackService";
    public static LogHelperCsv logHelper;

    /**
     * Created with the service, but its logger exists only after onCreate calls logInit, so
     * saveTrack must not run before that.
     */
    private final TrackSaver trackSaver = new TrackSaver();
    /**
     * Fixed once in onCreate from the track's start time; both saved files and the metadata
     * broadcast use this same base name.
     */
    private String trackFileName;
    private boolean IS_TRACK_SAVED_SUCCESFULLY;
    private Track track;

    NotificationManager notificationManager;
    Notification notification;
    private LocationManager locationManager;

    private LocationListener locationListener;
    private long startTime;


    @Override
    public void onCreate() {
        super.onCreate();
        logHelper = new LogHelperCsv(LOG_TAG);
        trackSaver.logInit();

        if (!SystemServicesHandler.isGpsEnabled()) {
            MyApplication.handleProblemsViaActivity();
        }

        track = new Track();
        // The default Track constructor sets the start time to now, so the file name reflects when
        // the service was created.
        trackFileName = Const.DATE_TIME_FORMAT_FOR_FILENAME.format(track.getStartDateTime());
        IS_TRACK_SAVED_SUCCESFULLY = false;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Listener that records each GPS fix into the track
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // The notification is already built here, because updates are requested only at
                // the end of onStartCommand, after it is assigned.
                notificationManager.notify(1, notification);

                logHelper.put(Const.LOG_TAG_GPS, "location_changed " + track.size());
                // Each fix is stored with the Location's own time, not the time of the callback.
                track.add(new TrackPoint(location));
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {}

            public void onProviderEnabled(String provider) {}

            public void onProviderDisabled(String provider) {
                logHelper.put(Const.LOG_TAG_GPS, "### PROBLEM! ### : GPS Provider Disabled! calling main activity");
                MyApplication.handleProblemsViaActivity();
            }
        };
    }

    public TrackService() {}

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
            return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Used only in the log line that follows.
        startTime = System.currentTimeMillis();
        logHelper.put(Const.LOG_TAG_GPS, "onStartCommand", "startTime " + Const.TIME_FORMAT.format(startTime));

        // With START_STICKY the system may restart the service with a null intent; the bound
        // beacon, loaded again at the application's start, stands in for the intent's beacon then.
        RenlaTo beacon = intent != null ? intent.getParcelableExtra(Const.INTENT_CONTENT_EXTRA_BEACON) : MyApplication.getBoundDevice();
        // The beacon supplies the user id recorded in the track and in any metadata broadcast.
        track.setUserId(beacon.parseUserId());

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Tapping the notification opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, Const.TrackServiceID, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        String serviceMessage;
        if (beacon.getName() != null) {
            serviceMessage = getText(R.string.service_message_with_device) + " " + beacon.getName();
        } else {
            serviceMessage = getText(R.string.service_message).toString();
        }
        logHelper.put(Const.LOG_TAG_GPS, "serviceMessage: " + serviceMessage);

        notification = builder.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(getText(R.string.GPS_listening_on))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.track_service_title))
                .setContentText(serviceMessage)
                .build();

        // Marks the notification as ongoing, so the user cannot dismiss it while recording runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        notificationManager.notify(Const.TrackServiceID, notification);
        // Keeps the service in the foreground under the same id as the notification just posted.
        startForeground(Const.TrackServiceID, notification);

        startWritingGPSTrack();
        // Asks the system to recreate the service after it is killed; the restart then arrives
        // with a null intent, as handled above.
        return START_STICKY;
    }

    /**
     * Minimum time between updates in milliseconds; the 1 passed next to it is the minimum
     * distance in meters.
     */
    private final int TRACK_GPS_FREQUENCY_MILLIS = 1000;
    public void startWritingGPSTrack(){
        try {
            // Without location permission this throws SecurityException; the exception is logged
            // and no points will be recorded.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, TRACK_GPS_FREQUENCY_MILLIS, 1, locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
            logHelper.errMessage("startWritingGPSTrack", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        logHelper.put(Const.LOG_TAG_PROGRAM, "onDestroy", "");
        stopWritingGPSTrack();
        finalize_track();

        if (track.size() > 0){
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "track is not empty (" + track.size() + " points): send it!");
            save_track();
            send_track();
        } else {
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "track is empty :(");
        }
        super.onDestroy();
    }

    public void stopWritingGPSTrack(){
        logHelper.put(Const.LOG_TAG_PROGRAM, "stopTrackListening");
        //remove updates from track
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
            logHelper.errMessage("stopWritingGPSTrack", e.toString());
        }
    }

    private void finalize_track() {
        track.setEndDateTime(new Date());
        // The id is assigned only when the track ends, so while recording the track keeps the
        // placeholder -1.
        track.setTrackId(MyApplication.getNewTrackID());
    }

    private void save_track() {
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "save_track");
        if (track.size() > 0) {
            // The flag reflects only the CSV write, which is what saveTrack returns. The .track
            // file's own result is not checked.
            IS_TRACK_SAVED_SUCCESFULLY = trackSaver.saveTrack(track, trackFileName) == TrackSaver.SAVE_SUCCESS;
        }
    }

    private void send_track() {
        if (track.size() > 0) {
            if (!SystemServicesHandler.isWiFiConnected()) {}
            try {

                // Example: with 1500 points and a successful save, only the file name and metadata
                // are sent. With 1500 points and a failed save, or with 200 points either way, the
                // whole track is sent as a Parcel.
                if (track.size() >= 1000 && IS_TRACK_SAVED_SUCCESFULLY) {
                    sendIntentTrackFileName();
                } else {
                    sendIntentTrackFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
                logHelper.errMessage("send_track", "while sending track to another process: " + e.getMessage());
            }
        } else {
            logHelper.put("send_track", "track is empty :(");
        }
    }

    private void sendIntentTrackFinished(){
        Intent i = new Intent(Const.MESSAGE_TRACK_FINISHED);
        // Limits delivery to receivers inside this app's package.
        i.setPackage(getPackageName());
        // The track goes through Track.writeToParcel here, so Track.init must already have run.
        i.putExtra(Const.INTENT_CONTENT_EXTRA_TRACK, track);
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER,"SENDING MESSAGE_TRACK_FINISHED");
        sendBroadcast(i);
    }

    private void sendIntentTrackFileName(){
        Intent i = new Intent(Const.MESSAGE_TRACK_SAVED_ON_SDCARD);
        i.setPackage(getPackageName());
        i.putExtra(Const.INTENT_CONTENT_EXTRA_TRACK_ID, track.getTrackId());
        i.putExtra(Const.INTENT_CONTENT_EXTRA_USER_ID, track.getUserId());
        i.putExtra(Const.INTENT_CONTENT_EXTRA_TRACK_START_TIME, track.getStartDateTime());
        i.putExtra(Const.INTENT_CONTENT_EXTRA_TRACK_END_TIME, track.getEndDateTime());
        i.putExtra(Const.INTENT_CONTENT_EXTRA_TRACK_FILENAME, trackFileName);
        logHelper.put(Const.LOG_TAG_DATA_TRANSFER,"SENDING MESSAGE_TRACK_FILENAME");
        sendBroadcast(i);
    }

    /**
     * Non-static inner class, so it exists only within a TrackService. Its result codes tell
     * callers which of the failure paths was taken.
     */
    class TrackSaver {

        private static final String LOG_TAG = "TrackSaver";
        private LogHelperCsv logHelper;

        public void logInit() {
            logHelper = new LogHelperCsv(LOG_TAG);
        }

        protected static final int SAVE_FAIL = 0;
        protected static final int SAVE_SUCCESS = 1;
        protected static final int SAVE_FAIL_EMPTY_TRACK = 2;
        protected static final int SAVE_FAIL_SD_DISABLED = 3;

        // writes both formats; the result is that of the CSV file
        protected int saveTrack(Track track, String fileName) {
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "saveTrack", "");
            int result;
            if (track.size() == 0) {
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "saveTrack", "track is empty");
                result = SAVE_FAIL_EMPTY_TRACK;
            } else {
                writeTrackFormatBaesGpsTrack(track, fileName);
                result = writeTrackFormatCSV(track, fileName);
            }
            return result;
        }

        private int writeTrackFormatBaesGpsTrack(Track t, String fileName) {
            final List<TrackPoint> points = t.getPoints();
            int result = SAVE_FAIL;
            if (points.size() == 0) {
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatBaesGpsTrack", "track is empty");
                result = SAVE_FAIL_EMPTY_TRACK;
            } else {
                // Writing is attempted only when external storage reports MEDIA_MOUNTED; otherwise
                // the method returns SAVE_FAIL_SD_DISABLED.
                boolean sdMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (!sdMounted) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatBaesGpsTrack", "sd disabled");
                    result = SAVE_FAIL_SD_DISABLED;
                } else {
                    File sdPath = new File(MyApplication.getTracksSubdir());
                    // Creates the tracks directory if it is missing. If that fails, opening the
                    // writer throws IOException and the method returns SAVE_FAIL.
                    sdPath.mkdirs();
                    File sdFile = new File(sdPath, fileName + ".track");
                    // FileWriter opens in append mode, so saving again under the same name adds a
                    // second block after the first. try-with-resources closes the writer on every
                    // path.
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile, true))) {
                        bw.write("Created by TOIBikeResearch at " +
                                Const.DATE_TIME_FORMAT_FOR_FILENAME.format(System.currentTimeMillis()) +
                                ",\n");
                        bw.write("<Track>,\n");

                        // Each point becomes one line of latitude, longitude, altitude 0 and time,
                        // placed between the track markers.
                        for (TrackPoint trackPoint : points) {
                            bw.write(trackPoint.toStringBaesGpsTrack() + "\n");
                        }
                        bw.write("<End Of Track>,\n");
                        bw.write("<Events>,\n");
                        bw.write("<End Of Events>,\n");
                        result = SAVE_SUCCESS;
                        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatBaesGpsTrack", "save success!");
                    } catch (IOException e) {
                        e.printStackTrace();
                        // result stays SAVE_FAIL
                        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatBaesGpsTrack", "save fail!");
                    }
                }
            }
            return result;
        }

        private int writeTrackFormatCSV(Track t, String fileName) {
            final List<TrackPoint> points = t.getPoints();
            int result = SAVE_FAIL;
            logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatCSV", "");
            if (points.size() == 0) {
                logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatCSV", "track is empty");
                result = SAVE_FAIL_EMPTY_TRACK;
            } else {
                // Same mount check as the other format, so the two writes usually succeed or fail
                // together on storage state.
                boolean sdMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

                if (!sdMounted) {
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatCSV", "sd disabled");
                    result = SAVE_FAIL_SD_DISABLED;
                } else {
                    File sdPath = new File(MyApplication.getTracksSubdir());
                    sdPath.mkdirs();
                    File sdFile = new File(sdPath, fileName + ".csv");
                    logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatCSV", "CSV file saved in " + sdFile.getAbsolutePath() + ".csv");
                    // Also opened in append mode, so each save writes its own header row before
                    // its points.
                    try (BufferedWriter bw = new BufferedWriter(new FileWriter(sdFile, true))) {
                        bw.write("latitude;longitude;date;" + "\n");
                        for (TrackPoint trackPoint : points) {
                            bw.write(trackPoint.toStringCSV() + "\n");
                        }
                        result = SAVE_SUCCESS;
                        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatCSV", "save success!");
                    } catch (IOException e) {
                        e.printStackTrace();
                        logHelper.put(Const.LOG_TAG_DATA_TRANSFER, "writeTrackFormatCSV", "save fail!");
                    }
                }
            }
            return result;
        }
    }
}
