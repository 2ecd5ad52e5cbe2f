/*
 * Represents one treatment entry, read from JSON or built in code. Times, date, doctor, service,
 * price and patient fields are plain strings, each with a getter and a setter. All values are
 * stored unparsed, so the caller must convert price, dates and times. Missing keys leave fields
 * null. It overlaps with Archived, but it uses "tooth" rather than "teeth" and adds start and end
 * times.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Treatment implements Serializable {

    public String getTreatmentName() {
        return treatmentName;
    }

    public void setTreatmentName(String treatmentName) {
        this.treatmentName = treatmentName;
    }

    private String treatmentName;

    @SerializedName("treatment_id")
    private String treatmentId;

    /**
     * Start and end time are separate strings, and nothing ties them to each other or to
     * treatmentDate.
     */
    @SerializedName("start_time")
    private String startTime;

    @SerializedName("end_time")
    private String endTime;

    @SerializedName("treatment_date")
    private String treatmentDate;

    @SerializedName("doctor")
    private String doctor;

    /**
     * The field is snake-case, but its accessors are getServiceCode and setServiceCode.
     */
    @SerializedName("service_code")
    private String service_code;

    /**
     * The accessors keep the underscore here: getService_type and setService_type.
     */
    @SerializedName("service_type")
    private String service_type;

    @SerializedName("currency")
    private String currency;

    /**
     * Price and currency are separate strings, and the caller must pair them.
     */
    @SerializedName("price")
    private String price;

    @SerializedName("user_id")
    private String user_id;

    @SerializedName("service_id")
    private String serviceId;

    @SerializedName("type")
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * setClinic_id pairs with getClinic_id, while service_type_id is set by setService_type_id but
     * read by getServiceTypeId.
     */
    public void setClinic_id(String clinic_id) {
        this.clinic_id = clinic_id;
    }

    public void setService_type_id(String service_type_id) {
        this.service_type_id = service_type_id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTooth(String tooth) {
        this.tooth = tooth;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    @SerializedName("clinic_id")
    private String clinic_id;

    @SerializedName("service_type_id")
    private String service_type_id;

    @SerializedName("name")
    private String name;

    /**
     * A single string from "tooth"; Archived holds its comparable value under "teeth".
     */
    @SerializedName("tooth")
    private String tooth;

    @SerializedName("surname")
    private String surname;

    public String getTreatmentId() {
        return treatmentId;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getTreatmentDate() {
        return treatmentDate;
    }

    public String getDoctor() {
        return doctor;
    }

    public String getServiceCode() {
        return service_code;
    }

    public String getService_type(){
        return service_type;
    }

    public void setTreatmentId(String treatmentId) {
        this.treatmentId = treatmentId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setTreatmentDate(String treatmentDate) {
        this.treatmentDate = treatmentDate;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public void setServiceCode(String service_code) {
        this.service_code = service_code;
    }

    public void setService_type(String service_type) {
        this.service_type = service_type;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Stores whatever text is given, with no check on format or currency.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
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

    public String getClinic_id() {
        return clinic_id;
    }

    public String getServiceTypeId() {
        return service_type_id;
    }

    public String getName() {
        return name;
    }

    public String getTooth() {
        return tooth;
    }

    public String getSurname() {
        return surname;
    }
}
