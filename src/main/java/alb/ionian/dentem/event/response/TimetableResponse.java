/*
 * Holds the appointment list returned under the timetable key, with status text and message.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.agenda.Appointment;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class TimetableResponse implements Serializable {
    @SerializedName("response")
    private String response;
    /**
     * Gson maps the timetable JSON key into this appointment list; it is null if the key is
     * missing.
     */
    @SerializedName("timetable")
    private ArrayList<Appointment> appointments;
    @SerializedName("message")
    private String message;

    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public ArrayList<Appointment> getAppointments() {
        return appointments;
    }

    public String getMessage() {
        return message;
    }
}
