/*
 * One callback, invoiceCreated, that hands over a list of InvoiceRow objects.
 */
package alb.ionian.dentem.interfaces;

import alb.ionian.dentem.models.InvoiceRow;

import java.util.ArrayList;

public interface InvoiceCreatedInterface {

    void invoiceCreated(ArrayList<InvoiceRow> invoiceRows);
}
