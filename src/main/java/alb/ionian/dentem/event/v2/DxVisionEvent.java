/*
 * Holds a DxVision reply passed to the constructor and exposes it read-only through getResponse,
 * with no setter.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.DxVisionResponse;

public class DxVisionEvent {
    private DxVisionResponse response;

    public DxVisionEvent(DxVisionResponse serverResponse) {
        this.response = serverResponse;
    }

    public DxVisionResponse getResponse() {
        return response;
    }
}
