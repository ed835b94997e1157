/*
 * Exercises the shared helpers: VersionUtil's parsing of the version list and its failure message,
 * SNUtil's serial encoding, MeasuringDistance's range estimate, and FileUtil's naming, storage
 * check and writing. Robolectric supplies the Handler, the main looper and the external storage
 * state these helpers use.
 */
package com.renlato.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import by.belbevik.toibikeresearch.AppTestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void publishXmlGivesEachVersionWithItsDate() {
        String xml = "<Versions><Version ID=\"2.1.5.3\"><PublishDate>2015-06-01</PublishDate></Version>"
                + "<Version ID=\"2.1.6\"><PublishDate>2015-09-01</PublishDate></Version></Versions>";
        List<VersionUtil.NetVersion> versions = new VersionUtil(new Handler(Looper.getMainLooper()))
                .pullXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // pullXml returns one NetVersion per Version element, in document order, with the ID
        // attribute and the PublishDate text.
        assertEquals(2, versions.size());
        assertEquals("2.1.6", versions.get(1).ID);
        assertEquals("2015-09-01", versions.get(1).PublishDate);
    }

    @Test
    public void unreachableAddressSendsParseFail() throws Exception {
        List<Integer> messages = new ArrayList<>();
        VersionUtil versionUtil = new VersionUtil(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        // a closed port on this machine stands for an address that can't be reached
        Field url = VersionUtil.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(versionUtil, "http://127.0.0.1:9/publish.xml");
        versionUtil.getXml();
        // getXml answers on the Handler, not by return value, so the test polls for up to five
        // seconds for PARSEFAIL among the message codes.
        assertTrue(AppTestSupport.await(() -> messages.contains(VersionUtil.PARSEFAIL), 5000));
    }

    @Test
    public void snBytesGiveTheSnBack() {
        byte[] bytes = SNUtil.GetSNBytes("TZ0000001234");
        // Twelve characters encode to twelve bytes, and the hex of those bytes decodes back to the
        // same serial.
        assertEquals(12, bytes.length);
        assertEquals("TZ0000001234", SNUtil.GetSN(StringConvertUtil.bytesToHexString(bytes)));
        // A two-byte hex input gives an empty serial.
        assertEquals("", SNUtil.GetSN("545a"));
    }

    @Test
    public void accuracyOnBothSidesOfRatioOne() {
        // The second argument over the first is 0.9 here, below one, giving 0.35; for -118 it is
        // 2, above one, giving 188.44. The 1e-9 tolerance shows both come back rounded to two
        // decimals.
        assertEquals(0.35, MeasuringDistance.calculateAccuracy(-59, -53.1), 1e-9);
        assertEquals(188.44, MeasuringDistance.calculateAccuracy(-59, -118), 1e-9);
    }

    @Test
    public void fileUtilNamesChecksStorageAndWritesNothingWithItsBlankCharset() throws Exception {
        // The name is the current date and time in the form yyyy-MM-dd_HH:mm:ss, colons included.
        assertTrue(FileUtil.GetFileName().matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d:\\d\\d:\\d\\d"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(FileUtil.isExistSDCard());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(FileUtil.isExistSDCard());
        // The path ends in a separator, so a file name can be appended directly.
        assertTrue(FileUtil.getResourceFolderPath().endsWith(File.separator + "RenlaTo_Config" + File.separator));

        String path = folder.getRoot().getPath() + File.separator;
        // Write returns an empty string, and log.txt in the target folder has length zero
        // afterwards.
        assertEquals("", FileUtil.Write("a line", "log", path));
        assertEquals(0, new File(path, "log.txt").length());
    }
}
