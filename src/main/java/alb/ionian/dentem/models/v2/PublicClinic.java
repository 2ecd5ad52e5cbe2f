/*
 * Carries a clinic's public profile together with the reply's status code and response text, so
 * one Gson parse yields both the outcome and the clinic data. Its fields largely mirror Clinic,
 * but it is not Serializable, has no consent form, and reads description and opening hours from
 * different keys. Only logo, cover and clinic hours have setters. Absent int keys read as 0 and
 * absent object keys as null.
 */
package alb.ionian.dentem.models.v2;

import alb.ionian.dentem.models.ClinicHours;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PublicClinic {

    /**
     * Unlike ClinicsResponse, this class offers no success check, so callers compare the returned
     * code themselves.
     */
    public int getStatusCode() {
        return statusCode;
    }

    @SerializedName("status_code")
    private int statusCode;

    public String getResponse() {
        return response;
    }

    @SerializedName("response")
    private String response;

    public String getRegistered() {
        return registered;
    }

    @SerializedName("registered")
    private String registered;

    /**
     * The gallery list is returned as is, so changes made by a caller alter this object.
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
     * Filled from the key "adress" as spelled in the annotation; changing that string changes
     * which key Gson reads.
     */
    @SerializedName("adress")
    private String address;

    /**
     * Boxed coordinates stay null when absent, and unboxing a null throws NullPointerException.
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

    public int getShown() {
        return shown;
    }

    @SerializedName("shown")
    private int shown;

    public int getLicencesNumber() {
        return licencesNumber;
    }

    /**
     * The number read from "nr_licence", which defaults to 0 when the key is missing.
     */
    @SerializedName("nr_licence")
    private int licencesNumber;

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * The expiry date stays unparsed text, so comparing it with a date needs parsing by the
     * caller.
     */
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

    /**
     * Reads the key "description", whereas Clinic reads "clinic_description" for the same getter
     * name.
     */
    @SerializedName("description")
    private String clinicDescription;

    public String getAgendaType() {
        return agendaType;
    }

    @SerializedName("agendatype")
    private String agendaType;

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

    /**
     * Gson builds each staff entry as a User. A missing "staff" key leaves the list null, not
     * empty.
     */
    @SerializedName("staff")
    private ArrayList<User> staffList;

    public ArrayList<ClinicHours> getClinicHours() {
        return clinicHours;
    }

    /**
     * Uses "clinic_hours", whereas Clinic uses "clinichours".
     */
    @SerializedName("clinic_hours")
    private ArrayList<ClinicHours> clinicHours;

    public void setLogo(Image logo) {
        this.logo = logo;
    }

    public void setCover(Image cover) {
        this.cover = cover;
    }

    /**
     * Stores the given list reference rather than copying its entries.
     */
    public void setClinicHours(ArrayList<ClinicHours> clinicHours) {
        this.clinicHours = clinicHours;
    }

}
