/*
 * Wraps a time-slots reply passed to the constructor and returns it through getTimeSlotsResponse;
 * no setter exists, so it stays fixed.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.TimeSlotsResponse;

public class TimeSlotsEvent {

    private TimeSlotsResponse timeSlotsResponse;

    public TimeSlotsEvent(TimeSlotsResponse timeSlotsResponse) {
        this.timeSlotsResponse = timeSlotsResponse;
    }

    public TimeSlotsResponse getTimeSlotsResponse() {
        return timeSlotsResponse;
    }

}
