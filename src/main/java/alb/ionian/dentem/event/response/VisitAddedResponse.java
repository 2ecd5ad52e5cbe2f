/*
 * Holds the result of adding a visit: status text, message, and the new visit and treatment ids.
 * The constructor and setters also let code build one by hand.
 */
package alb.ionian.dentem.event.response;

import com.google.gson.annotations.SerializedName;

public class VisitAddedResponse {

    @SerializedName("response")
    private String response;
    @SerializedName("message")
    private String message;
    @SerializedName("visit_id")
    private String visitId;
    @SerializedName("treatment_id")
    private String treatmentId;

    public VisitAddedResponse(String response, String message, String visitId, String treatmentId) {
        this.response = response;
        this.message = message;
        this.visitId = visitId;
        this.treatmentId = treatmentId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Compares the response field with "Success"; a null response from either JSON or the
     * constructor makes this throw.
     */
    public boolean isSuccessful() {
        return response.equals("Success");
    }

    /**
     * There is no matching setter for treatmentId, so after construction only the visit id and
     * message can change.
     */
    public void setVisitId(String visitId) {
        this.visitId = visitId;
    }

    public String getVisitId() {
        return visitId;
    }

    public String getTreatmentId() {
        return treatmentId;
    }
}
