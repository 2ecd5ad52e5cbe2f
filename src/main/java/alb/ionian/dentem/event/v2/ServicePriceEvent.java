/*
 * Wraps a service-price reply fixed at construction and readable through getResponse; it has no
 * setter, unlike some sibling events.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.ServicePriceResponse;

public class ServicePriceEvent {
    private ServicePriceResponse response;

    public ServicePriceEvent(ServicePriceResponse serverResponse) {
        this.response = serverResponse;
    }

    public ServicePriceResponse getResponse() {
        return response;
    }

}
