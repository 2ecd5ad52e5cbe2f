/*
 * Holds the invoice list under the invoices key plus status text and status code, both strings,
 * with no success helper; callers compare the response text themselves.
 */
package alb.ionian.dentem.event.response;

import alb.ionian.dentem.models.Invoice;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class InvoicesResponse {
    @SerializedName("response")
    private String response;
    @SerializedName("status_code")
    private String statusCode;
    @SerializedName("invoices")
    private ArrayList<Invoice> invoices;

    public String getResponse() {
        return response;
    }

    public ArrayList<Invoice> getInvoices() {
        return invoices;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
