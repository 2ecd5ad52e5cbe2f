/*
 * First sign-up step: collects name, surname, email and password, checks them, and on success
 * replaces itself in the sign-up frame with ClinicFragment, passing the values in a Bundle. The
 * clinic fields are never edited here; they are only read from this fragment's arguments and
 * passed on under the same keys. The arguments also refill the four inputs.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.utils.Utils;

import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

public class NameSurnameFragment extends Fragment {

    private String name, surname, email, password;
    private String clinicName, clinicAddress, clinicCity, clinicCountry, phoneNumber;
    /**
     * Stays (0, 0) when no arguments are given; the clinic strings then stay null and are still
     * put into the bundle.
     */
    private LatLng clinicLocation = new LatLng(0, 0);
    /**
     * These views are assigned with findViewById in onCreateView.
     */
    @BindView(R.id.new_patient_name)
    EditText nameEditText;
    @BindView(R.id.new_patient_surname)
    EditText surnameEditText;
    @BindView(R.id.new_patient_email)
    EditText emailEditText;
    @BindView(R.id.password)
    EditText passwordEditText;

    private TextView showHideButton;
    /**
     * Whether the password is shown as plain text; each tap of showHideButton flips it.
     */
    boolean shown = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nse, container, false);
        nameEditText = (EditText) view.findViewById(R.id.new_patient_name);
        surnameEditText = (EditText) view.findViewById(R.id.new_patient_surname);
        emailEditText = (EditText) view.findViewById(R.id.new_patient_email);
        passwordEditText = (EditText) view.findViewById(R.id.password);

        showHideButton = (TextView) view.findViewById(R.id.showHideText);
        showHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PasswordTransformationMethod masks the characters and
                // HideReturnsTransformationMethod shows them; the label names the next action,
                // "show" while masked.
                if (shown) {
                    passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    shown = false;
                    showHideButton.setText(getString(R.string.show));
                } else {
                    passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    shown = true;
                    showHideButton.setText(getString(R.string.hide));
                }
            }
        });

        Button button = (Button) view.findViewById(R.id.sign_up_button);
        // Checks in order: all four fields non-empty, then the email format, then the password
        // rule code. The first failure is reported and stops the rest. Comparing with "" means
        // text made only of spaces passes the first check.
        button.setOnClickListener(v -> {
            name = nameEditText.getText().toString();
            surname = surnameEditText.getText().toString();
            email = emailEditText.getText().toString();
            password = passwordEditText.getText().toString();
            if (!name.equals("") && !surname.equals("") && !email.equals("") && !password.equals("")) {
                if (Utils.isEmailValid(email)) {
                    int validationResult = Utils.isPasswordValid(password);
                    // Codes 1 to 4 each show their own message, for example 2 shows
                    // include_uppercase. Any other value counts as valid and moves on.
                    switch (validationResult) {
                        case 1:
                            Snackbar.make(passwordEditText, R.string.password_is_too_short, Snackbar.LENGTH_SHORT).show();
                            break;
                        case 2:
                            Snackbar.make(passwordEditText, R.string.include_uppercase, Snackbar.LENGTH_SHORT).show();
                            break;
                        case 3:
                            Snackbar.make(passwordEditText, R.string.include_special_char, Snackbar.LENGTH_SHORT).show();
                            break;
                        case 4:
                            Snackbar.make(passwordEditText, R.string.set_a_password, Snackbar.LENGTH_SHORT).show();
                            break;
                        default:
                            // These keys are the same ones read back from the arguments below, so
                            // the values survive a round trip between the steps.
                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            bundle.putString("surname", surname);
                            bundle.putString("email", email);
                            bundle.putString("password", password);
                            bundle.putString("Clinics_name", clinicName);
                            bundle.putString("Clinics_address", clinicAddress);
                            bundle.putString("Clinics_city", clinicCity);
                            bundle.putString("Clinics_country", clinicCountry);
                            bundle.putString("Clinics_number", phoneNumber);
                            bundle.putDouble("Clinics_lat", clinicLocation.latitude);
                            bundle.putDouble("Clinics_lon", clinicLocation.longitude);

                            Fragment clinicFragment = new ClinicFragment();
                            clinicFragment.setArguments(bundle);
                            // Replaces this fragment inside sign_up_frame with slide animations;
                            // no back stack entry is added here.
                            getFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
                                    .replace(R.id.sign_up_frame, clinicFragment)
                                    .commit();
                            break;
                    }
                } else {
                    emailEditText.setError(getString(R.string.email_not_valid));
                }
            } else {
                Snackbar.make(passwordEditText, R.string.please_complete_all_fields, Snackbar.LENGTH_SHORT).show();
            }
        });
        // Fills the inputs and the carried clinic data from the arguments; missing keys default to
        // "" and 0. Without arguments the fields keep their null or (0, 0) values.
        if (getArguments() != null) {
            name = getArguments().getString("name", "");
            surname = getArguments().getString("surname", "");
            email = getArguments().getString("email", "");
            password = getArguments().getString("password", "");
            clinicName = getArguments().getString("Clinics_name", "");
            clinicAddress = getArguments().getString("Clinics_address", "");
            clinicCity = getArguments().getString("Clinics_city", "");
            clinicCountry = getArguments().getString("Clinics_country", "");
            phoneNumber = getArguments().getString("Clinics_number", "");
            clinicLocation = new LatLng(getArguments().getDouble("Clinics_lat", 0), getArguments().getDouble("Clinics_lon", 0));
            nameEditText.setText(name);
            surnameEditText.setText(surname);
            emailEditText.setText(email);
            passwordEditText.setText(password);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        passwordEditText.setText(password);
    }
}
