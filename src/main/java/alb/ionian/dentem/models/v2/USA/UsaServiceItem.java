/*
 * A leaf entry of the US code list: a code and its name, filled only by Gson since there are no
 * setters.
 */
package alb.ionian.dentem.models.v2.USA;

import com.google.gson.annotations.SerializedName;

/**
 * One procedure code of the US code list.
 */
public class UsaServiceItem {

    @SerializedName("service_code")
    private String serviceCode;
    @SerializedName("service_name")
    private String serviceName;

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceName() {
        return serviceName;
    }
}
