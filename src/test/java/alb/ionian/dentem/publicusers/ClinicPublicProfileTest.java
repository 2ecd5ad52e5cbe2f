/*
 * Signs up a clinic, sets its hours or clears its phone through backend calls, then opens the
 * clinic's public page by clinic_id and checks the rows it shows. Clicking the hours or book-now
 * row opens a pane in place of the other rows, and back or the page's back control restores them;
 * the second test checks that a row hidden for empty data stays hidden afterwards. Clicks on
 * directions, email and phone are checked by the intent each starts, via the opened helper, which
 * first drains earlier started activities. setUp and tearDown switch Robolectric's real spinner
 * selection on and off around each test.
 */
package alb.ionian.dentem.publicusers;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.activity.ClinicPublicProfile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 2: a clinic's public page: contacts, directions, opening hours and the book-now pane. */
@RunWith(RobolectricTestRunner.class)
public class ClinicPublicProfileTest {

    /** Spinner selections reported as a device does (once, on layout), not at once on setSelection. */
    @Before
    public void setUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Cleared so later tests in the same JVM see the default spinner behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Screens.closeAll();
    }

    @Test
    public void pageShowsContactsDirectionsOpeningHoursAndBookNow() {
        Application app = RuntimeEnvironment.getApplication();
        // Only three days are sent, yet the page is expected to show seven rows, with Tuesday at
        // the sign-up hours of 09:00-17:00.
        TestClinic clinic = TestClinic.signUp().hours("[{\"day\":\"Sunday\",\"closed\":1},"
                + "{\"day\":\"Monday\",\"openinghour\":\"08:00\",\"closinghour\":\"16:00\",\"closed\":0},"
                + "{\"day\":\"Saturday\",\"openinghour\":\"10:00\",\"closinghour\":\"13:00\",\"closed\":0}]");
        clinic.call("PUT", "clinic/update", "description", "Implants and whitening");

        ClinicPublicProfile page = Screens.start(ClinicPublicProfile.class,
                new Intent(app, ClinicPublicProfile.class).putExtra("clinic_id", clinic.clinicId));
        // The page loads the clinic asynchronously; its name appearing marks that the fields are
        // filled.
        idleUntil(() -> clinic.name.equals(text(page, R.id.clinic_name)));
        // Address and phone come from sign-up, since this test changes only the description.
        assertEquals("Rruga 1", text(page, R.id.clinic_address));
        assertEquals("+355691234567", text(page, R.id.clinic_phone));
        assertEquals(clinic.email, text(page, R.id.clinic_email));
        assertEquals("Implants and whitening", text(page, R.id.clinic_description));

        // Opening hours open in place of the other rows; back closes them.
        page.findViewById(R.id.clinic_hours_container).performClick();
        ListView hours = page.findViewById(R.id.clinic_hours_list);
        assertEquals(View.VISIBLE, hours.getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.clinic_book_container).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.clinic_phone_container).getVisibility());
        // Rows run Sunday first, so Saturday is at position 6.
        assertEquals(7, hours.getAdapter().getCount());
        assertEquals("Sunday: Closed", row(hours, 0));
        assertEquals("Monday: 08:00 - 16:00", row(hours, 1));
        assertEquals("Tuesday: 09:00 - 17:00", row(hours, 2));
        assertEquals("Saturday: 10:00 - 13:00", row(hours, 6));
        // Back closes the hours pane rather than the activity, which brings the phone row back.
        page.onBackPressed();
        assertEquals(View.GONE, hours.getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.clinic_phone_container).getVisibility());

        // Directions, mail and phone hand over to the apps for them.
        assertEquals("http://maps.google.com/maps?daddr=41.3275,19.8187 (" + clinic.name + ")",
                opened(app, page, R.id.clinic_direction_container, Intent.ACTION_VIEW).getData().toString());
        // For a mailto-style SENDTO intent the scheme-specific part is the address itself.
        assertEquals(clinic.email, opened(app, page, R.id.clinic_email_container, Intent.ACTION_SENDTO).getData().getSchemeSpecificPart());
        // The call row is checked with CALL_PHONE granted, and its click is expected to start
        // ACTION_CALL with a tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        assertEquals("tel:+355691234567", opened(app, page, R.id.clinic_phone_container, Intent.ACTION_CALL).getData().toString());

        // Book now opens the booking pane with the clinic's staff.
        page.findViewById(R.id.clinic_book_container).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.book_frame).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.clinic_hours_container).getVisibility());
        Spinner staff = page.findViewById(R.id.staff_spinner);
        // Staff load after the pane opens; the owner is expected as the first selection.
        idleUntil(() -> staff.getAdapter() != null);
        assertEquals("Ana Doctor", staff.getSelectedItem());
        // The pane's own back control closes it and restores the hours row it hid.
        page.findViewById(R.id.clinic_back).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.book_frame).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.clinic_hours_container).getVisibility());
    }

    @Test
    public void aRowHiddenForMissingDataStaysHiddenWhenAPaneCloses() {
        Application app = RuntimeEnvironment.getApplication();
        TestClinic clinic = TestClinic.signUp();
        clinic.call("PUT", "clinic/update", "clinic_phone", "");

        ClinicPublicProfile page = Screens.start(ClinicPublicProfile.class,
                new Intent(app, ClinicPublicProfile.class).putExtra("clinic_id", clinic.clinicId));
        idleUntil(() -> clinic.name.equals(text(page, R.id.clinic_name)));
        assertEquals(View.GONE, page.findViewById(R.id.clinic_phone_container).getVisibility());
        page.findViewById(R.id.clinic_hours_container).performClick();
        page.onBackPressed();
        assertEquals(View.VISIBLE, page.findViewById(R.id.clinic_email_container).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.clinic_phone_container).getVisibility());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * getView with a null convertView inflates a new row, read as "day: time", e.g. "Monday: 08:00
     * - 16:00".
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.day)).getText() + ": " + ((TextView) row.findViewById(R.id.time)).getText();
    }

    /**
     * Drains the queue of started activities so the intent read after the click is the one it
     * started, then asserts its action.
     */
    private static Intent opened(Application app, Activity page, int row, String action) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        page.findViewById(row).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(action, intent.getAction());
        return intent;
    }
}
