/*
 * Holds one clinic's details from the server: the clinic itself, cover and logo images, opening
 * hours and staff list, plus a status text and message. Gson fills every field from the JSON key
 * in its annotation. There are no setters, so a parsed instance is only read.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.ClinicHours;
import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.Image;
import alb.ionian.dentem.models.v2.User;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class ClinicResponse implements Serializable {
    @SerializedName("response")
    private String response;
    @SerializedName("message")
    private String message;
    @SerializedName("clinic")
    private Clinic clinic;
    @SerializedName("cover")
    private Image cover;
    @SerializedName("logo")
    private Image logo;
    /**
     * Null, not empty, when the clinic_hours key is absent; callers iterating it need to check.
     */
    @SerializedName("clinic_hours")
    private ArrayList<ClinicHours> clinicHours;
    @SerializedName("staff")
    private ArrayList<User> staff;

    /**
     * True only for the exact text "Success"; any other status, including a different letter case,
     * counts as failure.
     */
    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public String getMessage() {
        return message;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public Image getCover() {
        return cover;
    }

    public Image getLogo() {
        return logo;
    }

    public ArrayList<ClinicHours> getClinicHours() {
        return clinicHours;
    }

    public ArrayList<User> getStaff() {
        return staff;
    }
}
