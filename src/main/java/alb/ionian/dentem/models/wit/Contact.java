/*
 * Serializable value for one item in Entity's "contact" list. It holds the detected value, its
 * type, whether it was suggested, and a confidence score. Gson or the constructor sets the fields,
 * and afterwards they are only read through getters.
 */
package alb.ionian.dentem.models.wit;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Contact implements Serializable {
    @SerializedName("suggested")
    private boolean suggested;

    @SerializedName("confidence")
    private float confidence;

    @SerializedName("value")
    private String value;

    @SerializedName("type")
    private String type;

    public Contact(boolean suggested, float confidence, String value, String type) {
        this.suggested = suggested;
        this.confidence = confidence;
        this.value = value;
        this.type = type;
    }

    public boolean isSuggested() {
        return suggested;
    }

    public float getConfidence() {
        return confidence;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }
}
