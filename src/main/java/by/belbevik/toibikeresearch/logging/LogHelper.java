/*
 * Sends each log line both to the Android log and to a LogWriter that MyApplication supplies for a
 * log type. Every written line is tagged with the current thread id and an optional prefix.
 * Construct it, optionally call init to prepare the writer's file again, then call put.
 */
package by.belbevik.toibikeresearch.logging;

import android.util.Log;

import by.belbevik.toibikeresearch.Const;
import by.belbevik.toibikeresearch.MyApplication;

public class LogHelper {

    private LogWriter logWriter;
    private String prefix;

    public LogHelper() {
        logWriter = MyApplication.getLogWriterSingleton(LogSettings.LOG_TYPE_NORMAL);
        prefix = LogSettings.NULL_STRING;
    }

    public LogHelper(final String prefix) {
        this();
        this.prefix = prefix;
    }

    public LogHelper(final int logType) {
        logWriter = MyApplication.getLogWriterSingleton(logType);
        prefix = LogSettings.NULL_STRING;
    }

    public LogHelper(final String prefix, final int logType) {
        this(logType);
        this.prefix = prefix;
    }

    public void init() {
        logWriter.init();
    }

    //simple put string method
    public void put(final String message) {
        // Logcat gets the bare message, while the file line is decorated; e.g. thread 12, prefix
        // "BT", message "ok" is written as "thread: 12;BT;ok;".
        log(message);
        logWriter.put("thread: " + Thread.currentThread().getId() + ";" + prefix + ";" + message + ";");
    }

    //whole exception information putter
    public void put(final Exception e) {
        // Each put below is dispatched dynamically, so a subclass override of put(String) reshapes
        // every one of these lines; each stack frame becomes its own line.
        log(e);
        put("errorMessage: " + e.getMessage());
        put("errorLocalizedMessage: " + e.getLocalizedMessage());
        put("errorClass: " + e.getClass().toString());
        for (StackTraceElement item : e.getStackTrace()) {
            put(item.toString());
        }
    }

    //info log put
    public void log(final String message) {
        Log.i(Const.APP_GLOBAL_LOG_TAG, message);
    }

    //stack trace output
    public void log(final Exception e) {
        e.printStackTrace();
    }

}
