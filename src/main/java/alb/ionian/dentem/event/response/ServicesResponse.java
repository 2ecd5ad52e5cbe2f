/*
 * Holds the server's services result with status text and message.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.v2.Service;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServicesResponse implements Serializable {
    @SerializedName("response")
    private String response;

    @SerializedName("message")
    private String message;

    /**
     * The services key maps to a single Service object, not a list, and the field is
     * package-private.
     */
    @SerializedName("services")
    Service serviceTypes;

    /**
     * Only the exact text "Success" is treated as success.
     */
    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }

    public Service getServiceTypes() {
        return serviceTypes;
    }
}
