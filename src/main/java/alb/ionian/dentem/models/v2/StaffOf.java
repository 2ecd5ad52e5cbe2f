/*
 * Records a user's staff membership in a clinic, with shifts, staff type and admin value all kept
 * as strings. Gson fills it and every field has a setter. The fields are package-private, so
 * classes in the same package can reach them directly without the accessors.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

public class StaffOf {

    @SerializedName("shifts")
    String shifts;

    @SerializedName("user_id")
    String user_id;

    @SerializedName("clinic_id")
    String clinic_id;

    @SerializedName("staff_type")
    String staff_type;

    @SerializedName("admin")
    String admin;

    /**
     * Filled from the key "sfaffof_id" exactly as spelled here.
     */
    @SerializedName("sfaffof_id")
    String staffOfId;

    public String getStaffOfId() {
        return staffOfId;
    }

    public void setStaffOfId(String staffOfId) {
        this.staffOfId = staffOfId;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getClinic_id() {
        return clinic_id;
    }

    public void setClinic_id(String clinic_id) {
        this.clinic_id = clinic_id;
    }

    /**
     * Named getStaffType, though its setter is setStaff_type; both use staff_type.
     */
    public String getStaffType() {
        return staff_type;
    }

    public void setStaff_type(String staff_type) {
        this.staff_type = staff_type;
    }

    public String getAdmin() {
        return admin;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public String getShifts() {
        return shifts;
    }

    public void setShifts(String shifts) {
        this.shifts = shifts;
    }

}
