/*
 * Holds a single DxVision analysis result: the status fields, the list of predictions, the
 * prediction's id and a filename. Gson fills each field from its annotated key, and the getters
 * only read.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.Predictions;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class DxVisionResponse {
    @SerializedName("response")
    private String response;
    @SerializedName("status_code")
    private String statusCode;
    @SerializedName("predictions")
    private ArrayList<Predictions> predictions;
    /**
     * Returned as text even if the server sends a number.
     */
    @SerializedName("prediction_id")
    private String predictionId;
    @SerializedName("filename")
    private String filename;

    public ArrayList<Predictions> getPredictions() {
        return predictions;
    }

    public String getResponse() {
        return response;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public String getPredictionId() {
        return predictionId;
    }

    public String getFilename() {
        return filename;
    }
}
