/*
 * Declares the callbacks for beacon connection, service discovery, reading, writing and token
 * events, and a subclass must implement all eight.
 */
package com.renlato.sdk.engine;

import com.renlato.sdk.base.Beacon.Beacon;
import com.renlato.sdk.base.Beacon.BeaconType;
import com.renlato.sdk.base.CharacteristicHashMap;

/**
 * 信标操作回调
 */
public abstract class IBeaconConfigCallBack {
	public abstract void OnConnected(Beacon b);

	public abstract void OnDisConnected();

	public abstract void OnServicesed(BeaconType beaconType, CharacteristicHashMap characteristic);

	public abstract void OnReaded(Beacon b, boolean isOK);

	public abstract void OnWrited(boolean isOK);

	public abstract void OnWriteCallBack();

	public abstract void OnNeedTokenCallBack(boolean needToken);

	public abstract void OnNeedToken();
}
