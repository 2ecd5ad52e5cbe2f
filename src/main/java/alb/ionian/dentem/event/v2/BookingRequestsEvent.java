/*
 * Holds a booking-requests reply passed in at construction and returns it unchanged; its field has
 * package access rather than private.
 */
package alb.ionian.dentem.event.v2;

public class BookingRequestsEvent {

    BookingRequestsResponse bookingRequestsResponse;

    public BookingRequestsEvent(BookingRequestsResponse response) {
        this.bookingRequestsResponse = response;
    }

    public BookingRequestsResponse getResponse() {
        return bookingRequestsResponse;
    }
}
