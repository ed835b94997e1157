/*
 * Records one user's yes/no answer for a track with the time of answering, and turns it into a
 * JSON string. The two-argument constructor stamps the current time, and the three-argument one
 * replaces it with the given date. answer stays false until setAnswer runs.
 */
package by.belbevik.toibikeresearch.bluetooth;

import by.belbevik.toibikeresearch.Const;

import java.io.Serializable;
import java.util.Date;

import org.json.simple.JSONObject;

public class UserAnswerHelmet implements Serializable {
    public int getUserId() {
        return userId;
    }

    public int getTrackId() {
        return trackId;
    }

    public boolean getAnswer() {
        return answer;
    }

    public Date getAnswerTime() {
        return answerTime;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }

    public void setAnswer(boolean answer) {
        this.answer = answer;
    }

    public void setAnswerTime(Date answerTime) {
        this.answerTime = answerTime;
    }

    private int userId;
    private int trackId;
    private boolean answer;
    private Date answerTime;
    /**
     * answerTime is taken at construction, not when the answer is set.
     */
    public UserAnswerHelmet(int userId, int trackId){
        this.userId = userId;
        this.trackId = trackId;
        this.answerTime = new Date();
    }
    public UserAnswerHelmet(int userId, int trackId, Date answerTime){
        this(userId, trackId);
        this.answerTime = answerTime;
    }


    /**
     * Builds an object with four keys: the user and track ids under names from Const, plus
     * "answer_time" and "answer". json-simple's JSONObject is a HashMap, so key order in the
     * output is not fixed.
     */
    public String toJsonString(){
        JSONObject jsonData = new JSONObject();
        jsonData.put(Const.FIELD_USER_ID_NAME,      userId);
        jsonData.put(Const.FIELD_TRACK_ID_NAME,  trackId);
        // The shared formatter is used directly; SimpleDateFormat is not thread-safe, so
        // concurrent calls share its state. A null answerTime, set through the setter or the
        // three-argument constructor, makes format throw.
        jsonData.put("answer_time",  Const.DATE_TIME_FORMAT.format(answerTime));
        jsonData.put("answer",  answer);
        return jsonData.toJSONString();
    }

    @Override
    public String toString() {
        return "UserAnswerHelmet{" +
                "userId = " + userId +
                ", trackId = " + trackId +
                ", answer = " + answer +
                ", answerTime = " + answerTime +
                '}';
    }
}
