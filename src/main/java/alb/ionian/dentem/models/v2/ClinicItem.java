/*
 * A lighter clinic record for lists. It carries identity, contacts, the paid value, coordinates,
 * and the logo and cover as plain strings rather than Image objects. Gson fills it and callers
 * only read it.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ClinicItem implements Serializable {

    public String getClinicId() {
        return clinicId;
    }

    @SerializedName("clinic_id")
    private String clinicId;

    public String getClinicName() {
        return clinicName;
    }

    @SerializedName("clinic_name")
    private String clinicName;

    public String getCel() {
        return cel;
    }

    @SerializedName("cel")
    private String cel;

    public String getEmail() {
        return email;
    }

    @SerializedName("email")
    private String email;

    public int getPaid() {
        return paid;
    }

    @SerializedName("paid")
    private int paid;

    /**
     * Latitude and longitude are boxed, so a missing coordinate yields null rather than 0.0.
     */
    public Double getLatitude() {
        return latitude;
    }

    @SerializedName("latitude")
    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    @SerializedName("longitude")
    private Double longitude;

    /**
     * Unlike Clinic.getLogo, which returns an Image, this returns the raw string from the "logo"
     * key.
     */
    public String getLogo() {
        return logo;
    }

    @SerializedName("logo")
    private String logo;

    public String getCover() {
        return cover;
    }

    @SerializedName("cover")
    private String cover;

}
