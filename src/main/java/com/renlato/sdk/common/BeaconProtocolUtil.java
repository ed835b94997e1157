package com.renlato.sdk.common;

public class BeaconProtocolUtil {

    /**
     * Walks the advertisement's [length][type][data] structures, given as hex, and returns the
     * data of the first structure of the given type as hex; "" when there is none.
     */
    public static String GetScanParam(String hexRecord, String typeHex) {
        // i counts hex characters, two to a byte. A structure's length byte covers length * 2
        // characters after it.
        int i = 0;
        // At least the length and type bytes (four characters) must remain. A shorter tail ends
        // the walk, and a null record gives "".
        while (hexRecord != null && i + 4 <= hexRecord.length()) {
            int length = Integer.parseInt(hexRecord.substring(i, i + 2), 16);
            // A zero length ends the significant part of the record. Whatever follows is not read
            // as structures.
            if (length == 0) {
                break;
            }
            // length includes the type byte, so the data runs from i + 4 to i + 2 + length * 2. A
            // record cut short is read up to its end. For example, "020106" gives length 2 and end
            // i + 6, so the data is the single byte "06".
            int end = Math.min(i + 2 + length * 2, hexRecord.length());
            if (hexRecord.substring(i + 2, i + 4).equalsIgnoreCase(typeHex)) {
                return hexRecord.substring(i + 4, end);
            }
            i = end;
        }
        return "";
    }
}
