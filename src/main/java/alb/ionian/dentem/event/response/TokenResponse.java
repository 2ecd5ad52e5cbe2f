/*
 * Holds the refreshed token and its status text; TokenUpdateCommunicator uses only getToken and
 * decides by HTTP status.
 */
package alb.ionian.dentem.event.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class TokenResponse implements Serializable {
    @SerializedName("response")
    private String response;
    @SerializedName("token")
    private String token;

    public boolean isSuccessful() {
        return response.equals("Success");
    }

    public String getToken() {
        return token;
    }
}
