/*
 * Top-level Gson model of a reply: the message id from "msg_id", the analysed text from "_text",
 * and an Entity holding the intent, datetime and contact lists found in that text.
 */
package alb.ionian.dentem.models.wit;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class WitResponse implements Serializable{
    @SerializedName("msg_id")
    private String messageId;

    @SerializedName("_text")
    private String text;

    @SerializedName("entities")
    private Entity entities;

    public WitResponse(String messageId, String text, Entity entities) {
        this.messageId = messageId;
        this.text = text;
        this.entities = entities;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getText() {
        return text;
    }

    public Entity getEntities() {
        return entities;
    }
}
