package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.TestBackend.call;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.v2.AddedAppointmentEvent;
import alb.ionian.dentem.event.v2.ResponseEvent;
import alb.ionian.dentem.event.v2.TimetableEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.utils.Helper;
import alb.ionian.dentem.utils.Utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The agenda (ClinicAgenda) from a stored session against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClinicAgendaTest {

    /**
     * One probe per test instance; its counters are read by the idleUntil lambdas and reset or
     * snapshotted by the tests.
     */
    private final Probe probe = new Probe();
    private Context ctx;
    /**
     * Comes from the stored sign-in; its token authorises every backend call below.
     */
    private TestBackend.Session session;
    private String token;
    /**
     * User id of the signed-in member; it also serves as the staff id in timetable paths, so "me"
     * is the agenda shown first.
     */
    private String me;

    /** Counts what the Communicator posts, so a test can wait for an answer. */
    public static class Probe {
        /**
         * Plain counters, one per event type. A test reads a value before acting and waits until
         * it grows, so events posted earlier do not end the wait.
         */
        int timetables, responses, added, patientResults;

        @Subscribe
        public void onTimetable(TimetableEvent e) {
            timetables++;
        }

        @Subscribe
        public void onResponse(ResponseEvent e) {
            responses++;
        }

        @Subscribe
        public void onAdded(AddedAppointmentEvent e) {
            added++;
        }

        @Subscribe
        public void onUsers(UsersEvent e) {
            // Only user answers that carry a patient list count, so other UsersEvents do not end a
            // wait for a patient search.
            if (e.getUsers().getPatients() != null) patientResults++;
        }
    }

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        session = TestBackend.signInStored(ctx);
        token = session.login.getToken();
        me = session.login.getUser().getUserId();
        // These are static fields, so they outlive a single test; they are set to null before each
        // test.
        AssistantActivity.updatePatientsInterface = null;
        AssistantActivity.timetableCrudInterface = null;
        // Registered before any agenda starts, so startAgenda can count the timetable answers
        // posted at start-up.
        BusProvider.getInstance().register(probe);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        BusProvider.getInstance().unregister(probe);
        Screens.closeAll();
    }

    // ---------------------------------------------------------------------------------- jobs

    @Test
    public void showsTheAgendaOfTheChosenStaffMemberInEachView() {
        // Adds a second dentist and keeps the id as other. The nanoTime suffix makes the email new
        // on every run.
        String other = call("POST", "clinic/staff/add", token, "name", "Bora", "surname", "Dentist", "email",
                "bora" + System.nanoTime() + "@test.example", "password", "Secret12!", "type", "d").get("user_id").getAsString();
        // Gives me ten future appointments plus one past one (11 in all), while other gets one.
        for (int i = 1; i <= 10; i++) appointment(me, at(i, 9), "Future " + i, "");
        appointment(me, at(-2, 9), "Past", "");
        appointment(other, at(1, 11), "Theirs", "");
        ClinicAgenda agenda = startAgenda();

        // The agenda opens in the three-day view.
        assertEquals(3, ((WeekView) agenda.findViewById(R.id.week_view)).getNumberOfVisibleDays());
        assertTrue(monthTitles(agenda, at(1, 9)).contains("Future 1"));
        Spinner staff = agenda.findViewById(R.id.staffSpinner);
        // Two entries: the signed-in member and the dentist added above.
        assertEquals(2, staff.getAdapter().getCount());
        assertEquals("Ana Doctor", staff.getSelectedItem());

        shadowOf(agenda).clickMenuItem(R.id.action_week_view);
        assertEquals(7, ((WeekView) agenda.findViewById(R.id.week_view)).getNumberOfVisibleDays());
        shadowOf(agenda).clickMenuItem(R.id.action_day_view);
        idle();
        RecyclerView list = agenda.findViewById(R.id.agenda_recycler);
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.agenda_recycler_container).getVisibility());
        // 11 = the ten future appointments plus the past one; "Theirs" belongs to the other member
        // and is not listed.
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        idle();
        // Every seeded appointment lasts 30 minutes (see appointment), so the 09:00 slot reads
        // "09:00 - 09:30".
        assertEquals("09:00 - 09:30", text(list, 0, R.id.appointment_time));

        // today: the day list (newest first) scrolls down to the appointments before now
        shadowOf(agenda).clickMenuItem(R.id.action_today);
        idle();
        // A first visible position above 0 means the list has moved away from its top row.
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);

        // refresh fetches what the server has now
        appointment(me, at(12, 9), "Added elsewhere", "");
        // Snapshot taken so the wait below ends only on the timetable fetched by the refresh.
        int before = probe.timetables;
        shadowOf(agenda).clickMenuItem(R.id.refresh);
        idleUntil(() -> probe.timetables > before);
        // 12 = the 11 rows seen before plus the appointment added behind the screen's back.
        assertEquals(12, list.getAdapter().getItemCount());

        // the spinner switches whose timetable shows
        int beforeSwitch = probe.timetables;
        // Selects whichever of the two positions is not selected now.
        staff.setSelection(staff.getSelectedItemPosition() == 0 ? 1 : 0);
        idleUntil(() -> probe.timetables > beforeSwitch);
        // The other member has exactly one appointment, "Theirs".
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(monthTitles(agenda, at(1, 11)).contains("Theirs"));
    }

    @Test
    public void addsAnAppointmentForAPickedPatientAndRefusesATypedOne() {
        // The patient exists on the server, but the name typed below is not picked from the
        // suggestions.
        String patient = patient("Lena", "Hoxha");
        ClinicAgenda agenda = startAgenda();

        agenda.findViewById(R.id.fab_add_event).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.eventDescription)).setText("Filling");
        AutoCompleteTextView name = dialog.findViewById(R.id.patientAutoComplete);
        name.setText("Unlisted Person");
        // Waits for the search answer, so the refusal is tested after suggestions have arrived.
        idleUntil(() -> probe.patientResults > 0);
        dialog.findViewById(R.id.addEvent).performClick();
        assertEquals(agenda.getString(R.string.patient_not_listed), ShadowToast.getTextOfLatestToast());
        // The refusal leaves the server timetable empty.
        assertEquals(0, timetable(me).size());

        // Typing "Le" finds Lena Hoxha, who is then picked as a tap would pick her.
        pick(name, "Le", "Lena Hoxha");
        dialog.findViewById(R.id.addEvent).performClick();
        idleUntil(() -> probe.added > 0);

        JsonObject added = timetable(me).get(0).getAsJsonObject();
        assertEquals("Filling", added.get("description").getAsString());
        assertEquals(patient, added.get("patient_id").getAsString());
        Calendar start = Calendar.getInstance();
        // The backend stores start dates in seconds; times 1000 gives the milliseconds Calendar
        // expects.
        start.setTimeInMillis(added.get("startdate").getAsLong() * 1000);
        // A dialog opened from the add button is expected to start the appointment at 13:00 here.
        assertEquals(13, start.get(Calendar.HOUR_OF_DAY));
        // The week view titles an appointment with a patient as "description - patient name".
        assertTrue(monthTitles(agenda, start).contains("Filling - Lena Hoxha"));
        shadowOf(agenda).clickMenuItem(R.id.action_day_view); // the first appointment has a row
        idle();
        assertEquals("Lena Hoxha", text(agenda.findViewById(R.id.agenda_recycler), 0, R.id.appointment_name));
    }

    @Test
    public void anAppointmentAddedBeforeAllOthersOpensAsItself() {
        // An existing later appointment, so the new one becomes the earliest.
        appointment(me, at(2, 10), "Later", "");
        ClinicAgenda agenda = startAgenda();
        // Opens the add dialog for an empty slot at day 1, 11:00, earlier than "Later".
        agenda.onEmptyViewClicked(at(1, 11));
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.eventDescription)).setText("Early");
        add.findViewById(R.id.addEvent).performClick();
        idleUntil(() -> probe.added > 0);

        // The tests read the timetable as latest start first, so index 1 is the new "Early" one.
        // Clicking it must show its own description, not that of the appointment that was first
        // before.
        agenda.onEventClick(event(agenda, timetable(me).get(1).getAsJsonObject().get("timetable_id").getAsString()), new RectF());
        assertEquals("Early", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.edit_dialog_desc)).getText().toString());
    }

    @Test
    public void aStaffMemberWithoutAppointmentsShowsAnEmptyDayList() {
        // This second dentist has no appointments.
        call("POST", "clinic/staff/add", token, "name", "Bora", "surname", "Dentist", "email",
                "bora" + System.nanoTime() + "@test.example", "password", "Secret12!", "type", "d");
        appointment(me, at(1, 9), "Mine", "");
        ClinicAgenda agenda = startAgenda();
        shadowOf(agenda).clickMenuItem(R.id.action_day_view);
        Spinner staff = agenda.findViewById(R.id.staffSpinner);
        staff.setSelection(staff.getSelectedItemPosition() == 0 ? 1 : 0);
        // startAgenda reset the counter to 0, so any timetable now comes from the spinner switch.
        idleUntil(() -> probe.timetables > 0);
        idle();
        assertEquals(0, ((RecyclerView) agenda.findViewById(R.id.agenda_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void editDialogsLinkTheSuggestionPickedFromANarrowedList() throws InterruptedException {
        // Two patients, so "Ko" can bring more than one suggestion, and the extra "l" in
        // pickNarrowed narrows them to Dea Kola.
        patient("Aiko", "Zeka");
        String dea = patient("Dea", "Kola");
        String id = appointment(me, at(1, 10), "Check-up", "");
        appointment(me, at(2, 10), "Crown", "");
        ClinicAgenda agenda = startAgenda();

        agenda.onEventClick(event(agenda, id), new RectF()); // the week view's dialog
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The pick is made from the locally filtered list, before the search for "Kol" answers.
        pickNarrowed(dialog.findViewById(R.id.edit_event_tag));
        dialog.findViewById(R.id.change_edit_event).performClick();
        idleUntil(() -> probe.responses > 0);
        // Check-up (day 1) is index 1 in the timetable, since Crown (day 2) starts later.
        assertEquals(dea, timetable(me).get(1).getAsJsonObject().get("patient_id").getAsString());

        shadowOf(agenda).clickMenuItem(R.id.action_day_view); // the day list's dialog
        idle();
        ((RecyclerView) agenda.findViewById(R.id.agenda_recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        dialog = ShadowDialog.getLatestDialog();
        pickNarrowed(dialog.findViewById(R.id.edit_event_tag));
        dialog.findViewById(R.id.change_edit_event).performClick();
        // The first edit already counted one response, so this waits for a second.
        idleUntil(() -> probe.responses > 1);
        assertEquals(dea, timetable(me).get(0).getAsJsonObject().get("patient_id").getAsString());
    }

    @Test
    public void editsAnAppointmentFromTheWeekView() {
        String id = appointment(me, at(1, 10), "Check-up", "");
        ClinicAgenda agenda = startAgenda();

        agenda.onEventClick(event(agenda, id), new RectF());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_dialog_desc)).setText("Crown");
        ((Spinner) dialog.findViewById(R.id.start_time_spinner)).setSelection(22); // 11:00
        // Lets the spinner's selection callback run before the change is sent.
        idle();
        dialog.findViewById(R.id.change_edit_event).performClick();
        idleUntil(() -> probe.responses > 0);

        JsonObject edited = timetable(me).get(0).getAsJsonObject();
        assertEquals("Crown", edited.get("description").getAsString());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(edited.get("startdate").getAsLong() * 1000);
        assertEquals(11, start.get(Calendar.HOUR_OF_DAY));
        // The week view event is renamed without restarting the agenda.
        assertEquals("Crown", event(agenda, id).getName());
    }

    @Test
    public void editsFromTheDayListKeepingItsTimeAndPickingAPatient() {
        String patient = patient("Lena", "Hoxha");
        appointment(me, at(1, 14), "Check-up", "");
        ClinicAgenda agenda = startAgenda();
        shadowOf(agenda).clickMenuItem(R.id.action_day_view);
        idle();
        RecyclerView list = agenda.findViewById(R.id.agenda_recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_dialog_desc)).setText("Crown");
        // The description and the patient change in one edit; the time is left as it was.
        pick(dialog.findViewById(R.id.edit_event_tag), "Le", "Lena Hoxha");
        dialog.findViewById(R.id.change_edit_event).performClick();
        idleUntil(() -> probe.responses > 0);
        // Extra idle time lets the dialog close and the list rebind before the checks.
        idle();

        JsonObject edited = timetable(me).get(0).getAsJsonObject();
        assertEquals("Crown", edited.get("description").getAsString());
        assertEquals(patient, edited.get("patient_id").getAsString());
        // The start is compared in seconds, the unit the backend stores, and must still be day 1
        // at 14:00.
        assertEquals(at(1, 14).getTimeInMillis() / 1000, edited.get("startdate").getAsLong());
        // Saving dismisses the edit dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lena Hoxha", text(list, 0, R.id.appointment_name));
    }

    @Test
    public void deletesAnAppointmentBySwipingItsRow() {
        appointment(me, at(2, 10), "Keep", "");
        appointment(me, at(1, 10), "Keep too", "");
        ClinicAgenda agenda = startAgenda();
        agenda.onEmptyViewClicked(at(3, 11)); // added on the agenda, it heads the day list
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.eventDescription)).setText("Remove");
        add.findViewById(R.id.addEvent).performClick();
        idleUntil(() -> probe.added > 0);
        shadowOf(agenda).clickMenuItem(R.id.action_day_view);
        idle();
        RecyclerView list = agenda.findViewById(R.id.agenda_recycler);
        View row = list.findViewHolderForAdapterPosition(0).itemView;

        // Vertical middle of the first row, the y used by every touch below.
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Press near the right edge of the list, then drag left in ten 10 ms steps of a tenth of
        // the width each.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, list.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, list.getWidth() - 10 - i * list.getWidth() / 10f, y, 0));
        }
        // Release at x = 5, after a drag across almost the whole row.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 5, y, 0));
        // Two seconds of looper time let the swipe settle before the row's button is touched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // the Delete button under the row's right end
        list.dispatchTouchEvent(MotionEvent.obtain(t + 3000, t + 3000, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y, 0));
        // A short tap: down and up at the same point, 50 ms apart.
        list.dispatchTouchEvent(MotionEvent.obtain(t + 3000, t + 3050, MotionEvent.ACTION_UP, list.getWidth() - 20, y, 0));
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Set to 0 so only the answer to the delete ends the wait.
        probe.responses = 0;
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> probe.responses > 0);

        JsonArray left = timetable(me);
        // Only the two seeded "Keep" appointments remain on the server.
        assertEquals(2, left.size());
        assertFalse(left.toString(), left.toString().contains("Remove"));
        // The day list shrinks to two rows without a refresh.
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void theDayListDatesAppointmentsOfTheSameDayNumberInOtherMonths() {
        Calendar nextMonth = at(1, 10);
        // The same day number one month later, so the two appointments differ only in month.
        nextMonth.add(Calendar.MONTH, 1);
        appointment(me, nextMonth, "Later", "");
        appointment(me, at(1, 10), "Sooner", "");
        ClinicAgenda agenda = startAgenda();
        shadowOf(agenda).clickMenuItem(R.id.action_day_view);
        idle();

        RecyclerView dates = agenda.findViewById(R.id.agenda_date_recycler);
        // Row 1 (Sooner) still shows its date, although its day number equals that of the
        // next-month row above it.
        assertEquals(View.VISIBLE, dates.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.appointment_date_container).getVisibility());
        // A 15 dp bottom margin on the first card is expected when the row below is on another
        // day.
        assertEquals((int) Utils.pxFromDp(agenda, 15), bottomMargin(agenda.findViewById(R.id.agenda_recycler), 0));
    }

    @Test
    public void deletesAnAppointmentWithItsRowsTrashIcon() {
        appointment(me, at(2, 10), "Keep", "");
        // "Remove" shares day 2 with "Keep" and starts later, so it is row 0 of the day list.
        appointment(me, at(2, 12), "Remove", "");
        appointment(me, at(1, 10), "Keep too", "");
        ClinicAgenda agenda = startAgenda();
        shadowOf(agenda).clickMenuItem(R.id.action_day_view);
        idle();
        RecyclerView list = agenda.findViewById(R.id.agenda_recycler);
        // Deletes through the row's trash icon instead of a swipe.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> probe.responses > 0);
        idle();

        assertFalse(timetable(me).toString().contains("Remove"));
        assertEquals((int) Utils.pxFromDp(agenda, 15), bottomMargin(list, 0)); // "Keep" no longer shares a day below
    }

    @Test
    public void approvesAndDeclinesOnlineBookings() {
        // A public user signs up and books two half-hour slots with the signed-in member.
        String userToken = publicUserToken();
        book(userToken, at(1, 10));
        book(userToken, at(1, 12));
        ClinicAgenda agenda = startAgenda();
        JsonArray bookings = timetable(me);
        // Index 1 is the 10:00 booking and index 0 the 12:00 one, since the timetable lists the
        // latest start first.
        String accepted = bookings.get(1).getAsJsonObject().get("timetable_id").getAsString();
        String declined = bookings.get(0).getAsJsonObject().get("timetable_id").getAsString();
        // An online booking not yet approved is drawn in strongRed.
        assertEquals(agenda.getResources().getColor(R.color.strongRed), event(agenda, accepted).getColor());

        agenda.onEventClick(event(agenda, declined), new RectF());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> probe.responses > 0);
        assertEquals(1, timetable(me).size());
        // A declined booking leaves both the server and the week view.
        assertEquals(null, findEvent(agenda, declined));
        assertEquals(1, ((RecyclerView) agenda.findViewById(R.id.agenda_recycler)).getAdapter().getItemCount()); // nor in the day list

        agenda.onEventClick(event(agenda, accepted), new RectF());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> probe.responses > 1);
        // Approval turns the event primaryBlue, and the backend then records its agendatype as
        // "clinic".
        assertEquals(agenda.getResources().getColor(R.color.primaryBlue), event(agenda, accepted).getColor());
        assertEquals("clinic", timetable(me).get(0).getAsJsonObject().get("agendatype").getAsString());
    }

    @Test
    public void addsAPatientFromTheAgendaOnlyWithTheRequiredFields() {
        ClinicAgenda agenda = startAgenda();
        agenda.findViewById(R.id.fab_add_event).performClick();
        // The add dialog's patient button starts the NewPatient screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.add_patient_button).performClick();
        Intent intent = shadowOf(agenda).getNextStartedActivity();
        assertEquals(NewPatient.class.getName(), intent.getComponent().getClassName());

        // Built from the started intent and tracked so tearDown closes it too.
        ActivityController<NewPatient> c = Robolectric.buildActivity(NewPatient.class, intent).setup();
        Screens.track(c);
        NewPatient form = c.get();
        ((EditText) form.findViewById(R.id.new_patient_name)).setText("Dea");
        shadowOf(form).clickMenuItem(R.id.save_patient);
        // Name alone is refused with the fill-data toast.
        assertEquals(form.getString(R.string.fill_data_new_patient), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.new_patient_surname)).setText("Kola");
        shadowOf(form).clickMenuItem(R.id.save_patient);
        // With the surname added, the missing gender is refused next; nothing has been saved so
        // far.
        assertEquals(form.getString(R.string.gender_select_radiobtn), ShadowToast.getTextOfLatestToast());
        assertEquals(0, patients().size());

        ((EditText) form.findViewById(R.id.new_patient_phone)).setText("0691112223");
        form.findViewById(R.id.femaleRadio).performClick();
        shadowOf(form).clickMenuItem(R.id.save_patient);
        // A successful save finishes the form.
        idleUntil(form::isFinishing);

        assertEquals(form.getString(R.string.patient_added), ShadowToast.getTextOfLatestToast());
        JsonObject saved = patients().get(0).getAsJsonObject();
        assertEquals("Kola", saved.get("surname").getAsString());
        assertEquals("f", saved.get("gender").getAsString());
        // The number is stored without its leading 0, with +355 kept as a separate country code.
        assertEquals("691112223", saved.get("cel").getAsString());
        assertEquals("+355", saved.get("country_code").getAsString());
    }

    @Test
    public void searchesPatientsFromTwoTypedLetters() {
        patient("Arben", "Lika");
        patient("Mira", "Arapi");
        patient("Zana", "Doko");
        ClinicAgenda agenda = startAgenda();
        agenda.findViewById(R.id.fab_add_event).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView name = dialog.findViewById(R.id.patientAutoComplete);

        name.setText("A");
        idle();
        // One letter starts no search: the progress bar stays hidden and no patient result
        // arrives.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.event_progress_bar).getVisibility());
        assertEquals(0, probe.patientResults);

        name.append("r");
        // The second letter starts a search, and the progress bar shows at once, before any
        // answer.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.event_progress_bar).getVisibility());
        idleUntil(() -> probe.patientResults > 0 && name.getAdapter() != null);
        // Arben Lika and Mira Arapi contain "Ar"; Zana Doko does not.
        assertEquals(2, name.getAdapter().getCount());
        assertEquals("Arben Lika", name.getAdapter().getItem(0));
        assertEquals("Mira Arapi", name.getAdapter().getItem(1));
        assertTrue(name.isPopupShowing());
    }

    @Test
    public void theDrawerOpensEachScreen() {
        ClinicAgenda agenda = startAgenda();
        com.google.android.material.navigation.NavigationView nav = agenda.findViewById(R.id.navigation);
        int[] items = {R.id.nav_patients, R.id.nav_staff, R.id.nav_services, R.id.nav_clinic_profile,
                R.id.nav_settings, R.id.nav_dxvision, R.id.nav_assistant};
        Class<?>[] screens = {alb.ionian.dentem.activity.PatientsActivity.class, ClinicStaff.class, ClinicServices.class,
                ClinicProfile.class, Settings.class, DxVisionGallery.class, AssistantActivity.class};
        // Each drawer item must be handled and start the screen at the same index in screens.
        for (int i = 0; i < items.length; i++) {
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            Intent next = shadowOf(agenda).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
        }
        assertTrue(nav.getMenu().performIdentifierAction(R.id.nav_agenda, 0));
        // The agenda item starts no new screen, since the agenda is already showing.
        assertEquals(null, shadowOf(agenda).getNextStartedActivity());
        // The drawer header names the signed-in member.
        assertEquals("Ana Doctor", ((TextView) nav.getHeaderView(0).findViewById(R.id.drawer_user_name)).getText().toString());
    }

    @Test
    public void loadsTheUsProcedureCodesEvenWithCanadianOnesStored() {
        alb.ionian.dentem.models.v2.Clinic clinic = Helper.getInstance().getClinic(ctx);
        // The clinic is set in the United States while a Canadian code list is already stored.
        clinic.setState("United States");
        Helper.getInstance().setClinic(ctx, clinic);
        ArrayList<String> canadian = new ArrayList<>();
        canadian.add("01202 - Examination");
        Helper.getInstance().setCanadaServicesItems(ctx, canadian);

        startAgenda();
        // Starting the agenda must fill the US code list anyway.
        idleUntil(() -> Helper.getInstance().getUsaServicesItems(ctx).size() > 0);
        assertTrue(Helper.getInstance().getUsaServicesItems(ctx).contains("D0120 - Periodic oral evaluation"));
    }

    // ------------------------------------------------------------------------------- helpers

    private ClinicAgenda startAgenda() {
        ActivityController<ClinicAgenda> c = Robolectric.buildActivity(ClinicAgenda.class).setup();
        Screens.track(c);
        // the agenda asks three times at start: for the signed-in member, and for each time the
        // staff spinner reports its selection (when it is set and when it is laid out)
        idleUntil(() -> probe.timetables >= 3);
        // Reset so each test counts only the timetables fetched after start-up.
        probe.timetables = 0;
        return c.get();
    }

    private static void idle() {
        // Runs the main looper for 100 ms of looper time, running any tasks due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Types the first letters, waits for the search, then picks the suggestion as a tap would. */
    private void pick(AutoCompleteTextView field, String letters, String suggestion) {
        // Snapshot so the wait ends only on the search for these letters.
        int before = probe.patientResults;
        field.setText(letters);
        idleUntil(() -> probe.patientResults > before && field.isPopupShowing());
        // Selects and completes any adapter entry equal to the suggestion, the way a tap on that
        // entry would.
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (suggestion.equals(field.getAdapter().getItem(i))) {
                field.setListSelection(i);
                field.performCompletion();
            }
        }
        idle();
        // After completion the field holds the picked name.
        assertEquals(suggestion, field.getText().toString());
    }

    /** Types "Ko", then an "l" that narrows the shown suggestions to Dea Kola, picked before the search for "Kol" answers. */
    private void pickNarrowed(AutoCompleteTextView field) throws InterruptedException {
        int before = probe.patientResults;
        field.setText("Ko");
        idleUntil(() -> probe.patientResults > before && field.isPopupShowing());
        // Keeps the adapter shown for "Ko"; the loop below watches this object as local filtering
        // narrows it.
        ListAdapter shown = field.getAdapter();
        field.append("l");
        // Runs main-looper tasks one at a time until the shown list holds one entry or 10 seconds
        // pass. It sleeps 1 ms when the looper is idle, so work done off the main thread can post
        // results meanwhile.
        long end = System.currentTimeMillis() + 10_000;
        while (shown.getCount() > 1 && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(1);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Position 0 is the single entry left after narrowing.
        field.setListSelection(0);
        field.performCompletion();
        idle();
        assertEquals("Dea Kola", field.getText().toString());
    }

    private static int bottomMargin(RecyclerView list, int position) {
        // Reads the margin of the row's appointment_container card, which the day list sets per
        // row.
        View card = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.appointment_container);
        return ((ViewGroup.MarginLayoutParams) card.getLayoutParams()).bottomMargin;
    }

    private static List<String> monthTitles(ClinicAgenda agenda, Calendar day) {
        List<String> titles = new ArrayList<>();
        // Calendar months start at 0 and onMonthChange takes 1-based months, so March gives MONTH
        // 2 and is passed as 3.
        for (WeekViewEvent e : agenda.onMonthChange(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1)) titles.add(e.getName());
        return titles;
    }

    private static WeekViewEvent findEvent(ClinicAgenda agenda, String timetableId) {
        Calendar now = Calendar.getInstance();
        // Searches this month and the next, so days ahead that cross a month end are still found.
        for (int m = 0; m < 2; m++) {
            Calendar month = (Calendar) now.clone();
            month.add(Calendar.MONTH, m);
            for (WeekViewEvent e : agenda.onMonthChange(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1)) {
                // Event ids are numeric and compared with the timetable_id string.
                if (String.valueOf(e.getId()).equals(timetableId)) return e;
            }
        }
        return null;
    }

    private static WeekViewEvent event(ClinicAgenda agenda, String timetableId) {
        WeekViewEvent e = findEvent(agenda, timetableId);
        // Fails the test with the missing id in the message.
        assertNotNull("no event " + timetableId, e);
        return e;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** A day counted from today at the given hour. */
    private static Calendar at(int days, int hour) {
        Calendar c = Calendar.getInstance();
        // Negative days go back; month and year roll over as needed, e.g. -2 on the 1st gives a
        // day in the previous month.
        c.add(Calendar.DATE, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private static String fmt(Calendar c) {
        // The date text format used for the start and end fields sent to the backend; Locale.US
        // keeps plain ASCII digits.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(c.getTime());
    }

    private String appointment(String staff, Calendar start, String description, String patientId) {
        Calendar end = (Calendar) start.clone();
        // Every seeded appointment lasts 30 minutes.
        end.add(Calendar.MINUTE, 30);
        // An empty patientId seeds an appointment with no patient; the new timetable_id is
        // returned.
        return call("POST", "clinic/timetable/add/" + staff, token, "start_date", fmt(start), "end_date", fmt(end),
                "description", description, "patient_id", patientId, "send_before", "0").get("timetable_id").getAsString();
    }

    private String patient(String name, String surname) {
        // Every seeded patient is given gender "f"; the new user_id is returned.
        return call("POST", "clinic/patient/add", token, "name", name, "surname", surname, "gender", "f").get("user_id").getAsString();
    }

    private JsonArray patients() {
        // First page of the clinic's patients, sorted by name.
        return call("POST", "clinic/patients", token, "offset", "0", "sort", "name ASC").getAsJsonArray("patients");
    }

    private JsonArray timetable(String staff) {
        return call("POST", "clinic/timetable/" + staff, token).getAsJsonArray("timetable");
    }

    private static String publicUserToken() {
        // A new email on every call, so each sign-up creates a fresh public user; the email is
        // also sent as the token field.
        String email = "booker" + System.nanoTime() + "@test.example";
        JsonObject r = call("POST", "auth/signup/accountkit", null, "name", "Pat", "surname", "Online", "email", email,
                "password", TestBackend.md5(TestBackend.PASSWORD), "country_code", "+355", "cel", "699999998", "token", email);
        return r.get("token").getAsString();
    }

    private void book(String userToken, Calendar start) {
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MINUTE, 30);
        // Books with the signed-in member, so the bookings land in timetable(me); the reply body
        // is the message if the response is not "Success".
        JsonObject r = call("POST", "user/book/" + me, userToken, "starttime", fmt(start), "endtime", fmt(end), "description", "Online");
        assertEquals(r.toString(), "Success", r.get("response").getAsString());
    }
}
