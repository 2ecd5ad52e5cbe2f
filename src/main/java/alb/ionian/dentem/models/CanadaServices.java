package alb.ionian.dentem.models;

/**
 * One display row of the Canada/US procedure list ("code - name" or a category title) with the
 * price and currency the clinic set for it, if any.
 */
public class CanadaServices {

    private String serviceName;
    private String price;
    private String currency;

    public CanadaServices(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
