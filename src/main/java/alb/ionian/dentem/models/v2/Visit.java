/*
 * Gson-mapped record of one visit: every field is bound by @SerializedName to a fixed JSON key,
 * and the getters and setters pass values through unchanged with no parsing or checks. Being
 * Serializable, a whole Visit can be put into an Intent or Bundle as one extra. The diagnosis and
 * tooth accessors are aliases, so two setter names can write the same field and the last write
 * wins.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One visit of a patient's history as the server returns it, or as VisitActivity builds it.
 * description holds the diagnosis; teeth is a comma-joined list of FDI numbers. Values stay
 * unparsed strings; a null toothSurfaceM means the visit has no surface data.
 */
public class Visit implements Serializable {

    /**
     * The id stays a string like every other id here, so comparisons must use equals rather than
     * ==.
     */
    @SerializedName("visit_id")
    private String visitId;
    /**
     * The field name and the JSON key differ; Gson goes by the annotation, so renaming the field
     * is harmless but changing the key string would leave date null after parsing.
     */
    @SerializedName("visit_date")
    private String date;
    @SerializedName("description")
    private String description;
    @SerializedName("treatment")
    private String treatment;
    /**
     * Kept as one string such as "11,12"; splitting into single teeth is left to the caller.
     */
    @SerializedName("teeth")
    private String teeth;
    @SerializedName("service_id")
    private String serviceId;
    @SerializedName("service_type_id")
    private String serviceTypeId;
    @SerializedName("type")
    private String type;
    /**
     * Price and currency arrive as separate strings with no numeric check, so an empty or
     * non-numeric price passes through unchanged.
     */
    @SerializedName("price")
    private String price;
    @SerializedName("currency")
    private String currency;
    @SerializedName("name")
    private String name;
    @SerializedName("surname")
    private String surname;
    /**
     * The JSON key "doctor" is stored and exposed as the doctor's id.
     */
    @SerializedName("doctor")
    private String doctorId;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("clinic_id")
    private String clinicId;
    @SerializedName("start_time")
    private String startTime;
    @SerializedName("end_time")
    private String endTime;
    /**
     * The seven surface flags use one-letter JSON keys; Integer rather than int lets an absent key
     * stay null instead of becoming 0, so "no data" stays distinct from a zero flag.
     */
    @SerializedName("M")
    private Integer toothSurfaceM;
    @SerializedName("O")
    private Integer toothSurfaceO;
    @SerializedName("I")
    private Integer toothSurfaceI;
    @SerializedName("D")
    private Integer toothSurfaceD;
    @SerializedName("B")
    private Integer toothSurfaceB;
    @SerializedName("L")
    private Integer toothSurfaceL;
    @SerializedName("V")
    private Integer toothSurfaceV;

    public String getVisitId() {
        return visitId;
    }

    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTreatment() {
        return treatment;
    }

    public void setTreatment(String treatment) {
        this.treatment = treatment;
    }

    public String getTeeth() {
        return teeth;
    }

    public void setTeeth(String teeth) {
        this.teeth = teeth;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    public void setServiceTypeId(String serviceTypeId) {
        this.serviceTypeId = serviceTypeId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the boxed value; unboxing a null into an int throws NullPointerException, so callers
     * check for null before doing arithmetic or comparisons.
     */
    public Integer getToothSurfaceM() {
        return toothSurfaceM;
    }

    public void setToothSurfaceM(Integer toothSurfaceM) {
        this.toothSurfaceM = toothSurfaceM;
    }

    public Integer getToothSurfaceO() {
        return toothSurfaceO;
    }

    public void setToothSurfaceO(Integer toothSurfaceO) {
        this.toothSurfaceO = toothSurfaceO;
    }

    public Integer getToothSurfaceI() {
        return toothSurfaceI;
    }

    public void setToothSurfaceI(Integer toothSurfaceI) {
        this.toothSurfaceI = toothSurfaceI;
    }

    public Integer getToothSurfaceD() {
        return toothSurfaceD;
    }

    public void setToothSurfaceD(Integer toothSurfaceD) {
        this.toothSurfaceD = toothSurfaceD;
    }

    public Integer getToothSurfaceB() {
        return toothSurfaceB;
    }

    public void setToothSurfaceB(Integer toothSurfaceB) {
        this.toothSurfaceB = toothSurfaceB;
    }

    public Integer getToothSurfaceL() {
        return toothSurfaceL;
    }

    public void setToothSurfaceL(Integer toothSurfaceL) {
        this.toothSurfaceL = toothSurfaceL;
    }

    public Integer getToothSurfaceV() {
        return toothSurfaceV;
    }

    public void setToothSurfaceV(Integer toothSurfaceV) {
        this.toothSurfaceV = toothSurfaceV;
    }

    /** The diagnosis is the description the server keeps for the visit. */
    public String getVisitDiagnose() {
        return description;
    }

    /**
     * Writes description, so getDescription and getVisitDiagnose both return it afterwards, and a
     * later setDescription replaces it.
     */
    public void setDiagnosis(String diagnosis) {
        this.description = diagnosis;
    }

    /** The selected teeth, kept in the same field getTeeth reads. */
    public void setTooth(String tooth) {
        this.teeth = tooth;
    }
}
