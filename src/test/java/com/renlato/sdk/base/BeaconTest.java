/*
 * Checks how Beacon turns a scan record into its fields and how Beacon and BeaconTemp come back
 * from their JSON strings. Each case builds its input from AppTestSupport's record helpers or by
 * setting fields, then compares the result field by field, so a change to parsing or to the JSON
 * keys fails one named assertion.
 */
package com.renlato.sdk.base;

import static by.belbevik.toibikeresearch.AppTestSupport.BEACON_UUID;
import static by.belbevik.toibikeresearch.AppTestSupport.aliBeaconRecord;
import static by.belbevik.toibikeresearch.AppTestSupport.device;
import static by.belbevik.toibikeresearch.AppTestSupport.iBeaconRecord;
import static com.renlato.sdk.common.StringConvertUtil.hexStringToBytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothDevice;

import com.renlato.sdk.base.Beacon.Beacon;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    private static final String MAC = "C8:FD:19:00:00:01";

    @Test
    public void iBeaconAdvertisementWithServiceDataGivesAllFields() {
        // The MAC and RSSI passed in come back untouched, while UUID, major, minor, measured
        // power, serial and battery are all read from the record bytes.
        Beacon beacon = Beacon.fromScanData(device(MAC, "beacon"), -60, iBeaconRecord());
        assertEquals(ProtocolType.IBeacon, beacon.Protocol);
        assertEquals(BEACON_UUID, beacon.UUID);
        assertEquals(300, beacon.Major);
        assertEquals(7, beacon.Minor);
        assertEquals(-59, beacon.MeasuredPower);
        assertEquals("TZ0000001234", beacon.SN);
        assertEquals(90, beacon.Battery);
        assertEquals(MAC, beacon.MacAddress);
        assertEquals(-60, beacon.RSSI);
    }

    @Test
    public void aliBeaconFormGivesItsUuidAndOtherRecordsGiveNull() {
        BluetoothDevice device = device(MAC, null);
        Beacon ali = Beacon.fromScanData(device, -60, aliBeaconRecord());
        assertEquals(ProtocolType.AliBeacon, ali.Protocol);
        assertEquals(BEACON_UUID, ali.UUID);
        // A device with a null name gives the beacon the name "--".
        assertEquals("--", ali.Name);

        // Three inputs give null rather than a half-filled beacon: a record that matches neither
        // form, an iBeacon record cut to its first 20 bytes, and a bare three-byte record.
        assertNull(Beacon.fromScanData(device, -60, hexStringToBytes("0201060303aafe0000")));
        assertNull(Beacon.fromScanData(device, -60, Arrays.copyOf(iBeaconRecord(), 20)));
        assertNull(Beacon.fromScanData(device, -60, hexStringToBytes("020106")));
    }

    @Test
    public void beaconsSurviveJsonOneByOneAndAsAList() {
        Beacon first = Beacon.fromScanData(device(MAC, "beacon"), -60, iBeaconRecord());
        first.Token = "123456";
        // Comparing the two JSON strings, not single fields, catches any field that is dropped or
        // renamed between ToStrJson and ToModel.
        Beacon copy = new Beacon().ToModel(first.ToStrJson());
        assertEquals(first.ToStrJson(), copy.ToStrJson());
        assertEquals("TZ0000001234", copy.SN);
        assertEquals("123456", copy.Token);

        Beacon second = Beacon.fromScanData(device("C8:FD:19:00:00:02", "beacon"), -70, aliBeaconRecord());
        List<Beacon> list = Beacon.ToList(Beacon.ToStrJsonList(Arrays.asList(first, second)));
        assertEquals(2, list.size());
        assertEquals(ProtocolType.AliBeacon, list.get(1).Protocol);
        // A beacon from a scan carries the token "000000" unless one is set, as it was on the
        // first beacon; the list keeps its input order.
        assertEquals("000000", list.get(1).Token);
        assertEquals(-70, list.get(1).RSSI);
    }

    @Test
    public void beaconTempSurvivesJsonFallsBackToDefaultTokenAndRefusesMissingFields() {
        BeaconTemp temp = new BeaconTemp();
        temp.UUID = BEACON_UUID;
        temp.Major = 300;
        temp.Minor = 7;
        temp.Token = "654321";
        temp.OldToken = "123456";
        temp.MeasuredPower = -59;
        temp.Interval = 500;
        temp.TransmitPower = 0;
        temp.SN_Header = "TZ";
        temp.SN_Body = "00000012";
        temp.SN_Footer = "34";
        BeaconTemp copy = new BeaconTemp().ToModel(temp.ToStrJson());
        assertEquals(temp.ToStrJson(), copy.ToStrJson());

        // With Token cleared, the parsed copy's OldToken comes back as "000000".
        temp.Token = null;
        assertEquals("000000", new BeaconTemp().ToModel(temp.ToStrJson()).OldToken);
        temp.SN_Footer = null;
        // With one serial part missing, ToModel gives null instead of a partial BeaconTemp.
        assertNull(new BeaconTemp().ToModel(temp.ToStrJson()));
    }
}
