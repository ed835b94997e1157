package com.renlato.sdk.base.Beacon;

/**
 * Beacon hardware generations; each has its own GATT characteristics and encodings.
 */
public enum BeaconType {
    /**
     * Each generation has its own GATT characteristics and encodings, so telling BC01 from BC02
     * matters.
     */
    BC01,
    BC02,
    Unknown
}
