/*
 * Callback pair: update delivers a clinic id, time slots and users; error carries nothing.
 */
package alb.ionian.dentem.interfaces;

import alb.ionian.dentem.models.TimeSlot;
import alb.ionian.dentem.models.v2.User;

import java.util.ArrayList;

public interface BookDateChange {

    void update(String clinicId, ArrayList<TimeSlot> timeSlot, ArrayList<User> users);

    void error();
}
