/*
 * Checks the tables and encoders behind reading and writing a beacon's settings over GATT for the
 * BC01 and BC02 families. ArrayBase maps intervals and transmit powers to option indexes and back.
 * CharacteristicHashMap files discovered characteristics by UUID into per-family slots.
 * BeaconCharacteristicHandle turns a Beacon field into bytes to write and a read back into that
 * field, and most cases round-trip through settings() so one assertion covers both directions.
 */
package com.renlato.sdk.engine;

import static by.belbevik.toibikeresearch.AppTestSupport.BEACON_UUID;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothGattCharacteristic;

import com.renlato.sdk.base.ArrayBase;
import com.renlato.sdk.base.Beacon.Beacon;
import com.renlato.sdk.base.Beacon.BeaconType;
import com.renlato.sdk.base.CharacteristicHashMap;
import com.renlato.sdk.base.CharacteristicType;
import com.renlato.sdk.common.StringConvertUtil;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconSettingsTest {

    @Test
    public void optionTablesAndTheirIndexLookUps() {
        // BC02 offers four interval choices and BC01 six; BC02's fourth transmit power label is
        // "-23dBm".
        assertEquals(4, ArrayBase.GetInterval_Str(BeaconType.BC02).length);
        assertEquals(6, ArrayBase.GetInterval_Str(BeaconType.BC01).length);
        assertEquals("-23dBm", ArrayBase.GetTransmitPower_Str(BeaconType.BC02)[3]);
        assertEquals(8, ArrayBase.GetTransmitPower_Int(BeaconType.BC01).length);

        // Value to index: 100 is BC01's first interval and 400 is BC02's third, while 5000, in
        // neither table, falls back to index 0.
        assertEquals(0, ArrayBase.GetIntervalIndex(BeaconType.BC01, 100));
        assertEquals(2, ArrayBase.GetIntervalIndex(BeaconType.BC02, 400));
        assertEquals(0, ArrayBase.GetIntervalIndex(BeaconType.BC02, 5000));
        // Index to value: 5 is BC01's last interval, 3000, while for BC02 the same index is past
        // its four entries and still gives 500.
        assertEquals(3000, ArrayBase.GetInterval(BeaconType.BC01, 5));
        assertEquals(500, ArrayBase.GetInterval(BeaconType.BC02, 5));

        // -5 is index 2 for BC02 but 3 for Unknown, so the type picks the table; -40 maps to 6 on
        // BC02.
        assertEquals(2, ArrayBase.GetTransmitPowerIndex(BeaconType.BC02, -5));
        assertEquals(3, ArrayBase.GetTransmitPowerIndex(BeaconType.Unknown, -5));
        assertEquals(6, ArrayBase.GetTransmitPowerIndex(BeaconType.BC02, -40));
        // Index 7 is the last of BC01's eight powers, -30, while BC02 gives -20 at that index.
        assertEquals(-30, ArrayBase.GetTransmitPower(BeaconType.BC01, 7));
        assertEquals(-20, ArrayBase.GetTransmitPower(BeaconType.BC02, 7));
    }

    private static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), 0, 0);
    }

    @Test
    public void characteristicUuidsMapToTheirTypesAndOnlyTheBeaconTypesAreKept() {
        CharacteristicHashMap bc01 = new CharacteristicHashMap();
        // The no-argument map holds seven BC01 slots; a UUID outside them, or null, gives Unknown.
        assertEquals(CharacteristicType.Token, bc01.GetType(UUID.fromString("955a1529-0fe2-f5aa-a094-84b8d4f3e8ad")));
        assertEquals(CharacteristicType.Unknown, bc01.GetType(UUID.fromString("0000ff83-0000-1000-8000-00805f9b34fb")));
        assertEquals(CharacteristicType.Unknown, bc01.GetType(null));
        assertEquals(7, bc01.Size());

        CharacteristicHashMap bc02 = new CharacteristicHashMap(BeaconType.BC02);
        assertEquals(6, bc02.Size());
        BluetoothGattCharacteristic minor = characteristic("0000ff83-0000-1000-8000-00805f9b34fb");
        // Set returns the type it filed the characteristic under, and Get then returns that same
        // object.
        assertEquals(CharacteristicType.Minor, bc02.Set(minor));
        assertEquals(minor, bc02.Get(CharacteristicType.Minor));
        // A BC01 characteristic is refused by the BC02 map, so only the Minor slot is filled.
        assertEquals(CharacteristicType.Unknown, bc02.Set(characteristic("955a1529-0fe2-f5aa-a094-84b8d4f3e8ad")));
        assertEquals(1, bc02.SizeIsNotNull());
        assertEquals(CharacteristicType.Unknown, bc01.Set(null));

        // once each of a BC02's characteristics is found, none is missing
        for (String id : new String[]{"8a", "81", "82", "84", "86"}) {
            bc02.Set(characteristic("0000ff" + id + "-0000-1000-8000-00805f9b34fb"));
        }
        // Size counts every slot and SizeIsNotNull the filled ones, so equality means discovery
        // found them all.
        assertEquals(bc02.Size(), bc02.SizeIsNotNull());
    }

    private static Beacon settings() {
        Beacon b = new Beacon();
        b.UUID = BEACON_UUID;
        b.Major = 1;
        b.Minor = 258;
        b.MeasuredPower = -59;
        b.Interval = 100;
        b.TransmitPower = 0;
        b.Token = "123456";
        b.SN = "TZ0000001234";
        return b;
    }

    /** Encodes one setting for writing, then decodes it from a read into a blank beacon. */
    private static Beacon roundTrip(CharacteristicType item, BeaconType type) {
        // GetItemValue takes the field from settings(); SetItemValue writes the decoded bytes into
        // a blank Beacon.
        byte[] written = BeaconCharacteristicHandle.GetItemValue(settings(), item, type);
        return BeaconCharacteristicHandle.SetItemValue(new Beacon(), item, type, written);
    }

    @Test
    public void settingsEncodeForWritingAndDecodeFromAReadOnBc01() {
        // Major 1 and Minor 258 go out as two big-endian bytes each: 0001, then 0102.
        assertEquals("00010102", StringConvertUtil.bytesToHexString(
                BeaconCharacteristicHandle.GetItemValue(settings(), CharacteristicType.MajorMinor, BeaconType.BC01)));
        // On BC01 each token digit becomes one byte holding that digit's value; on BC02 the token
        // is sent as its character bytes instead.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6},
                BeaconCharacteristicHandle.GetItemValue(settings(), CharacteristicType.Token, BeaconType.BC01));
        assertEquals(258, roundTrip(CharacteristicType.MajorMinor, BeaconType.BC01).Minor);
        assertEquals(BEACON_UUID, roundTrip(CharacteristicType.UUID, BeaconType.BC01).UUID);
        assertEquals(-59, roundTrip(CharacteristicType.MeasuredPower, BeaconType.BC01).MeasuredPower);
        assertEquals(100, roundTrip(CharacteristicType.Interval, BeaconType.BC01).Interval);
        assertEquals(0, roundTrip(CharacteristicType.TransmitPower, BeaconType.BC01).TransmitPower);
        assertEquals("TZ0000001234", roundTrip(CharacteristicType.SN, BeaconType.BC01).SN);
    }

    @Test
    public void settingsEncodeForWritingAndDecodeFromAReadOnBc02() {
        // BC02 sends an interval of 100 as the big-endian count 160, which is 100 × 1.6, and
        // decoding gives 100 back.
        assertArrayEquals(new byte[]{0, (byte) 160},
                BeaconCharacteristicHandle.GetItemValue(settings(), CharacteristicType.Interval, BeaconType.BC02));
        assertEquals(100, roundTrip(CharacteristicType.Interval, BeaconType.BC02).Interval);
        assertEquals(1, roundTrip(CharacteristicType.MajorMinor, BeaconType.BC02).Major);
        assertEquals(258, roundTrip(CharacteristicType.Minor, BeaconType.BC02).Minor);
        // A measured power of -59 survives the BC02 round trip.
        Beacon power = roundTrip(CharacteristicType.MeasuredPower, BeaconType.BC02);
        assertEquals(-59, power.MeasuredPower);
        assertEquals(0, power.TransmitPower);
        assertArrayEquals("123456".getBytes(),
                BeaconCharacteristicHandle.GetItemValue(settings(), CharacteristicType.Token, BeaconType.BC02));
        // GetItemValue gives null for SN on BC02 and for UUID on Unknown.
        assertNull(BeaconCharacteristicHandle.GetItemValue(settings(), CharacteristicType.SN, BeaconType.BC02));
        assertNull(BeaconCharacteristicHandle.GetItemValue(settings(), CharacteristicType.UUID, BeaconType.Unknown));
    }
}
