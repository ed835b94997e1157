/*
 * Collects the GATT characteristics of a connected beacon, keyed by CharacteristicType. A
 * constructor registers, with null values, the types expected for the beacon type. Set resolves
 * each discovered characteristic's UUID through GetType and stores it only if that type is
 * registered. Size and SizeIsNotNull then show how many expected characteristics were found, and
 * Get hands each one out.
 */
package com.renlato.sdk.base;

import android.bluetooth.BluetoothGattCharacteristic;

import com.renlato.sdk.base.Beacon.BeaconType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class CharacteristicHashMap {

    /**
     * Set only replaces values; it never adds a key.
     */
    private HashMap<CharacteristicType, BluetoothGattCharacteristic> _CharacteristicList = new HashMap<CharacteristicType, BluetoothGattCharacteristic>();
    /**
     * Public and mutable: changing it after construction changes which UUIDs GetType recognises,
     * but not which types are registered.
     */
    public BeaconType _BeaconType = BeaconType.BC01;

    /**
     * Registers seven types under the BC01 default; Minor is not among them.
     */
    public CharacteristicHashMap() {
        _CharacteristicList.clear();

        _CharacteristicList.put(CharacteristicType.Token, null);
        _CharacteristicList.put(CharacteristicType.UUID, null);
        _CharacteristicList.put(CharacteristicType.MajorMinor, null);
        _CharacteristicList.put(CharacteristicType.MeasuredPower, null);
        _CharacteristicList.put(CharacteristicType.Interval, null);
        _CharacteristicList.put(CharacteristicType.TransmitPower, null);
        _CharacteristicList.put(CharacteristicType.SN, null);
    }

    /**
     * Registers six types for BC02 and seven for any other type.
     */
    public CharacteristicHashMap(BeaconType _beacontype) {
        _BeaconType = _beacontype;

        _CharacteristicList.clear();
        _CharacteristicList.put(CharacteristicType.Token, null);
        _CharacteristicList.put(CharacteristicType.UUID, null);
        _CharacteristicList.put(CharacteristicType.MajorMinor, null);
        _CharacteristicList.put(CharacteristicType.MeasuredPower, null);
        _CharacteristicList.put(CharacteristicType.Interval, null);
        // Only BC02 has a separate Minor characteristic, and only the others have TransmitPower and
        // SN ones (BC02 carries its transmit power in Interval).
        if (_BeaconType == BeaconType.BC02) {
            _CharacteristicList.put(CharacteristicType.Minor, null);
        } else {
            _CharacteristicList.put(CharacteristicType.TransmitPower, null);
            _CharacteristicList.put(CharacteristicType.SN, null);
        }

    }

    public CharacteristicType GetType(UUID _uuid) {
        CharacteristicType responseType = CharacteristicType.Unknown;
        try {
            if (_BeaconType == BeaconType.BC01) {
                // UUID.toString yields lowercase hex, so each case label must be written in
                // lowercase to match.
                switch (_uuid.toString()) {
                    case "955a1529-0fe2-f5aa-a094-84b8d4f3e8ad":
                        responseType = CharacteristicType.Token;
                        break;
                    case "955a1524-0fe2-f5aa-a094-84b8d4f3e8ad":
                        responseType = CharacteristicType.UUID;
                        break;
                    case "955a1526-0fe2-f5aa-a094-84b8d4f3e8ad":
                        responseType = CharacteristicType.MajorMinor;
                        break;
                    case "955a1525-0fe2-f5aa-a094-84b8d4f3e8ad":
                        responseType = CharacteristicType.MeasuredPower;
                        break;
                    case "955a1528-0fe2-f5aa-a094-84b8d4f3e8ad":
                        responseType = CharacteristicType.Interval;
                        break;
                    case "955a152a-0fe2-f5aa-a094-84b8d4f3e8ad":
                        responseType = CharacteristicType.TransmitPower;
                        break;
                    case "955a152b-0fe2-f5aa-a094-84b8d4f3e8ad":
                        responseType = CharacteristicType.SN;
                        break;
                    default:
                        break;
                }
            } else if (_BeaconType == BeaconType.BC02) {
                switch (_uuid.toString()) {
                    case "0000ff8a-0000-1000-8000-00805f9b34fb":
                        responseType = CharacteristicType.Token;
                        break;
                    case "0000ff81-0000-1000-8000-00805f9b34fb":
                        responseType = CharacteristicType.UUID;
                        break;
                    case "0000ff82-0000-1000-8000-00805f9b34fb":
                        responseType = CharacteristicType.MajorMinor;
                        break;
                    case "0000ff83-0000-1000-8000-00805f9b34fb":
                        responseType = CharacteristicType.Minor;
                        break;
                    case "0000ff86-0000-1000-8000-00805f9b34fb":
                        responseType = CharacteristicType.MeasuredPower;
                        break;
                    case "0000ff84-0000-1000-8000-00805f9b34fb":
                        responseType = CharacteristicType.Interval;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            // Reached for a null UUID, whose toString throws.
            responseType = CharacteristicType.Unknown;
        }
        return responseType;
    }

    /**
     * Returns null both for a type that is not registered and for one registered but not yet
     * found, so the result alone cannot tell these apart.
     */
    public BluetoothGattCharacteristic Get(CharacteristicType type) {
        BluetoothGattCharacteristic ret = null;
        try {
            if (_CharacteristicList.containsKey(type)) {
                ret = _CharacteristicList.get(type);
            }
        } catch (Exception ex) {
            ret = null;
        }

        return ret;
    }

    /**
     * Unknown is never registered, so an unrecognised UUID returns Unknown and stores nothing; a
     * later characteristic of the same type replaces the earlier one, and a null characteristic
     * yields Unknown.
     */
    public CharacteristicType Set(BluetoothGattCharacteristic characteristic) {
        CharacteristicType ret = CharacteristicType.Unknown;
        try {
            ret = GetType(characteristic.getUuid());
            if (_CharacteristicList.containsKey(ret)) {
                _CharacteristicList.put(ret, characteristic);
            }
        } catch (Exception ex) {

        }

        return ret;
    }

    /**
     * Counts registered types, whether found or not: 7 for BC01, 6 for BC02.
     */
    public int Size() {
        int ret = 0;
        try {
            ret = _CharacteristicList.size();
        } catch (Exception ex) {
            ret = 0;
        }
        return ret;
    }

    /**
     * Counts registered types that already hold a characteristic; e.g. a BC02 map with four found
     * gives 4 against a Size of 6, so two are still missing.
     */
    public int SizeIsNotNull() {
        int ret = 0;
        try {
            Iterator<Map.Entry<CharacteristicType, BluetoothGattCharacteristic>> iter = _CharacteristicList
                    .entrySet().iterator();

            while (iter.hasNext()) {
                BluetoothGattCharacteristic val = iter.next().getValue();
                if (val != null) {
                    ret += 1;
                }
            }
        } catch (Exception ex) {
            ret = 0;
        }

        return ret;
    }

    /**
     * Returns the live internal map, not a copy, so changes made through it alter this object's
     * state.
     */
    public Map GetObject() {
        return _CharacteristicList;
    }

}
