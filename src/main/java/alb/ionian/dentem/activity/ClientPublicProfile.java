/*
 * Shows the signed-in client's name and their bookings, split into upcoming appointments and past
 * history. onCreate fires an asynchronous booking-history request. The reply arrives as a
 * BookingRequestsEvent on the shared bus and is handled only while the activity is registered,
 * between onResume and onPause. initHistory then fills the two RecyclerViews. The toolbar up
 * button and the back key share one exit rule driven by the "booking_request" extra, and the menu
 * offers a confirmed sign-out that clears stored preferences and the Facebook session.
 */
package alb.ionian.dentem.activity;

import alb.ionian.dentem.R;
import alb.ionian.dentem.adapter.ClientHistoryAdapter;
import alb.ionian.dentem.adapter.NextAppointmentsAdapter;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.BookingRequestsEvent;
import alb.ionian.dentem.models.v2.BookingRequests;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.login.LoginManager;
import com.squareup.otto.Subscribe;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class ClientPublicProfile extends AppCompatActivity {

    /**
     * True when the launching intent set "booking_request". Leaving then restarts
     * FindDentistActivity as a fresh task instead of returning to the previous screen.
     */
    private boolean fromLoggedInPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_public_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.profile));

        // The result is not returned here; it comes back later through onBookingRequestsEvent once
        // the bus registration in onResume is active.
        new Communicator().getBookingHistory(this);

        fromLoggedInPage = getIntent().getBooleanExtra("booking_request", false);

        ImageView logo = findViewById(R.id.logo);
        TextView clientName = findViewById(R.id.client_name);


        // If no stored user is found, the name view keeps whatever text the layout gives it.
        User user = Helper.getInstance().getUser(this);

        if (user != null)
            clientName.setText(user.getName() + " " + user.getSurname());

    }

    /**
     * Builds two lists, next and history, and binds them to the two RecyclerViews. The
     * next/history split runs only when the list is non-empty and its first entry starts after
     * now. Otherwise every entry goes to history and the next-appointment header is hidden. The
     * history recycler is always bound, even after a ParseException. In that case history holds
     * only the entries sorted before the failure, possibly none.
     */
    private void initHistory(ArrayList<BookingRequests> bookingRequests) {
        ArrayList<BookingRequests> history = new ArrayList<>();
        ArrayList<BookingRequests> next = new ArrayList<>();
        try {

            // An empty list yields null here; the size check in the condition below is evaluated
            // first, so firstDate is never dereferenced when null.
            Calendar firstDate = bookingRequests.size() > 0
                    ? Utils.getTimeSlotsTime(bookingRequests.get(0).getStartDate())
                    : null;
            Calendar currentDate = Calendar.getInstance();

            if (bookingRequests.size() > 0 && firstDate.getTimeInMillis() > currentDate.getTimeInMillis()) {

                // Animates the header appearing; transitions need API 19, so older devices just
                // switch without animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    TransitionManager.beginDelayedTransition(findViewById(R.id.header));
                }

                // An entry is classed by its end time, not its start. With now at 10:00, a booking
                // ending at 11:00 goes to next, and one ending at 09:00 goes to history.
                for (int i = 0; i < bookingRequests.size(); i++) {

                    if (Utils.getTimeSlotsTime(bookingRequests.get(i).getEndDate()).getTimeInMillis() > currentDate.getTimeInMillis())
                        next.add(bookingRequests.get(i));
                    else
                        history.add(bookingRequests.get(i));
                }

                RecyclerView nextRecycler = findViewById(R.id.next_apt_recycler);

                findViewById(R.id.next_appointment).setVisibility(View.VISIBLE);
                nextRecycler.setVisibility(View.VISIBLE);
                nextRecycler.setNestedScrollingEnabled(false);
                NextAppointmentsAdapter nextAppAdapter = new NextAppointmentsAdapter(this, next);
                nextRecycler.setAdapter(nextAppAdapter);
                nextRecycler.setLayoutManager(new LinearLayoutManager(this));
            } else {
                findViewById(R.id.next_appointment).setVisibility(View.GONE);
                // The incoming list is used as the history as-is, so on this path the next list
                // stays empty and is never bound.
                history = bookingRequests;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        RecyclerView historyRecycler = findViewById(R.id.client_history);

        ClientHistoryAdapter historyAdapter = new ClientHistoryAdapter(this, history);
        historyRecycler.setAdapter(historyAdapter);
        historyRecycler.setNestedScrollingEnabled(false);
        historyRecycler.setLayoutManager(new LinearLayoutManager(this));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The up arrow is configured here rather than in onCreate; by this point
        // setSupportActionBar has already installed the toolbar, so the bar is non-null.
        Objects.requireNonNull(getSupportActionBar()).setHomeAsUpIndicator(R.drawable.vector_arrow_left);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getMenuInflater().inflate(R.menu.menu_client_profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:

                // Same rule as onBackPressed: opened after a booking request, the user is sent to
                // FindDentistActivity with the back stack cleared; otherwise the activity just
                // closes.
                if (fromLoggedInPage) {
                    Intent intent = new Intent(this, FindDentistActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else
                    finish();

                break;
            case R.id.signout:


                // On API 21+ the dialog uses the platform Material light alert theme; below that
                // it uses the activity's own theme.
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }

                builder.setMessage(getResources().getString(R.string.want_to_logout))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, (dialog, id) -> {
                            // The whole global preferences file is cleared, not just login keys,
                            // and the Facebook session is ended before moving to sign-in.
                            Helper.getInstance().getGlobalPrefsEditor(this).clear().apply();
                            LoginManager.getInstance().logOut();

                            Intent signInIntent = new Intent(this, SignInActivity.class);
                            // CLEAR_TASK with NEW_TASK drops every activity in the task, so back
                            // from SignInActivity cannot return to this profile.
                            signInIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(signInIntent);
                            finish();
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                        });

                AlertDialog dialog = builder.create();
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.show();

                break;
        }
        // Both handled cases still fall through to the superclass, whose return value is passed
        // on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (fromLoggedInPage) {
            Intent intent = new Intent(this, FindDentistActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } else
            super.onBackPressed();
    }

    /**
     * Only a reply whose status code is the string "200" populates the lists. A null or any other
     * status is silently ignored, leaving both lists unbound.
     */
    @Subscribe
    public void onBookingRequestsEvent(BookingRequestsEvent bookingRequestsEvent) {
        if (bookingRequestsEvent.getResponse().getStatusCode() != null && bookingRequestsEvent.getResponse().getStatusCode().equals("200")) {

            ArrayList<BookingRequests> bookingRequests = bookingRequestsEvent.getResponse().getRequests();

            initHistory(bookingRequests);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause means a history reply that arrives while the activity is in the
        // background is not delivered to it.
        BusProvider.getInstance().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
    }
}
