/*
 * Second sign-up screen: onCreateView fills the clinic fields from the arguments, falls back to a
 * GPS fix when no coordinates were stored, and wires two buttons. Both buttons go through
 * arguments(), which copies the incoming Bundle and overlays what is typed here. The back button
 * hands the first step's account data plus the clinic data to NameSurnameFragment, and the sign-up
 * button sends all of it through Communicator. The reply comes over the Otto bus, which this
 * fragment joins only between onResume and onPause. onLoginEvent and onErrorEvent close the
 * progress dialog that the sign-up click opened.
 */
package alb.ionian.dentem.fragment;

import alb.ionian.dentem.R;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.LoginEvent;
import alb.ionian.dentem.utils.GPSTracker;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.otto.Subscribe;

import java.util.Arrays;

/**
 * Second sign-up step: the clinic's name, country, city, address and phone, placed where the
 * device is. It signs the clinic up with the first step's account (the arguments NameSurnameFragment
 * gives) and goes back to it with everything entered.
 */
public class ClinicFragment extends Fragment {

    private EditText nameEditText, addressEditText, cityEditText, phoneEditText;
    private Spinner countrySpinner;
    private ProgressDialog progressDialog;
    /**
     * Kept in fields rather than views so that arguments() can store them; 0 and 0 together mean
     * no position has been stored yet.
     */
    private double latitude, longitude;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clinic, container, false);
        nameEditText = view.findViewById(R.id.clinic_name);
        addressEditText = view.findViewById(R.id.clinic_address);
        cityEditText = view.findViewById(R.id.clinic_city);
        phoneEditText = view.findViewById(R.id.clinic_phone);
        countrySpinner = view.findViewById(R.id.clinic_country);

        // The spinner shows this array, and the sign-up click reads country_codes_cc at the same
        // position, so both arrays must list countries in the same order.
        String[] countries = getResources().getStringArray(R.array.countries_cc);
        countrySpinner.setAdapter(new ArrayAdapter<>(getContext(), R.layout.country_spinner_item, countries));
        // Arguments are required, since every key is read from this Bundle without a null check on
        // it.
        Bundle args = getArguments();
        nameEditText.setText(args.getString("Clinics_name"));
        addressEditText.setText(args.getString("Clinics_address"));
        cityEditText.setText(args.getString("Clinics_city"));
        phoneEditText.setText(args.getString("Clinics_number"));
        // indexOf gives -1 when the stored country is absent or not in the list, as on a first
        // visit, and max turns that into 0, the first country.
        countrySpinner.setSelection(Math.max(0, Arrays.asList(countries).indexOf(args.getString("Clinics_country"))));
        latitude = args.getDouble("Clinics_lat");
        longitude = args.getDouble("Clinics_lon");
        // A stored fix is reused when coming back from the first step, so the GPS is asked only
        // when both values are exactly zero.
        if (latitude == 0 && longitude == 0) {
            GPSTracker gps = new GPSTracker(getContext());
            latitude = gps.getLatitude();
            longitude = gps.getLongitude();
        }

        view.findViewById(R.id.back_button).setOnClickListener(v -> {
            Fragment nameSurnameFragment = new NameSurnameFragment();
            // Passing the current arguments keeps what was typed here alongside the first step's
            // data.
            nameSurnameFragment.setArguments(arguments());
            getFragmentManager().beginTransaction()
                    .replace(R.id.sign_up_frame, nameSurnameFragment)
                    .commit();
        });
        view.findViewById(R.id.sign_up_button).setOnClickListener(v -> {
            Bundle a = arguments();
            // Only an exact empty string is refused; a field holding just spaces passes. The
            // country is not checked here.
            if (a.getString("Clinics_name").equals("") || a.getString("Clinics_address").equals("")
                    || a.getString("Clinics_city").equals("") || a.getString("Clinics_number").equals("")) {
                Snackbar.make(nameEditText, R.string.please_complete_all_fields, Snackbar.LENGTH_SHORT).show();
            } else {
                // Indeterminate and cancelable; it stays up until onLoginEvent or onErrorEvent
                // dismisses it or the user cancels it. The coordinates below go as text by
                // concatenation, e.g. 41.33 becomes "41.33".
                progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading), true, true);
                // By position: clinic name, country, city, address, lat, long, name, surname, e-mail,
                // password, country code, phone.
                new Communicator().signUp(a.getString("Clinics_name"), a.getString("Clinics_country"), a.getString("Clinics_city"),
                        a.getString("Clinics_address"), "" + latitude, "" + longitude, a.getString("name"), a.getString("surname"),
                        a.getString("email"), a.getString("password"),
                        getResources().getStringArray(R.array.country_codes_cc)[countrySpinner.getSelectedItemPosition()],
                        a.getString("Clinics_number"));
            }
        });
        return view;
    }

    /** The first step's arguments with the clinic data as entered here. */
    private Bundle arguments() {
        // A copy, so getArguments() itself stays unchanged while the first step's name, surname,
        // e-mail and password carry over.
        Bundle bundle = new Bundle(getArguments());
        bundle.putString("Clinics_name", nameEditText.getText().toString());
        bundle.putString("Clinics_address", addressEditText.getText().toString());
        bundle.putString("Clinics_city", cityEditText.getText().toString());
        // The country is stored by its displayed name, which onCreateView looks up again with
        // indexOf.
        bundle.putString("Clinics_country", countrySpinner.getSelectedItem().toString());
        bundle.putString("Clinics_number", phoneEditText.getText().toString());
        // The coordinates are stored too, so a ClinicFragment built from these arguments skips the
        // GPS lookup.
        bundle.putDouble("Clinics_lat", latitude);
        bundle.putDouble("Clinics_lon", longitude);
        return bundle;
    }

    /** Communicator.signUp answers with a LoginEvent: the confirmation message, or a refusal's text. */
    @Subscribe
    public void onLoginEvent(LoginEvent event) {
        // Dismissed first, whatever the outcome of the sign-up.
        progressDialog.dismiss();
        String message = event.getResponse().getMessage();
        // The server's English text decides the branch and is compared exactly; with the constant
        // first, a null message simply falls through to the snackbar branch.
        if ("Thank you for your registration an email has been sent to confirm your account".equals(message)) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.success)
                    .setMessage(R.string.email_sent_for_confirm)
                    .setNegativeButton(R.string.close, (dialog, whichButton) -> {
                        // Sign-in opens with the e-mail and password from the first step, and
                        // finishing the host activity means back does not return to the sign-up
                        // screens.
                        Intent intent = new Intent(getContext(), SignInActivity.class);
                        intent.putExtra("email", getArguments().getString("email"));
                        intent.putExtra("password", getArguments().getString("password"));
                        startActivity(intent);
                        getActivity().finish();
                    })
                    .show();
        } else if ("You have already signed up".equals(message)) {
            // The account already exists, so an error dialog opens whose close button only closes
            // it.
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.error)
                    .setMessage(R.string.user_exists)
                    .setNegativeButton(R.string.close, null)
                    .show();
        } else {
            // Any other reply shows the server's text as it is.
            Snackbar.make(nameEditText, "" + message, Snackbar.LENGTH_LONG).show();
        }
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        // The dialog is created only on a sign-up click, so an error arriving before that finds it
        // null.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Otto delivers LoginEvent and ErrorEvent only while this fragment is registered, so
        // replies that come while it is paused never reach it.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This must pair with the register in onResume, because Otto refuses to unregister an
        // object that is not registered.
        BusProvider.getInstance().unregister(this);
    }
}
