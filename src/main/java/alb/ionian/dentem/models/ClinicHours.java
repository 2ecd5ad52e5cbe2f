/*
 * Holds one day's opening and closing values and a closed marker, read and written by Gson under
 * the JSON keys on each field. The opening and closing getters return a display form of the stored
 * text, while the setters store whatever they are given.
 */
package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * ClinicHours is an entity that contains information related to the opening hours of the user's
 * clinic.
 *
 * @see ClinicHoursRequest
 */
public class ClinicHours implements Serializable{
    @SerializedName("day")
    private String day;
    @SerializedName("openinghour")
    private String opening;
    @SerializedName("closinghour")
    private String closing;
    @SerializedName("closed")
    private Integer closed;

    public ClinicHours(String day, String opening, String closing, Integer closed) {
        this.day = day;
        this.opening = opening;
        this.closing = closing;
        this.closed = closed;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    /**
     * Drops the last three characters only when the stored value is longer than four characters,
     * so "09:00:00" becomes "09:00" while "9:00" is returned as is; null gives an empty string, so
     * this getter never returns null.
     */
    public String getOpening() {
        if(opening!=null && opening.length()>4)
            return opening.substring(0, opening.length()-3);
        else
            return opening==null?"":opening;
    }

    public void setOpening(String opening) {
        this.opening = opening;
    }

    /**
     * Uses the same rule as getOpening: longer than four characters loses its last three, and null
     * becomes an empty string.
     */
    public String getClosing() {
        if(closing!=null && closing.length()>4)
            return closing.substring(0, closing.length()-3);
        else
            return closing==null?"":closing;    }

    public void setClosing(String closing) {
        this.closing = closing;
    }

    public Integer getClosed() {
        return closed;
    }

    public void setClosed(Integer closed) {
        this.closed = closed;
    }
}
