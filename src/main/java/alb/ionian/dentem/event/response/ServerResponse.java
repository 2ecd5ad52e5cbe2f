/*
 * Gson fills the three fields from the server's JSON by their serialized names; with no
 * constructor arguments or setters, the values come only from parsing.
 */
package alb.ionian.dentem.event.response;

import com.google.gson.annotations.SerializedName;

/**
 * The server's generic reply: response ("Success" on success), message and status_code.
 */
public class ServerResponse {

    @SerializedName("response")
    private String response;
    @SerializedName("message")
    private String message;
    @SerializedName("status_code")
    private String statusCode;

    public boolean isSuccessful() {
        // An exact, case-sensitive match, so "success" or "OK" gives false.
        return response.equals("Success");
    }

    public String getMessage() {
        return message;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
