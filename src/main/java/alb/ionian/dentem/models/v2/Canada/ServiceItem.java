package alb.ionian.dentem.models.v2.Canada;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * A procedure group of the Canadian code list, with its detailed codes in data.
 */
public class ServiceItem {

    @SerializedName("service_code")
    private String serviceCode;
    @SerializedName("service_name")
    private String serviceName;
    @SerializedName("data")
    private ArrayList<ServiceData> data;

    public String getServiceCode() {
        return serviceCode;
    }

    public String getServiceName() {
        return serviceName;
    }

    public ArrayList<ServiceData> getData() {
        return data;
    }
}
