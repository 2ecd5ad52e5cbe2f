package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The parsed form of a DxPredictions "prediction" JSON string: {"predictions":[...]}.
 */
public class PredictionsArray implements Serializable {

    @SerializedName("predictions")
    private ArrayList<Predictions> predictions;

    public ArrayList<Predictions> getPredictions() {
        return predictions;
    }
}
