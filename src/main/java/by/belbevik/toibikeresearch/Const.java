/*
 * Holds shared constants for the whole app: preference and log-tag names, CSV field names and
 * separators, message action strings, intent extra keys, service IDs and date formats. Senders and
 * receivers of broadcasts and intents must use the same constant, because they match on the string
 * value, not on the constant's name.
 */
package by.belbevik.toibikeresearch;

import java.text.SimpleDateFormat;

public abstract class Const {
    /**
     * Compile-time constant, so any branch guarded by it is fixed when the code is built, not at
     * run time.
     */
    public static final boolean TEST_MODE = false;

    /**
     * PREFERENCES
     */
    public static final String BOUND_DEVICE_PREFERENCES_NAME = "bound_device_preferences";

    /**
     * LOG TAGS
     */
    public static final String APP_GLOBAL_LOG_TAG = "TOILOG";
    public static final String LOG_TAG_ACTIVITY = "activity";
    public static final String LOG_TAG_SCANNING = "scanning";
    public static final String LOG_TAG_BLUETOOTH = "bluetooth";
    public static final String LOG_TAG_DATA_TRANSFER = "data_transfer";
    public static final String LOG_TAG_SYSTEM_ACTIONS = "system_actions";
    public static final String LOG_TAG_GPS = "GPS";
    public static final String LOG_TAG_PROGRAM = "program";

    /**
     * FILE NAMES AND PATHS
     */
    public static final String FIELD_USER_ID_NAME = "user_id";
    public static final String FIELD_TRACK_ID_NAME = "track_id";
    /**
     * Semicolon separates CSV columns, while the comma constant below is kept apart for use inside
     * a field.
     */
    public static final char CSV_SEPARATOR = ';';
    public static final char COMMA_SEPARATOR = ',';


    /**
     * MESSAGE TYPES
     */
    public static final String REQUEST_DEVICES_LIST = "REQUEST_SEND_LIST_DEVICES";
    public static final String MESSAGE_DEVICES_LIST_RECEIVED = "MESSAGE_DEVICES_LIST_RECEIVED";
    public static final String MESSAGE_TRACK_FINISHED = "MESSAGE_TRACK_FINISHED";
    /**
     * The string value differs from the constant name, so any listener matches on
     * "MESSAGE_TRACK_DELIVERED_CHECK".
     */
    public static final String MESSAGE_TRACK_SAVED_ON_SDCARD = "MESSAGE_TRACK_DELIVERED_CHECK";
    public static final String MESSAGE_DEVICE_BOUND = "MESSAGE_DEVICE_BOUND";
    public static final String MESSAGE_DEVICE_ENTERED = "MESSAGE_DEVICE_ENTERED";
    public static final String MESSAGE_DEVICE_EXITED = "MESSAGE_DEVICE_EXITED";
    public static final String MESSAGE_HELMET_QUESTION_NEEDED = "MESSAGE_HELMET_QUESTION_NEEDED";
    public static final String MESSAGE_HELMET_ANSWER_GOT = "MESSAGE_HELMET_ANSWER_GOT";
    public static final String MESSAGE_DEVICE_PICKED_IN_LIST = "MESSAGE_DEVICE_PICKED_IN_LIST";

    /**
     * These three are not final, so any class can reassign them at run time. The two service IDs
     * differ (1 and 2), which keeps them apart wherever they are used as keys.
     */
    public static int QUESTIONING_PERIOD = 1;
    public static int BluetoothServiceID = 1;
    public static int TrackServiceID = 2;

    /**
     * INTENT CONTENT EXTRAS KEY
     */
    public static final String INTENT_CONTENT_EXTRA_HELMET_ANSWER = "extra_helmet_answer";
    public static final String INTENT_CONTENT_EXTRA_BEACON = "extra_beacon";
    public static final String INTENT_CONTENT_EXTRA_BEACONS_LIST = "extra_list_beacons";
    public static final String INTENT_CONTENT_EXTRA_TRACK_FILENAME = "extra_track_file_path";
    public static final String INTENT_CONTENT_EXTRA_TRACK_START_TIME = "extra_track_start_time";
    public static final String INTENT_CONTENT_EXTRA_TRACK_END_TIME = "extra_track_end_time";
    public static final String INTENT_CONTENT_EXTRA_TRACK_ID = "extra_track_id";
    public static final String INTENT_CONTENT_EXTRA_TRACK = "extra_track";
    public static final String INTENT_CONTENT_EXTRA_USER_ID = "extra_user_id";
    public static final String INTENT_CONTENT_EXTRA_MAC_ADRESS = "extra_mac_adress";
    /**
     * Request code for a permission request; the result callback compares against this same value.
     */
    public static final int REQUEST_ALL_PERMISSIONS = 1;
    /**
     * Date formats
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT_FOR_FILENAME = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    public static final SimpleDateFormat DATE_FORMAT_FOR_FILENAME = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat TIME_FORMAT_FOR_FILENAME = new SimpleDateFormat("HH-mm-ss");
    /**
     * Display formats use dots in the date and colons in the time, so their output is meant for
     * text and file contents, not file names.
     */
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd");
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");

}
