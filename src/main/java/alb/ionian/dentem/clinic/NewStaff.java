/*
 * Creates a staff account from a form with name, surname, email, password, confirmation and role,
 * sends it through Communicator, and returns the created user to the calling activity. The role
 * spinner's listener turns the selected position into a one-letter type code. saveNewStaff puts
 * that code in the user's Pivot and also passes it to addStaff. The save button runs the checks
 * and shows a progress dialog. The result comes back on the Otto bus, registered only between
 * onResume and onPause, where onResponseEvent or onErrorEvent closes the dialog; the staff field
 * carries the sent user from saveNewStaff to onResponseEvent.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.NewStaffEvent;
import alb.ionian.dentem.models.v2.Pivot;
import alb.ionian.dentem.models.v2.User;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Calendar;

public class NewStaff extends AppCompatActivity {

    //Fields
    @BindView(R.id.new_staff_name)
    EditText                           name;
    @BindView(R.id.new_staff_surname)
    EditText                           surname;
    @BindView(R.id.new_staff_email)
    EditText                           email;

    @BindView(R.id.new_staff_password)
    EditText password;
    @BindView(R.id.new_staff_confirm_password)
    EditText confirm;

    @BindView(R.id.new_staff_role_spinner)
    Spinner roleSpinner;

    private DatePickerDialog.OnDateSetListener date;
    private Calendar                           myCalendar;
    private ProgressDialog                     progressDialog;
    /**
     * Holds the user last sent, so the response handler can add the server's id to it and return
     * it.
     */
    private User                      staff;
    /**
     * One-letter role code set by the spinner listener: d, r or a.
     */
    private String                    type;

    public NewStaff() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_staff);

        /*
         * Binding views
         */
        ButterKnife.bind(this);

        // Masks both password fields as dots while typing.
        password.setTransformationMethod(new PasswordTransformationMethod());
        confirm.setTransformationMethod(new PasswordTransformationMethod());

        name.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));
        surname.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));
        email.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));
        password.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));
        confirm.setTypeface(Typeface.createFromAsset(this.getAssets(), "fonts/Barlow-Light.otf"));

        // The order of these entries must match the positions in the switch below: 0 dentist, 1
        // receptionist, 2 assistant.
        ArrayList<String> roles = new ArrayList<>();
        roles.clear();
        roles.add(getString(R.string.dentist));
        roles.add(getString(R.string.receptionist));
        roles.add(getString(R.string.assistant));

        roleSpinner = findViewById(R.id.new_staff_role_spinner);
        SpinnerArrayAdapter adapter = new SpinnerArrayAdapter(this,
                android.R.layout.simple_list_item_1, roles);
        roleSpinner.setAdapter(adapter);

        roleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, choosing receptionist gives position 1 and type r; any other
                // position falls back to d.
                switch (position) {
                    case 0:
                        type = "d";
                        break;
                    case 1:
                        type = "r";
                        break;
                    case 2:
                        type = "a";
                        break;
                    default:
                        type = "d";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        myCalendar = Calendar.getInstance();

        date = (datePicker, i, i1, i2) -> {
            myCalendar.set(Calendar.YEAR, i);
            myCalendar.set(Calendar.MONTH, i1);
            myCalendar.set(Calendar.DAY_OF_MONTH, i2);
        };

    }

    @OnClick(R.id.save_new_staff)
    void onSaveNewStaff() {
        saveNewStaff();
    }

    @OnClick(R.id.cancel_new_staff)
    void onCancelNewStaff() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so the handlers receive events only while this
        // screen is in the foreground.
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the new-patient menu resource for this screen's options menu.
        getMenuInflater().inflate(R.menu.menu_new_patient, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /*
     * Res handles
     */

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        if(progressDialog != null)progressDialog.dismiss();
        // Shows a fixed error text rather than anything carried by the event.
        Toast.makeText(this, "Error: " + getString(R.string.error), Toast.LENGTH_LONG).show();
    }

    @Subscribe
    public void onResponseEvent(NewStaffEvent response) {
        if(progressDialog != null)progressDialog.dismiss();
        // On failure only the dialog closes, leaving the form filled for another try.
        if (response.getNewStaffResponse().isSuccessful()) {
            Toast.makeText(this, R.string.staff_added, Toast.LENGTH_SHORT).show();

            // Attaches the id from the response to the sent user and returns it with RESULT_OK
            // under the new_staff extra. setResult keeps this Intent, so the extra added
            // afterwards still goes back to the caller.
            if (staff != null) {
                staff.setUserId(response.getNewStaffResponse().getUserId());
                Intent returnIntent = new Intent();
                setResult(Activity.RESULT_OK, returnIntent);
                returnIntent.putExtra("new_staff", staff);
            }
            finish();
        }
    }

    /*
     * Helper methods
     */
    private void saveNewStaff() {
        String nameString = name.getText().toString();
        String surnameString = surname.getText().toString();
        String emailString = email.getText().toString();
        String passwordString = password.getText().toString();
        String confirmString = confirm.getText().toString();

        // All five fields must be non-empty; otherwise a snackbar asks to complete them and
        // nothing is sent.
        if (!nameString.isEmpty() && !surnameString.isEmpty() && !passwordString.isEmpty() &&
                !confirmString.isEmpty() && !emailString.isEmpty()) {

            // An exact string comparison, so a trailing space in only one field counts as a
            // mismatch.
            if (passwordString.equals(confirmString)) {
                staff = new User();
                staff.setName(nameString);
                staff.setSurname(surnameString);
                staff.setEmail(emailString);

                Pivot pivot = new Pivot();
                // type is read as the spinner listener last set it.
                pivot.setStaffType(type);
                staff.setPivot(pivot);

                staff.setPassword(passwordString);

                progressDialog = ProgressDialog
                        .show(this, "", getString(R.string.loading), true, true);
                Communicator communicator = new Communicator();
                // The result arrives as a NewStaffEvent or an ErrorEvent on the bus.
                communicator.addStaff(this, staff, type);
            } else {
                Snackbar
                        .make(name, R.string.passwords_not_the_same, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Snackbar.make(name, R.string.please_complete_all_fields, Snackbar.LENGTH_SHORT).show();
        }
    }
}
