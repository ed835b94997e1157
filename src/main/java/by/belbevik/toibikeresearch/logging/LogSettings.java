/*
 * Holds the logging switches: a compile-time bit set of enabled areas, and a runtime flag that
 * LogWriter sets once its file exists.
 */
package by.belbevik.toibikeresearch.logging;

public abstract class LogSettings {

    public static boolean LOGGING_PHYSICALLY_POSSIBLE = false;
    public static final int NO_OPTIONS = 0;
    public static final int LOGGING_ENABLED = 1;
    public static final int LOG_ACTIVITY = 2;
    public static final int LOG_BLUETOOTH_SERVICE = 4;
    public static final int LOG_GPSTRACK_SERVICE = 8;
    private static final int LOG_SET = LOGGING_ENABLED | LOG_BLUETOOTH_SERVICE;
    public static final String METHOD_ENTER = "entered";
    public static final String NULL_STRING = "";
    public static final String LOG_TAG_ERROR = "ERROR";
    public static final int LOG_TYPE_NORMAL = 0;
    public static final int LOG_TYPE_SCAN_STATS = 1;

    public static boolean isLoggingEnabled(final int target) {
        // Every bit of target must be in LOG_SET (1|4 = 5): target 4 gives true, and target 2
        // gives 5&2=0, so false; NO_OPTIONS passes whenever the flag is set.
        return LOGGING_PHYSICALLY_POSSIBLE && (LOG_SET & target) == target;
    }
}
