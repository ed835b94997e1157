package com.renlato.sdk.base;

/**
 * Beacon settings that have a GATT characteristic of their own.
 */
public enum CharacteristicType {
    Token,
    UUID,
    MajorMinor,
    Minor,
    MeasuredPower,
    Interval,
    TransmitPower,
    SN,
    Unknown
}
