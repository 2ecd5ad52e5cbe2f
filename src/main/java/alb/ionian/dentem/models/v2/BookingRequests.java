/*
 * Read-only view of one booking request as delivered in JSON. Gson fills the ten string fields
 * from their keys, and callers read them through getters because there are no setters or
 * constructor. Dates and status are plain strings and are left unparsed. Unlike most models
 * alongside it, it is not Serializable.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

public class BookingRequests {

    @SerializedName("request_id")
    private String requestId;

    /**
     * Start and end dates are separate strings, and nothing here checks that the end follows the
     * start.
     */
    @SerializedName("start_date")
    private String startDate;

    @SerializedName("end_date")
    private String endDate;

    @SerializedName("clinic_id")
    private String clinicId;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("status")
    private String status;

    @SerializedName("request_date")
    private String requestDate;

    @SerializedName("name")
    private String name;

    @SerializedName("surname")
    private String surname;

    @SerializedName("description")
    private String description;

    public String getRequestId() {
        return requestId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getClinicId() {
        return clinicId;
    }

    public String getUserId() {
        return userId;
    }

    public String getStatus() {
        return status;
    }

    public String getRequestDate() {
        return requestDate;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    public String getDescription() {
        return description;
    }
}
