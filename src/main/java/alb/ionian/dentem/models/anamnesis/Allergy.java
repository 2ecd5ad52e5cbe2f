package alb.ionian.dentem.models.anamnesis;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Allergy is the Allergy Table Model that is used to retrieve information regarding patient
 * allergies from the Database.
 */
public class Allergy  implements Serializable {
    /**
     * This is a boxed Integer, so it stays null rather than 0 when the JSON omits "allergy_id".
     * The accessor names keep the underscore of the field.
     */
    @SerializedName("allergy_id")
    private Integer allergy_id;
    @SerializedName("allergy")
    private String allergy;


    public Integer getAllergy_id() {
        return allergy_id;
    }

    public void setAllergy_id(Integer allergy_id) {
        this.allergy_id = allergy_id;
    }

    public String getAllergy() {
        return allergy;
    }

    public void setAllergy(String allergy) {
        this.allergy = allergy;
    }
}
