/*
 * A question runs as a chain of bus events, and the booking and contact fields carry the state
 * between them. ask resets both and sends the words to wit.ai. For an appointment, onWitResponse
 * builds the booking and then either books at once or starts a patient search. onUsersEvent picks
 * the patient and books, and onAppointmentAdded finishes the booking. Each handler returns early
 * when booking is null, so events from an abandoned or finished booking are dropped. onErrorEvent
 * also ends any booking.
 */
package alb.ionian.dentem.clinic;

import alb.ionian.dentem.R;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.communicator.Communicator;
import alb.ionian.dentem.event.v2.AddedAppointmentEvent;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.event.v2.WitResponseEvent;
import alb.ionian.dentem.interfaces.TimetableCrudInterface;
import alb.ionian.dentem.interfaces.UpdatePatientsInterface;
import alb.ionian.dentem.models.agenda.Appointment;
import alb.ionian.dentem.models.v2.User;
import alb.ionian.dentem.models.wit.Entity;
import alb.ionian.dentem.models.wit.WitDateTime;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.otto.Subscribe;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The assistant: the staff member's words (typed here) go to wit.ai, and its answer drives the
 * action. "appointment" with a date and time books one in the signed-in staff member's agenda, for
 * the patient named as contact when one is named, and the agenda is told by the local broadcast
 * "assistant_broadcast"; "add_patient" opens NewPatient. Anything else is answered on screen.
 */
public class AssistantActivity extends AppCompatActivity {

    /**
     * Slots of the agenda's day list (AppointmentsAdapter): patient search results for its edit
     * dialog, and the end of an edit (type 1). The agenda hands both on from its bus events.
     */
    public static UpdatePatientsInterface updatePatientsInterface;
    public static TimetableCrudInterface timetableCrudInterface;

    private EditText input;
    private TextView answer;
    /** The appointment being booked, from the answer until the server adds it. */
    private Appointment booking;
    /** The patient name being searched for the booking. */
    private String contact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assistant);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.assistant);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        input = findViewById(R.id.assistant_input);
        answer = findViewById(R.id.assistant_answer);
        findViewById(R.id.assistant_send).setOnClickListener(v -> ask());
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
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void ask() {
        // Blank input sends nothing and leaves any booking in progress untouched.
        String words = input.getText().toString().trim();
        if (words.isEmpty()) {
            return;
        }
        // This clears a half-finished booking, so a late search result or confirmation from the
        // previous question fails the null checks.
        booking = null;
        contact = null;
        answer.setText(R.string.assistant_thinking);
        new Communicator().askWit(words, getString(R.string.wit_access_token));
    }

    @Subscribe
    public void onWitResponse(WitResponseEvent event) {
        // A missing response, missing entities or no intent all yield "", which falls to the
        // not-understood answer. Only the first intent value counts.
        Entity entities = event.getResponse() != null ? event.getResponse().getEntities() : null;
        String intent = entities != null && entities.getIntent() != null && !entities.getIntent().isEmpty()
                ? entities.getIntent().get(0).getValue() : "";
        if (intent.equals("add_patient")) {
            answer.setText(R.string.assistant_adding_patient);
            startActivity(new Intent(this, NewPatient.class).putExtra(Constants.FROM_ASSISTANT, true));
        } else if (intent.equals("appointment")) {
            // entities is non-null here, because a non-empty intent requires it.
            Calendar start = startOf(entities.getDateTimes());
            if (start == null) {
                answer.setText(R.string.assistant_need_date_time);
                return;
            }
            // Every booking lasts a fixed 30 minutes; for example, a 10:00 start gives a 10:30
            // end. The Calendar and Timestamp forms are set from the same instants.
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.MINUTE, 30);
            booking = new Appointment();
            booking.setStartTime(start);
            booking.setEndTime(end);
            booking.setStartDate(new Timestamp(start.getTimeInMillis()));
            booking.setEndDate(new Timestamp(end.getTimeInMillis()));
            booking.setDescription("");
            booking.setAgendaType("clinic");
            // The patient id stays empty unless a named contact is matched to a patient later.
            booking.setPatientID("");
            if (entities.getContacts() != null && !entities.getContacts().isEmpty()) {
                contact = entities.getContacts().get(0).getValue();
                answer.setText(getString(R.string.assistant_searching, contact));
                new Communicator().searchPatients(this, contact);
            } else {
                book();
            }
        } else {
            answer.setText(R.string.assistant_not_understood);
        }
    }

    /** The first datetime with an hour or minute grain; a bare day is not enough to book. */
    private Calendar startOf(ArrayList<WitDateTime> dateTimes) {
        // Entries are tried in order. One whose value fails the ISO-8601 pattern (millisecond
        // fraction and offset such as +02:00) is logged and skipped, so a later valid entry can
        // still be used.
        if (dateTimes == null) {
            return null;
        }
        for (WitDateTime dateTime : dateTimes) {
            if ("hour".equals(dateTime.getGrain()) || "minute".equals(dateTime.getGrain())) {
                try {
                    Calendar start = Calendar.getInstance();
                    start.setTime(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(dateTime.getValue()));
                    return start;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * The named patient is the one whose "name surname" is the contact, ignoring case, or else the
     * only patient the search found.
     */
    @Subscribe
    public void onUsersEvent(UsersEvent event) {
        // This ignores search results that arrive when no booking is waiting for a patient.
        if (booking == null || contact == null || event.getUsers().getPatients() == null) {
            return;
        }
        ArrayList<User> found = event.getUsers().getPatients();
        // A full-name match, compared ignoring case, beats the single-result fallback, and among
        // several matches the last one wins. For example, if two patients are found and neither is
        // named exactly as the contact, the answer is "not found". If only one is found, it is
        // used even when its name differs.
        User patient = found.size() == 1 ? found.get(0) : null;
        for (User user : found) {
            if ((user.getName() + " " + user.getSurname()).equalsIgnoreCase(contact)) {
                patient = user;
            }
        }
        if (patient == null) {
            answer.setText(getString(R.string.assistant_patient_not_found, contact));
            booking = null;
        } else {
            booking.setFullName(patient.getName(), patient.getSurname());
            booking.setPatientID(patient.getUserId());
            book();
        }
        // Clearing the contact makes any further UsersEvent for this booking fail the null check.
        contact = null;
    }

    private void book() {
        // The booking goes into the agenda of the signed-in user; its patient id is empty when no
        // contact was named.
        new Communicator().addAppointment(this, booking, Helper.getInstance().getUser(this).getUserId(), booking.getPatientID(), 0);
    }

    @Subscribe
    public void onAppointmentAdded(AddedAppointmentEvent event) {
        if (booking == null) {
            return;
        }
        // The server's timetable id, received as a string, is stored before the broadcast, so the
        // agenda gets the appointment with its id.
        booking.setTimetableId(Integer.parseInt(event.getAppointmentResponse().getTimetableId()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("assistant_broadcast").putExtra("appointment", booking));
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(booking.getStartDate());
        // An empty full name means no patient was attached, so the answer names only the time.
        if (booking.getFullName().equals("")) {
            answer.setText(getString(R.string.assistant_booked, when));
        } else {
            answer.setText(getString(R.string.assistant_booked_with, when, booking.getFullName()));
        }
        // Clearing the booking ends it, so a repeated confirmation is ignored.
        booking = null;
    }

    @Subscribe
    public void onErrorEvent(ErrorEvent event) {
        // Any error abandons both the booking and any patient search.
        booking = null;
        contact = null;
        answer.setText(getString(R.string.assistant_error, event.getResponse().getMessage()));
    }
}
