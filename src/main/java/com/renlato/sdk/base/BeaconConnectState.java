package com.renlato.sdk.base;

/**
 * GATT connection state of a beacon being configured.
 */
public enum BeaconConnectState {
    Connected,
    Connecting,
    NoConnect,
    DisConnecting
}
