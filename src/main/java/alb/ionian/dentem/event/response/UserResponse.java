/*
 * Holds one user record with status text and message. Both user and patient hold a User object,
 * each filled only when its own key is present.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.v2.User;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserResponse implements Serializable {
    @SerializedName("response")
    private String response;
    @SerializedName("message")
    private String message;
    @SerializedName("user")
    private User user;
    @SerializedName("patient")
    private User patient;

    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public String getMessage() {
        return message;
    }

    public User getUser() {
        return user;
    }

    public User getPatient() {
        return patient;
    }
}
