/*
 * Groups the two lists in a service payload: service types from "service_type_list" and service
 * items from "service_list". Both are read-only after Gson fills them and are null when their key
 * is missing.
 */
package alb.ionian.dentem.models.v2;

import alb.ionian.dentem.models.ServiceItem;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class Service implements Serializable {

    public ArrayList<ServiceType> getServiceTypeList() {
        return serviceTypeList;
    }

    @SerializedName("service_type_list")
    private ArrayList<ServiceType> serviceTypeList;

    public ArrayList<ServiceItem> getServices() {
        return services;
    }

    @SerializedName("service_list")
    private ArrayList<ServiceItem> services;

}
