/*
 * A Gson-mapped category of the bundled US code list, with a name and a code, holding its
 * subcategories in services.
 */
package alb.ionian.dentem.models.v2.USA;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A category of the bundled US procedure-code list (raw resource service_usa).
 */
public class CategoryServices {

    @SerializedName("category_name")
    private String categoryName;
    @SerializedName("category_code")
    private String categoryCode;
    /**
     * Despite the name, these are ServiceSubCategory objects, not individual codes.
     */
    @SerializedName("services")
    private ArrayList<ServiceSubCategory> services;

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public ArrayList<ServiceSubCategory> getServices() {
        return services;
    }
}
