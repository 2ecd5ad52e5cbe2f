/*
 * Wraps a public clinic model, not a response type, given at construction and returned unchanged
 * by getResponse.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.models.v2.PublicClinic;

public class ClinicPublicEvent {
    private PublicClinic response;

    public ClinicPublicEvent(PublicClinic serverResponse) {
        this.response = serverResponse;
    }

    public PublicClinic getResponse() {
        return response;
    }

}
