/*
 * Models one agenda entry as a WeekViewEvent subclass whose fields Gson fills from the JSON keys
 * shown, with start and end held as Timestamps. The name and surname fields back both the
 * overridden getName and getFullName, which builds a display string from them on each call, so
 * updating either field through a setter is enough to change what getFullName returns.
 */
package alb.ionian.dentem.models.agenda;

import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * Appointment is a Table Model based on the user's Database.
 * Its name and surname was accidentally named so.
 * It extends the WeekViewEvent class that implements the required methods for the week agenda
 * view.
 *
 * @see com.alamkanak.weekview.WeekViewEvent
 */
public class Appointment extends WeekViewEvent implements Serializable {
    @SerializedName("timetable_id")
    private int timetableId;
    @SerializedName("startdate")
    private Timestamp startDate;
    @SerializedName("enddate")
    private Timestamp endDate;
    @SerializedName("description")
    private String description;
    @SerializedName("patient_id")
    private String patientID;
    @SerializedName("agendatype")
    private String agendaType;
    /**
     * Starts at 0; Gson creates objects through the no-arg constructor, so this initializer runs
     * and a missing send_before key leaves the value at 0.
     */
    @SerializedName("send_before")
    private int sendBefore = 0;

    private long eventId;
    @SerializedName("name")
    private String name;
    @SerializedName("surname")
    private String surname;
    private String fullname;

    public Appointment() {
    }

    /**
     * A null sendBefore throws a NullPointerException when it is unboxed into the int field; the
     * fullname field is not set here.
     */
    public Appointment(int timetableId, long eventId, Timestamp startDate, Timestamp endDate,
                       String description, String patientID, String agendaType,
                       Integer sendBefore, String name, String surname) {
        this.timetableId = timetableId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.description = description;
        this.patientID = patientID;
        this.agendaType = agendaType;
        this.sendBefore = sendBefore;
        this.eventId = eventId;
        this.name = name;
        this.surname = surname;
    }


    public int getTimetableId() {
        return timetableId;
    }

    public void setTimetableId(int timetableId) {
        this.timetableId = timetableId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Timestamp getStartDate() {
        return startDate;
    }

    public void setStartDate(Timestamp startDate) {
        this.startDate = startDate;
    }

    public Timestamp getEndDate() {
        return endDate;
    }

    public void setEndDate(Timestamp endDate) {
        this.endDate = endDate;
    }

    public String getAgendaType() {
        return agendaType;
    }

    public void setAgendaType(String agendaType) {
        this.agendaType = agendaType;
    }

    public String getPatientID() {
        return patientID;
    }

    public void setPatientID(String patientID) {
        this.patientID = patientID;
    }

    public int getSendBefore() {
        return sendBefore;
    }

    public void setSendBefore(int sendBefore) {
        this.sendBefore = sendBefore;
    }


    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Overrides the WeekViewEvent accessor, so code that reads the event name through the
     * superclass gets this first-name field.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * Joins name and surname with one space, skipping any part that is null or made only of
     * spaces: "Ana" with "  " gives "Ana", null with "Lee" gives "Lee", and two blank parts give
     * an empty string. Only spaces count as blank, so a tab-only part is kept, and kept parts are
     * appended untrimmed.
     */
    public String getFullName() {
        String fullname = "";
        if (name != null && !name.replaceAll(" ", "").equals(""))
            fullname += name;
        if (surname != null && !surname.replaceAll(" ", "").equals("")) {
            if (fullname.equals(""))
                fullname += surname;
            else
                fullname += " " + surname;
        }
        return fullname;
    }

    /**
     * Writes both parts at once, and getFullName reflects them on its next call.
     */
    public void setFullName(String name, String surname) {
        this.name = name;
        this.surname = surname;
    }
}
