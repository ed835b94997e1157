/*
 * Converts between byte arrays, hex strings, ASCII text and unsigned integers. Hex goes both ways
 * at two digits a byte, and integers go to one or two big-endian bytes and back. Byte arrays are
 * joined in argument order into one new array. None of the methods keep state, so they can be
 * called in any order.
 */
package com.renlato.sdk.common;

import java.nio.charset.StandardCharsets;

public class StringConvertUtil {

    /**
     * Two lower-case hex digits a byte; null stays null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking gives an int from 0 to 255, so each byte always prints as exactly two
            // digits; for example, -59 prints as c5.
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Hex digits of either case, two a byte.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // The length is rounded down, so an odd final digit is dropped: "abc" gives the single
        // byte 0xab.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // parseInt reads a pair as 0 to 255 and the cast keeps the low 8 bits, so "ff" becomes
            // -1; a pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    public static String byteToAsciiString(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        return byteMergerMultiple(first, second);
    }

    public static byte[] byteMergerMultiple(byte[]... parts) {
        int length = 0;
        // The lengths are summed first so the result is allocated once; a null part throws
        // NullPointerException.
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }

    /**
     * Pads on the left with '0' up to length; a longer value is kept whole.
     */
    public static String PadLeft(String value, int length) {
        StringBuilder sb = new StringBuilder(value);
        while (sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    public static byte[] uint8ToByte(int value) {
        // Only the low 8 bits survive, so 300 becomes 44.
        return new byte[]{(byte) value};
    }

    /**
     * Two bytes, big-endian.
     */
    public static byte[] uint16ToByte(int value) {
        // Bits above the sixteenth are dropped; 300 gives 0x01 then 0x2C.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The first two bytes, big-endian and unsigned.
     */
    public static int byteToUint16(byte[] bytes) {
        // Masking each byte keeps the result between 0 and 65535, so 0x01, 0x2C gives 300; an
        // array shorter than two bytes throws ArrayIndexOutOfBoundsException.
        return ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
    }
}
