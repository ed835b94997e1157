/*
 * Converts beacon fields to and from the byte arrays exchanged for each characteristic, choosing
 * the BC01 or BC02 layout from the beacon type. GetItemValue encodes one field of a Beacon for
 * writing, and SetItemValue decodes received bytes back into that same Beacon; each hands off to a
 * private method for the type. The encode and decode methods for a type use matching byte orders,
 * so a value encoded by one decodes through the other. Every exception is logged and swallowed, so
 * the caller gets a null array or a partly updated beacon instead.
 */
package com.renlato.sdk.engine;

import android.util.Log;

import com.renlato.sdk.base.ArrayBase;
import com.renlato.sdk.base.Beacon.Beacon;
import com.renlato.sdk.base.Beacon.BeaconType;
import com.renlato.sdk.base.CharacteristicType;
import com.renlato.sdk.common.SNUtil;
import com.renlato.sdk.common.StringConvertUtil;
import com.renlato.sdk.common.UUIDUtil;

/**
 * 信标属性数据处理
 */
public class BeaconCharacteristicHandle {

	/**
	 * 获取写入数据
	 */
	public static byte[] GetItemValue(Beacon b, CharacteristicType item,
			BeaconType beaconType) {
		// Stays null for any type other than BC01 and BC02, and also when the chosen branch
		// produces nothing, so callers must handle null.
		byte[] res = null;
		if (beaconType == BeaconType.BC01) {
			res = GetItemValue_BC01(b, item);
		} else if (beaconType == BeaconType.BC02) {
			res = GetItemValue_BC02(b, item);
		}
		return res;
	}

	/**
	 * 设置属性值
	 */
	public static Beacon SetItemValue(Beacon b, CharacteristicType item,
			BeaconType beaconType, byte[] res) {
		// An unknown type returns the beacon untouched; the per-type setters change b in place and
		// return the same object.
		if (beaconType == BeaconType.BC01) {
			b = SetItemValue_BC01(b, item, res);
		} else if (beaconType == BeaconType.BC02) {
			b = SetItemValue_BC02(b, item, res);
		}
		return b;
	}

	private static byte[] GetItemValue_BC01(Beacon b, CharacteristicType item) {
		byte[] res = null;
		try {
			if (item.equals(CharacteristicType.UUID)) {
				Log.i("GetItemValue", "HexString:" + b.UUID.replace("-", ""));
				// The dashes are removed so that only the hex digits are converted to bytes.
				res = StringConvertUtil.hexStringToBytes(b.UUID.replace("-", ""));
			} else if (item.equals(CharacteristicType.MajorMinor)) {
				Log.i("GetItemValue", "HexString:"
						+ StringConvertUtil.PadLeft(Integer.toHexString(b.Major), 4)
						+ StringConvertUtil.PadLeft(Integer.toHexString(b.Minor), 4));
				// Integer.toHexString gives "1" for Major 1 and "102" for Minor 258; each is
				// padded on the left to four characters and joined into eight hex characters, so
				// four bytes with Major first, the order SetItemValue_BC01 reads back.
				res = StringConvertUtil.hexStringToBytes(StringConvertUtil
						.PadLeft(Integer.toHexString(b.Major), 4)
						+ StringConvertUtil.PadLeft(Integer.toHexString(b.Minor), 4));
			} else if (item.equals(CharacteristicType.MeasuredPower)) {
				Log.i("GetItemValue", "HexString:"
						+ StringConvertUtil.PadLeft(
								Integer.toHexString(b.ConverRssi(b.MeasuredPower)), 2));
				// The ConverRssi result becomes two hex characters, one byte; SetItemValue_BC01
				// reverses this with ToRssi.
				res = StringConvertUtil.hexStringToBytes(StringConvertUtil.PadLeft(
						Integer.toHexString(b.ConverRssi(b.MeasuredPower)), 2));
			} else if (item.equals(CharacteristicType.Token) && b.Token != null) {
				Log.i("GetItemValue", "String:" + b.Token);
				// Each of the six characters is parsed as a decimal digit and written as its own
				// byte, so token "123456" gives the bytes 1,2,3,4,5,6. If the padded form is not
				// exactly six characters, res stays null; a non-digit makes parseInt throw, and
				// the catch returns null.
				String strToken = StringConvertUtil.PadLeft(b.Token, 6);
				if (strToken.length() == 6) {
					byte[] b0 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken
							.substring(0, 1)));
					byte[] b1 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken
							.substring(1, 2)));
					byte[] b2 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken
							.substring(2, 3)));
					byte[] b3 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken
							.substring(3, 4)));
					byte[] b4 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken
							.substring(4, 5)));
					byte[] b5 = StringConvertUtil.uint8ToByte(Integer.parseInt(strToken
							.substring(5, 6)));
					res = StringConvertUtil.byteMergerMultiple(b0, b1, b2, b3, b4, b5);
				}
			} else if (item.equals(CharacteristicType.Interval) && b.Interval != -1) {
				Log.i("GetItemValue", "Int" + b.Interval);
				// A BC01 interval is sent as its plain value in two bytes; -1 means unset, so this
				// branch is skipped and the result stays null.
				res = StringConvertUtil.uint16ToByte(b.Interval);
			} else if (item.equals(CharacteristicType.TransmitPower)
					&& b.TransmitPower != -1) {
				Log.i("GetItemValue", "Int" + b.TransmitPower);
				// The power is first replaced by its index from ArrayBase, and that decimal index
				// is padded to two characters and read as hex, so index 3 becomes "03" and one
				// byte.
				res = StringConvertUtil.hexStringToBytes(StringConvertUtil.PadLeft(""
						+ ArrayBase.GetTransmitPowerIndex(BeaconType.BC01,
								b.TransmitPower), 2));
			} else if (item.equals(CharacteristicType.SN)) {
				res = SNUtil.GetSNBytes(b.SN);
			}
			return res;
		} catch (Exception ex) {
			Log.e("GetItemValue", "\u5bee\u509a\u7236\u951b\ufffd" + ex.toString());
		}
		return res;
	}

	private static byte[] GetItemValue_BC02(Beacon b, CharacteristicType item) {
		byte[] res = null;
		try {
			if (item.equals(CharacteristicType.UUID)) {
				Log.i("GetItemValue", "HexString:" + b.UUID.replace("-", ""));
				res = StringConvertUtil.hexStringToBytes(b.UUID.replace("-", ""));
			} else if (item.equals(CharacteristicType.MajorMinor)) {
				Log.i("GetItemValue", "uint16:" + b.Major);
				// In BC02, MajorMinor carries only Major as a 16-bit value, and Minor has a
				// characteristic of its own.
				res = StringConvertUtil.uint16ToByte(b.Major);
			} else if (item.equals(CharacteristicType.Minor)) {
				Log.i("GetItemValue", "uint16:" + b.Minor);
				res = StringConvertUtil.uint16ToByte(b.Minor);
			} else if (item.equals(CharacteristicType.MeasuredPower)) {
				// Measured power is sent together with a second byte built from the transmit power
				// index, reversed over 0 to 3: index 0 gives 3 and index 3 gives 0, and any other
				// index keeps the default 2.
				int transmitPowerIndex = ArrayBase.GetTransmitPowerIndex(BeaconType.BC02, b.TransmitPower);
				int t = 2;
				switch (transmitPowerIndex) {
				case 0:
					t = 3;
					break;
				case 1:
					t = 2;
					break;
				case 2:
					t = 1;
					break;
				case 3:
					t = 0;
					break;
				}
				Log.i("GetItemValue", "Int" + b.MeasuredPower + " " + t);
				// Two single bytes are joined, converted measured power first and then t, the
				// order SetItemValue_BC02 reads them in.
				res = StringConvertUtil.byteMerger(StringConvertUtil.uint8ToByte(b
						.ConverRssi(b.MeasuredPower)), StringConvertUtil.uint8ToByte(Math
						.abs(t)));
			} else if (item.equals(CharacteristicType.Interval) && b.Interval != -1) {
				// The interval is divided by 0.625 and truncated, so 100 becomes 160; 101 becomes
				// 161, which reads back as 100 after the multiply in SetItemValue_BC02.
				int t = (int) (b.Interval / 0.625);
				Log.i("GetItemValue", "Int" + t);
				res = StringConvertUtil.uint16ToByte(t);
			} else if (item.equals(CharacteristicType.Token) && b.Token != null) {
				Log.i("GetItemValue", "String" + b.Token);
				// The BC02 token is sent as its raw bytes in the platform default charset, not as
				// one byte per digit as in BC01.
				res = b.Token.getBytes();
			}
			return res;
		} catch (Exception ex) {
			Log.e("GetItemValue", "\u5bee\u509a\u7236\u951b\ufffd" + ex.toString());
		}
		return res;
	}

	private static Beacon SetItemValue_BC01(Beacon b, CharacteristicType item, byte[] res) {
		try {
			if (item.equals(CharacteristicType.UUID)) {
				// The bytes are turned back into hex text and passed to UUIDUtil to be formatted.
				b.UUID = UUIDUtil.GetUUID(StringConvertUtil.bytesToHexString(res));
			} else if (item.equals(CharacteristicType.MajorMinor)) {
				String temp = StringConvertUtil.bytesToHexString(res);
				// Expects at least four bytes, Major first and then Minor, matching the order used
				// by GetItemValue_BC01.
				b.Major = Integer.parseInt(temp.substring(0, 4), 16);
				// With fewer than four bytes this line or the one above throws, and since the
				// catch only logs, Major may already hold its new value.
				b.Minor = Integer.parseInt(temp.substring(4, 8), 16);
			} else if (item.equals(CharacteristicType.MeasuredPower)) {
				// The whole array is parsed as one hex number and passed to ToRssi, the reverse of
				// the ConverRssi step in GetItemValue_BC01.
				b.MeasuredPower = b.ToRssi(Integer.parseInt(StringConvertUtil
						.bytesToHexString(res), 16));
			} else if (item.equals(CharacteristicType.Interval)) {
				b.Interval = StringConvertUtil.byteToUint16(res);
			} else if (item.equals(CharacteristicType.TransmitPower)) {
				// The byte is read as an index and mapped back to a power value by ArrayBase.
				b.TransmitPower = ArrayBase.GetTransmitPower(BeaconType.BC01, Integer
						.parseInt(StringConvertUtil.bytesToHexString(res), 16));
			} else if (item.equals(CharacteristicType.SN)) {
				b.SN = SNUtil.GetSN(StringConvertUtil.bytesToHexString(res));
			}
		} catch (Exception ex) {
			// Errors are only logged, and fields set before the failure keep their new values.
			Log.e("SetItemValue_BC01", "\u5bee\u509a\u7236\u951b\ufffd" + ex.toString());
		}
		return b;
	}

	private static Beacon SetItemValue_BC02(Beacon b, CharacteristicType item, byte[] res) {
		try {
			if (item.equals(CharacteristicType.UUID)) {
				b.UUID = UUIDUtil.GetUUID(StringConvertUtil.bytesToHexString(res));
			} else if (item.equals(CharacteristicType.MajorMinor)) {
				// For BC02 this characteristic holds only Major, as in GetItemValue_BC02.
				b.Major = StringConvertUtil.byteToUint16(res);
			} else if (item.equals(CharacteristicType.Minor)) {
				b.Minor = StringConvertUtil.byteToUint16(res);
			} else if (item.equals(CharacteristicType.MeasuredPower)) {
				String temp = StringConvertUtil.bytesToHexString(res);
				// The first byte is measured power; the second is the value GetItemValue_BC02
				// built from the power index, mapped here so that 3 or more gives 4, 2 gives 0, 1
				// gives -6 and 0 gives -23.
				b.MeasuredPower = b.ToRssi(Integer.parseInt(temp.substring(0, 2), 16));
				int TransmitPower = Integer.parseInt(temp.substring(2, 4), 16);
				if (TransmitPower >= 3) {
					b.TransmitPower = 4;
				} else if (TransmitPower >= 2) {
					b.TransmitPower = 0;
				} else if (TransmitPower >= 1) {
					b.TransmitPower = -6;
				} else if (TransmitPower >= 0) {
					b.TransmitPower = -23;
				}
			} else if (item.equals(CharacteristicType.Interval)) {
				// The value is multiplied back by 0.625 and truncated, so 160 gives 100.
				b.Interval = (int) (StringConvertUtil.byteToUint16(res) * 0.625);
			}
		} catch (Exception ex) {
			Log.e("SetItemValue_BC02", "\u5bee\u509a\u7236\u951b\ufffd" + ex.toString());
		}
		return b;
	}
}
