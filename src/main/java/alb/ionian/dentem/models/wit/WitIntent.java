/*
 * Serializable value for one item in Entity's "intent" list: the intent value, its type and a
 * confidence score. It also holds an Entity of its own under "entities", so an intent can carry
 * further intent, datetime and contact lists.
 */
package alb.ionian.dentem.models.wit;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WitIntent implements Serializable {
    @SerializedName("confidence")
    private float confidence;

    @SerializedName("value")
    private String value;

    @SerializedName("type")
    private String type;

    @SerializedName("entities")
    private Entity entities;

    public WitIntent(float confidence, String value, String type, Entity entities) {
        this.confidence = confidence;
        this.value = value;
        this.type = type;
        this.entities = entities;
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

    public Entity getEntities() {
        return entities;
    }
}
