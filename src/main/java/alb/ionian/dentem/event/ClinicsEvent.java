/*
 * Carries one ClinicsResponse, fixed at construction, as an event object.
 */
package alb.ionian.dentem.event;

import alb.ionian.dentem.models.v2.ClinicsResponse;

public class ClinicsEvent {
    private ClinicsResponse response;

    public ClinicsEvent(ClinicsResponse response) {
        this.response = response;
    }

    public ClinicsResponse getResponse() {
        return response;
    }
}
