/*
 * One Gson-mapped shape serves every kind of user the server returns, so most fields are empty for
 * a given user. Staff records fill pivot, and patient records fill the history, treatment,
 * archive, graph and anamnesis lists. Every field has a getter and a setter, so screens can edit a
 * User before sending it back. Being Serializable, a User can be put into an Intent or a Bundle.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import alb.ionian.dentem.models.anamnesis.Allergy;
import alb.ionian.dentem.models.anamnesis.Disease;
import alb.ionian.dentem.models.anamnesis.Surgery;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A user as the server returns it: staff member, patient or public user. Staff carry their
 * clinic role in pivot; patients carry their records in the lists.
 */
public class User implements Serializable {

    /**
     * The id arrives as a string, not a number.
     */
    @SerializedName("user_id")
    private String userId;
    @SerializedName("name")
    private String name;
    @SerializedName("surname")
    private String surname;
    @SerializedName("email")
    private String email;
    @SerializedName("birthday")
    private String birthday;
    @SerializedName("gender")
    private String gender;
    /**
     * The JSON key is cel while the Java field is called phone, so the annotation must be kept
     * when renaming.
     */
    @SerializedName("cel")
    private String phone;
    /**
     * Stored apart from the phone number.
     */
    @SerializedName("country_code")
    private String countryCode;
    /**
     * These flags are boxed Integers that are null when the JSON omits them, so unboxing one into
     * an int needs a null check first.
     */
    @SerializedName("smoker")
    private Integer smoker;
    @SerializedName("drinker")
    private Integer drinker;
    @SerializedName("pregnancy")
    private Integer pregnancy;
    /**
     * Part of the serialized form like every other field, so it travels with the object when the
     * object is put into an Intent.
     */
    @SerializedName("password")
    private String password;
    /**
     * Kept as text; the codes it holds come from the JSON.
     */
    @SerializedName("user_type")
    private String userType;
    @SerializedName("username")
    private String username;
    /**
     * Filled for staff with their clinic role; Gson leaves it null when the key is missing.
     */
    @SerializedName("pivot")
    private Pivot pivot;
    /**
     * These are social-login ids and photo links, and any of them is null when the JSON lacks it.
     */
    @SerializedName("facebook_id")
    private String facebookId;
    @SerializedName("facebook_photo")
    private String facebookPhoto;
    @SerializedName("google_id")
    private String googleId;
    @SerializedName("google_photo")
    private String googlePhoto;
    /**
     * Each patient record list stays null rather than empty when its key is absent, so callers
     * must check before iterating.
     */
    @SerializedName("history")
    private ArrayList<Visit> history;
    @SerializedName("treatment")
    private ArrayList<Treatment> treatment;
    @SerializedName("archive")
    private ArrayList<Archived> archive;
    /**
     * Images listed under the JSON key graphs.
     */
    @SerializedName("graphs")
    private ArrayList<Image> graphs;
    @SerializedName("allergies")
    private ArrayList<Allergy> allergies;
    @SerializedName("surgeries")
    private ArrayList<Surgery> surgeries;
    /**
     * Disease is Serializable, but serializing a User also needs every other nested type here to
     * be Serializable whenever its field is non-null.
     */
    @SerializedName("diseases")
    private ArrayList<Disease> diseases;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public Integer getSmoker() {
        return smoker;
    }

    public void setSmoker(Integer smoker) {
        this.smoker = smoker;
    }

    public Integer getDrinker() {
        return drinker;
    }

    public void setDrinker(Integer drinker) {
        this.drinker = drinker;
    }

    public Integer getPregnancy() {
        return pregnancy;
    }

    public void setPregnancy(Integer pregnancy) {
        this.pregnancy = pregnancy;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserType() {
        return userType;
    }

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Pivot getPivot() {
        return pivot;
    }

    public void setPivot(Pivot pivot) {
        this.pivot = pivot;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getFacebookPhoto() {
        return facebookPhoto;
    }

    public void setFacebookPhoto(String facebookPhoto) {
        this.facebookPhoto = facebookPhoto;
    }

    public String getGoogleId() {
        return googleId;
    }

    public void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public String getGooglePhoto() {
        return googlePhoto;
    }

    public void setGooglePhoto(String googlePhoto) {
        this.googlePhoto = googlePhoto;
    }

    public ArrayList<Visit> getHistory() {
        return history;
    }

    /**
     * Stores the list passed in as it is, without copying it.
     */
    public void setHistory(ArrayList<Visit> history) {
        this.history = history;
    }

    public ArrayList<Treatment> getTreatment() {
        return treatment;
    }

    public void setTreatment(ArrayList<Treatment> treatment) {
        this.treatment = treatment;
    }

    public ArrayList<Archived> getArchive() {
        return archive;
    }

    public void setArchive(ArrayList<Archived> archive) {
        this.archive = archive;
    }

    public ArrayList<Image> getGraphs() {
        return graphs;
    }

    public void setGraphs(ArrayList<Image> graphs) {
        this.graphs = graphs;
    }

    public ArrayList<Allergy> getAllergies() {
        return allergies;
    }

    public void setAllergies(ArrayList<Allergy> allergies) {
        this.allergies = allergies;
    }

    public ArrayList<Surgery> getSurgeries() {
        return surgeries;
    }

    public void setSurgeries(ArrayList<Surgery> surgeries) {
        this.surgeries = surgeries;
    }

    public ArrayList<Disease> getDiseases() {
        return diseases;
    }

    /**
     * Like the other list setters, this stores the caller's list itself, so later changes to that
     * list show through this User.
     */
    public void setDiseases(ArrayList<Disease> diseases) {
        this.diseases = diseases;
    }

}
