package alb.ionian.dentem.models.anamnesis;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Disease is the Disease Table Model that is used to retrieve information regarding patient
 * diseases from the Database. Besides the text it carries the disease type.
 */
public class Disease implements Serializable {
    @SerializedName("disease_id")
    private Integer disease_id;
    @SerializedName("disease")
    private String disease;
    @SerializedName("disease_type")
    private String disease_type;

    public Integer getDisease_id() {
        return disease_id;
    }

    public String getDisease() {
        return disease;
    }

    public void setDisease(String disease) {
        this.disease = disease;
    }

    public String getDisease_type() {
        return disease_type;
    }
}
