package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Predictions is a model that is received as a response by the Dx module is sent from the Database.
 * It is used to retrieve the information of an earlier prediction.
 */
public class Predictions implements Serializable {

    /**
     * This is a primitive int, so it reads 0 when the JSON omits it. Nothing here checks it
     * against the sizes of the three lists.
     */
    @SerializedName("num_detections")
    private int numDetections;
    @SerializedName("detection_boxes")
    private List<List<Double>> detectionBoxes;
    @SerializedName("detection_scores")
    private List<Double> detectionScores;
    @SerializedName("detection_classes")
    private List<Integer> detectionClasses;

    /**
     * There are no setters or constructor, so values arrive only through deserialization. An
     * absent list stays null.
     */
    public int getNumDetections() {
        return numDetections;
    }

    public List<List<Double>> getDetectionBoxes() {
        return detectionBoxes;
    }

    public List<Double> getDetectionScores() {
        return detectionScores;
    }

    public List<Integer> getDetectionClasses() {
        return detectionClasses;
    }
}
