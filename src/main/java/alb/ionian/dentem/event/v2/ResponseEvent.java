package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.ServerResponse;

/**
 * Carries a ServerResponse, set only at construction and returned unchanged.
 */
public class ResponseEvent {
    private ServerResponse serverResponse;

    public ResponseEvent(ServerResponse serverResponse) {
        this.serverResponse = serverResponse;
    }

    public ServerResponse getServerResponse() {
        return serverResponse;
    }
}
