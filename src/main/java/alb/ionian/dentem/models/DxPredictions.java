/*
 * Carries one prediction record's id, file name, prediction text and user id under the JSON keys
 * Gson reads and writes. A parsed PredictionsArray is held alongside them and set on its own,
 * apart from the raw prediction string.
 */
package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * DxPredictions is a simplified Prediction Model that is used to send requests from the user to the
 * Database
 *
 * @see Predictions
 */
public class DxPredictions implements Serializable {

    @SerializedName("prediction_id")
    private String predictionId;
    @SerializedName("filename")
    private String filename;
    @SerializedName("prediction")
    private String prediction;
    @SerializedName("user_id")
    private String userId;


    /**
     * Has no SerializedName, so under Gson's default naming the key is the field name itself;
     * nothing here keeps it in step with the prediction string.
     */
    private PredictionsArray predictions;

    public void setPredictions(PredictionsArray predictions) {
        this.predictions = predictions;
    }

    public PredictionsArray getPredictions() {
        return predictions;
    }

    public String getPredictionId() {
        return predictionId;
    }

    public String getFilename() {
        return filename;
    }

    public String getPrediction() {
        return prediction;
    }

    public String getUserId() {
        return userId;
    }

    public void setPredictionId(String predictionId) {
        this.predictionId = predictionId;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public void setPrediction(String prediction) {
        this.prediction = prediction;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
