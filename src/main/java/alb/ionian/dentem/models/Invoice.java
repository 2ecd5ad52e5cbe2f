/*
 * Gson maps the server's invoice JSON onto these fields, and the constructor builds the same shape
 * on the device. Being Serializable, an Invoice can travel in an Intent or a Bundle. No field
 * except paid has a setter.
 */
package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An invoice, or a pre-bill when preventive is "1". paid is "1" once paid. date is
 * "yyyy-MM-dd HH:mm:ss"; total is the integer sum of the rows as text.
 */
public class Invoice implements Serializable {

    @SerializedName("invoice_id")
    private String invoiceId;
    @SerializedName("date")
    private String date;
    @SerializedName("total")
    private String total;
    /**
     * A flag kept as text, where "1" marks a pre-bill.
     */
    @SerializedName("preventive")
    private String preventive;
    @SerializedName("invoice_number")
    private String invoiceNumber;
    /**
     * Also text, "1" once paid; setPaid is the only way to change it after construction.
     */
    @SerializedName("paid")
    private String paid;
    @SerializedName("invoice_rows")
    private ArrayList<InvoiceRow> invoiceRows;

    /**
     * The row list is stored by reference, so later changes to the caller's list show up here.
     */
    public Invoice(String invoiceId, String date, String total, String preventive, String invoiceNumber,
                   String paid, ArrayList<InvoiceRow> invoiceRows) {
        this.invoiceId = invoiceId;
        this.date = date;
        this.total = total;
        this.preventive = preventive;
        this.invoiceNumber = invoiceNumber;
        this.paid = paid;
        this.invoiceRows = invoiceRows;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getDate() {
        return date;
    }

    public String getTotal() {
        return total;
    }

    public String getPreventive() {
        return preventive;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getPaid() {
        return paid;
    }

    public void setPaid(String paid) {
        this.paid = paid;
    }

    public ArrayList<InvoiceRow> getInvoiceRows() {
        return invoiceRows;
    }
}
