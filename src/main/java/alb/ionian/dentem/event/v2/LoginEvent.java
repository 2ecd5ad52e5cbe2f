/*
 * Wraps a login reply passed to the constructor; getResponse returns it and nothing replaces it.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.LoginResponse;

public class LoginEvent {
    private LoginResponse response;

    public LoginEvent(LoginResponse serverResponse) {
        this.response = serverResponse;
    }

    public LoginResponse getResponse() {
        return response;
    }

}
