/*
 * Serializable holder that Gson fills from an "entities" object, with three lists keyed "intent",
 * "datetime" and "contact". WitResponse and WitIntent each hold one, so entities can nest inside
 * an intent. A key missing from the JSON leaves its list null.
 */
package alb.ionian.dentem.models.wit;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Entity implements Serializable {

    @SerializedName("intent")
    ArrayList<WitIntent> intent;

    @SerializedName("datetime")
    ArrayList<WitDateTime> dateTimes;

    @SerializedName("contact")
    ArrayList<Contact> contacts;

    public Entity(ArrayList<WitIntent> intent, ArrayList<WitDateTime> dateTimes, ArrayList<Contact> contacts) {
        this.intent = intent;
        this.dateTimes = dateTimes;
        this.contacts = contacts;
    }

    public ArrayList<WitDateTime> getDateTimes() {
        return dateTimes;
    }

    public ArrayList<WitIntent> getIntent() {
        return intent;
    }

    public ArrayList<Contact> getContacts() {
        return contacts;
    }
}
