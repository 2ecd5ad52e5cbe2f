/*
 * Holds the parsed discovery payload. Gson fills the clinic, favourite-clinic, logo and cover
 * lists and the error and response strings from their JSON keys, and callers read them back
 * through getters. There are no setters, so only deserialization sets these fields.
 */
package alb.ionian.dentem.models.discovery;

import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.Image;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Clinics implements Serializable {

    public ArrayList<Clinic> getDiscoveryClinics() {
        return discoveryClinics;
    }

    /**
     * Stays null when the JSON has no "clinics" key.
     */
    @SerializedName("clinics")
    ArrayList<Clinic> discoveryClinics;

    @SerializedName("favclinics")
    ArrayList<Clinic> favClinics;

    public ArrayList<Image> getLogosArrayList() {
        return logosArrayList;
    }

    @SerializedName("logos")
    ArrayList<Image> logosArrayList;

    public ArrayList<Image> getCoverArrayList() {
        return coverArrayList;
    }

    @SerializedName("cover")
    ArrayList<Image> coverArrayList;

    /**
     * Returns 0 whatever the payload held, because no field backs it.
     */
    public int getErrorCode() {
        return 0;
    }


    public String getErrorMessage() {
        return errorMessage;
    }

    @SerializedName("error")
    private String errorMessage;

    public String getResponse() {
        return response;
    }

    @SerializedName("response")
    private String response;

    public ArrayList<Clinic> getFavClinics() {
        return favClinics;
    }

}
