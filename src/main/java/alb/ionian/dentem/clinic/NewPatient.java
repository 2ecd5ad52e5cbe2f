/*
 * Collects a new patient's details in a form, sends them to the server through Communicator, then
 * waits for the result on the Otto bus. onCreate styles the fields and fills the country-code
 * spinner, preselecting the entry that matches the clinic's state. It also prepares a date
 * listener that writes picked dates into the birthday field. The save menu item runs
 * saveNewPatient, which validates the form, builds a User, shows a progress dialog and calls
 * addPatient; onResponseEvent or onErrorEvent later dismisses that dialog. The bus is registered
 * only between onResume and onPause, so the result handlers run only while the activity is in the
 * foreground.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.SpinnerArrayAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class NewPatient extends AppCompatActivity {

    //Fields
    @BindView(R.id.new_patient_name)
    EditText         name;
    @BindView(R.id.new_patient_surname)
    EditText         surname;
    @BindView(R.id.new_patient_email)
    EditText         email;
    @BindView(R.id.new_patient_phone)
    EditText         cel;
    @BindView(R.id.country_code_spinner)
    Spinner          countryCodeSpinner;
    @BindView(R.id.new_patient_gender_group)
    RadioGroup       radioGroupGender;
    @BindView(R.id.new_patient_birthday)
    EditText         birthday;
    private Calendar                  myCalendar;
    private ProgressDialog            dialog;
    private DatePickerDialog.OnDateSetListener date;
    /**
     * Read from the "from_assistant" extra; when true, a successful save closes the screen without
     * reloading the patient list.
     */
    private boolean                   fromAssistant;
    User                              user;
    /**
     * Space-separated tokens of the selected country entry, filled in saveNewPatient; the first
     * token becomes the patient's country code.
     */
    private String[]                  code;

    public NewPatient() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_patient);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        /*
         * Binding views
         */
        ButterKnife.bind(this);

        // These calls need ButterKnife.bind above, because the bound fields stay null until it
        // runs.
        name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        surname.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        email.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        birthday.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));

        RadioButton male = findViewById(R.id.maleRadio);
        male.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));
        RadioButton female = findViewById(R.id.femaleRadio);
        female.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));

        cel.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Barlow-Light.otf"));

        user = Helper.getInstance().getUser(this);

        //Check if parent activity is for phone assistant
        Intent intent = getIntent();
        // Defaults to false when the caller passes no such extra.
        fromAssistant = intent.getBooleanExtra("from_assistant", false);

        //Populate Countries
        String[]             pcc = getResources().getStringArray(R.array.pcc);
        ArrayList<String>    pccArrayList = new ArrayList<String>(Arrays.asList(pcc));
        SpinnerArrayAdapter adapter      = new SpinnerArrayAdapter(this,
                R.layout.country_code_spinner_layout, pccArrayList);

        countryCodeSpinner.setAdapter(adapter);

        // The clinic is read three times, and the lookup is skipped when the clinic or its state
        // is null.
        if (Helper.getInstance().getClinic(this) != null && Helper
                .getInstance()
                .getClinic(this)
                .getState() != null) {
            String s = Helper.getInstance().getClinic(this).getState();

            for (int i = 0; i < pcc.length; i++) {
                // Every match calls setSelection, so if several entries contain the state text,
                // the last one in the array wins.
                if (pcc[i].contains(s)) countryCodeSpinner.setSelection(i);
            }
        }

        myCalendar = Calendar.getInstance();

        // i is the year, i1 the zero-based month and i2 the day; Calendar also counts months from
        // zero, so they pass straight through. Because the same calendar seeds the next dialog,
        // the picker reopens on the last chosen date.
        date = (datePicker, i, i1, i2) -> {
            myCalendar.set(Calendar.YEAR, i);
            myCalendar.set(Calendar.MONTH, i1);
            myCalendar.set(Calendar.DAY_OF_MONTH, i2);
            updateLabel();
        };

        Utils.hideKeyboard(this);
    }

    /**
     * Runs on each spinner selection through the binding and rewrites the shown row to its first
     * space-separated token. Any failure, such as a null view or no text1 child, is swallowed and
     * the row keeps its full text.
     */
    void onCountryCodeItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Show only the dialing code part of the selected entry
            TextView tv = view.findViewById(R.id.text1);
            String s = tv.getText().toString();
            s = s.split(" ")[0];
            tv.setText(s);
        } catch (Exception e) {
        }
    }

    @OnClick(R.id.new_patient_birthday)
    void onDateClick() {
        // Opens the picker at the date held in myCalendar, which starts as today.
        new DatePickerDialog(NewPatient.this, date, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void updateLabel() {

        // This pattern must match the one saveNewPatient parses; for example, March 5 1990 shows
        // as 05-03-1990.
        String myFormat = "dd-MM-yyyy";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        birthday.setText(sdf.format(myCalendar.getTime()));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registering here and unregistering in onPause keeps the subscription paired across every
        // resume and pause cycle.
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
        getMenuInflater().inflate(R.menu.menu_new_patient, menu);
        // Throws if the activity has no support action bar; onCreate installs the toolbar as one
        // before the menu is built.
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Saving does not close the screen, which closes only after a successful response; the
        // home arrow closes it without saving.
        switch (item.getItemId()) {
            case R.id.save_patient:
                saveNewPatient();

                break;
            case android.R.id.home:

                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onResponseEvent(ResponseEvent event) {
        // The dialog is null when no save has started in this activity.
        if (dialog != null) dialog.dismiss();

        // On an unsuccessful response the dialog closes, but the form stays open with its input
        // for another try.
        if (event.getServerResponse().isSuccessful()) {
            Toast.makeText(this, R.string.patient_added, Toast.LENGTH_SHORT).show();

            if (!fromAssistant) {
                Communicator communicator = new Communicator();
                // Requests the first page of patients sorted by name so the list can refresh; the
                // assistant flow skips this.
                communicator.getPatients(this, 0, "name ASC");
            }
            finish();

        }

    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        if (dialog != null) dialog.dismiss();
        // Shows the message carried by the error's response object.
        Toast.makeText(this, "Error: " + event.getResponse().getMessage(), Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Nothing is sent unless name and surname are non-empty and a gender is chosen; each failed
     * check shows a toast instead.
     */
    private void saveNewPatient() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy");
        User             patient          = new User();
        if (name.getText().toString() != null && surname.getText().toString() != null) {
            if (!name.getText().toString().isEmpty() && !surname.getText().toString().isEmpty()) {
                patient.setName(name.getText().toString());
                // The first name also serves as the username.
                patient.setUsername(name.getText().toString());
                patient.setSurname(surname.getText().toString());
                patient.setEmail(email.getText().toString());

                // An empty birthday stays unset. A value that fails to parse is logged and also
                // left unset, while the save still goes ahead.
                if (!birthday.getText().toString().equals("")) {
                    try {

                        Date date = simpleDateFormat.parse(birthday.getText().toString());
                        // java.sql.Date prints as yyyy-mm-dd, so 05-03-1990 is sent as 1990-03-05.
                        java.sql.Date sqlBirthday = new java.sql.Date(date.getTime());

                        patient.setBirthday(sqlBirthday.toString());

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    String celString;
                    // Drops a single leading zero: 0691234567 becomes 691234567, while 00355
                    // becomes 0355.
                    if (cel.getText().toString().length() > 0 && (cel
                            .getText()
                            .toString()
                            .charAt(0) == '0'))
                        celString = cel.getText().toString().substring(1);
                    else celString = cel.getText().toString();
                    Log.e("Cel", " " + celString);
                    patient.setPhone(celString);
                    // The country code is the first space-separated token of the selected entry.
                    // An exception here leaves the country code unset but still sends the patient.
                    String countryEntry = countryCodeSpinner.getSelectedItem().toString();
                    if (countryEntry != null) {
                        code = countryEntry.split(" ");
                    }
                    patient.setCountryCode(code[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int radioGenderId = radioGroupGender.getCheckedRadioButtonId();
                // -1 is RadioGroup's value for no checked button; in that case the built patient
                // is not sent.
                if (radioGenderId == -1) {
                    Toast.makeText(this, getString(R.string.gender_select_radiobtn), Toast.LENGTH_LONG)
                            .show();
                } else {
                    // Any checked button other than the male one maps to f.
                    if (radioGenderId == R.id.maleRadio) {
                        patient.setGender("m");
                    } else {
                        patient.setGender("f");
                    }
                    // Cancelable dialog, closed in onResponseEvent or onErrorEvent.
                    dialog = ProgressDialog
                            .show(this, "", "Saving...", true, true);
                    Communicator communicator = new Communicator();
                    // The outcome arrives later as a ResponseEvent or an ErrorEvent on the bus.
                    communicator.addPatient(this, patient);
                }
            } else {
                Toast.makeText(this, getString(R.string.fill_data_new_patient), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }
}
