/*
 * Inserts dashes into 32 hex characters to give the UUID text form; shorter input throws
 * StringIndexOutOfBoundsException.
 */
package com.renlato.sdk.common;

public class UUIDUtil {

    /**
     * Formats 32 hex characters as a UUID: 8-4-4-4-12.
     */
    public static String GetUUID(String Value) {
        return Value.substring(0, 8) + "-" + Value.substring(8, 12) + "-" + Value.substring(12, 16)
                + "-" + Value.substring(16, 20) + "-" + Value.substring(20, 32);
    }
}
