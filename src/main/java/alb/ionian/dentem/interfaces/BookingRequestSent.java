/*
 * One callback, requestSent, taking a single boolean flag named sent.
 */
package alb.ionian.dentem.interfaces;

public interface BookingRequestSent {
    void requestSent(boolean sent);
}
