package com.renlato.sdk.base.Beacon;

/**
 * Progress of a configuration session with one beacon.
 */
public enum MsgType {
    Waiting,
    Running,
    Connected,
    Writing,
    Checking,
    CheckError,
    Stopped,
    Succeed,
    Error
}
