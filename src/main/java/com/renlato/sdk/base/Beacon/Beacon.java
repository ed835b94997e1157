/*
 * Holds one scanned BLE beacon's advertised identity and reading, builds it from raw scan-record
 * bytes, and moves it to and from JSON. fromScanData checks fixed byte positions to choose between
 * the AliBeacon and iBeacon layouts. It then fills the UUID, plus Major, Minor and power for
 * iBeacon, and adds a serial number and battery level taken from the record's hex text. ToStrJson
 * and ToModel write and read the same keys, and the two list helpers apply them per element,
 * dropping entries that fail. Msg holds a per-beacon state that GetMsgTypeName and GetMsgTypeColor
 * map to display text.
 */
package com.renlato.sdk.base.Beacon;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.renlato.sdk.base.ProtocolType;
import com.renlato.sdk.common.BeaconProtocolUtil;
import com.renlato.sdk.common.SNUtil;
import com.renlato.sdk.common.StringConvertUtil;
import com.renlato.sdk.common.UUIDUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Beacon {
    public BluetoothDevice Device;
    public String UUID;
    public String Name;
    public String MacAddress;
    public int Major;
    public int Minor;
    /**
     * Signed calibrated power byte from the iBeacon record, so 0xC5 is stored as -59; it stays 0
     * for an AliBeacon record.
     */
    public int MeasuredPower;
    public int RSSI;
    /**
     * fromScanData leaves this at -1 when the record carries no battery byte; otherwise it holds 0
     * to 255, parsed from two hex digits.
     */
    public int Battery;
    public Date LastScanTime;
    public String Token;
    public int Interval;
    public int TransmitPower;
    public ProtocolType Protocol;
    public String SN;
    public BeaconType BType = BeaconType.Unknown;

    /**
     * Per-beacon progress state, starting at Waiting; GetMsgTypeName and GetMsgTypeColor switch on
     * it.
     */
    public MsgType Msg = MsgType.Waiting;

    public String ErrMsg = "";

    /**
     * 构造函数
     */
    public Beacon(){}

    /**
     * Sets every field explicitly: Token null, Interval and TransmitPower -1, LastScanTime now.
     * The no-arg constructor instead leaves Java defaults (null, 0), so a Beacon built that way
     * has no LastScanTime or Protocol until they are assigned, and ToStrJson fails on it.
     */
    public Beacon(BluetoothDevice device, String uuid, String name, String macAddress, int major, int minor, int measuredPower, int RSSI, ProtocolType Protocol, String SN, int battery){
        BType=BeaconType.Unknown;
        Device = device;
        UUID = uuid;
        Name = name;
        MacAddress = macAddress;
        Major = major;
        Minor = minor;
        MeasuredPower = measuredPower;
        this.RSSI = RSSI;
        Battery = battery;
        LastScanTime = new Date();
        Token = null;
        Interval = -1;
        TransmitPower = -1;
        this.Protocol = Protocol;
        this.SN=SN;
        Msg = MsgType.Waiting;
        ErrMsg = "";
    }

    /**
     * 通过 蓝牙扫描返回的ScanResult 中获得的 byte[] 数据 创建 Beacon
     * @param device  蓝牙对象
     * @param rssi  蓝牙的信号强度
     * @param scanRecord  BLE扫描得到的 ScanRecord
     * @return 解析出的 Beacon，不是 iBeacon/AliBeacon 时返回 null
     */
    public static Beacon fromScanData(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Records shorter than 7 bytes cannot hold bytes 5 and 6, which are tested next.
        if (scanRecord == null || scanRecord.length < 7) {
            return null;
        }
        // Hex text of the whole record, kept for the service-data lookup at the end of the iBeacon
        // path.
        String str = StringConvertUtil.bytesToHexString(scanRecord);
        // Bytes 5 and 6 equal to 0xA8 and 0x01 select the AliBeacon path, which decodes only the
        // UUID; Major, Minor and MeasuredPower keep their default 0.
        if (((scanRecord[5] & 0xff) == (0xA8)) && ((scanRecord[6] & 0xff) == (0x01))) {
            Log.i("fromScanData", "alibeacon getDeviceType\u951b\ufffd"+device.getType());
            // The UUID spans the 16 bytes from index 8, so at least 24 bytes are required.
            if (scanRecord.length < 8 + 16) {
                return null;
            }
            final Beacon beacon = new Beacon();
            byte[] uuidByte=new byte[16];
            System.arraycopy(scanRecord, 8, uuidByte, 0, 16);
            String temp=StringConvertUtil.bytesToHexString(uuidByte);
            beacon.UUID= UUIDUtil.GetUUID(temp);
            beacon.RSSI = rssi;
            if (device != null) {
                beacon.MacAddress = device.getAddress();
                beacon.Name = device.getName();
                // A device without a name gets "--", so Name is not null whenever a device was
                // given.
                if(beacon.Name==null)
                    beacon.Name="--";
            }
            beacon.SN="";
            beacon.Battery=-1;
            beacon.Device=device;
            beacon.LastScanTime=new Date();
            beacon.Protocol=ProtocolType.AliBeacon;
            return beacon;
        }
        else
        {
            Log.i("fromScanData", "ibeacon getDeviceType\u951b\ufffd"+device.getType());
        }
        // Tries start offsets 2 through 5, looking for 0x02 at startByte+2 and 0x15 at
        // startByte+3; a record with them at indices 7 and 8 gives startByte 5. The bound
        // startByte + 3 < length keeps each probe inside the array.
        int startByte = 2;
        boolean patternFound = false;
        while (startByte <= 5 && startByte + 3 < scanRecord.length) {
            if (((scanRecord[startByte + 2] & 0xff) == 0x02 && //Identifies an iBeacon
                    (scanRecord[startByte + 3] & 0xff) == 0x15))  //Identifies correct data length
            {
                patternFound = true;
                break;
            }
            startByte++;
        }

        if (patternFound == false) {
            //This is not an iBeacon
            return null;
        }
        // The fields run up to index startByte+24, so startByte 5 needs at least 30 bytes.
        if (scanRecord.length < startByte + 25) {
            return null;
        }
        final Beacon beacon = new Beacon();
        // Major and Minor are big-endian 16-bit values: bytes 0x01 0x2C give 1*256 + 44 = 300.
        beacon.Major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
        beacon.Minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
        // The power byte is sign-extended to int before ToRssi sees it, so 0xC5 arrives as -59 and
        // is kept as -59.
        beacon.MeasuredPower = beacon.ToRssi(scanRecord[startByte + 24]);
        beacon.RSSI = rssi;
        byte[] uuidByte=new byte[16];
        // The UUID is the 16 bytes right after the 0x02 0x15 marker, which is indices 9 to 24 when
        // startByte is 5.
        System.arraycopy(scanRecord, startByte + 4, uuidByte, 0, 16);
        String temp=StringConvertUtil.bytesToHexString(uuidByte);
        beacon.UUID=UUIDUtil.GetUUID(temp);
        if (device != null) {
            beacon.MacAddress = device.getAddress();
            beacon.Name = device.getName();
            if(beacon.Name==null)
                beacon.Name="--";
        }
        beacon.Device=device;
        beacon.LastScanTime=new Date();
        beacon.Protocol=ProtocolType.IBeacon;
        beacon.SN="";
        beacon.Battery=-1;
        // GetScanParam is asked for the "16" entry of the hex record. Characters 4 to 28 (24 hex
        // digits) go to SNUtil.GetSN, and characters 32 to 34 become Battery, so "5A" there gives
        // 90. Shorter text leaves SN empty and Battery at -1.
        String temp_service=BeaconProtocolUtil.GetScanParam(str,"16");
        if(temp_service.length()>=28)
            beacon.SN=SNUtil.GetSN(temp_service.substring(4,28));
        if(temp_service.length()>=32) {
            String heartBeat=temp_service.substring(28,32);
        }
        if(temp_service.length()>=34)
            beacon.Battery =  Integer.parseInt(temp_service.substring(32,34),16);
        return beacon;
    }

    /**
     * 将Beacon对象 转换为 Json字符串
     * @return String
     */
    public String ToStrJson(){
        // Any exception, such as a null LastScanTime or Protocol, is swallowed, and the empty
        // result comes back; ToStrJsonList skips such results.
        String result="";
        try {
            JSONObject objBeacon=new JSONObject();
            objBeacon.put("MacAddress",MacAddress);
            objBeacon.put("Major",Major);
            objBeacon.put("MeasuredPower", MeasuredPower);
            objBeacon.put("Minor",Minor);
            objBeacon.put("Name",Name);
            objBeacon.put("RSSI",RSSI);
            objBeacon.put("UUID",UUID);
            // Written as epoch milliseconds, which ToModel reads back with Long.parseLong.
            objBeacon.put("LastScanTime",LastScanTime.getTime());
            objBeacon.put("Token", Token);
            objBeacon.put("Interval", Interval);
            objBeacon.put("TransmitPower", TransmitPower);
            objBeacon.put("Protocol", Protocol.name());
            objBeacon.put("", SN);
            objBeacon.put("Battery", Battery);
            result=objBeacon.toString();
        }
        catch (Exception ex){

        }
        return result;
    }

    /**
     * 将Json字符串 转换为 Beacon
     * @param strJson
     * @return
     */
    public Beacon ToModel(String strJson){
        // Overwrites this object's fields in place and returns this. Each key is read with
        // getString, which on Android's org.json coerces numbers to text before parseInt. A
        // missing or malformed required key returns null, but any fields already assigned before
        // the failure keep their new values.
        try{
            JSONObject objBeacon=new JSONObject(strJson);
            MacAddress=objBeacon.getString("MacAddress");
            Major=Integer.parseInt(objBeacon.getString("Major"));
            MeasuredPower=Integer.parseInt(objBeacon.getString("MeasuredPower"));
            Minor=Integer.parseInt(objBeacon.getString("Minor"));
            Name=objBeacon.getString("Name");
            RSSI=Integer.parseInt(objBeacon.getString("RSSI"));
            UUID=objBeacon.getString("UUID");
            LastScanTime=new Date(Long.parseLong(objBeacon.getString("LastScanTime")));
            // Token and SN are optional: a missing key falls back to "000000" or an empty SN
            // instead of failing the whole parse.
            try{
                Token=objBeacon.getString("Token");
            }
            catch (Exception ex)
            {
                Token="000000";
            }
            Interval=Integer.parseInt(objBeacon.getString("Interval"));
            TransmitPower=Integer.parseInt(objBeacon.getString("TransmitPower"));
            // A Protocol name matching neither IBeacon nor AliBeacon leaves Protocol as it was.
            String strProtocol=objBeacon.getString("Protocol");
            if(strProtocol.equals(ProtocolType.IBeacon.name())){
                Protocol=ProtocolType.IBeacon;
            }
            else if(strProtocol.equals(ProtocolType.AliBeacon.name())){
                Protocol=ProtocolType.AliBeacon;
            }
            try{
                SN=objBeacon.getString("");
            }
            catch (Exception ex)
            {
                SN="";
            }
            Battery=Integer.parseInt(objBeacon.getString("Battery"));
            return this;
        }
        catch (Exception ex){

            return null;
        }

    }

    /**
     * 将 List Beacon 对象 转换为 Json字符串
     * @param list List Beacon
     * @return String
     */
    public static String ToStrJsonList(List<Beacon> list){
        String result="";
        try {
            // Each element's JSON text is parsed back into a JSONObject, so the array holds nested
            // objects rather than quoted strings. A null list or a parse failure ends in the empty
            // result.
            JSONArray arrayBeacon=new JSONArray();
            for(int i=0;i<list.size();i++){
                Beacon beacon=list.get(i);
                String strJsonBeacon= beacon.ToStrJson();
                if(strJsonBeacon.isEmpty()==false){
                    JSONObject objBeacon=new JSONObject(strJsonBeacon);
                    arrayBeacon.put(objBeacon);
                }
            }
            result=arrayBeacon.toString();
        }
        catch (Exception ex){

        }
        return result;
    }

    /**
     * 将JOSN 字符串 转换为 List Beacon 对象
     * @param strJson String
     * @return List Beacon
     */
    public static List<Beacon> ToList(String strJson){
        // Each array element is decoded into a fresh Beacon; getString turns an object element
        // into its JSON text for ToModel, and elements that ToModel rejects are dropped. Text that
        // is not a JSON array returns null rather than an empty list.
        try{
            List<Beacon> list=new ArrayList<Beacon>();
            JSONArray arrayBeacon=new JSONArray(strJson);
            for(int i=0;i<arrayBeacon.length();i++){
                Beacon beacon=new Beacon();
                beacon=beacon.ToModel(arrayBeacon.getString(i));
                if(beacon!=null)
                    list.add(beacon);
            }
            return list;
        }
        catch (Exception ex){
            return null;
        }
    }

    /**
     * 获得 消息的文字描述
     * @return String
     */
    public String GetMsgTypeName(){
        String result="";
        // Picks the display text case by case; the default branch catches any state not listed,
        // and a null Msg throws from the switch itself.
        switch (Msg){
            /**
             * 搜索到
             */
            case Waiting:
                result="";
                break;
            /**
             * 扫描到
             */
            case Running:
                result="";
                break;
            /**
             * 已连接
             */
            case Connected:
                result="";
                break;

            /**
             * 写入中
             */
            case Writing:
                result="";
                break;
            /**
             * 校验中
             */
            case Checking:
                result="";
                break;
            /**
             * 校验错误
             */
            case CheckError:
                result="";
                break;
            /**
             * 写入停止
             */
            case Stopped:
                result="";
                break;
            /**
             * 写入成功
             */
            case Succeed:
                result="";
                break;
            /**
             * 发生异常
             */
            case Error:
                result="";
                break;
            default:
                result="";
                break;
        }
        return result;
    }

    /**
     * 获得 消息的 颜色 描述
     * @return String
     */
    public String GetMsgTypeColor(){
        String result="";
        // Same case layout as GetMsgTypeName, giving the color text for each Msg state.
        switch (Msg){
            /**
             * 待命
             */
            case Waiting:
                result="";
                break;
            /**
             * 扫描到
             */
            case Running:
                result="";
                break;
            /**
             * 已连接
             */
            case Connected:
                result="";
                break;
            /**
             * 写入中
             */
            case Writing:
                result="";
                break;
            /**
             * 校验中
             */
            case Checking:
                result="";
                break;
            /**
             * 校验错误
             */
            case CheckError:
                result="";
                break;
            /**
             * 写入停止
             */
            case Stopped:
                result="";
                break;
            /**
             * 写入成功
             */
            case Succeed:
                result="";
                break;
            /**
             * 发生异常
             */
            case Error:
                result="";
                break;
            default:
                result="";
                break;
        }
        return result;
    }

    /**
     * 将无符号的字节值转换为有符号的 RSSI
     */
    public int ToRssi(int res){
        // Maps an unsigned value from 129 to 255 to its signed form, so 200 becomes -56; 128 and
        // smaller values come back unchanged.
        if(res > 128)
        {
            return res - 256;
        }
        return res;
    }

    /**
     * 将负的 RSSI 转换为无符号的字节值
     */
    public int ConverRssi(int res){
        // Reverses ToRssi for -128 to -1, so -59 becomes 197; zero, positive values and values
        // below -128 come back unchanged.
        if(res >= -128 && res < 0)
        {
            res += 256;
        }
        return res;
    }
}
