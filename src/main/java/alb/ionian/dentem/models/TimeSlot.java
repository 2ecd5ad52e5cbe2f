/*
 * Holds a busy timetable marking's date and timezone fields as Gson fills them, and returns the
 * date cut to a fixed length.
 */
package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * TimeSlot is an entity that is used to retrieve the "busy" markings of the timetable.
 */
public class TimeSlot implements Serializable{
    @SerializedName("date")
    String date;
    @SerializedName("timezone")
    String timezone;
    @SerializedName("timezone_type")
    String timfezoneType;

    public String getDate() {
        // A value of sixteen or more characters keeps only its first sixteen, so a 26-character
        // value loses its last ten; shorter values and null come back unchanged.
        if(date!=null && date.length()>=16){
            return date.substring(0,16);
        }
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTimfezoneType() {
        return timfezoneType;
    }

    public void setTimfezoneType(String timfezoneType) {
        this.timfezoneType = timfezoneType;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
