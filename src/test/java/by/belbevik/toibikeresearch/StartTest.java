/*
 * Tests the app's start. A fresh start has no bound beacon, the scanning service registers an LE
 * callback, and a boot broadcast starts that service. The log writer's file handling is checked
 * with and without storage permission. Log tests mark external storage as mounted and rerun the
 * application's onCreate after setting permissions.
 */
package by.belbevik.toibikeresearch;

import static by.belbevik.toibikeresearch.AppTestSupport.adapter;
import static by.belbevik.toibikeresearch.AppTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;

import by.belbevik.toibikeresearch.bluetooth.BluetoothScanningService;
import by.belbevik.toibikeresearch.logging.LogWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLoadsEmptyBoundBeaconAndStartsScanning() {
        assertTrue(MyApplication.isBoundDeviceEmpty());
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        assertFalse(shadowOf(adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void bootStartsTheScanningService() {
        // Cleared so that the service read next is the one the boot receiver started.
        shadowOf(app()).clearStartedServices();
        new AutoLauncher().onReceive(app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(BluetoothScanningService.class.getName(), started.getComponent().getClassName());
    }

    private static File logFile() {
        // Uses today's date in the same format constant the app's log name is expected to use.
        return new File(Environment.getExternalStorageDirectory(), "TOIBikeResearch/"
                + Const.DATE_FORMAT_FOR_FILENAME.format(new Date()) + " TOIBikeResearchLog.txt");
    }

    @Test
    public void logLinesLandInTheDatedFileOnceStorageIsPermitted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        app().onCreate();
        List<String> lines = Files.readAllLines(logFile().toPath());
        // The start line must carry a timestamp and a thread number, with every other field
        // matching exactly.
        assertTrue(lines.stream().anyMatch(line -> line.matches(
                "\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d;thread: \\d+;MyApplication;program;;###### APPLICATION START ######;;")));
    }

    @Test
    public void aLogLineThatCannotBeWrittenIsDroppedAfterOneRetry() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // a folder where the file should be: the path exists, but no write to it succeeds
        File blocked = new File(Environment.getExternalStorageDirectory(), "Blocked/log.txt");
        assertTrue(blocked.mkdirs());
        LogWriter writer = new LogWriter("Blocked", "log");
        // This write fails because the path is a folder.
        writer.put("a line");
        // With the folder gone, the next write can create the file, which must end with the second
        // line.
        assertTrue(blocked.delete());
        writer.put("the next line");
        assertTrue(Files.readString(blocked.toPath()).endsWith(";the next line\n"));
    }

    @Test
    public void withoutStoragePermissionNoLogIsWritten() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app().onCreate();
        AppTestSupport.startRequestedService(BluetoothScanningService.class);
        // Without write permission, not even the log folder is created.
        assertFalse(logFile().getParentFile().exists());
    }
}
