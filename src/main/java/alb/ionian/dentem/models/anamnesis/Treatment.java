/*
 * Holds one treatment row as Gson maps it: a numeric id, a user id, a date kept as text, a title
 * and two visit counts. The one constructor sets all six fields without checks. With no no-arg
 * constructor, Gson builds instances without running a constructor, so any key missing from the
 * JSON leaves that field null.
 */
package alb.ionian.dentem.models.anamnesis;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Treatment is the Treatment Table Model that is used to retrieve information regarding patient
 * treatments from the Database.
 */
public class Treatment implements Serializable {

    @SerializedName("treatment_id")
    private Integer treatmentId;
    @SerializedName("user_id")
    private String userId;
    /**
     * Stored as the raw string with no parsing or format check, and getDate returns it unchanged.
     */
    @SerializedName("date")
    private String date;
    @SerializedName("treatment_title")
    private String treatmentTitle;
    /**
     * The Java names and JSON keys do not match word for word: treatmentVisitNumber reads
     * treatment_visits_nr and visitsNumber reads treatmenttovisit_nr, so renaming either side must
     * keep this pairing.
     */
    @SerializedName("treatment_visits_nr")
    private Integer treatmentVisitNumber;
    @SerializedName("treatmenttovisit_nr")
    private Integer visitsNumber;

    /**
     * Arguments go straight into the fields in declared order, and any Integer argument may be
     * null.
     */
    public Treatment(Integer treatmentId, String userId, String date, String treatmentTitle, Integer treatmentVisitNumber, Integer visitsNumber) {
        this.treatmentId = treatmentId;
        this.userId = userId;
        this.date = date;
        this.treatmentTitle = treatmentTitle;
        this.treatmentVisitNumber = treatmentVisitNumber;
        this.visitsNumber = visitsNumber;
    }

    public Integer getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(Integer treatmentId) {
        this.treatmentId = treatmentId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTreatmentTitle() {
        return treatmentTitle;
    }

    public void setTreatmentTitle(String treatmentTitle) {
        this.treatmentTitle = treatmentTitle;
    }

    public Integer getTreatmentVisitNumber() {
        return treatmentVisitNumber;
    }

    public void setTreatmentVisitNumber(Integer treatmentVisitNumber) {
        this.treatmentVisitNumber = treatmentVisitNumber;
    }

    public Integer getVisitsNumber() {
        return visitsNumber;
    }

    public void setVisitsNumber(Integer visitsNumber) {
        this.visitsNumber = visitsNumber;
    }
}
