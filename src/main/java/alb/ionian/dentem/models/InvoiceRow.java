package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One row of an invoice: either a catalogue service (serviceId, treatmentId "0") or a treatment /
 * procedure code (treatmentId). Rows are equal when all their values are equal, so a rebuilt row
 * removes its twin from a selection list. Sent to the server as JSON inside invoice_rows.
 */
public class InvoiceRow implements Serializable {

    @SerializedName("service_id")
    private String serviceId;
    @SerializedName("treatment_id")
    private String treatmentId;
    @SerializedName("price")
    private String price;
    @SerializedName("currency")
    private String currency;
    @SerializedName("quantity")
    private String quantity;
    @SerializedName("tooth")
    private String tooth;

    public InvoiceRow(String serviceId, String treatmentId, String price, String currency, String quantity, String tooth) {
        this.serviceId = serviceId;
        this.treatmentId = treatmentId;
        this.price = price;
        this.currency = currency;
        this.quantity = quantity;
        this.tooth = tooth;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getTreatmentId() {
        return treatmentId;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getTooth() {
        return tooth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof InvoiceRow)) return false;
        InvoiceRow row = (InvoiceRow) o;
        return eq(serviceId, row.serviceId) && eq(treatmentId, row.treatmentId) && eq(price, row.price)
                && eq(currency, row.currency) && eq(quantity, row.quantity) && eq(tooth, row.tooth);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{serviceId, treatmentId, price, currency, quantity, tooth});
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
