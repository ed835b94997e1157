/*
 * Holds the identity of one Bluetooth device found by a scan: its name, MAC address, last scan
 * time and the length of the scan series. Constructors replace a missing name or address with the
 * "???" placeholders, which isEmpty and isBad then test for. newScan stamps the current time, and
 * its Date overload derives scanSeconds from an earlier time. Equality and hashing use only the
 * MAC, so sets and maps keep one entry per address.
 */
package by.belbevik.toibikeresearch.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import by.belbevik.toibikeresearch.logging.LogHelperCsv;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ScannedDevice  implements Parcelable {

    public static final String LOG_TAG = "ScannedDevice";
    public static LogHelperCsv logHelper;
    public static void logInit (){
        if (logHelper == null)
            logHelper = new LogHelperCsv(LOG_TAG);
    }



    public static final String NULL_MAC_ADRESS = "??:??:??:??:??:??";
    public static final String NULL_NAME = "???";


    String name;
    /**
     * Logs and returns the placeholder when name is null, so callers never receive null from this
     * getter.
     */
    public String getName(){
        if(name == null) {
            logHelper.errMessage("name == null!");
            return  NULL_NAME;
        }else
            return name;
    }
    String macAdress;
    public String getMacAdress(){
        if(macAdress == null) {
            logHelper.errMessage("macAdress == null!");
            return NULL_MAC_ADRESS;
        }else
            return macAdress;
    }
    Date lastScanTime;

    /**
     * Unlike the other getters, it still returns null after logging; the time stays null until
     * something sets it.
     */
    public Date getLastScanTime() {
        if (lastScanTime == null)
            logHelper.errMessage("lastScanTime = null!");
        return lastScanTime;
    }
    public void setLastScanTime(Date lastScanTime) {
        this.lastScanTime = lastScanTime;
    }

    long scanSeconds; //продолжительность серии сканирований в секундах

    /**
     * The no-arg form leaves lastScanTime null and scanSeconds at 0.
     */
    public ScannedDevice(){

        name = NULL_NAME;
        macAdress = NULL_MAC_ADRESS;
    }

    /**
     * A null device throws a NullPointerException in each try, so both fields fall back to their
     * placeholders.
     */
    public ScannedDevice(BluetoothDevice device){
        super();
        try {
            name = device.getName() == null ? NULL_NAME :  device.getName();
        }catch (NullPointerException e){
            e.printStackTrace();
            logHelper.errMessage( "(device name) " + e.getMessage());
            name = NULL_NAME;
        }
        try {
            macAdress =device.getAddress() == null ? NULL_MAC_ADRESS :  device.getAddress();
        } catch (NullPointerException e) {
            logHelper.errMessage("(macadress) " + e.getMessage());
            e.printStackTrace();
            macAdress = NULL_MAC_ADRESS;
        }
    }

    public ScannedDevice(String name, String macAdress) {
        this.name = name == null ? NULL_NAME : name;
        this.macAdress = macAdress == null ? NULL_MAC_ADRESS : macAdress;
    }

    /**
     * isEmpty needs both placeholders and isBad needs either one: a device with no name but a real
     * MAC is bad but not empty.
     */
    public boolean isEmpty(){
        return   name.equals(NULL_NAME)
                && macAdress.equals(NULL_MAC_ADRESS);
    }

    public boolean isBad(){
        return   name.equals(NULL_NAME)
                || macAdress.equals(NULL_MAC_ADRESS);
    }

    public static final String FIELDNAME_DEVICE_NAME = "device_name";
    public static final String FIELDNAME_MAC_ADRESS = "device_mac_adress";

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(name);
            dest.writeString(macAdress);
            dest.writeLong(scanSeconds);
        } catch (NullPointerException e) {
            e.printStackTrace();
            logHelper.errMessage("(macadress);" + e.getMessage());
        }
    }
    /**
     * Reads the three values writeToParcel writes, in the same order, mapping null strings to the
     * placeholders.
     */
    private  ScannedDevice (Parcel parcel){
        try {
            String pName = parcel.readString();
            String pMacAdress = parcel.readString();
            long pSeconds = parcel.readLong();

            name = pName == null ? NULL_NAME : pName;
            macAdress = pMacAdress == null ? NULL_MAC_ADRESS : pMacAdress;
            scanSeconds = pSeconds;
        } catch (NullPointerException e) {
            e.printStackTrace();
            logHelper.errMessage(e.getMessage());
        }
    }
    public static final Creator<ScannedDevice> CREATOR = new Creator<ScannedDevice>() {
        @Override
        public ScannedDevice createFromParcel(Parcel in) {
            return new ScannedDevice(in);
        }
        @Override
        public ScannedDevice[] newArray(int size) {
            return new ScannedDevice[size];
        }
    };

    public void newScan(){
        lastScanTime = new Date();
        scanSeconds = -1; //неизвестно каким оно должно быть, его придётся рассчитать позжe
    }

    /**
     * Seconds since lastActiveTime, truncated: a gap of 90500 ms gives 90. A lastActiveTime later
     * than now gives a negative value, and null throws.
     */
    public void newScan(Date lastActiveTime) {
        newScan();
        scanSeconds = (lastScanTime.getTime() - lastActiveTime.getTime()) / 1000; //длительность в секундах
    }

    /**
     * Only name and MAC go in; subclasses add their own keys to this HashMap.
     */
    public Map<String, Object> toMap(){
        Map<String, Object> m = new HashMap<>();
        m.put(ScannedDevice.FIELDNAME_DEVICE_NAME, name);
        m.put(ScannedDevice.FIELDNAME_MAC_ADRESS, macAdress);
        return m;
    }

    @Override
    public String toString() {
        return "ScannedDevice: " +
                 "," +
                 "name: " +  name   +","+
                "macAdress: " + macAdress +","
                 ;
    }

    /**
     * Semicolon-terminated name, MAC and scanSeconds; RenlaTo keeps the same three first.
     */
    public String toStringForStats(){
        return (name == null ? NULL_NAME :  name)
                +';'+ (macAdress == null ? NULL_MAC_ADRESS : macAdress)+';'
                + scanSeconds +';'
                ;
    }

    /**
     * Compares MAC strings exactly, case included, so "aa:bb" and "AA:BB" differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ScannedDevice that = (ScannedDevice) o;

        return macAdress.equals(that.macAdress);

    }

    @Override
    public int hashCode() {
        // Only the address is hashed, as only the address is compared.
        return macAdress.hashCode();
    }
}
