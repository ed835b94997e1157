package com.renlato.sdk.base;

/**
 * Advertisement format a beacon was parsed from.
 */
public enum ProtocolType {
    IBeacon,
    AliBeacon
}
