/*
 * Holds a service price and currency as strings with the status text and code. Its fields are
 * package-private, so classes in this package can read them directly.
 */
package alb.ionian.dentem.event.response;

import com.google.gson.annotations.SerializedName;

public class ServicePriceResponse {
    @SerializedName("response")
    String response;
    @SerializedName("status_code")
    Integer statusCode;
    @SerializedName("price")
    String price;
    @SerializedName("currency")
    String currency;

    public String getResponse() {
        return response;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public String getPrice() {
        return price;
    }

    public String getCurrency() {
        return currency;
    }
}
