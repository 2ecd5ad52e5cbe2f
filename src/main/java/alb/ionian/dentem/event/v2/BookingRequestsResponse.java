/*
 * Shape of a booking-requests reply whose fields Gson fills from the JSON keys named in the
 * annotations. With no setters or constructor arguments, only deserialization sets them, and
 * callers read them through the getters.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.models.v2.BookingRequests;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BookingRequestsResponse {

    @SerializedName("status_code")
    private String statusCode;

    @SerializedName("response")
    private String response;

    /**
     * Stays null when the JSON lacks a requests key, so check before iterating.
     */
    @SerializedName("requests")
    private ArrayList<BookingRequests> requests;


    public String getResponse() {
        return response;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public ArrayList<BookingRequests> getRequests() {
        return requests;
    }

}
