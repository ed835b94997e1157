/*
 * Tracks which beacons in a batch have finished being read or written, so a caller can tell when
 * to fire its completion callback. Add registers a MAC address as pending and Update marks it
 * done; both strip dashes so they match the same key. IsOk compares the entries against
 * TotalCount, which the caller sets.
 */
package com.renlato.sdk.engine;

import com.renlato.sdk.base.Beacon.BeaconType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 信标读写记录类，用于判断所选信标是否全部读写完毕，根据读写完成结果，执行相关回调
 */
public class BeaconReadWriteNote {
	/**
	 * 读写备注信息
	 */
	public HashMap<String, Boolean> Note = new HashMap<String, Boolean>();

	/**
	 * 选中信标总个数
	 */
	public int TotalCount;

	/**
	 * 运行开关
	 */
	public boolean isRun = true;

	/**
	 * 添加
	 */
	public void Add(String macAddress) {
		macAddress = macAddress.replace("-", "");
		Note.put(macAddress, false);
	}

	/**
	 * 更新
	 */
	public void Update(String macAddress) {
		macAddress = macAddress.replace("-", "");
		// An address that was never added is ignored, so Update cannot grow the map.
		if (Note.containsKey(macAddress)) {
			Note.put(macAddress, true);
		}
	}

	/**
	 * 是否全部完成
	 */
	public boolean IsOk(BeaconType type, boolean hasWrite) {
		if (type == BeaconType.BC02) {
			if (hasWrite) {// 有写操作
				if (TotalCount == Note.size()) {
					return true;
				}
			} else {
				if (TotalCount == Note.size()) {
					return true;
				}
			}
		} else {
			if (hasWrite) {// 有写操作

				// For a write on any type but BC02, every registered beacon must also have been
				// marked by Update; for BC02, or with no write, reaching TotalCount entries is
				// enough.
				if (TotalCount == Note.size()) {
					Iterator<Map.Entry<String, Boolean>> iter = Note.entrySet().iterator();
					while (iter.hasNext()) {
						Map.Entry<String, Boolean> entry = iter.next();
						boolean value = entry.getValue();
						if (!value)
							return false;
					}
					return true;
				}
			} else {
				if (TotalCount == Note.size()) {
					return true;
				}
			}
		}
		return false;
	}
}
