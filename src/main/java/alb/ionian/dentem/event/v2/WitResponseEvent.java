/*
 * Holds a WitResponse model given at construction and returns it through getResponse.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.models.wit.WitResponse;

public class WitResponseEvent {

    private WitResponse response;

    public WitResponseEvent(WitResponse response) {
        this.response = response;
    }

    public WitResponse getResponse() {
        return response;
    }

}
