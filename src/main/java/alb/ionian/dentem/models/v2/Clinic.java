/*
 * Describes one clinic as sent in JSON, including its images, staff, opening hours and module
 * values, for Gson to fill field by field. Most values are read-only. Only state, logo, cover,
 * clinic hours and consent form have setters, so these can be replaced after parsing. Gson builds
 * the nested Image, User and ClinicHours objects from the matching JSON objects and arrays. When a
 * key is absent, an int field defaults to 0 and an object field to null.
 */
package alb.ionian.dentem.models.v2;

import alb.ionian.dentem.models.ClinicHours;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Clinic implements Serializable {

    public String getRegistered() {
        return registered;
    }

    @SerializedName("registered")
    private String registered;

    /**
     * Returns the list itself, not a copy, so a caller that adds or removes images changes this
     * clinic's gallery.
     */
    public ArrayList<Image> getGalleryList() {
        return galleryList;
    }

    @SerializedName("gallery")
    private ArrayList<Image> galleryList;

    public String getClinicId() {
        return clinicId;
    }

    @SerializedName("clinic_id")
    private String clinicId;

    public String getCel() {
        return cel;
    }

    @SerializedName("cel")
    private String cel;

    public String getEmail() {
        return email;
    }

    @SerializedName("email")
    private String email;

    /**
     * An int read from "paid"; a missing key reads as 0.
     */
    public int getPaid() {
        return paid;
    }

    @SerializedName("paid")
    private int paid;

    public Image getLogo() {
        return logo;
    }

    @SerializedName("logo")
    private Image logo;

    public Image getCover() {
        return cover;
    }

    @SerializedName("cover")
    private Image cover;

    public String getClinicName() {
        return clinicName;
    }

    @SerializedName("clinic_name")
    private String clinicName;

    public String getState() {
        return state;
    }

    @SerializedName("state")
    private String state;

    public String getCity() {
        return city;
    }

    @SerializedName("city")
    private String city;

    public String getAddress() {
        return address;
    }

    /**
     * The JSON key is spelled "adress" here, and this annotation, not the field name, decides
     * which key fills address.
     */
    @SerializedName("adress")
    private String address;

    /**
     * Uses a boxed Double, so an absent coordinate stays null, and unboxing it into a primitive
     * double throws NullPointerException.
     */
    public Double getLatitude() {
        return latitude;
    }

    @SerializedName("latitude")
    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    @SerializedName("longitude")
    private Double longitude;

    /**
     * State is the only text field with a setter, so code can overwrite it after parsing.
     */
    public void setState(String state) {
        this.state = state;
    }

    public int getShown() {
        return shown;
    }

    @SerializedName("shown")
    private int shown;

    public int getLicencesNumber() {
        return licencesNumber;
    }

    @SerializedName("nr_licence")
    private int licencesNumber;

    public String getExpiryDate() {
        return expiryDate;
    }

    @SerializedName("expires")
    private String expiryDate;


    public String getStatus() {
        return status;
    }

    @SerializedName("status")
    private String status;

    public String getPlan() {
        return plan;
    }

    @SerializedName("plan")
    private String plan;

    public String getLogoImgRef() {
        return logoImgRef;
    }

    @SerializedName("logoimgref")
    private String logoImgRef;

    /**
     * The finance, surgery and ortodoncy values are ints read from their own keys, and this class
     * stores only the number.
     */
    public int getFinanceModule() {
        return financeModule;
    }

    @SerializedName("finance")
    private int financeModule;

    public int getSurgeryModule() {
        return surgeryModule;
    }

    @SerializedName("surgery")
    private int surgeryModule;

    public int getOrtodoncyModule() {
        return ortodoncyModule;
    }

    @SerializedName("ortodoncy")
    private int ortodoncyModule;

    public String getClinicDescription() {
        return clinicDescription;
    }

    @SerializedName("clinic_description")
    private String clinicDescription;

    public String getAgendaType() {
        return agendaType;
    }

    @SerializedName("agendatype")
    private String agendaType;

    /**
     * Counter and index score are kept as strings, so numeric use requires parsing by the caller.
     */
    public String getCounter() {
        return counter;
    }

    @SerializedName("counter")
    private String counter;

    public String getIndexScore() {
        return indexScore;
    }

    @SerializedName("index_score")
    private String indexScore;

    public ArrayList<User> getStaffList() {
        return staffList;
    }

    @SerializedName("staff")
    private ArrayList<User> staffList;

    public ArrayList<ClinicHours> getClinicHours() {
        return clinicHours;
    }

    /**
     * Filled from the key "clinichours". PublicClinic reads its hours list from "clinic_hours", so
     * the same payload does not fill both classes alike.
     */
    @SerializedName("clinichours")
    private ArrayList<ClinicHours> clinicHours;

    public void setLogo(Image logo) {
        this.logo = logo;
    }

    public void setCover(Image cover) {
        this.cover = cover;
    }

    public void setClinicHours(ArrayList<ClinicHours> clinicHours) {
        this.clinicHours = clinicHours;
    }

    public int getConsentForm() {
        return consentForm;
    }

    @SerializedName("consent_form")
    private int consentForm;

    public void setConsentForm(int consentForm) {
        this.consentForm = consentForm;
    }
}
