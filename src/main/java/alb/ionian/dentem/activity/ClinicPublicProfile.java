/*
 * Shows a clinic's public profile: logo, contact rows, description, opening hours, and an embedded
 * BookingFragment. onCreate requests the clinic by the "clinic_id" extra behind a progress dialog.
 * The ClinicPublicEvent reply fills the fields and views, and when staff exist it triggers a
 * time-slot request for the first staff member. Slot, error and booking-response events are
 * relayed to other code through the static bookDateChange and bookingRequestSent callbacks.
 * Tapping the booking or hours row expands that pane via hideViews, and both the on-screen back
 * control and the back key collapse an open pane before leaving.
 */
package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.ClinicHoursAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.ClinicPublicEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.TimeSlotsEvent;
import alb.ionian.dentem.interfaces.BookDateChange;
import alb.ionian.dentem.interfaces.BookingRequestSent;
import alb.ionian.dentem.models.ClinicHours;
import alb.ionian.dentem.models.v2.PublicClinic;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Utils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;

public class ClinicPublicProfile extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static callbacks are called without null checks from the bus handlers below. They must be
     * assigned before a ResponseEvent, TimeSlotsEvent or ErrorEvent arrives.
     */
    public static BookingRequestSent bookingRequestSent;
    public static BookDateChange bookDateChange;
    /**
     * Request code passed to requestPermissions for CALL_PHONE and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PHONE = 2333;
    private LinearLayout phone;
    private LinearLayout directions;
    private LinearLayout email;
    private LinearLayout bookNow;
    private LinearLayout openedHours;
    /**
     * Record which pane is expanded, so back handling knows whether to collapse a pane or leave.
     * Opening one pane hides the other's row, so normally only one is true.
     */
    private boolean bookNowClicked = false;
    private boolean clinicHoursClicked = false;
    private PublicClinic clinic;
    private ProgressDialog progressDialog;

    private ArrayList<ClinicHours> clinicHours;
    private ArrayList<User> staff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clinic_public_profile);

        // Mirrors onBackPressed, but falls back to finish() instead of the superclass back
        // handling.
        findViewById(R.id.clinic_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (bookNowClicked)
                    hideViews(0, false);
                else if (clinicHoursClicked)
                    hideViews(1, false);
                else
                    finish();
            }
        });


        // The booking fragment is attached immediately but stays inside book_frame, which
        // hideViews shows only when the booking pane is opened.
        getSupportFragmentManager().beginTransaction().replace(R.id.book_frame, new BookingFragment()).commit();

        String clinicId = getIntent().getStringExtra("clinic_id");

        // Indeterminate and cancelable, so the user can dismiss it before the clinic loads. It is
        // closed in initViews or onErrorEvent.
        progressDialog = ProgressDialog.show(this,
                "",
                this.getString(R.string.loading), true, true);

        new Communicator().retrieveClinicFromLocation(clinicId);
    }

    @Subscribe
    public void onClinicPublicEvent(ClinicPublicEvent clinicPublicEvent) {
        // Staff and hours are kept in fields because hideViews later uses them to decide which
        // rows may reappear.
        clinic = clinicPublicEvent.getResponse();
        staff = clinicPublicEvent.getResponse().getStaffList();
        clinicHours = clinicPublicEvent.getResponse().getClinicHours();

        // Slots are fetched only for the first staff member, starting from the current time. With
        // no staff the request is skipped, and the booking row is hidden in initViews.
        if (staff != null && staff.size() > 0) {
            Communicator communicator = new Communicator();
            communicator.retrieveClinicTimeslots(clinic.getClinicId(), staff.get(0).getUserId(),
                    Utils.getServerFormatTime(Calendar.getInstance()));
        }

        initViews(clinic);
    }

    @Subscribe
    public void onResponseEvent(ResponseEvent responseEvent) {
        if (responseEvent.getServerResponse().getStatusCode() != null) {
            Log.e("Status", "" + responseEvent.getServerResponse().getStatusCode());
            // Reports success to the booking callback only for status "200"; a null status is
            // logged nowhere and not reported.
            bookingRequestSent.requestSent(responseEvent.getServerResponse().getStatusCode().equals("200"));
        }
    }

    private void initViews(PublicClinic clinic) {
        ImageView logo = findViewById(R.id.logo);

        // The logo is loaded only for a non-null filename that is neither empty nor "blob";
        // otherwise the layout's default image stays.
        if (clinic.getLogo() != null) {
            if (clinic.getLogo().getFilename() != null) {
                if (!clinic.getLogo().getFilename().equals("") && !clinic.getLogo().getFilename().equals("blob")) {
                    Picasso.with(this)
                            .load(Constants.IMAGES_BASE_URL + clinic.getLogo().getFilename())
                            .into(logo);
                }
            }
        }

        TextView clinicName = findViewById(R.id.clinic_name);
        TextView clinicAddress = findViewById(R.id.clinic_address);
        TextView clinicPhone = findViewById(R.id.clinic_phone);
        TextView clinicEmail = findViewById(R.id.clinic_email);
        TextView clinicDescription = findViewById(R.id.clinic_description);

        if (clinic.getClinicName() != null)
            clinicName.setText(clinic.getClinicName());
        else
            clinicName.setVisibility(View.GONE);


        if (clinic.getAddress() != null)
            clinicAddress.setText(clinic.getAddress());
        else
            clinicAddress.setVisibility(View.GONE);


        // A value made only of spaces counts as missing; replaceAll removes space characters only,
        // so tabs or newlines would still count as present.
        if (clinic.getCel() == null || clinic.getCel().replaceAll(" ", "").equals(""))
            findViewById(R.id.clinic_phone_container).setVisibility(View.GONE);
        else
            clinicPhone.setText(clinic.getCel());

        if (clinic.getEmail() == null || clinic.getEmail().replaceAll(" ", "").equals(""))
            findViewById(R.id.clinic_email_container).setVisibility(View.GONE);
        else
            clinicEmail.setText(clinic.getEmail());

        // Unlike phone and email, a missing description is replaced with a default string instead
        // of hiding the view.
        if (clinic.getClinicDescription() == null || clinic.getClinicDescription().replaceAll(" ", "").equals(""))
            clinicDescription.setText(getResources().getString(R.string.clinic_default_desc));
        else
            clinicDescription.setText(clinic.getClinicDescription());

        if (clinic.getClinicHours() == null || clinic.getClinicHours().size() == 0)
            findViewById(R.id.clinic_hours_container).setVisibility(View.GONE);

        phone = findViewById(R.id.clinic_phone_container);
        email = findViewById(R.id.clinic_email_container);
        directions = findViewById(R.id.clinic_direction_container);
        openedHours = findViewById(R.id.clinic_hours_container);
        bookNow = findViewById(R.id.clinic_book_container);

        if (clinicHours != null && clinicHours.size() > 0) {
            ListView listView = findViewById(R.id.clinic_hours_list);
            ClinicHoursAdapter clinicHoursAdapter = new ClinicHoursAdapter(this, clinicHours);
            listView.setAdapter(clinicHoursAdapter);
        }

        // With no staff the booking row is hidden, matching the skipped time-slot request in
        // onClinicPublicEvent.
        if (clinic.getStaffList() == null || clinic.getStaffList().size() == 0)
            bookNow.setVisibility(View.GONE);

        phone.setOnClickListener(this);
        email.setOnClickListener(this);
        directions.setOnClickListener(this);
        openedHours.setOnClickListener(this);
        bookNow.setOnClickListener(this);

        // Dismissal is delayed by 500 ms after the views are filled, so the dialog stays up
        // briefly even on a fast response.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null)
                    progressDialog.dismiss();
            }
        }, 500);
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent errorEvent) {
        if (progressDialog != null)
            progressDialog.dismiss();

        Toast.makeText(this, R.string.connection_problem, Toast.LENGTH_LONG).show();
        Log.e("Error", " " + errorEvent.getResponse().getMessage());

        // Every error event also notifies the booking callback, so its date UI can react even when
        // the failure came from the clinic request.
        bookDateChange.error();
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clinic_book_container:
                hideViews(0, true);
                break;
            case R.id.clinic_hours_container:
                hideViews(1, true);
                break;
            case R.id.clinic_direction_container:
                // Opens a maps URL whose destination is latitude,longitude followed by the clinic
                // name in parentheses as a label, e.g. "daddr=41.3,19.8 (Name)".
                Intent dirIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?daddr=" + clinic.getLatitude() + "," + clinic.getLongitude() + " (" + clinic.getClinicName() + ")"));
                startActivity(dirIntent);
                break;
            case R.id.clinic_email_container:
                if (clinic != null) {
                    // The mailto URI carries only the recipient; no subject or body is set.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", clinic.getEmail(), null));
                    startActivity(emailIntent);
                }
                break;
            case R.id.clinic_phone_container:
                // The runtime permission check runs from API 23 on; below it the call starts
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // The call is not placed here; it is retried from
                        // onRequestPermissionsResult once the user grants the permission.
                        requestPermissions(new String[]{android.Manifest.permission.CALL_PHONE}, REQUEST_PHONE);
                    } else {
                        makePhoneCall();
                    }
                } else {
                    makePhoneCall();
                }
                break;
        }
    }

    /**
     * viewToHide 0 is the booking pane; any other value is the hours list. hide true expands that
     * pane and hides the contact rows and the other pane's row. false collapses it and shows again
     * every row that initViews did not hide for missing data.
     */
    private void hideViews(int viewToHide, boolean hide) {

        // Animates the pane change on API 19+; older devices switch visibility instantly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition(findViewById(R.id.container));
        }

        if (hide) {
            phone.setVisibility(View.GONE);
            directions.setVisibility(View.GONE);
            email.setVisibility(View.GONE);

            if (viewToHide == 0) {
                bookNowClicked = true;
                findViewById(R.id.book_frame).setVisibility(View.VISIBLE);
                openedHours.setVisibility(View.GONE);
            } else {
                clinicHoursClicked = true;
                findViewById(R.id.clinic_hours_list).setVisibility(View.VISIBLE);
                bookNow.setVisibility(View.GONE);
            }
        } else {
            // Phone and email are re-shown with the same blank test initViews used, so rows hidden
            // for missing data stay hidden after collapsing.
            phone.setVisibility(clinic.getCel() == null || clinic.getCel().replaceAll(" ", "").equals("") ? View.GONE : View.VISIBLE);
            directions.setVisibility(View.VISIBLE);
            email.setVisibility(clinic.getEmail() == null || clinic.getEmail().replaceAll(" ", "").equals("") ? View.GONE : View.VISIBLE);
            openedHours.setVisibility(View.VISIBLE);

            if (viewToHide == 0) {
                bookNowClicked = false;
                findViewById(R.id.book_frame).setVisibility(View.GONE);
                // openedHours was just made visible above. When the booking pane closes, it is
                // re-hidden if the clinic has no hours. When the hours pane closes it stays
                // visible, since that row was tapped to open it.
                openedHours.setVisibility(clinicHours == null || clinicHours.size() == 0 ? View.GONE : View.VISIBLE);
            } else {
                clinicHoursClicked = false;
                findViewById(R.id.clinic_hours_list).setVisibility(View.GONE);
                // The booking row returns only when staff exist, the same rule initViews applies.
                bookNow.setVisibility(staff == null || staff.size() == 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    private void makePhoneCall() {
        if (clinic != null) {
            // ACTION_CALL dials at once without a confirmation screen, which is why the CALL_PHONE
            // permission check precedes every call on API 23+.
            Intent phoneIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clinic.getCel()));
            startActivity(phoneIntent);
        }
    }

    @Subscribe
    public void onTimeSlotsEvent(TimeSlotsEvent timeSlotsEvent) {
        // Relies on clinic and staff already being set, which holds because the slot request is
        // only sent from onClinicPublicEvent after they are assigned.
        bookDateChange.update(clinic.getClinicId(), timeSlotsEvent.getTimeSlotsResponse().getTimeSlots(), staff);
    }


    @Override
    public void onBackPressed() {
        if (bookNowClicked)
            hideViews(0, false);
        else if (clinicHoursClicked)
            hideViews(1, false);
        else
            super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because the request asks for exactly one permission. A
        // denial or an empty result (interrupted request) does nothing.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_PHONE) {
                makePhoneCall();
            }
        }
    }
}
