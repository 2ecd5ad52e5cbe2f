/*
 * A Robolectric test builds a clinic through server calls: opening hours, an appointment for the
 * owner tomorrow at 10:00, and a second staff member with one at 12:00 in two days. It then opens
 * ClinicPublicProfile and moves the booking date with the next, previous and picker controls,
 * comparing the listed slots with halfHours minus the booked times. A slot is clicked first with
 * no session and then with a stored public session. The clinic's timetable is then read back to
 * find the request. setUp and tearDown set and clear a spinner property and close the screens.
 */
package alb.ionian.dentem.publicusers;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.ClinicPublicProfile;
import alb.ionian.dentem.activity.RegisterClientActivity;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 3: a staff member's free slots for a day, and a booking request the clinic sees online. */
@RunWith(RobolectricTestRunner.class)
public class BookingTest {

    /** Spinner selections reported as a device does (once, on layout), not at once on setSelection. */
    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // The property is cleared so that other test classes in the same JVM get the default
        // spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Screens.closeAll();
    }

    @Test
    public void freeSlotsOfADayAndABookingRequestTheClinicSeesAsOnline() {
        Application app = RuntimeEnvironment.getApplication();
        // The full halfHours lists expected on three different days depend on the hours set here.
        TestClinic clinic = TestClinic.signUp().hours(TestClinic.EVERY_DAY);
        LocalDate today = LocalDate.now(), tomorrow = today.plusDays(1), inTwoDays = today.plusDays(2);
        // The empty patient_id books time with no patient, and this 10:00 slot is the one missing
        // from tomorrow's list.
        clinic.call("POST", "clinic/timetable/add/" + clinic.ownerId, "start_date", tomorrow + " 10:00",
                "end_date", tomorrow + " 10:30", "description", "Check-up", "patient_id", "", "send_before", "0");
        // nanoTime keeps the email unique across runs, and the returned user_id is used as the
        // timetable path for Bora.
        String bora = clinic.call("POST", "clinic/staff/add", "name", "Bora", "surname", "Dentist", "email",
                "bora" + System.nanoTime() + "@test.example", "password", "Secret12!", "type", "d").get("user_id").getAsString();
        clinic.call("POST", "clinic/timetable/add/" + bora, "start_date", inTwoDays + " 12:00",
                "end_date", inTwoDays + " 12:30", "description", "Check-up", "patient_id", "", "send_before", "0");

        ClinicPublicProfile page = Screens.start(ClinicPublicProfile.class,
                new Intent(app, ClinicPublicProfile.class).putExtra("clinic_id", clinic.clinicId));
        Spinner staff = page.findViewById(R.id.staff_spinner);
        // A non-null adapter shows the staff list has loaded, so the booking panel can open.
        idleUntil(() -> staff.getAdapter() != null);
        page.findViewById(R.id.clinic_book_container).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView date = page.findViewById(R.id.book_date);
        RecyclerView slots = page.findViewById(R.id.timeslots);
        assertEquals(slash(today), date.getText().toString());

        // Next day: the clinic's hours less the staff member's appointment; previous: back to today.
        page.findViewById(R.id.next_day_button).performClick();
        // Slots load asynchronously, so the wait needs both the new date text and a visible list.
        idleUntil(() -> date.getText().toString().equals(slash(tomorrow)) && slots.getVisibility() == View.VISIBLE);
        List<String> expected = halfHours();
        expected.remove("10:00");
        assertEquals(expected, times(slots));
        page.findViewById(R.id.previous_day_button).performClick();
        idleUntil(() -> date.getText().toString().equals(slash(today)) && slots.getVisibility() == View.VISIBLE);

        // A picked date.
        page.findViewById(R.id.date_container).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence getMonthValue() - 1.
        picker.updateDate(inTwoDays.getYear(), inTwoDays.getMonthValue() - 1, inTwoDays.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A picked date shows the day unpadded, so the fifth of a month ends in "/5", unlike
        // slash, which pads the day to "/05".
        String picked = String.format("%d/%02d/%d", inTwoDays.getYear(), inTwoDays.getMonthValue(), inTwoDays.getDayOfMonth());
        idleUntil(() -> date.getText().toString().equals(picked) && slots.getVisibility() == View.VISIBLE);
        // The owner has nothing booked in two days; Bora's 12:00 appointment does not touch the
        // owner's list.
        assertEquals(halfHours(), times(slots));

        // With no session, a slot leads to the public sign-up.
        slots.scrollToPosition(4);
        shadowOf(Looper.getMainLooper()).idle();
        // Position 4 is 11:00, counting 09:00, 09:30, 10:00 and 10:30. The scroll plus idle lays
        // out its holder.
        View elevenOClock = slots.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.time);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above drains activities started earlier, so the next check sees only the one
        // this click starts.
        elevenOClock.performClick();
        assertEquals(RegisterClientActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Signed in, the slot and a description send the request.
        TestBackend.signInPublicStored(app);
        elevenOClock.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Request an appointment at " + slash(inTwoDays) + " 11:00 with Ana Doctor.",
                ((TextView) dialog.findViewById(R.id.appointment)).getText().toString());
        ((EditText) dialog.findViewById(R.id.description)).setText("Cleaning");
        dialog.findViewById(R.id.send_request).performClick();
        idleUntil(() -> "Request sent".equals(ShadowToast.getTextOfLatestToast()));

        // The clinic's agenda holds it as an online booking.
        JsonObject booked = null;
        // An agendatype of "user" marks the online request apart from the appointments added
        // directly; if there are several, the last one found is kept.
        for (JsonElement e : clinic.call("POST", "clinic/timetable/" + clinic.ownerId).getAsJsonArray("timetable")) {
            if ("user".equals(e.getAsJsonObject().get("agendatype").getAsString())) booked = e.getAsJsonObject();
        }
        assertEquals("Cleaning", booked.get("description").getAsString());
        assertEquals("Pat", booked.get("name").getAsString());
        // startdate is in epoch seconds, computed for 11:00 in the default time zone.
        assertEquals(LocalDateTime.of(inTwoDays, LocalTime.of(11, 0)).atZone(ZoneId.systemDefault()).toEpochSecond(),
                booked.get("startdate").getAsLong());
        // A half-hour slot spans 30 * 60 = 1800 seconds.
        assertTrue(booked.get("enddate").getAsLong() - booked.get("startdate").getAsLong() == 30 * 60);

        // Another staff member picked: their free slots of the day shown.
        staff.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        idleUntil(() -> slots.getVisibility() == View.VISIBLE);
        assertEquals(picked, date.getText().toString());
        expected = halfHours();
        expected.remove("12:00");
        assertEquals(expected, times(slots));
    }

    private static String slash(LocalDate day) {
        // LocalDate prints as yyyy-MM-dd, which this turns into yyyy/MM/dd.
        return day.toString().replace('-', '/');
    }

    /** 09:00 to 16:30, every half hour. */
    private static List<String> halfHours() {
        List<String> times = new ArrayList<>();
        // The loop stops before 17:00, giving 16 entries from 09:00 to 16:30.
        for (LocalTime t = LocalTime.of(9, 0); t.isBefore(LocalTime.of(17, 0)); t = t.plusMinutes(30)) times.add(t.toString());
        return times;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static List<String> times(RecyclerView slots) {
        RecyclerView.Adapter adapter = slots.getAdapter();
        List<String> times = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Every position is bound into a new holder of view type 0, so items off screen are
            // read as well, not only the laid-out ones.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(slots, 0);
            adapter.bindViewHolder(holder, i);
            times.add(((TextView) holder.itemView.findViewById(R.id.time)).getText().toString());
        }
        return times;
    }
}
