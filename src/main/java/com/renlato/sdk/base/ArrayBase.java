/*
 * Converts a beacon's advertising interval and transmit power between list indexes, numeric values
 * and display labels. BC02 has its own shorter tables, and every other type, null included, shares
 * the longer ones. Each _Str array lines up index for index with its _Int array, so an index found
 * from a value also picks the label.
 */
package com.renlato.sdk.base;

import android.util.Log;

import com.renlato.sdk.base.Beacon.BeaconType;

public class ArrayBase {

    public static String[] GetInterval_Str(BeaconType _beacontype) {
        String[] ret = null;
        if (_beacontype == BeaconType.BC02) {
            ret = new String[]{"0.1s", "0.3s", "0.5s", "1s"};
        } else {
            ret = new String[]{"0.1s", "0.3s", "0.5s", "1s", "2s", "3s"};
        }
        return ret;
    }

    /**
     * The values are milliseconds kept as strings and are parsed by the lookups below.
     */
    public static String[] GetInterval_Int(BeaconType _beacontype) {
        String[] ret = null;
        if (_beacontype == BeaconType.BC02) {
            ret = new String[]{"100", "300", "500", "1000"};
        } else {
            ret = new String[]{"100", "300", "500", "1000", "2000", "3000"};
        }
        return ret;
    }

    public static String[] GetTransmitPower_Str(BeaconType _beacontype) {
        String[] ret = null;
        if (_beacontype == BeaconType.BC02) {
            ret = new String[]{"4dBm", "0dBm", "-6dBm", "-23dBm"};
        } else {
            ret = new String[]{"4dBm", "0dBm", "-4dBm", "-8dBm", "-12dBm", "-16dBm", "-20dBm", "-30dBm"};
        }
        return ret;
    }

    public static String[] GetTransmitPower_Int(BeaconType _beacontype) {
        String[] ret = null;
        if (_beacontype == BeaconType.BC02) {
            ret = new String[]{"4", "0", "-6", "-23"};
        } else {
            ret = new String[]{"4", "0", "-4", "-8", "-12", "-16", "-20", "-30"};
        }
        return ret;
    }

    /**
     * Rounds up: returns the first index whose interval is at least value, e.g. for non-BC02 a
     * value of 400 gives 2 (500); a value above the largest entry falls through to 0.
     */
    public static int GetIntervalIndex(BeaconType _beacontype, int value) {
        int ret = 0;
        try {
            String[] items = GetInterval_Int(_beacontype);
            int size = items.length;
            for (int i = 0; i < size; i++) {
                if (value <= Integer.parseInt(items[i])) {
                    ret = i;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("GetIntervalIndex", ex.toString());
        }
        return ret;
    }

    /**
     * An index outside the table throws, which is logged, and the 500 default is returned.
     */
    public static int GetInterval(BeaconType _beacontype, int index) {
        int ret = 500;
        try {
            String[] items = ArrayBase.GetInterval_Int(_beacontype);
            ret = Integer.parseInt(items[index]);
        } catch (Exception ex) {
            Log.e("GetInterval", ex.toString());
        }
        return ret;
    }

    /**
     * The power table is descending, so this returns the first index whose power is at or below
     * value, e.g. for non-BC02 a value of -5 gives 3 (-8); below every entry it stays 6.
     */
    public static int GetTransmitPowerIndex(BeaconType _beacontype, int value) {
        int ret = 6;
        try {
            String[] items = GetTransmitPower_Int(_beacontype);
            int size = items.length;
            for (int j = 0; j < size; j++) {
                if (value >= Integer.parseInt(items[j])) {
                    ret = j;
                    break;
                }
            }
        } catch (Exception ex) {
            Log.e("GetTransmitPowerIndex", ex.toString());
        }
        return ret;
    }

    /**
     * A bad index is logged, and -20 is returned.
     */
    public static int GetTransmitPower(BeaconType _beacontype, int index) {
        int ret = -20;
        try {
            String[] items = ArrayBase.GetTransmitPower_Int(_beacontype);
            ret = Integer.parseInt(items[index]);
        } catch (Exception ex) {
            Log.e("GetTransmitPower", ex.toString());
        }
        return ret;
    }

}
