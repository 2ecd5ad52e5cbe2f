/*
 * A Gson-mapped category of the bundled Canadian code list; its services hold the procedure
 * groups, each with its detailed codes.
 */
package alb.ionian.dentem.models.v2.Canada;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A category of the bundled Canadian procedure-code list (raw resource service_ca).
 */
public class ServiceCategory {

    @SerializedName("category")
    private String category;
    @SerializedName("category_name")
    private String categoryName;
    /**
     * Gson leaves this null when the JSON has no services key.
     */
    @SerializedName("services")
    private ArrayList<ServiceItem> services;

    public String getCategory() {
        return category;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public ArrayList<ServiceItem> getServices() {
        return services;
    }
}
