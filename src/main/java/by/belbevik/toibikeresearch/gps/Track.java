/*
 * Holds one recorded ride: user and track ids, start and end times, an ordered list of TrackPoint
 * samples and two int flags. Points are appended with add as fixes arrive, or loaded from a CSV
 * file, and the saver reads them back through getPoints. A track moves between components as a
 * Parcel, written and read field by field in one fixed order, and can also be rendered as JSON.
 * The shared static logHelper must be created by init before setEndDateTime, writeToParcel or the
 * Parcel constructor run, because each of them logs through it.
 */
package by.belbevik.toibikeresearch.gps;

import android.os.Parcel;
import android.os.Parcelable;

import by.belbevik.toibikeresearch.Const;
import by.belbevik.toibikeresearch.logging.LogHelperCsv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Track implements Parcelable {
    public final static String LOG_TAG = "Track";
    public static LogHelperCsv logHelper;

    /**
     * Creates the logger only when none exists, so repeated calls keep the first one.
     */
    public static void init() {
        if(logHelper == null) {
            logHelper = new LogHelperCsv(LOG_TAG);
        }
    }

    private int trackId;
    private long userId;
    private Date startDateTime;
    private Date endDateTime;
    private List<TrackPoint> points;
    /**
     * Both flags use 0 for false, as the constructor sets. They travel in the Parcel but are left
     * out of the JSON, equals and hashCode.
     */
    private int bWasQuestioned;
    private int bHadHelmetOn;

    public int getTrackId() {
        return trackId;
    }

    public long getUserId() {
        return userId;
    }

    public int getbWasQuestioned() {
        return bWasQuestioned;
    }

    public int getbHadHelmetOn() {
        return bHadHelmetOn;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /**
     * Formatting the new date for the log needs init to have run and a non-null date.
     */
    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
        logHelper.put("endTime is set to " + Const.DATE_TIME_FORMAT.format(this.endDateTime));
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setbHadHelmetOn(int bHadHelmetOn) {
        this.bHadHelmetOn = bHadHelmetOn;
    }

    public void setbWasQuestioned(int bWasQuestioned) {
        this.bWasQuestioned = bWasQuestioned;
    }

    /**
     * Placeholder track with both ids at -1 and start and end at the moment of creation;
     * TrackService fills in the user id, end time and track id later.
     */
    public Track() {
        this(-1, -1, new Date(), new Date());
        points = new ArrayList<>();
    }

    public Track(long userId, int trackId, Date startDateTime, Date endDateTime){
        this.userId = userId;
        this.trackId = trackId;
        this.startDateTime = startDateTime;
        this.endDateTime = endDateTime;
        points = new ArrayList<>();
        bWasQuestioned = 0; //false
        bHadHelmetOn = 0; //false
    }

    public void add(TrackPoint point){
        points.add(point);
    }

    public void clear(){ points.clear();}

    public int size(){
        return points.size();
    }

    /**
     * Returns the live list rather than a copy, so changes made through it alter this track.
     */
    protected List<TrackPoint> getPoints() {
        return points;
    }

    @Override
    public int describeContents() {
    	return 0;
    }

    /**
     * The write order is the Parcel format and must match the Parcel constructor exactly. For
     * example, a 3-point track writes int, long, Date, Date, the count 3, three serialized points,
     * then two ints; reading in any other order would misassign fields.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	logHelper.put("packing track into parcel, size = " + points.size());
    	dest.writeInt(trackId);
    	dest.writeLong(userId);
    	dest.writeSerializable(startDateTime);
    	dest.writeSerializable(endDateTime);

        // write the point count, then each point
        dest.writeInt(points.size());
        for (int i = 0; i < points.size(); i++) {
            dest.writeSerializable(points.get(i));
        }

    	dest.writeInt(bWasQuestioned);
    	dest.writeInt(bHadHelmetOn);
        logHelper.put("parcel capacity: " +dest.dataCapacity());
    }

    public static final Parcelable.Creator<Track> CREATOR
            = new Parcelable.Creator<Track>() {
        public Track createFromParcel(Parcel in) {
            return new Track(in);
        }
 
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };

    /**
     * Reads the point count first so it knows how many serialized points follow; a count of 0
     * gives an empty list.
     */
    public Track(Parcel parcel){
    	logHelper.put("getting track from parcel");
    	trackId 		= parcel.readInt();
    	userId 			= parcel.readLong();
    	startDateTime   = (Date) parcel.readSerializable();
    	endDateTime     = (Date) parcel.readSerializable();
        points = new ArrayList<>();
        int pointsSize = parcel.readInt();
        for(int i = 0; i < pointsSize; i++) {
            points.add(i, (TrackPoint) parcel.readSerializable());
        }
    	bWasQuestioned  = parcel.readInt();
    	bHadHelmetOn 	= parcel.readInt();
    }

    /**
     * Builds one object with the ids, formatted times and a track_points array of latitude,
     * longitude and point_time in list order; an empty track gives an empty array.
     */
    public String toJsonString() {
        JSONObject jsonData = new JSONObject();
        jsonData.put(Const.FIELD_TRACK_ID_NAME, trackId);
        jsonData.put(Const.FIELD_USER_ID_NAME, userId);
        jsonData.put("start_time", Const.DATE_TIME_FORMAT.format(startDateTime));
        jsonData.put("end_time", Const.DATE_TIME_FORMAT.format(endDateTime));
        JSONArray jsonArrayPoints = new JSONArray();
        for (TrackPoint point : points){
            JSONObject jsonPoint = new JSONObject();
            jsonPoint.put("latitude", point.getLatitude());
            jsonPoint.put("longitude", point.getLongitude());
            jsonPoint.put("point_time", Const.DATE_TIME_FORMAT.format(point.getDate()));
            jsonArrayPoints.add(jsonPoint);
        }
        jsonData.put("track_points", jsonArrayPoints);
        return jsonData.toJSONString();
    }

    /**
     * Appends to the existing points rather than replacing them. The first line is skipped as a
     * header, and each later line is split on Const.CSV_SEPARATOR into latitude, longitude and a
     * DATE_TIME_FORMAT date. A bad date logs and skips only that line. A missing file or read
     * error is logged and ends the read, keeping the points already added.
     */
    public void readPointsFromCSV(String sDirName, String sFileName){
        File dir = new File(sDirName);
        try {
            BufferedReader br = new BufferedReader(new FileReader(new File(dir, sFileName + ".csv")));
            try (br) {
                // skip the header row
                br.readLine();
                String line;
                while ((line = br.readLine()) != null) {
                    String[] point = line.split(String.valueOf(Const.CSV_SEPARATOR));
                    try {
                        this.points.add(new TrackPoint(Double.parseDouble(point[0]), Double.parseDouble(point[1]), Const.DATE_TIME_FORMAT.parse(point[2])));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        logHelper.errMessage("Parse exception " +  e.getMessage());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                logHelper.errMessage("IOException " +  e.getMessage());
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logHelper.errMessage("file not found!!! " + e.getMessage());

        }
    }

    /**
     * Equality uses trackId, userId and both dates, with a null date equal only to null; points
     * and flags are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Track track = (Track) o;

        if (trackId != track.trackId) return false;
        if (userId != track.userId) return false;
        if (startDateTime != null ? !startDateTime.equals(track.startDateTime) : track.startDateTime != null)
            return false;
        return !(endDateTime != null ? !endDateTime.equals(track.endDateTime) : track.endDateTime != null);

    }


    /**
     * Hashes trackId and the dates, a subset of what equals compares, so equal tracks get equal
     * hashes.
     */
    @Override
    public int hashCode() {
        int result = trackId;
        result = 31 * result + (startDateTime != null ? startDateTime.hashCode() : 0);
        result = 31 * result + (endDateTime != null ? endDateTime.hashCode() : 0);
        return result;
    }
}
