/*
 * Holds the result of adding an appointment, mapped by Gson from the response, message and
 * timetable_id keys. The constructor and setters also let code build or adjust one directly.
 */
package alb.ionian.dentem.event.response;

import com.google.gson.annotations.SerializedName;

public class AppointmentAddedResponse {

    @SerializedName("response")
    private String response;
    @SerializedName("message")
    private String message;
    @SerializedName("timetable_id")
    private String timetableId;

    public AppointmentAddedResponse(String response, String message, String timetableId) {
        this.response = response;
        this.message = message;
        this.timetableId = timetableId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Exact, case-sensitive match on "Success"; a missing response key leaves the field null, and
     * this call then throws.
     */
    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public void setTimetableId(String timetableId) {
        this.timetableId = timetableId;
    }

    public String getTimetableId() {
        return timetableId;
    }
}
