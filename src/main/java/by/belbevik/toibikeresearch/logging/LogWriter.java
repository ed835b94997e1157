/*
 * Appends timestamped lines to a text file, opening and closing it for each line so nothing waits
 * in a buffer. init picks the directory and creates the file, then publishes to the static
 * LogSettings flag whether the file exists; that flag is shared by all writers. put writes only
 * while the flag is true.
 */
package by.belbevik.toibikeresearch.logging;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import by.belbevik.toibikeresearch.Const;
import by.belbevik.toibikeresearch.MyApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogWriter {

    private static final boolean APPEND = true;
    private File filePath = null;

    private FileWriter logFile;
    private String folderName;
    private String fileName;
    private boolean retrying = false;

    public LogWriter(final String directory, final String file) {
        folderName = directory;
        // The constructor runs init, so the file is created as soon as the writer is built.
        fileName = file + ".txt";
        init();
    }

    // init: external storage if mounted, cache dir otherwise
    public synchronized void init() {
        // On M and later without the write permission nothing changes: filePath and the logging
        // flag keep their earlier values.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(MyApplication.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                filePath = new File(Environment.getExternalStorageDirectory(), folderName);
            } else {
                // The cache directory is used as it is; folderName applies only on external
                // storage.
                filePath = MyApplication.getContext().getCacheDir();
            }
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            filePath = new File(filePath, fileName);
            try {
                // Opening in append mode and closing at once creates the file if it is missing,
                // without touching existing content.
                logFile = new FileWriter(filePath, APPEND);
                logFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            LogSettings.LOGGING_PHYSICALLY_POSSIBLE = filePath.exists();
        }
    }

    //non buffered put
    public synchronized void put(final String message) {
        if (LogSettings.LOGGING_PHYSICALLY_POSSIBLE) {
            try {
                logFile = new FileWriter(filePath, APPEND);
                logFile.append(Const.DATE_TIME_FORMAT_FOR_FILENAME.format(System.currentTimeMillis())).append(';')
                        .append(message).append('\n');
                logFile.flush();
                logFile.close();
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    if (logFile != null) logFile.close();
                } catch (IOException closeFailure) {
                    closeFailure.printStackTrace();
                }
                // After a failure it re-inits and retries once; if that fails too, the line is lost.
                init();
                // The retry re-enters this synchronized method on the lock it already holds; if
                // init left the flag false, the retry writes nothing.
                if (!retrying) {
                    retrying = true;
                    put(message);
                    retrying = false;
                }
            }
        }
    }
}
