/*
 * One callback handing over a User list together with an ArrayAdapter of strings.
 */
package alb.ionian.dentem.interfaces;

import alb.ionian.dentem.models.v2.User;

import android.widget.ArrayAdapter;

import java.util.ArrayList;

public interface UpdatePatientsInterface {

    void updatePatients(ArrayList<User> patients, ArrayAdapter<String> autocompleteAdapter);
}
