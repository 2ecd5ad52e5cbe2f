package alb.ionian.dentem.event.response;

/**
 * An error message built on the device; never parsed from JSON.
 */
public class ErrorResponse {

    private String message;

    public ErrorResponse(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
