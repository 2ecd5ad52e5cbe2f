/*
 * Gson model of one entry in a services list: a subcategory name, read and written through
 * getCategory and setCategory, and the UsaServiceItem list parsed from the "services" array.
 */
package alb.ionian.dentem.models.v2.USA;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ServiceSubCategory {

    @SerializedName("subcategory")
    private String subcategory;

    @SerializedName("services")
    private ArrayList<UsaServiceItem> services;

    public String getCategory() {
        return subcategory;
    }

    public void setCategory(String subcategory) {
        this.subcategory = subcategory;
    }

    public ArrayList<UsaServiceItem> getServices() {
        return services;
    }

    public void setServices(ArrayList<UsaServiceItem> services) {
        this.services = services;
    }
}
