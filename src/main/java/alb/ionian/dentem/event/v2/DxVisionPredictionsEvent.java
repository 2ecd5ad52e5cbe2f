/*
 * Carries a DxVision predictions reply as one object; the reply is fixed at construction because
 * there is no setter, and getResponse returns it.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.DxVisionPredictionsResponse;

public class DxVisionPredictionsEvent {
    private DxVisionPredictionsResponse response;

    public DxVisionPredictionsEvent(DxVisionPredictionsResponse serverResponse) {
        this.response = serverResponse;
    }

    public DxVisionPredictionsResponse getResponse() {
        return response;
    }
}
