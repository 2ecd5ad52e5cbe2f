/*
 * Wraps a single-user reply given at construction and exposes it through getResponse without any
 * setter.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.UserResponse;

public class UserEvent {
    private UserResponse response;

    public UserEvent(UserResponse userResponse) {
        this.response = userResponse;
    }

    public UserResponse getResponse() {
        return response;
    }

}
