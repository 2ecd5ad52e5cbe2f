/*
 * Shared by gallery, logo and cover entries. Each kind has its own id key, and Gson fills only the
 * ids present in the JSON, leaving the rest null. Filename, tags and clinic id complete the
 * record, and every field has a setter.
 */
package alb.ionian.dentem.models.v2;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Image implements Serializable {

    /**
     * getLogoId reads logoId, which is declared at the bottom of the class along with coverId.
     */
    public String getLogoId() {
        return logoId;
    }

    public void setLogoId(String logoId) {
        this.logoId = logoId;
    }

    @SerializedName("gallery_id")
    private String galleryId;

    public String getCoverId() {
        return coverId;
    }

    public void setCoverId(String coverId) {
        this.coverId = coverId;
    }

    public String getGalleryId() {
        return galleryId;
    }

    public void setGalleryId(String galleryId) {
        this.galleryId = galleryId;
    }

    public String getClinicId() {
        return clinicId;
    }

    public void setClinicId(String clinicId) {
        this.clinicId = clinicId;
    }

    @SerializedName("clinic_id")
    private String clinicId;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    @SerializedName("filename")
    private String filename;

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    @SerializedName("tags")
    private String tags;

    @SerializedName("cover_id")
    private String coverId;

    @SerializedName("logo_id")
    private String logoId;

}
