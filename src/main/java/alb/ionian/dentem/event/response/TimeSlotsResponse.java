/*
 * Holds the available time slots from the timeslots key, with status text and status code both as
 * strings. It has no success helper.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.TimeSlot;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TimeSlotsResponse {
    @SerializedName("response")
    String response;
    @SerializedName("status_code")
    String statusCode;
    @SerializedName("timeslots")
    ArrayList<TimeSlot> timeSlots;

    public String getResponse() {
        return response;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public ArrayList<TimeSlot> getTimeSlots() {
        return timeSlots;
    }
}
