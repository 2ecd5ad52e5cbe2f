package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * ClinicHoursRequest is an entity that contains information related to the opening hours of the
 * user's clinic.
 *
 * @see ClinicHours
 */
public class ClinicHoursRequest implements Serializable{
    /**
     * Holds the "clinic_hours" JSON array. It is null until set or deserialized, so check it
     * before iterating.
     */
    @SerializedName("clinic_hours")
    private ClinicHours[] clinicHours;

    public ClinicHours[] getClinicHours() {
        return clinicHours;
    }

    public void setClinicHours(ClinicHours[] clinicHours) {
        this.clinicHours = clinicHours;
    }
}
