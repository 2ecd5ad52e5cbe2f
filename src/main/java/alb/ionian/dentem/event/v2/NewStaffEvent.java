/*
 * Carries a new-staff reply, a type from this same package so no import is needed; it is set at
 * construction and replaceable later through the setter.
 */
package alb.ionian.dentem.event.v2;

public class NewStaffEvent {

    private NewStaffResponse newStaffResponse;

    public NewStaffEvent(NewStaffResponse newStaffResponse) {
        this.newStaffResponse = newStaffResponse;
    }

    public NewStaffResponse getNewStaffResponse() {
        return newStaffResponse;
    }

    public void setNewStaffResponse(NewStaffResponse newStaffResponse) {
        this.newStaffResponse = newStaffResponse;
    }

}
