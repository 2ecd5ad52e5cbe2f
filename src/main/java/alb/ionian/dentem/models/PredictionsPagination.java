package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One page of DxVision predictions. A null or empty next_page_url means there is no further page.
 */
public class PredictionsPagination {

    @SerializedName("data")
    private ArrayList<DxPredictions> data;
    @SerializedName("next_page_url")
    private String nextPageUrl;

    public ArrayList<DxPredictions> getData() {
        return data;
    }

    public String getNextPageUrl() {
        return nextPageUrl;
    }
}
