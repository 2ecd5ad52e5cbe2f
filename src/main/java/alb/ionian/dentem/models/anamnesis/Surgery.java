package alb.ionian.dentem.models.anamnesis;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Surgery is the Surgery Table Model that is used to retrieve information regarding patient
 * surgeries from the Database.
 */
public class Surgery implements Serializable {
    /**
     * These fields are package-private, so classes in this package can change them without the
     * setters. surgeryId stays null when absent.
     */
    @SerializedName("surgery_id")
    Integer surgeryId;
    @SerializedName("surgery")
    String surgery;

    public Integer getSurgeryId() {
        return surgeryId;
    }

    public void setSurgeryId(Integer surgeryId) {
        this.surgeryId = surgeryId;
    }

    public String getSurgery() {
        return surgery;
    }

    public void setSurgery(String surgery) {
        this.surgery = surgery;
    }
}
