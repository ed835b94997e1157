/*
 * Extends the base scan record with beacon data read from raw advertisement bytes: UUID, serial
 * SN, battery, major and minor. The byte-array constructor fills them from one of two packet
 * layouts. The SharedPreferences pair stores and restores one device, and the Parcel pair and
 * CREATOR carry it between components. toMap and the two string methods export it. Every
 * constructor but the Parcel one starts from clearFieldsExceptExtended, so empty strings and -1
 * mean "not read".
 */
package by.belbevik.toibikeresearch.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import by.belbevik.toibikeresearch.logging.LogHelperCsv;

import com.renlato.sdk.common.BeaconProtocolUtil;
import com.renlato.sdk.common.SNUtil;
import com.renlato.sdk.common.StringConvertUtil;
import com.renlato.sdk.common.UUIDUtil;

import java.util.Date;
import java.util.Map;

//содержит в себе специфичные для RenlaTo поля
public class RenlaTo  extends ScannedDevice implements Parcelable {



    public static final String LOG_TAG = "RenlaTo";
    /**
     * Null until logInit runs, which must happen before any catch block below logs through it.
     */
    public static LogHelperCsv logHelper;
    public static void logInit (){
        if (logHelper == null)
            logHelper = new LogHelperCsv(LOG_TAG);
    }

    String UUID;
    String SN;
    /**
     * 0 to 255 when read from service data, else -1; saveToPrefs and the prefs constructor skip
     * it, so a restored device has -1.
     */
    int battery;
    /**
     * major and minor are big-endian 16-bit values, 0 to 65535, or -1 when no iBeacon marker was
     * found.
     */
    int major;
    public int getMajor() {
        return major;
    }
    int minor;


    /**
     * Also resets the base scanSeconds to -1, the only base field touched here.
     */
    private void clearFieldsExceptExtended(){
         UUID = "";
         SN = "";
         battery = -1;
         major = -1;
         minor = -1;
        scanSeconds =-1;
    }

    public RenlaTo(){
        super();
        clearFieldsExceptExtended();
    }

    public RenlaTo(BluetoothDevice device){
        super(device);
        clearFieldsExceptExtended();
    }

    public RenlaTo(String name, String macAdress) {
        super(name, macAdress);
        clearFieldsExceptExtended();
    }

    /**
     * Reverses saveToPrefs. battery stays -1 from this() and lastScanTime stays null, and missing
     * keys fall back to the placeholders, empty strings and -1.
     */
    public RenlaTo(SharedPreferences prefs){
        this();
        name            = prefs.getString(ScannedDevice.FIELDNAME_DEVICE_NAME,      ScannedDevice.NULL_NAME);
        macAdress       = prefs.getString(ScannedDevice.FIELDNAME_MAC_ADRESS,       ScannedDevice.NULL_MAC_ADRESS);
        UUID            = prefs.getString(FIELDNAME_UUID,    "");
        SN              = prefs.getString(FIELDNAME_SN, "");
        major           = prefs.getInt(FIELDNAME_MAJOR, -1);
        minor           = prefs.getInt(FIELDNAME_MINOR, -1);
    }

    /**
     * Keys are fixed, so one prefs file holds a single device and each save overwrites the last;
     * apply writes asynchronously.
     */
    public void saveToPrefs(SharedPreferences prefs){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ScannedDevice.FIELDNAME_DEVICE_NAME,   name);
        editor.putString(ScannedDevice.FIELDNAME_MAC_ADRESS,    macAdress);
        editor.putString(FIELDNAME_UUID,                        UUID);
        editor.putString(FIELDNAME_SN,                          SN);
        editor.putInt(FIELDNAME_MAJOR,                          major);
        editor.putInt(FIELDNAME_MINOR,                          minor);
        editor.apply();
    }

    /**
     * When neither layout matches, the object stays as this(device) left it: extra fields cleared
     * and lastScanTime null.
     */
    public RenlaTo(BluetoothDevice device, byte[] scanData)  {
        this(device);
        String strScanData = StringConvertUtil.bytesToHexString(scanData);
        // First layout needs at least 24 bytes with 0xa8, 0x01 at indexes 5 and 6. The UUID is
        // bytes 8 to 23, the last index the length check allows, and major and minor stay -1.
        if (scanData.length >= 24 && (scanData[5] & 0xFF) == 0xa8 && (scanData[6] & 0xFF) == 0x01) {
            byte[] storageBytes = new byte[16];
            System.arraycopy(scanData, 8, storageBytes, 0, 16);

            String str = StringConvertUtil.bytesToHexString(storageBytes);
            UUID = UUIDUtil.GetUUID(str);
            SN = "";
            battery = -1;
            lastScanTime = new Date();
        }else{
            // ищем маркер iBeacon (0x02 0x15) среди возможных смещений
            boolean found = false;
            int i;
            // Offsets 2 to 5 are tried, and i + 23 < length keeps the last minor byte in range. A
            // packet with 0x02 0x15 at indexes 7 and 8 stops the loop at i = 5.
            for (i = 2; i <= 5 && i + 23 < scanData.length; ++i) {
                if (((scanData[i + 2] & 0xFF) == 0x02) && ((scanData[i + 3] & 0xFF) == 0x15)) {
                    found = true;
                    break;
                }
            }
            if(found){
                // For i = 5, major is bytes 25 and 26 and minor is 27 and 28, high byte first:
                // 0x01 0x2C gives 1 * 256 + 44 = 300. The UUID below is bytes i + 4 to i + 19.
                major = (scanData[i + 20] & 0xFF) * 0x100 + (scanData[i + 21] & 0xFF);
                minor = (scanData[i + 22] & 0xFF) * 0x100 + (scanData[i + 23] & 0xFF);

                byte[] storageBytes = new byte[16];
                System.arraycopy(scanData, i + 4, storageBytes, 0, 16);
                String str = StringConvertUtil.bytesToHexString(storageBytes);
                UUID = UUIDUtil.GetUUID(str);
                lastScanTime = new Date();
                SN = "";
                battery = -1;
                // The length guards keep the substrings in range: hex characters 4 to 27 are 12
                // bytes handed to SNUtil.GetSN, and 32 to 33 are one byte, so "5A" gives battery
                // 90.
                String serviceData = BeaconProtocolUtil.GetScanParam(strScanData, "16");
                if(serviceData.length() >= 28){
                    SN = SNUtil.GetSN(serviceData.substring(4, 28));
                }
                if(serviceData.length() >= 34){
                    battery = Integer.parseInt(serviceData.substring(32, 34), 16);
                }
            }
        }
    }


    /**
     * Parses the SN after its first two characters, so "AB00123" gives 123. An SN of two or fewer
     * characters (including the empty default), or one with non-digits after them, throws; the
     * error is logged and the result is 0.
     */
    public long parseUserId(){
        long res = 0;
        try {
            res = Long.parseLong(SN.substring(2));
        } catch (Exception e) {
            logHelper.put(e);
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the RenlaTo(Parcel) constructor. The first three fields repeat the
     * base layout, so the two layouts do not mix.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(name);
            dest.writeString(macAdress);
            dest.writeLong(scanSeconds);
            dest.writeString(UUID);
            dest.writeString(SN);
            dest.writeInt(battery);
            dest.writeInt(major);
            dest.writeInt(minor);

        } catch (NullPointerException e) {
            e.printStackTrace();
            logHelper.errMessage("(macadress) " + e.getMessage());
        }
    }
    public static final String FIELDNAME_UUID            = "device_UUID";
    public static final String FIELDNAME_SN              = "device_serial_number";
    public static final String FIELDNAME_BATTERY        = "device_battery";
    public static final String FIELDNAME_MAJOR           = "device_major";
    public static final String FIELDNAME_MINOR           = "device_minor";
    /**
     * Reads in writeToParcel's order and maps null strings to the same defaults the other
     * constructors use; lastScanTime is never written, so it stays null.
     */
    private RenlaTo(Parcel parcel){
        try {
            String pName        = parcel.readString();
            String pMacAdress   = parcel.readString();
            long pSeconds       = parcel.readLong();
            String pUuid        = parcel.readString();
            String pSn          = parcel.readString();
            int pBattery        = parcel. readInt();
            int pMajor          = parcel. readInt();
            int pMinor          = parcel.readInt();

            name = pName == null ? NULL_NAME : pName;
            macAdress = pMacAdress == null ? NULL_MAC_ADRESS : pMacAdress;
            scanSeconds = pSeconds;
            UUID = pUuid == null ? "" : pUuid;
            SN = pSn == null ? "" : pSn;
            battery = pBattery;
            major = pMajor;
            minor = pMinor;

        } catch (NullPointerException e) {
            e.printStackTrace();
            logHelper.errMessage("(macadress) " + e.getMessage());
        }
    }
    /**
     * A RenlaTo parcel read by the base CREATOR would yield only its first three values, as a
     * ScannedDevice.
     */
    public static final Parcelable.Creator<RenlaTo> CREATOR = new Parcelable.Creator<RenlaTo>() {
        @Override
        public RenlaTo createFromParcel(Parcel in) {
            return new RenlaTo(in);
        }
        @Override
        public RenlaTo[] newArray(int size) {
            return new RenlaTo[size];
        }
    };

    /**
     * Adds the extra fields to the base name and MAC map; battery is included here although the
     * prefs methods drop it.
     */
    @Override
    public Map<String, Object> toMap(){
        Map<String, Object> m = super.toMap();
        m.put(RenlaTo.FIELDNAME_UUID, UUID);
        m.put(RenlaTo.FIELDNAME_SN, SN);
        m.put(RenlaTo.FIELDNAME_BATTERY, battery);
        m.put(RenlaTo.FIELDNAME_MAJOR, major);
        m.put(RenlaTo.FIELDNAME_MINOR, minor);
        return m;
    }


    @Override
    public String toString() {

        String sep = String.valueOf(',')+' ' ;
        return "RenlaTo: " +   sep + "name: " +  name   +sep +
                                "macAdress: " + macAdress +sep +
                                "UUID: " + UUID +sep +
                                "lastScanTime: " + lastScanTime +sep +
                                "SN: " + SN +sep +
                                "battery: " + battery +sep +
                                "major: " + major +sep +
                                "minor: " + minor +sep
                 ;
    }



    /**
     * A semicolon-terminated record: the base three values, then UUID, SN, major, minor and
     * battery, with battery last, unlike the parcel order. The leading String makes each ';' join
     * as text.
     */
    @Override
    public String toStringForStats(){
        return (name == null ? "???" :  name)                           +';'+
               (macAdress == null ? "??:??:??:??:??:??" : macAdress)    +';'+
                scanSeconds                                             +';'+
                UUID                                                    +';'+
                SN                                                      +';'+
                major                                                   +';'+
                minor                                                   +';'+
                battery                                                 +';'
                ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass keeps a RenlaTo unequal to a plain ScannedDevice with the same MAC.
        if (o == null || getClass() != o.getClass()) return false;

        RenlaTo that = (RenlaTo) o;

        // Equality is by MAC address only, and so is the hash code.
        return macAdress.equals(that.macAdress);

    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
