/*
 * Wraps a clinic-list reply: Gson parses the status code, a response string and the list of
 * ClinicItem entries.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ClinicsResponse implements Serializable {

    @SerializedName("status_code")
    private int statusCode;

    public String getResponse() {
        return response;
    }

    @SerializedName("response")
    private String response;

    /**
     * Only exactly 200 counts as success. A missing "status_code" leaves 0, which reads as
     * failure.
     */
    public boolean isSuccessful(){
        return statusCode == 200;
    }

    public ArrayList<ClinicItem> getClinics() {
        return clinics;
    }

    @SerializedName("clinics")
    private ArrayList<ClinicItem> clinics;

}
