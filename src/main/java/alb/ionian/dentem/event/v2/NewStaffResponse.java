package alb.ionian.dentem.event.v2;

import com.google.gson.annotations.SerializedName;

/**
 * The reply to adding a staff member: response, message and the new member's user_id.
 */
public class NewStaffResponse {

    @SerializedName("response")
    private String response;
    @SerializedName("message")
    private String message;
    @SerializedName("user_id")
    private String userId;

    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public String getMessage() {
        return message;
    }

    public String getUserId() {
        return userId;
    }
}
