/*
 * Holds the patients and staff lists with status text and message. Each list is filled only from
 * its own key and stays null when that key is absent.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.v2.User;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class UsersResponse implements Serializable {
    @SerializedName("response")
    private String response;
    @SerializedName("message")
    private String message;
    @SerializedName("patients")
    private ArrayList<User> patients;
    @SerializedName("staff")
    private ArrayList<User> staff;

    public ArrayList<User> getStaff() {
        return staff;
    }

    public ArrayList<User> getPatients() {
        return patients;
    }

    /**
     * Any text other than exactly "Success" counts as failure.
     */
    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public String getMessage() {
        return message;
    }
}
