/*
 * Serializable wrapper around a timetable reply, which the constructor sets. getTimetable reads
 * the reply and setTimetable replaces it, so one event object can be reused with fresh data.
 */
package alb.ionian.dentem.event.v2;

import alb.ionian.dentem.event.response.TimetableResponse;

import java.io.Serializable;

public class TimetableEvent implements Serializable {

    private TimetableResponse response;

    public TimetableEvent(TimetableResponse timeTable) {
        this.response = timeTable;
    }

    public TimetableResponse getTimetable() {
        return response;
    }

    public void setTimetable(TimetableResponse response) {
        this.response = response;
    }
}
