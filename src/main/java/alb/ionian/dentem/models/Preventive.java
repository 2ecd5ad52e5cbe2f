package alb.ionian.dentem.models;

import java.io.Serializable;

/**
 * One line of the invoice / pre-bill table and PDF. The total is price times quantity.
 */
public class Preventive implements Serializable {

    private String service;
    private String price;
    private String quantity;
    private String currency;
    private String tooth;

    public Preventive(String service, String price, String quantity, String currency, String tooth) {
        this.service = service;
        this.price = price;
        this.quantity = quantity;
        this.currency = currency;
        this.tooth = tooth;
    }

    public String getService() {
        return service;
    }

    public String getPrice() {
        return price;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getCurrency() {
        return currency;
    }

    public String getTooth() {
        return tooth;
    }

    /** Price times quantity; "" when either is not a number. */
    public String getTotal() {
        try {
            return new java.math.BigDecimal(price).multiply(new java.math.BigDecimal(quantity)).stripTrailingZeros().toPlainString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
