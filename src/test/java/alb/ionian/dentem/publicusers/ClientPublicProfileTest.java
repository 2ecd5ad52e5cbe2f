/*
 * Seeds a clinic and three bookings through backend calls, records the clinic's answers, then
 * opens the patient's bookings screen and checks how it splits them into upcoming and history rows
 * with status text and colour. The JVM default time zone is moved between booking and reading, so
 * slots that were ahead when booked are in the past when the screen loads; tearDown puts the zone
 * back. Rows are read by binding fresh view holders through the bound, row and status helpers
 * rather than from laid-out children. The last steps sign out through the menu and its
 * confirmation dialog.
 */
package alb.ionian.dentem.publicusers;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.ClientPublicProfile;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.utils.Helper;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 4: my bookings, upcoming and history, with the clinic's answers; and signing out. */
@RunWith(RobolectricTestRunner.class)
public class ClientPublicProfileTest {

    /**
     * Captured when the test instance is built, before the test changes the default, so tearDown
     * can restore it for the tests that follow.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() throws ReflectiveOperationException {
        TimeZone.setDefault(zone);
        Screens.closeAll();
    }

    @Test
    public void bookingsShowAsUpcomingAndHistoryWithTheClinicsAnswers() {
        // Booked on a device at UTC-12, read at UTC+14: the next free slots (within 17.5 h) then lie
        // in the past, one three days on still ahead.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        Application app = RuntimeEnvironment.getApplication();
        TestClinic clinic = TestClinic.signUp().hours(TestClinic.EVERY_DAY);
        TestBackend.signInPublicStored(app);
        String token = Helper.getInstance().getToken(app);
        List<String> free = new ArrayList<>();
        // Walks forward one day at a time until at least two free slots are collected; one day can
        // add more than two, and only the first two are used. substring(0, 16) keeps "yyyy-MM-dd
        // HH:mm", e.g. "2024-03-07 14:30:00.000000" becomes "2024-03-07 14:30".
        for (LocalDate day = LocalDate.now(); free.size() < 2; day = day.plusDays(1)) {
            for (JsonElement slot : TestBackend.call("POST", "public/timeslots/" + clinic.clinicId, null,
                    "user_id", clinic.ownerId, "date", day.toString()).getAsJsonArray("timeslots")) {
                free.add(slot.getAsJsonObject().get("date").getAsString().substring(0, 16));
            }
        }
        // Three days on at 10:00 falls inside the 09:00-17:00 hours of EVERY_DAY and stays in the
        // future after the zone jump.
        String later = LocalDate.now().plusDays(3) + " 10:00";
        book(token, clinic, free.get(0), "Filling");
        book(token, clinic, free.get(1), "Whitening");
        book(token, clinic, later, "Check-up");
        // Filling is approved and Whitening cancelled; Check-up gets no answer, which the screen
        // is expected to show as unread.
        for (JsonElement e : clinic.call("POST", "clinic/timetable/" + clinic.ownerId).getAsJsonArray("timetable")) {
            JsonObject t = e.getAsJsonObject();
            String description = t.get("description").getAsString();
            if (description.equals("Filling")) clinic.call("POST", "clinic/booking/approve/" + t.get("timetable_id").getAsString());
            if (description.equals("Whitening")) clinic.call("POST", "clinic/booking/cancel/" + t.get("timetable_id").getAsString());
        }
        // Etc/GMT-14 is UTC+14, 26 hours ahead of the booking zone, so the screen's "now" moves
        // past the two near slots.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));

        ClientPublicProfile profile = Screens.start(ClientPublicProfile.class, null);
        RecyclerView next = profile.findViewById(R.id.next_apt_recycler);
        RecyclerView history = profile.findViewById(R.id.client_history);
        // The lists fill after an asynchronous load; the history adapter being set marks its end.
        idleUntil(() -> history.getAdapter() != null);
        assertEquals("Pat Public", ((TextView) profile.findViewById(R.id.client_name)).getText().toString());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.next_appointment).getVisibility());
        assertEquals(1, next.getAdapter().getItemCount());
        // Booked times come back with slashes and seconds, e.g. "2024-03-10 10:00" is shown as
        // "2024/03/10 10:00:00".
        assertEquals(later.replace('-', '/') + ":00 | unread | Ana Doctor",
                row(next, 0, R.id.next_app_date, R.id.next_app_status, R.id.next_app_doc));
        assertEquals(color(app, R.color.blue_grey), status(next, 0, R.id.next_app_status));
        assertEquals(2, history.getAdapter().getItemCount());
        // Row 0 is the later of the two past slots, so history is expected newest first; a
        // cancelled row is red, an approved one green, an unread upcoming one blue-grey.
        assertEquals(free.get(1).replace('-', '/') + " | Canceled | Whitening",
                row(history, 0, R.id.history_date, R.id.history_status, R.id.history_type));
        assertEquals(color(app, R.color.red), status(history, 0, R.id.history_status));
        assertEquals(free.get(0).replace('-', '/') + " | Approved | Filling",
                row(history, 1, R.id.history_date, R.id.history_status, R.id.history_type));
        assertEquals(color(app, R.color.green), status(history, 1, R.id.history_status));

        // Signing out clears the session and goes back to sign-in.
        shadowOf(profile).clickMenuItem(R.id.signout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirm button's work is posted, so idling runs it before the session and the next
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Helper.getInstance().getUser(app));
        assertEquals(SignInActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Books a 30-minute slot. The end is derived by parsing the start as ISO, e.g. "2024-03-10
     * 10:00" gives "2024-03-10 10:30", since LocalDateTime prints no seconds when they are zero.
     * The full response is the failure message.
     */
    private static void book(String token, TestClinic clinic, String start, String description) {
        String end = java.time.LocalDateTime.parse(start.replace(' ', 'T')).plusMinutes(30).toString().replace('T', ' ');
        JsonObject r = TestBackend.call("POST", "user/book/" + clinic.ownerId, token,
                "starttime", start, "endtime", end, "description", description);
        assertEquals(r.toString(), "Success", r.get("response").getAsString());
    }

    private static int color(Application app, int id) {
        return ContextCompat.getColor(app, id);
    }

    /**
     * Builds and binds a new holder of view type 0 for one position, so any position can be read
     * without layout or scrolling; raw types let it take an adapter of any holder type.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private static View bound(RecyclerView list, int position) {
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Reads the given text fields of one bound row and joins them with " | ", the form of the
     * expected strings above.
     */
    private static String row(RecyclerView list, int position, int... ids) {
        View row = bound(list, position);
        List<String> texts = new ArrayList<>();
        for (int id : ids) texts.add(((TextView) row.findViewById(id)).getText().toString());
        return String.join(" | ", texts);
    }

    /**
     * The status colour is the text colour the adapter set while binding.
     */
    private static int status(RecyclerView list, int position, int id) {
        return ((TextView) bound(list, position).findViewById(id)).getCurrentTextColor();
    }
}
