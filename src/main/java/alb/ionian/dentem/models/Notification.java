package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

/**
 * The content of a reminder push message: the patient's full name and the appointment date.
 */
public class Notification {

    @SerializedName("fullName")
    private String fullName;
    @SerializedName("date")
    private String date;
}
