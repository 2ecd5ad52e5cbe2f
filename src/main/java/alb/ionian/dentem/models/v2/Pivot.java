/*
 * Links a user to a clinic with a staff type and is filled by Gson. Only the staff type can be
 * changed afterwards.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Pivot implements Serializable {

    @SerializedName("clinic_id")
    private String clinicId;

    @SerializedName("user_id")
    private String userId;

    /**
     * The doubled parentheses only wrap the string constant, so the key is still "staff_type".
     */
    @SerializedName(("staff_type"))
    private String staffType;

    public String getClinicId() {
        return clinicId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStaffType() {
        return staffType;
    }

    public void setStaffType(String staffType) {
        this.staffType = staffType;
    }
}
