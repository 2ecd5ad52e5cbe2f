/*
 * Holds one page of DxVision predictions, read from the predictions key into a
 * PredictionsPagination, with the status text and status code kept as strings.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.PredictionsPagination;

import com.google.gson.annotations.SerializedName;

public class DxVisionPredictionsResponse {
    @SerializedName("response")
    private String response;
    /**
     * Kept as a String, so comparing it to a number needs parsing.
     */
    @SerializedName("status_code")
    private String statusCode;
    @SerializedName("predictions")
    private PredictionsPagination pagination;

    public String getResponse() {
        return response;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public PredictionsPagination getPagination() {
        return pagination;
    }
}
