/*
 * Base activity that scans for BLE beacons in timed periods, keeps a list of the beacons seen, and
 * reports changes through three abstract callbacks. Init must run first: it resets the list and
 * times, creates the Handler and gets the adapter. StartScanBeacon starts a scan and posts a task
 * that stops it after SCAN_PERIOD ms. Each result is parsed, moved to the UI thread, filtered by
 * RSSI and key, and then merged into Beacons by MAC address or added with OnBeaconEntered. When a
 * period ends, beacons unseen for more than ExitedTime minutes are removed through OnBeaconExited,
 * and then OnBeaconsChang is called.
 */
package com.renlato.sdk.engine;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.renlato.sdk.base.Beacon.Beacon;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 信标服务端
 */
public abstract class BluetoothServer extends ListActivity {

	/**
	 * 蓝牙适配器
	 */
	public static BluetoothAdapter Bluetooth_Adapter = null;

	/**
	 * 信标集合
	 */
	public List<Beacon> Beacons = new ArrayList<Beacon>();

	/**
	 * 是否正在扫描
	 */
	public boolean IsScanning = false;

	/**
	 * 开启扫描的时间
	 */
	public Date StartTime = null;

	/**
	 * 上次扫描到信标的时间
	 */
	public Date LastActiveTime = null;

	/**
	 * 蓝牙事件处理
	 */
	public Handler Bluetooth_Handler;

	/**
	 * 默认扫描1秒，结束退出
	 */
	private long SCAN_PERIOD = 1000;

	/**
	 * The end of the scan period under way; stopping the scan drops it.
	 */
	private Runnable scanPeriodEnd;

	/**
	 * 默认10分钟不再扫描到，则退出信标消息
	 */
	private long ExitedTime = 10;

	/**
	 * 信号强过滤
	 * 空标准0，默认最大，最小-200
	 * */
	public int Filter_RssiBegin = 0;
	/**
	 * A beacon passes only if Filter_RssiEnd <= RSSI <= Filter_RssiBegin; with the defaults an
	 * RSSI of -70 passes, while -201 or any positive value is rejected.
	 */
	public int Filter_RssiEnd = -200;
	
	/**
	 * 过滤名称
	 * */
	public String Filter_Key = "";
	
	/**
	 * 初始化
	 */
	public void Init() throws Exception {
		Log.i("BluetoothServer", "\u9352\u6fc6\ue750\u9356\ufffd...");
		StartTime = new Date();
		LastActiveTime = new Date();
		// Clearing the list means that after a new Init every beacon is reported as entered again.
		Beacons.clear();
		// The Handler is bound to the thread that calls Init, and the end-of-period task runs on
		// it.
		Bluetooth_Handler = new Handler();

		Log.i("BluetoothServer", "\u59dd\uff45\u6e6a\u59ab\ufffd\u93cc\u30e8\ue195\u6fb6\u56e8\u69f8\u935a\ufe3d\u656e\u93b8\u4f7d\u6451\u9417\ufffd4.0 BLE ...");
		// Without BLE support the adapter is never set, and a scan started after this does nothing.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.i("BluetoothServer", "\u59ab\ufffd\u5a34\u5b2a\u57cc\u7487\u30e8\ue195\u6fb6\u56e6\u7b09\u93c0\ue21b\u5bd4\u9483\u6fc8\u58ae4.0 BLE");
			Toast.makeText(this, "\u59ab\ufffd\u5a34\u5b2a\u57cc\u7487\u30e8\ue195\u6fb6\u56e6\u7b09\u93c0\ue21b\u5bd4\u9483\u6fc8\u58ae4.0 BLE", Toast.LENGTH_SHORT).show();
		} else {
			// Any exception from getting or enabling the adapter is caught below and shown as a
			// toast instead of being thrown from Init.
			try {
				Log.i("BluetoothServer", "\u5bf0\u6940\u57cc\u9483\u6fc8\u58ae\u95ab\u509e\u53a4\u9363\u3125\u7584\u6e1a\ufffd");
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
				// The adapter is kept in a static field, so every BluetoothServer instance shares
				// it.
				Bluetooth_Adapter = bluetoothManager.getAdapter();

				// 蓝牙未开启时尝试开启
				if (Bluetooth_Adapter == null || !Bluetooth_Adapter.isEnabled()) {
					Log.i("BluetoothServer", "\u59dd\uff45\u6e6a\u59ab\ufffd\u93cc\u30e8\u6451\u9417\u6b13\ufffd\u509e\u53a4\u9363\u3126\u69f8\u935a\ufe40\u60ce\u9422\ufffd...");
					Bluetooth_Adapter.enable();
					Log.i("BluetoothServer", "\u935a\ue21c\u6564\u9483\u6fc8\u58ae\u95ab\u509e\u53a4\u9363\ufffd");
				}
			} catch (Exception e) {
				Log.i("BluetoothServer", "\u93c3\u72b3\u7876\u748b\u51aa\u6564\u93c8\ue101\u6e80\u9483\u6fc8\u58ae");
				Toast.makeText(this, "\u93c3\u72b3\u7876\u748b\u51aa\u6564\u93c8\ue101\u6e80\u9483\u6fc8\u58ae", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 扫描设备
	 */
	private void ScanLeDevice(final boolean enable) {
		// Without an adapter, both starting and stopping do nothing.
		if (Bluetooth_Adapter == null) {
			return;
		}
		if (enable) {
			// A start while a scan is running is ignored, so only one end-of-period task is
			// pending at a time.
			if (!IsScanning) {
				// The task is kept in scanPeriodEnd so a stop can cancel it; when it runs, it ends
				// the scan, removes stale beacons and then reports that the period is over.
				Bluetooth_Handler.postDelayed(scanPeriodEnd = new Runnable() {
					@Override
					public void run() {
						IsScanning = false;
						Bluetooth_Adapter.stopLeScan(mLeScanCallback);
						IsBeaconExited();// 遍历信标，是否还在信号范围
						OnBeaconsChang();// 扫描周期结束，通知信标集合变化
					}
				}, SCAN_PERIOD);
				IsScanning = true;
				LastActiveTime = new Date();
				Bluetooth_Adapter.startLeScan(mLeScanCallback);
			}
		} else {
			IsScanning = false;
			// Removing the pending task means a stopped scan reports neither exits nor
			// OnBeaconsChang for that period.
			Bluetooth_Handler.removeCallbacks(scanPeriodEnd);
			Bluetooth_Adapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * 过滤相关
	 */
	private boolean IsFilter(final Beacon b) {
		if (b.RSSI < Filter_RssiEnd || b.RSSI > Filter_RssiBegin)
			return false;
		// A null or blank key matches every beacon within the RSSI range; otherwise the key must
		// occur in the SN or in the decimal Major or Minor, so key "12" matches Minor 1203.
		if (Filter_Key == null || Filter_Key.isEmpty())
			return true;
		else {
			if (b.SN.contains(Filter_Key) || (String.valueOf(b.Major)).contains(Filter_Key) || (String.valueOf(b.Minor)).contains(Filter_Key)) {
				return true;
			} else {
				return false;
			}
		}
	}

	private LeScanCallback mLeScanCallback = new LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Parsing runs on the scan callback's thread, and the merge into Beacons is posted to
			// the UI thread.
			final Beacon beacon = Beacon.fromScanData(device, rssi, scanRecord);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					IsBeaconNewEnter(beacon);// 判断是否加入信标
				}
			});
		}
	};

	/**
	 * 判断是否新进信标
	 */
	private void IsBeaconNewEnter(Beacon beacon) {
		// A null result from fromScanData is skipped.
		if (beacon != null) {
			try {
				// 定义过滤信标范围
				if (!IsFilter(beacon)) {
					Log.i("IsBeaconNewEnter", "\u6769\u56e8\u62a4\u951b\ufffd" + beacon.MacAddress + " rssi:" + beacon.RSSI
							+ "\u6d93\u5d85\u6e6a" + Filter_RssiBegin + "," + Filter_RssiEnd + "\u947c\u51a8\u6d3f\u9350\u546b\ufffd\ufffd");
					return;
				}

				boolean isExist = false;
				for (int i = 0; i < Beacons.size(); i++) {
					Beacon item = Beacons.get(i);
					// Entries match by MAC address; an existing entry gets a fresh scan time,
					// RSSI, measured power, protocol and battery, while UUID, Major, Minor and SN
					// keep the values first seen.
					if (item.MacAddress.equals(beacon.MacAddress)) {
						isExist = true;
						item.LastScanTime = new Date();
						item.RSSI = beacon.RSSI;
						item.MeasuredPower = beacon.MeasuredPower;
						item.Protocol = beacon.Protocol;
						item.Battery = beacon.Battery;
					}
				}
				if (!isExist) {
					// A new Beacon is built from the parsed fields and stored, and OnBeaconEntered
					// fires each time a beacon joins the list.
					Beacons.add(new Beacon(beacon.Device, beacon.UUID, beacon.Name,
							beacon.MacAddress, beacon.Major, beacon.Minor, beacon.MeasuredPower,
							beacon.RSSI, beacon.Protocol, beacon.SN, beacon.Battery));
					OnBeaconEntered(beacon);
				}
			} catch (Exception ex) {
				Log.e("IsBeaconNewEnter", "\u5bee\u509a\u7236\u951b\ufffd" + ex.toString());
			}
		}
	}

	/**
	 * 判断是否信标消失
	 */
	private void IsBeaconExited() {
		try {
			long TotalMinutes;
			Date now = new Date();
			for (int i = 0; i < Beacons.size(); i++) {
				Beacon item = Beacons.get(i);
				// Elapsed time is truncated to whole minutes: 10 min 59 s gives 10, which does not
				// exceed the default of 10, so removal begins at 11 minutes.
				TotalMinutes = (now.getTime() - item.LastScanTime.getTime()) / 60000;
				// 超过指定分钟未扫描到，默认10分钟
				if (TotalMinutes > ExitedTime) {
					OnBeaconExited(item.MacAddress);
					// Stepping i back after the removal stops the next beacon, which moves into
					// slot i, from being skipped.
					Beacons.remove(i);
					i--;
				}
			}
		} catch (Exception ex) {
			Log.e("IsBeaconNewEnter", "\u5bee\u509a\u7236\u951b\ufffd" + ex.toString());
		}
	}

	/**
	 * 设置扫描时间
	 */
	public void SetScanPer(long ScanPer) {
		// Takes effect at the next start; a period already posted keeps its delay.
		SCAN_PERIOD = ScanPer;
	}

	/**
	 * 设置几分钟不再触发信标，自动判断信标消失
	 */
	public void SetBeaconExitTime(long min) {
		// Counted in minutes and compared as strictly greater than the whole minutes elapsed.
		ExitedTime = min;
	}

	/**
	 * 开始扫描
	 */
	public void StartScanBeacon() {
		ScanLeDevice(true);
	}

	/**
	 * 关闭扫描
	 */
	public void StopScanBeacon() {
		ScanLeDevice(false);
	}

	/**
	 * 扫描到Beacon进入时触发
	 */
	public abstract void OnBeaconEntered(Beacon beacon);

	/**
	 * 超过指定分钟未扫描到，删除时触发
	 */
	public abstract void OnBeaconExited(String macAddress);

	/**
	 * 每个扫描周期结束时调用
	 */
	public abstract void OnBeaconsChang();
}
