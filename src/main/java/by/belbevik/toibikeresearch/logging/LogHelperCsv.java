/*
 * Shapes LogHelper lines into a fixed where;how;message; layout, leaving omitted parts empty and
 * putting ERROR in the where field of error lines.
 */
package by.belbevik.toibikeresearch.logging;

public class LogHelperCsv extends LogHelper {

    public static final char sep = ';';

    public LogHelperCsv(final String prefix) {
        super(prefix);
    }

    //full - tag / method / message
    public void put(final String where, final String how, final String message) {
        // For example, put("x") arrives here as ";;x;" and is written as "thread: 12;P;;;x;;" for
        // prefix P.
        super.put(where + ";" + how + ";" + message + ";");
    }

    //tag / message
    public void put(final String where, final String message) {
        put(where, LogSettings.NULL_STRING, message);
    }

    //message only
    @Override
    public void put(final String message) {
        put(LogSettings.NULL_STRING, message);
    }

    public void errMessage(final String method, final String message) {
        put(LogSettings.LOG_TAG_ERROR, method, message);
    }

    public void errMessage(final String message) {
        errMessage(LogSettings.NULL_STRING, message);
    }
}
