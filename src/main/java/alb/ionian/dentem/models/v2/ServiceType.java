/*
 * One service category belonging to a clinic, holding its id and its name in three forms read from
 * separate keys. The class only exposes what Gson parsed.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ServiceType implements Serializable {

    public String getServiceTypeId() {
        return serviceTypeId;
    }

    @SerializedName("service_type_id")
    private String serviceTypeId;

    public String getClinicId() {
        return clinicId;
    }

    @SerializedName("clinic_id")
    private String clinicId;

    public String getServiceType() {
        return serviceType;
    }

    @SerializedName("service_type")
    private String serviceType;

    /**
     * The en and sl variants are independent fields, and nothing falls back to serviceType when
     * either is null.
     */
    public String getServiceTypeEn() {
        return serviceTypeEn;
    }

    @SerializedName("service_type_en")
    private String serviceTypeEn;

    public String getServiceTypeSl() {
        return serviceTypeSl;
    }

    @SerializedName("service_type_sl")
    private String serviceTypeSl;

}
