/*
 * Holds a services reply given at construction and returned unchanged by getResponse; the object
 * has no setter.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.ServicesResponse;

public class ServicesEvent {
    private ServicesResponse response;

    public ServicesEvent(ServicesResponse serverResponse) {
        this.response = serverResponse;
    }

    public ServicesResponse getResponse() {
        return response;
    }

}
