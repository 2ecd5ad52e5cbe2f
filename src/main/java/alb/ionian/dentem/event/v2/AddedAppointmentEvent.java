/*
 * Wraps the server's appointment-added reply in one serializable object. The reply is set by the
 * constructor, read through getAppointmentResponse, and can be swapped later with
 * setServerResponse.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.AppointmentAddedResponse;

import java.io.Serializable;

public class AddedAppointmentEvent implements Serializable {

    private AppointmentAddedResponse timetableResponse;

    public AddedAppointmentEvent(AppointmentAddedResponse timetableResponse) {
        this.timetableResponse = timetableResponse;
    }

    public AppointmentAddedResponse getAppointmentResponse() {
        return timetableResponse;
    }

    public void setServerResponse(AppointmentAddedResponse serverResponse) {
        this.timetableResponse = serverResponse;
    }
}
