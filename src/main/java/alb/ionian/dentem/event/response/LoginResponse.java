/*
 * Holds what the server returns after sign-in: status text, numeric status code, message, the
 * signed-in user, token, clinic, staff list and the staff_of record. Gson fills every field, and
 * the class is Serializable so the whole result can be passed between components.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.v2.Clinic;
import alb.ionian.dentem.models.v2.StaffOf;
import alb.ionian.dentem.models.v2.User;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class LoginResponse implements Serializable {

    @SerializedName("response")
    private String response;
    /**
     * A boxed Integer, so it stays null when status_code is absent, and unboxing it then throws.
     */
    @SerializedName("status_code")
    private Integer statusCode;
    @SerializedName("message")
    private String message;
    @SerializedName("user")
    private User user;
    @SerializedName("token")
    private String token;
    @SerializedName("clinic")
    private Clinic clinic;
    @SerializedName("staff")
    private ArrayList<User> staff;
    @SerializedName("staff_of")
    private StaffOf staffOf;

    public String getToken() {
        return token;
    }

    public User getUser() {
        return user;
    }

    public Clinic getClinic() {
        return clinic;
    }

    /**
     * Exact, case-sensitive comparison with "Success"; getResponse exposes the raw text for other
     * checks.
     */
    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public String getMessage() {
        return message;
    }

    public ArrayList<User> getStaff() {
        return staff;
    }

    public StaffOf getStaffOf() {
        return staffOf;
    }

    public String getResponse() {
        return response;
    }

    public Integer getStatusCode() {
        return statusCode;
    }
}
