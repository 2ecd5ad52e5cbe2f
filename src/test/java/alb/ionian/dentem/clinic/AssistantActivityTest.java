/*
 * Tests the text assistant over the backend, starting from a clinic session stored before each
 * test. A bus subscriber counts TimetableEvents so a test can wait until the agenda's loads have
 * arrived. Each test types a request, taps send and waits for the answer text. It then checks the
 * clinic's timetable through direct backend calls. Tear-down unregisters the subscriber before
 * closing the screens so its count doesn't carry over.
 */
package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.TestBackend.call;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.v2.TimetableEvent;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.squareup.otto.Subscribe;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The assistant (AssistantActivity) over the wit.ai stand-in, from a stored session. */
@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest {

    private Context ctx;
    private String token;
    private String me;
    /**
     * Counts TimetableEvents seen by the probe, and idleUntil polls it.
     */
    private int timetables;
    private final Object probe = new Object() {
        @Subscribe
        public void onTimetable(TimetableEvent e) {
            timetables++;
        }
    };

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The token and the user id are used for direct backend calls, and the user id names the
        // timetable that is queried.
        TestBackend.Session session = TestBackend.signInStored(ctx);
        token = session.login.getToken();
        me = session.login.getUser().getUserId();
        BusProvider.getInstance().register(probe);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        BusProvider.getInstance().unregister(probe);
        Screens.closeAll();
    }

    @Test
    public void booksAnAppointmentAskedForInWordsAndTheAgendaShowsIt() {
        String patient = call("POST", "clinic/patient/add", token, "name", "Drita", "surname", "Mema", "gender", "f").get("user_id").getAsString();
        // Tracking the controller lets tear-down close the agenda too.
        ActivityController<ClinicAgenda> agenda = Screens.track(Robolectric.buildActivity(ClinicAgenda.class).setup());
        idleUntil(() -> timetables >= 3); // the agenda's three requests at start
        // The agenda is paused, not closed, so it can later be read with onMonthChange and
        // resumed.
        agenda.pause();
        AssistantActivity assistant = start();

        TextView answer = ask(assistant, "Book an appointment tomorrow at 10 with Drita Mema");
        idleUntil(() -> answer.getText().toString().startsWith("Booked"));

        // Builds tomorrow at exactly 10:00:00.000 local time. The backend's startdate is in
        // seconds, so the milliseconds are divided by 1000; for example 1,700,000,000,000 ms
        // becomes 1,700,000,000.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 10);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        JsonObject booked = timetable().get(0).getAsJsonObject();
        assertEquals(patient, booked.get("patient_id").getAsString());
        assertEquals(tomorrow.getTimeInMillis() / 1000, booked.get("startdate").getAsLong());
        // Formats the time as the answer string expects, in US locale so the digits don't vary.
        String when = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(tomorrow.getTime());
        assertEquals(assistant.getString(R.string.assistant_booked_with, when, "Drita Mema"), answer.getText().toString());

        WeekViewEvent shown = null;
        // Calendar.MONTH counts from zero, so 1 is added for onMonthChange's month.
        for (WeekViewEvent e : agenda.get().onMonthChange(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1)) {
            if (e.getName().equals("Drita Mema") && e.getStartTime().getTimeInMillis() == tomorrow.getTimeInMillis()) shown = e;
        }
        assertNotNull(shown);

        agenda.resume(); // back on the agenda, its day list shows it, and its event opens and changes it
        shadowOf(agenda.get()).clickMenuItem(R.id.action_day_view);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = agenda.get().findViewById(R.id.agenda_recycler);
        assertEquals("Drita Mema", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.appointment_name)).getText().toString());
        // Calls the agenda's event handler directly with an empty rectangle to open the edit
        // dialog.
        agenda.get().onEventClick(shown, new RectF());
        Dialog edit = ShadowDialog.getLatestDialog();
        ((TextView) edit.findViewById(R.id.edit_dialog_desc)).setText("Crown");
        edit.findViewById(R.id.change_edit_event).performClick();
        // The edit is saved through the backend, so the test waits for the timetable to hold the
        // new description.
        idleUntil(() -> "Crown".equals(timetable().get(0).getAsJsonObject().get("description").getAsString()));
    }

    @Test
    public void opensNewPatientWhenAskedToAddAPatient() {
        AssistantActivity assistant = start();
        TextView answer = ask(assistant, "Add a new patient please");
        idleUntil(() -> answer.getText().toString().equals(assistant.getString(R.string.assistant_adding_patient)));

        Intent next = shadowOf(assistant).getNextStartedActivity();
        assertEquals(NewPatient.class.getName(), next.getComponent().getClassName());
        // The patient screen is opened with the from_assistant flag set.
        assertTrue(next.getBooleanExtra("from_assistant", false));
    }

    @Test
    public void saysSoWhenItCannotMakeOutTheWords() {
        AssistantActivity assistant = start();
        TextView answer = ask(assistant, "How is the weather");
        idleUntil(() -> answer.getText().toString().equals(assistant.getString(R.string.assistant_not_understood)));
    }

    @Test
    public void booksNothingWithoutATimeOrAKnownPatient() {
        call("POST", "clinic/patient/add", token, "name", "Drita", "surname", "Mema", "gender", "f");
        AssistantActivity assistant = start();

        TextView answer = ask(assistant, "Book an appointment tomorrow with Drita Mema");
        // A request with no time is answered by asking for a date and time.
        idleUntil(() -> answer.getText().toString().equals(assistant.getString(R.string.assistant_need_date_time)));

        // ask returns the same answer view, so this waits on the same TextView for the next
        // answer.
        ask(assistant, "Book an appointment tomorrow at 9 with Arta Nika");
        idleUntil(() -> answer.getText().toString().equals(assistant.getString(R.string.assistant_patient_not_found, "Arta Nika")));
        // Neither request put anything into the timetable.
        assertEquals(0, timetable().size());
    }

    private AssistantActivity start() {
        ActivityController<AssistantActivity> c = Robolectric.buildActivity(AssistantActivity.class).setup();
        Screens.track(c);
        return c.get();
    }

    private static TextView ask(AssistantActivity assistant, String words) {
        ((EditText) assistant.findViewById(R.id.assistant_input)).setText(words);
        assistant.findViewById(R.id.assistant_send).performClick();
        return assistant.findViewById(R.id.assistant_answer);
    }

    private JsonArray timetable() {
        // Reads the signed-in user's timetable straight from the backend.
        return call("POST", "clinic/timetable/" + me, token).getAsJsonArray("timetable");
    }
}
