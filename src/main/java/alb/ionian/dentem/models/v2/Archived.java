/*
 * Maps one archived visit record from JSON onto string fields, one per key, and lets callers read
 * or replace each value. Every field, including price, dates and ids, keeps the raw text the JSON
 * carried, and nothing is parsed, checked or converted here. A key missing from the JSON leaves
 * its field null. Because it implements Serializable, whole instances can be passed where Java
 * serialization is used.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Archived implements Serializable {

    @SerializedName("visit_id")
    private String visitId;

    /**
     * The field keeps its snake-case name while its accessors are getVisitDate and setVisitDate.
     * Only the annotation decides which JSON key fills it.
     */
    @SerializedName("visit_date")
    private String visit_date;

    @SerializedName("treatment_date")
    private String treatmentDate;

    @SerializedName("doctor")
    private String doctor;

    @SerializedName("service_code")
    private String serviceCode;

    @SerializedName("service_type")
    private String serviceType;

    @SerializedName("currency")
    private String currency;

    /**
     * Held as text next to currency, so any arithmetic needs the caller to parse it first. A
     * non-numeric value from the server arrives unchanged.
     */
    @SerializedName("price")
    private String price;

    /**
     * Unlike most fields here, its accessors keep the underscore: getUser_id and setUser_id.
     */
    @SerializedName("user_id")
    private String user_id;

    @SerializedName("service_id")
    private String serviceId;

    @SerializedName("service_type_id")
    private String serviceTypeId;

    @SerializedName("name")
    private String name;

    /**
     * Kept as one string; this class does not split it into separate teeth.
     */
    @SerializedName("teeth")
    private String teeth;

    @SerializedName("surname")
    private String surname;

    @SerializedName("description")
    private String description;

    @SerializedName("treatment")
    private String treatment;

    /**
     * Like the other accessors, getType returns the value Gson set or whatever setType stored
     * last.
     */
    public String getType() {
        return type;
    }

    @SerializedName("type")
    private String type;


    public String getVisitId() {
        return visitId;
    }

    public String getVisitDate() {
        return visit_date;
    }

    public String getTreatmentDate() {
        return treatmentDate;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceType() {
        return serviceType;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    public String getName() {
        return name;
    }

    public String getTeeth() {
        return teeth;
    }

    public String getSurname() {
        return surname;
    }

    public String getDescription() {
        return description;
    }

    public String getTreatment() {
        return treatment;
    }

    /**
     * Setters overwrite the field without any check, so null or empty strings are accepted and
     * replace what deserialization filled in.
     */
    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public void setVisitDate(String visit_date) {
        this.visit_date = visit_date;
    }

    public void setTreatmentDate(String treatmentDate) {
        this.treatmentDate = treatmentDate;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setServiceTypeId(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTeeth(String teeth) {
        this.teeth = teeth;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    public void setType(String type) {
        this.type = type;
    }
}
