/*
 * Serializable wrapper for a sign-up reply from this package, set only at construction and read
 * through getResponse.
 */
package alb.ionian.dentem.event.v2;

import java.io.Serializable;

public class SignUpEvent implements Serializable {

    private SignUpResponse response;

    public SignUpEvent(SignUpResponse serverResponse) {
        this.response = serverResponse;
    }

    public SignUpResponse getResponse() {
        return response;
    }
}
