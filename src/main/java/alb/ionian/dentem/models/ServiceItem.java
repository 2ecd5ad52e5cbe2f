/*
 * A Gson-mapped catalogue entry that is also Serializable, so it can be passed between screens.
 * Every field has a getter and a setter, so the app can fill an item on the device as well as read
 * one from the server.
 */
package alb.ionian.dentem.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One service of the clinic's own catalogue. Canada/US clinics keep a price per procedure code in
 * serviceCode. Every value, price included, stays a string.
 */
public class ServiceItem implements Serializable {

    /**
     * Both ids stay strings, as the JSON sends them.
     */
    @SerializedName("service_id")
    private String serviceId;
    @SerializedName("clinic_id")
    private String clinicId;
    @SerializedName("service_name")
    private String name;
    /**
     * Kept as text rather than a number, so any arithmetic needs parsing first, and a malformed
     * price comes through unchanged.
     */
    @SerializedName("service_price")
    private String price;
    @SerializedName("service_currency")
    private String currency;
    @SerializedName("service_type_id")
    private String serviceTypeId;
    /**
     * For Canada/US clinics this ties the price to a procedure code from the bundled code lists.
     */
    @SerializedName("service_code")
    private String serviceCode;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    public void setServiceTypeId(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }
}
