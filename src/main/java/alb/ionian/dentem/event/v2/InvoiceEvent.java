/*
 * Holds an invoices reply, despite the singular class name, fixed at construction and returned by
 * getResponse.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.InvoicesResponse;

public class InvoiceEvent {
    private InvoicesResponse response;

    public InvoiceEvent(InvoicesResponse serverResponse) {
        this.response = serverResponse;
    }

    public InvoicesResponse getResponse() {
        return response;
    }

}
