/*
 * Serializable value for one item in Entity's "datetime" list. It holds the matched value string,
 * its grain and type, and a confidence score. Gson or the constructor sets the fields, and the
 * getters only read them afterwards.
 */
package alb.ionian.dentem.models.wit;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WitDateTime implements Serializable {
    @SerializedName("confidence")
    private float confidence;

    @SerializedName("value")
    private String value;

    @SerializedName("grain")
    private String grain;

    @SerializedName("type")
    private String type;

    public WitDateTime(float confidence, String value, String grain, String type) {
        this.confidence = confidence;
        this.value = value;
        this.grain = grain;
        this.type = type;
    }

    public float getConfidence() {
        return confidence;
    }

    public String getValue() {
        return value;
    }

    public String getGrain() {
        return grain;
    }

    public String getType() {
        return type;
    }
}
