/*
 * Wraps an error reply given at construction and exposes it through getResponse; there is no way
 * to replace it.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.ErrorResponse;

public class ErrorEvent {
    private ErrorResponse response;

    public ErrorEvent(ErrorResponse serverResponse) {
        this.response = serverResponse;
    }

    public ErrorResponse getResponse() {
        return response;
    }

}
