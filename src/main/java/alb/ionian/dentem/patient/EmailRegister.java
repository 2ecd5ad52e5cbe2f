/*
 * Runs sign-up for a patient or a clinic, as chosen by the "register_as" extra, and sends the form
 * through Communicator. A patient fills one page, which is sent by publicSignUp. A clinic goes
 * through three pages (user data, clinic data, then a map pin), with page counting the step; each
 * press validates before advancing, and the last press calls signUp with the pin's coordinates.
 * Replies arrive as Otto bus events between onResume and onPause. ResponseEvent, LoginEvent and
 * SignUpEvent replies go through signUpAnswered, which leads either to a success dialog or to the
 * already-registered dialog in onErrorEvent.
 */
package alb.ionian.dentem.patient;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.response.ErrorResponse;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.LoginEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.SignUpEvent;
import alb.ionian.dentem.utils.GPSTracker;
import alb.ionian.dentem.utils.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.plus.Plus;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Besides being the map callback and marker-drag listener, the activity receives GoogleApiClient
 * callbacks; onMapReady registers it for drags so that moving the pin updates latitude and
 * longitude.
 */
public class EmailRegister extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{

    /**
     * Request code passed to startResolutionForResult in onConnected and matched in
     * onRequestPermissionsResult.
     */
    static final int REQUEST_LOCATION = 199;
    /**
     * Used as a marker as well as a message: signUpAnswered shows the success dialog only when its
     * argument equals this text. onSignUpEvent maps a "Success" reply to it, and server messages
     * from the other events must match it word for word.
     */
    private static final String REGISTERED = "Thank you for your registration an email has been sent to confirm your account";
    @BindView(R.id.registerName)
    EditText registerName;
    @BindView(R.id.registerSurname) EditText registerSurname;
    @BindView(R.id.registerEmail) EditText registerEmail;
    @BindView(R.id.registerPassword) EditText registerPassword;
    @BindView(R.id.registerPassword2) EditText registerPassword2;
    @BindView(R.id.registerButtonReg) Button registerButtonReg;
    @BindView(R.id.dateInput) EditText birthdayEdit;
    @BindView(R.id.registerPhoneET) EditText phoneET;
    @BindView(R.id.currentLocationEmail) ImageView currentLocation;
    @BindView(R.id.genderRadio) RadioGroup genderRadio;
    @BindView(R.id.clinicInformationEm) RelativeLayout clinicInformation;
    @BindView(R.id.clinicNameEm) EditText clinicName;
    @BindView(R.id.stateSpinnerEm) Spinner countrySpinner;
    @BindView(R.id.clinicCityEm) EditText clinicCityET;
    @BindView(R.id.clinicAddressEm) EditText clinicAddress;
    /**
     * Though bound to the clinic phone field, this field receives the chosen country's dialling
     * code from the spinner listener, and the page 3 sign-up strips that code back off.
     */
    @BindView(R.id.clinicPhoneEm) EditText registerPhone; //CountryCode
    @BindView(R.id.mapClinicEmailReg) RelativeLayout mapEmailRegister;
    @BindView(R.id.userInfoEmailReg) LinearLayout userInformationLayoutEmail;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    /**
     * Set only in onMapReady; addLocation and the delayed callbacks use it, so they rely on the
     * map having loaded.
     */
    private GoogleMap mMap;
    /**
     * Coordinates sent with the clinic sign-up. They are set from GPSTracker at start, by the
     * current-location button, after the settings and permission callbacks, and by
     * onMarkerDragEnd.
     */
    private double latitude;
    private double longitude;
    private ProgressDialog progressDialog;
    /**
     * Step of the clinic flow: 1 is user details, 2 is clinic details, 3 is the map pin. Only
     * onRegisterClick advances it, and nothing moves it back.
     */
    private Integer page = 1;
    /**
     * Value of the "register_as" extra. "patient" and "clinic" each select a flow in
     * onRegisterClick; any other value makes the button do nothing.
     */
    private String registerAs;
    private GPSTracker gps;
    private ArrayList<String> countries;
    private ArrayAdapter spinnerAdapter;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Kept as fields so that the success dialog can pass the typed e-mail and password on to
     * SignInActivity.
     */
    private String email, password;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_register);

        ButterKnife.bind(this);
        // getExtras() must not be null here, so the launching Intent has to carry this extra.
        registerAs = getIntent().getExtras().getString("register_as");
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Plus.API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The connection result comes back in onConnected, which starts the location-settings
        // check; onResume calls connect again.
        mGoogleApiClient.connect();

        gps = new GPSTracker(getApplicationContext());
        // Starting map centre: onMapReady places the first marker at these values once the map
        // loads.
        latitude = gps.getLatitude();
        longitude = gps.getLongitude();

        registerPassword.setTransformationMethod(new PasswordTransformationMethod());
        registerPassword2.setTransformationMethod(new PasswordTransformationMethod());

        genderRadio = (RadioGroup) findViewById((R.id.genderRadio));
        clinicInformation = (RelativeLayout) findViewById(R.id.clinicInformationEm);

        // Both arrays are indexed by the same spinner position, so they must list countries in the
        // same order; a position past the end of country_codes would throw in the listener.
        final String[] stringArray = getResources().getStringArray(R.array.countries_cc);
        final String[] country_codes = getResources().getStringArray(R.array.country_codes_cc);

        countrySpinner = (Spinner) findViewById(R.id.stateSpinnerEm);
        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.country_spinner_item, stringArray);
        countrySpinner.setAdapter(adapter);

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also fires for the spinner's initial selection, so the phone field starts filled
                // with the first country's code.
                registerPhone.setText(country_codes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.clinicApplyMapEmail);
        mapFragment.getMapAsync(this);

        // Replaces the tracker and moves the marker to a fresh reading. addLocation clears the map
        // first, so one pin remains, and the camera zooms to 16.
        currentLocation.setOnClickListener((view)->{
            gps = null;
            gps = new GPSTracker(getApplicationContext());
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
            addLocation(latitude, longitude);
        });
        // A clinic sign-up has more pages, so the button reads "Next". Any other registerAs value
        // shows the personal phone input instead.
        if(registerAs.equals("clinic")) {
            registerButtonReg.setText("Next");
        } else{
            TextInputLayout phoneInput = ((TextInputLayout) findViewById(R.id.registerPhoneIL));
            phoneInput.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Validates the current page, then shows a Toast, advances page, or sends the request. The
     * branch is picked by registerAs and page, tested in that order.
     */
    @OnClick(R.id.registerButtonReg)
    void onRegisterClick() {
        String name, surname, birdthDate, phone, pass_2 = "";
        Integer gender;
        if (registerAs.equals("patient")) {
            name = registerName.getText().toString();
            surname = registerSurname.getText().toString();
            email = registerEmail.getText().toString();
            password = registerPassword.getText().toString();
            pass_2 = registerPassword2.getText().toString();
            birdthDate = birthdayEdit.getText().toString();
            phone = phoneET.getText().toString();
            // A gender must be checked; any other id, including -1 when no button is checked,
            // falls to the default branch and asks to complete all fields.
            switch (genderRadio.getCheckedRadioButtonId()) {
                case R.id.registerMale:
                case R.id.registerFemale:
                    //gender selected
                    if ((name != null) && (surname != null || email != null)) {
                        // checkPasswords codes: 0 means valid, 1 a mismatch, 2 shorter than 8, 3
                        // no uppercase, 4 no special character. Only 0 sends the request.
                        switch (checkPasswords(password, pass_2)) {
                            case 0:
                                // This dialog can be cancelled by the user; otherwise
                                // signUpAnswered or onErrorEvent closes it when the reply arrives.
                                // The patient request sends Utils.md5 of the password, while the
                                // clinic request on page 3 passes it as typed.
                                progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
                                // A patient registers as a public user; no phone was verified, so no token.
                                new Communicator().publicSignUp(name, surname, email, Utils.md5(password), "", phone, null);
                                break;
                            case 1:
                                Toast.makeText(getApplicationContext(), R.string.passwords_not_the_same, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(getApplicationContext(), R.string.password_is_too_short, Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(getApplicationContext(), R.string.include_uppercase, Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                Toast.makeText(getApplicationContext(), R.string.include_special_char, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else
                        Toast.makeText(getApplicationContext(), R.string.please_complete_all_fields, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), R.string.please_complete_all_fields, Toast.LENGTH_SHORT).show();
                    break;
            }
        } else if (registerAs.equals("clinic") && page == 1) {
            // Page 1 of the clinic flow applies the same field and password checks as the patient
            // page. On success it only swaps layouts (user info hidden, clinic info shown, map
            // hidden) and page becomes 2.
            name = registerName.getText().toString();
            surname = registerSurname.getText().toString();
            email = registerEmail.getText().toString();
            password = registerPassword.getText().toString();
            pass_2 = registerPassword2.getText().toString();
            birdthDate = birthdayEdit.getText().toString();
            // Holds the checked id, so it is -1 when no button is checked, which the switch sends
            // to default.
            gender = genderRadio.getCheckedRadioButtonId();
            switch (gender) {
                case R.id.registerMale:
                case R.id.registerFemale:
                    if ((name != null) && ((surname != null) || (email != null)) && (gender != null)) {
                        switch (checkPasswords(password, pass_2)) {
                            case 0:
                                userInformationLayoutEmail.setVisibility(View.GONE);
                                clinicInformation.setVisibility(View.VISIBLE);
                                mapEmailRegister.setVisibility(View.GONE);
                                page++;
                                break;
                            case 1:
                                Toast.makeText(getApplicationContext(), R.string.passwords_not_the_same, Toast.LENGTH_SHORT).show();
                                break;
                            case 2:
                                Toast.makeText(getApplicationContext(), R.string.password_is_too_short, Toast.LENGTH_SHORT).show();
                                break;
                            case 3:
                                Toast.makeText(getApplicationContext(), R.string.include_uppercase, Toast.LENGTH_SHORT).show();
                                break;
                            case 4:
                                Toast.makeText(getApplicationContext(), R.string.include_special_char, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } else
                        Toast.makeText(getApplicationContext(), R.string.please_complete_all_fields, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(getApplicationContext(), R.string.please_complete_all_fields, Toast.LENGTH_SHORT).show();
                    break;
            }


        } else if (registerAs.equals("clinic") && page == 2) {
            // Page 2 needs clinic name, country, address and phone to be non-empty; city may be
            // left empty. On success the map is shown and page becomes 3.
            name = clinicName.getText().toString();
            String country = countrySpinner.getSelectedItem().toString();
            String city = clinicCityET.getText().toString();
            String address = clinicAddress.getText().toString();
            String phoneCln = registerPhone.getText().toString();
            if (name.equals("") || country.equals("") || address.equals("") || phoneCln.equals("")) {
                Toast.makeText(getApplicationContext(), R.string.please_complete_all_fields, Toast.LENGTH_SHORT).show();
            } else {
                userInformationLayoutEmail.setVisibility(View.GONE);
                clinicInformation.setVisibility(View.GONE);
                mapEmailRegister.setVisibility(View.VISIBLE);
                page++;
            }

        } else if (registerAs.equals("clinic") && page == 3) {
            // A latitude of exactly 0 counts as no location set, so the user is asked to place the
            // pin before anything is sent.
            if (latitude == 0) {
                Toast.makeText(getApplicationContext(), R.string.drag_at_your_location, Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = ProgressDialog.show(this, "", getString(R.string.loading), true, true);
                // By position: clinic name, country, city, address, lat, long, name, surname, e-mail,
                // password, country code, phone (the phone field starts with the country's code).
                String code = getResources().getStringArray(R.array.country_codes_cc)[countrySpinner.getSelectedItemPosition()];
                // If the field still starts with the code it is stripped: with code "+1" and field
                // "+1 5551234", substring gives " 5551234", which is trimmed to "5551234". A field
                // not starting with the code is sent unchanged.
                String phoneCln = registerPhone.getText().toString();
                // Coordinates go out as strings built from the doubles; email and password are the
                // values stored on page 1.
                new Communicator().signUp(clinicName.getText().toString(), countrySpinner.getSelectedItem().toString(),
                        clinicCityET.getText().toString(), clinicAddress.getText().toString(), "" + latitude, "" + longitude,
                        registerName.getText().toString(), registerSurname.getText().toString(), email, password,
                        code, phoneCln.startsWith(code) ? phoneCln.substring(code.length()).trim() : phoneCln);
            }
        }
    }

    @OnClick(R.id.dateInput)
    void onDateClick() {
        // The birthday field gets its text only through this dialog, in yyyy-MM-dd form.
        showDatePickerDialog(birthdayEdit);
    }

    /**
     * Clears every marker before adding one draggable pin, so the map shows a single pin. Requires
     * mMap to have been set by onMapReady.
     */
    private void addLocation(double lat, double lon) {
        mMap.clear();
        mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title("You").draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(lat, lon), 16.0f);
        mMap.animateCamera(cameraUpdate);
    }

    private void showDatePickerDialog(final EditText editText) {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.birthdate_picker);
        Button btnSet = dialog.findViewById(R.id.btn_set_date);
        Button btnCancel = dialog.findViewById(R.id.btn_cancel_date);
        final DatePicker picker = dialog.findViewById(R.id.datePicker);
        // Caps the picker at the current moment, so no future birth date can be chosen.
        picker.setMaxDate(new Date().getTime());
        // Locale.ENGLISH keeps the digits ASCII whatever the device language is.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        btnSet.setOnClickListener((v) -> {
            Calendar calendar = Calendar.getInstance();
            // DatePicker and Calendar both count months from 0, so the values pass straight
            // through: 5 March 1990 gives month 2 and formats as "1990-03-05". The time of day
            // that Calendar keeps is dropped by the pattern.
            calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
            editText.setText(dateFormat.format(calendar.getTime()));
            dialog.dismiss();
        });

        btnCancel.setOnClickListener((view) -> {
            dialog.dismiss();
        });

        dialog.show();
    }

    /**
     * Returns the code of the first rule that fails: special character, then equality, then
     * length, then uppercase. "abc" gives 4 although it is also short. "abcdefg!" typed twice
     * gives 3, since it equals its lowercase form, as does "1234567!" with no letters at all.
     * "Abcdefg!" typed twice gives 0.
     */
    private int checkPasswords(String pass, String pass_2) {
        // One bracket set with a literal escaped hyphen, so any single listed symbol anywhere in
        // the password meets the rule.
        if (Pattern.compile("[$&+,:;=?@#|'<>.\\-^*()%!]").matcher(pass).find()) {
            if (!pass.equals(pass_2)) {
                return 1;
            } else if (pass.length() < 8) {
                return 2;
            } else if (pass.equals(pass.toLowerCase())) {
                return 3;
            }
            return 0;
        } else {
            return 4;
        }
    }

    @Subscribe
    public void onResponseEvent (ResponseEvent event) {
        // A generic server reply counts as success only if its message equals REGISTERED.
        signUpAnswered(event.getServerResponse().getMessage());
    }

    /**
     * Communicator.signUp (the clinic pages) answers with a LoginEvent carrying the server's
     * message; a refusal carries the error text.
     */
    @Subscribe
    public void onLoginEvent (LoginEvent event) {
        // Same route as the other events, so the server's text must equal REGISTERED or the
        // already-signed-up text to show a dialog.
        signUpAnswered(event.getResponse().getMessage());
    }

    /**
     * Communicator.publicSignUp (the patient page) answers with a SignUpEvent: "Success", or status
     * 500 when the e-mail is already signed up.
     */
    @Subscribe
    public void onSignUpEvent (SignUpEvent event) {
        // Status 500 becomes the already-signed-up text, which signUpAnswered routes to
        // onErrorEvent. A "Success" reply becomes REGISTERED. Anything else becomes "", which only
        // closes the progress dialog.
        signUpAnswered(Integer.valueOf(500).equals(event.getResponse().getStatusCode()) ? "You have already signed up"
                : "Success".equals(event.getResponse().getResponse()) ? REGISTERED : "");
    }

    /**
     * Shared end of the sign-up replies. It dismisses progressDialog with no null check, so it
     * expects a request to have been sent from this screen.
     */
    private void signUpAnswered(String message) {
        progressDialog.dismiss();
        // The duplicate case reuses the error dialog by wrapping the text in an ErrorEvent. The
        // REGISTERED test below calls equals on message, so message must be non-null.
        if ("You have already signed up".equals(message)) onErrorEvent(new ErrorEvent(new ErrorResponse(message)));
        if(message.equals(REGISTERED)){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.success)
                    .setMessage(R.string.email_sent_for_confirm)
                    .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                        // Passes the typed credentials on to SignInActivity and finishes this
                        // screen, so Back does not return to the form.
                        Intent intent = new Intent(this, SignInActivity.class);
                        intent.putExtra("email", email);
                        intent.putExtra("password", password);
                        startActivity(intent);
                        finish();
                    })
                    .show();
        }
    }

    @Subscribe
    public void onErrorEvent (ErrorEvent event) {
        // Guarded here, unlike in signUpAnswered, so an error that arrives before any request was
        // sent does not throw.
        if(progressDialog !=null)
            progressDialog.dismiss();
        // Only the already-signed-up error shows a dialog; any other message just closes the
        // progress dialog.
        if(event.getResponse().getMessage().equals("You have already signed up")){
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(R.string.user_exists)
                    .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                        // Unlike the success path, no credentials are passed on to SignInActivity.
                        startActivity(new Intent(this, SignInActivity.class));
                        finish();
                    })
                    .show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onResume, so replies posted while the screen is paused are not
        // delivered to this activity.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Describes high-accuracy location, every 30 s and at most every 5 s, only to check
        // whether the device settings allow it; no updates are requested here.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(30 * 1000);
        locationRequest.setFastestInterval(5 * 1000);
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(result1 -> {
            final Status status = result1.getStatus();
            // Only RESOLUTION_REQUIRED opens the system dialog; every other status code gets no
            // action.
            if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                try {
                    // Show the dialog by calling startResolutionForResult(),
                    // and check the result in onActivityResult().
                    status.startResolutionForResult(EmailRegister.this, REQUEST_LOCATION);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution cannot start, the stack trace is printed and no dialog
                    // appears.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Switches on resultCode alone, so any activity result reaches these branches, not only
        // the REQUEST_LOCATION resolution.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                gps = new GPSTracker(this);
                Handler handler = new Handler();
                Runnable r = () -> {
                    mMap.clear();
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                    addLocation(latitude, longitude);
                };
                // After 4000 ms the new tracker's reading replaces latitude and longitude, and the
                // pin moves there.
                handler.postDelayed(r, 4000);
                break;
            }
            case Activity.RESULT_CANCELED: {
                Toast.makeText(this, "Location not enabled, user cancelled.", Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Creates a new tracker, then after 3000 ms re-reads the location and reruns
            // onMapReady with the stored map, which adds a marker at the new point.
            case REQUEST_LOCATION: {
                gps = new GPSTracker(getApplicationContext());
                Handler handler = new Handler();
                Runnable r = () -> {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                    onMapReady(mMap);
                };
                handler.postDelayed(r, 3000);
                break;
            }
            // A request code of 0 only shows the cancelled Toast.
            case 0: {
                Toast.makeText(this, "Location not enabled, user cancelled.", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Returning false lets the map perform its default marker-click behaviour.
        return false;
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
    }

    @Override
    public void onMarkerDrag(Marker marker) {
    }

    /** The clinic is signed up where the user leaves the marker. */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        latitude = marker.getPosition().latitude;
        longitude = marker.getPosition().longitude;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        connectionResult.getErrorMessage();
    }

    @Override
    public void onMapReady(final GoogleMap mMap) {
        // Stores the map for addLocation and the delayed callbacks, and registers this activity so
        // that onMarkerDragEnd updates the coordinates.
        this.mMap = mMap;
        mMap.setOnMarkerDragListener(this);
        // Places the pin at the current latitude and longitude with zoom 15 (addLocation uses 16).
        mMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title("You").draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin)));
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                new LatLng(latitude, longitude), 15.0f);
        mMap.animateCamera(cameraUpdate);

    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        // A fresh tracker is created on every resume, and the client is asked to connect again.
        gps = new GPSTracker(getApplicationContext());
        mGoogleApiClient.connect();
    }
}
