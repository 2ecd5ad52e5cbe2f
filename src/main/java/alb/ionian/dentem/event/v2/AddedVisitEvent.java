/*
 * Carries a visit-added server reply as one serializable object. The reply is given at
 * construction, read through the getter, and may be replaced through setServerResponse.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.VisitAddedResponse;

import java.io.Serializable;

public class AddedVisitEvent implements Serializable {

    private VisitAddedResponse visitResponse;

    public AddedVisitEvent(VisitAddedResponse visitResponse) {
        this.visitResponse = visitResponse;
    }

    public VisitAddedResponse getVisitResponse() {
        return visitResponse;
    }

    public void setServerResponse(VisitAddedResponse serverResponse) {
        this.visitResponse = serverResponse;
    }
}
