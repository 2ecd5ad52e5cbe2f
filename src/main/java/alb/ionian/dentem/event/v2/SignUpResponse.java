/*
 * Sign-up reply that Gson fills from the annotated JSON keys: a status code, a message, the user
 * and a token. Only statusCode is private; the other fields are public, so they can be changed
 * directly as well as read through the getters.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.models.v2.User;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SignUpResponse implements Serializable {

    /**
     * Boxed Integer, so it is null rather than zero when the key is absent.
     */
    @SerializedName("status_code")
    private Integer statusCode;

    @SerializedName("response")
    public String response;

    @SerializedName("user")
    public User user;

    @SerializedName("token")
    public String token;

    public User getUser() {
        return user;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getResponse() {
        return response;
    }

    public String getToken() {
        return token;
    }
}
