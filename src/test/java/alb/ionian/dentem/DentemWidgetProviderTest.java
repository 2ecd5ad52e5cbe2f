/*
 * Checks the home-screen widget against a clinic session stored through TestBackend. Appointments
 * are booked over the HTTP API, a widget is created through Robolectric's AppWidgetManager shadow,
 * and the test idles the main looper until the widget's views switch state. A @Before moves the
 * default time zone so the local clock reads about 06:00, and an @After puts the old zone back.
 * This keeps slots placed an hour or two around now on today's date.
 */
package alb.ionian.dentem;

import static alb.ionian.dentem.TestBackend.call;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.activity.SplashActivity;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget from a stored session against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DentemWidgetProviderTest {

    /**
     * JUnit builds a new instance for each test, so these initialisers run before setUpMorning and
     * zone saves the zone in force before it is shifted.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final TimeZone zone = TimeZone.getDefault();

    /** A zone where it is now about 06:00, so today has hours left before and after now. */
    @Before
    public void setUpMorning() {
        // Whole hours since the epoch, taken mod 24, give the current UTC hour.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        // The offset is 6 minus the UTC hour, folded into -12..+11. At 20:00 UTC, floorMod(6 - 20
        // + 12, 24) - 12 = 22 - 12 = 10, so the zone is GMT+10, where it is 06:xx.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", Math.floorMod(6 - utcHour + 12, 24) - 12)));
    }

    @After
    public void restoreZone() {
        // TimeZone.setDefault is process-wide, so leaving the shifted zone in place would move
        // dates in later tests.
        TimeZone.setDefault(zone);
    }

    @Test
    public void showsHowManyAppointmentsAreLeftTodayAndTheNextOne() {
        Calendar next = Calendar.getInstance();
        // With the local time between 06:00 and 06:59, next (+60 min) and later (+120 min) stay on
        // today's date, and earlier (-60 min) is before now but still today.
        next.add(Calendar.MINUTE, 60);
        Calendar later = (Calendar) next.clone();
        later.add(Calendar.MINUTE, 60);
        TestBackend.Session session = TestBackend.signInStored(app);
        String token = session.login.getToken();
        String me = session.login.getUser().getUserId();
        String patient = call("POST", "clinic/patient/add", token, "name", "Era", "surname", "Basha", "gender", "f").get("user_id").getAsString();
        Calendar earlier = Calendar.getInstance();
        earlier.add(Calendar.MINUTE, -60);
        // An empty patient id books a slot with no patient. The slots are added out of time order
        // (earlier, later, next).
        add(token, me, earlier, "");
        add(token, me, later, "");
        add(token, me, next, patient);
        Calendar tomorrow = (Calendar) next.clone();
        tomorrow.add(Calendar.DATE, 1);
        // This slot has a patient too, but it falls on the next date.
        add(token, me, tomorrow, patient);

        int id = widgets.createWidget(DentemWidgetProvider.class, R.layout.dentem_widget);
        // The widget fills itself after an asynchronous load, so its content view becomes visible
        // only once the backend's answer reaches the main looper.
        idleUntil(() -> widgets.getViewFor(id).findViewById(R.id.content).getVisibility() == View.VISIBLE);

        View widget = widgets.getViewFor(id);
        // The next slot in time is the one with a patient, so the patient variant of the flipper
        // shows.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.with_patient_viewflipper).getVisibility());
        // Of the four slots, only next and later are both today and after now, which gives 2.
        assertEquals("2", text(widget, R.id.apt_today));
        assertEquals(new SimpleDateFormat("HH:mm", Locale.US).format(next.getTime()), text(widget, R.id.nextApTime));
        assertEquals("Era Basha", text(widget, R.id.patientName));

        // A tap on the container should start SplashActivity, read back from the application
        // shadow's record of started activities.
        widget.findViewById(R.id.widget_container).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void saysWhenNoAppointmentIsLeftAndAsksToSignInWithoutASession() {
        // The widget is created before any session is stored, so the sign-in prompt is checked at
        // once, with no wait.
        int signedOut = widgets.createWidget(DentemWidgetProvider.class, R.layout.dentem_widget);
        assertEquals(View.VISIBLE, widgets.getViewFor(signedOut).findViewById(R.id.login_text).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(signedOut).findViewById(R.id.content).getVisibility());

        TestBackend.Session session = TestBackend.signInStored(app);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DATE, -1);
        // The clinic's only booking is dated yesterday, so none is left today.
        add(session.login.getToken(), session.login.getUser().getUserId(), yesterday, "");
        int empty = widgets.createWidget(DentemWidgetProvider.class, R.layout.dentem_widget);
        // This second widget reads the session stored above. The wait ends when the empty-state
        // view turns visible.
        idleUntil(() -> widgets.getViewFor(empty).findViewById(R.id.no_appointments).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, widgets.getViewFor(empty).findViewById(R.id.login_text).getVisibility());
        assertEquals(View.GONE, widgets.getViewFor(empty).findViewById(R.id.content).getVisibility());
    }

    private static void add(String token, String staff, Calendar start, String patientId) {
        // Dates are sent as local wall-clock time in the zone the @Before set, with no zone in the
        // string.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Calendar end = (Calendar) start.clone();
        // Each booked slot lasts 30 minutes from its start.
        end.add(Calendar.MINUTE, 30);
        call("POST", "clinic/timetable/add/" + staff, token, "start_date", f.format(start.getTime()),
                "end_date", f.format(end.getTime()), "description", "", "patient_id", patientId, "send_before", "0");
    }

    private static String text(View widget, int id) {
        // The cast expects the id to name a TextView in the widget's layout.
        return ((TextView) widget.findViewById(id)).getText().toString();
    }
}
