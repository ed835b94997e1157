/*
 * A single GPS sample holding latitude, longitude and a timestamp. It is Serializable so that
 * Track can write it into a Parcel, and it renders itself as three text formats for the different
 * track files.
 */
package by.belbevik.toibikeresearch.gps;

import android.location.Location;

import by.belbevik.toibikeresearch.Const;
import by.belbevik.toibikeresearch.logging.LogHelperCsv;

import java.io.Serializable;
import java.util.Date;

// Only a POJO to contain latitude, longitude and time...
public class TrackPoint implements Serializable {
    public final static String LOG_TAG = "TrackPoint";
    public static LogHelperCsv logHelper;
    private double latitude;
    private double longitude;
    private Date date;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public Date getDate() {
        return date;
    }

    public static void logInit() {
        if(logHelper == null) {
            logHelper = new LogHelperCsv(LOG_TAG);
        }
    }

    public TrackPoint(double lat, double lon){
        latitude = lat;
        longitude = lon;
        date = new Date();
    }

    public TrackPoint(double lat, double lon, Date date) {
        this(lat, lon);
        this.date = date;
    }

    /**
     * this(...) stamps the current time, then setTime overwrites that same Date with the fix time
     * from the Location.
     */
    public TrackPoint(Location location) {
        this(location.getLatitude(), location.getLongitude());
        date.setTime(location.getTime());
    }

    public TrackPoint(){
        this(50d, 23d);
    }

    /**
     * String.format follows the default locale, which may write a decimal comma, for example
     * 53,90000. Replacing the comma with a dot keeps the comma field separators unambiguous.
     */
    public String toString(){
        return  String.format("%.5f", latitude).replace(',', '.') + "," +
                String.format("%.5f", longitude).replace(',', '.') + "," +
                Const.DATE_TIME_FORMAT_FOR_FILENAME.format(date) + ",";
    }

    /**
     * Same coordinates, then a constant 0 in the altitude field and the time-only format.
     */
    public String toStringBaesGpsTrack(){
        return  String.format("%.5f", latitude).replace(',', '.') + "," +
                String.format("%.5f", longitude).replace(',', '.') + "," +
                "0" + "," + //altitude
                Const.TIME_FORMAT.format(date) + "," ;
    }

    /**
     * Uses semicolons and the full DATE_TIME_FORMAT, giving the per-point layout written under the
     * CSV header.
     */
    public String toStringCSV(){
        return  String.format("%.5f", latitude).replace(',', '.') + ";" +
                String.format("%.5f", longitude).replace(',', '.') + ";" +
                Const.DATE_TIME_FORMAT.format(date) + ";";
    }
}
