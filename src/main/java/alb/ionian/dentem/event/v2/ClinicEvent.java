/*
 * Wraps a clinic reply given at construction; there is no setter, so it cannot be replaced
 * afterwards.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.ClinicResponse;

public class ClinicEvent {
    private ClinicResponse response;

    public ClinicEvent(ClinicResponse serverResponse) {
        this.response = serverResponse;
    }

    public ClinicResponse getResponse() {
        return response;
    }
}
