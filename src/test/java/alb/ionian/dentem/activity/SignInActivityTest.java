/*
 * Exercises the sign-in screen against the backend. It covers e-mail and password sign-in,
 * validation that stops a request before it is sent, and session storage from a posted login
 * event. It also covers forgot-password, the Facebook and Google account flows, and a newcomer's
 * path from the launcher through the map to a booking slot. signIn fills the two fields and taps
 * the button. accountScreen plays the external account screen and returns its result. Tear-down
 * clears the spinner property one test sets and closes the screens.
 */
package alb.ionian.dentem.activity;

import static alb.ionian.dentem.Screens.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.clinic.ClinicAgenda;
import alb.ionian.dentem.event.response.LoginResponse;
import alb.ionian.dentem.event.v2.LoginEvent;
import alb.ionian.dentem.utils.Constants;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The sign-in screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Opens the sign-in screen with no intent extras, which gives the staff sign-in path.
     */
    private static SignInActivity start() {
        return Screens.start(SignInActivity.class, null);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Clears the property set in the newcomer test so the spinner behaviour doesn't carry into
        // later tests in the same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        Screens.closeAll();
    }

    private static void signIn(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) a.findViewById(R.id.sign_in_password)).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void signInIsRefusedAsExpiredAndWithAWrongPassword() {
        // A clinic that has just signed up is answered as expired, so even the correct password is
        // refused.
        String email = TestBackend.signUpClinic();

        SignInActivity a = start();
        signIn(a, email, TestBackend.PASSWORD);
        assertEquals("Clinic has expired", snackbar(a));

        // Uses a fresh screen for the second attempt so its snackbar is read on its own.
        SignInActivity b = start();
        signIn(b, email, "Wrong-pass1");
        assertEquals("Wrong email or password", snackbar(b));

        // Neither attempt left behind a user, a token (the token reads as an empty string) or a
        // started activity.
        assertNull(Helper.getInstance().getUser(a));
        assertEquals("", Helper.getInstance().getToken(a));
        assertNull(shadowOf(a.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anEmptyOrMalformedFieldIsRefusedOnScreen() {
        // Counts the backend's requests first, so the last assertion proves that neither invalid
        // input reached the server.
        int before = TestBackend.server().requests().size();
        SignInActivity a = start();

        signIn(a, "", "Secret-123");
        assertEquals(a.getString(R.string.please_complete_all_fields), snackbar(a));

        // A malformed e-mail is marked as an error on the field itself rather than in a snackbar.
        signIn(a, "not-an-email", "Secret-123");
        assertEquals(a.getString(R.string.email_not_valid), ((EditText) a.findViewById(R.id.sign_in_email)).getError().toString());

        // Flushes pending main-thread work so any request queued by the taps would be counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, TestBackend.server().requests().size());
    }

    @Test
    public void aLoginEventStoresTheSessionAndOpensTheAgenda() {
        String email = TestBackend.signUpClinic();
        // Takes the login answer straight from the backend, bypassing the screen, and parses it as
        // the app's LoginResponse.
        LoginResponse login = new Gson().fromJson(TestBackend.call("POST", "auth/login", null,
                "email", email, "password", TestBackend.md5(TestBackend.PASSWORD)), LoginResponse.class);
        SignInActivity a = start();

        // Posting LoginEvent on the bus imitates a login answer arriving, and the screen's handler
        // runs once the main looper is idled.
        BusProvider.getInstance().post(new LoginEvent(login));
        shadowOf(Looper.getMainLooper()).idle();

        Helper h = Helper.getInstance();
        assertEquals(login.getToken(), h.getToken(a));
        assertEquals(login.getUser().getUserId(), h.getUser(a).getUserId());
        assertEquals(login.getClinic().getClinicId(), h.getClinicId(a));
        assertEquals(login.getClinic().getClinicName(), h.getClinic(a).getClinicName());
        // A new clinic owner is stored as staff type "s" with the "pro_year" plan.
        assertEquals("s", h.getStaffType(a));
        assertTrue(h.getStaffList(a).containsKey(login.getUser().getUserId()));
        assertEquals("pro_year", h.getClinicPlan(a));
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(ClinicAgenda.class.getName(), next.getComponent().getClassName());
        // The screen finishes after starting the agenda.
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgotPasswordShowsTheServerAnswer() {
        String email = TestBackend.signUpClinic();

        SignInActivity a = start();
        ((EditText) a.findViewById(R.id.sign_in_email)).setText(email);
        // Forgot-password reads the e-mail field and shows the server's answer word for word.
        a.findViewById(R.id.forgot_password).performClick();
        assertEquals("An email has been sent with instructions to reset your password", snackbar(a));

        SignInActivity b = start();
        ((EditText) b.findViewById(R.id.sign_in_email)).setText("nobody@test.example");
        b.findViewById(R.id.forgot_password).performClick();
        assertEquals("Email not found", snackbar(b));
    }

    @Test
    public void aPublicUserContinuesWithFacebookAndItsLoginMeetsTheExpiryCheck() {
        // The PUBLIC_USER extra puts the screen on the public-user path.
        SignInActivity a = Screens.start(SignInActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra(Constants.PUBLIC_USER, true));
        // The fields are filled in the account screen's order: e-mail, first name, surname.
        accountScreen(a, R.id.facebook_sign_in, "ana@fb.example", "Ana", "Leka");
        // Waits until the screen finishes, which follows the public session being stored.
        TestBackend.idleUntil(a::isFinishing);
        Helper h = Helper.getInstance();
        assertEquals("Leka", h.getUser(a).getSurname());
        assertTrue(!h.getUser(a).getFacebookId().isEmpty());
        assertEquals(FindDentistActivity.class.getName(), shadowOf(a.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // The same account from the staff sign-in logs in (fbLogin), behind the clinic's expiry check.
        SignInActivity b = start();
        // The same account is tried again, this time from the staff sign-in with no extra.
        accountScreen(b, R.id.facebook_sign_in, "ana@fb.example", "Ana", "Leka");
        assertEquals("Clinic has expired", snackbar(b));
    }

    @Test
    public void googleSignsAPublicUserUpAndRefusesAStaffAccountItDoesNotKnow() {
        SignInActivity a = Screens.start(SignInActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra(Constants.PUBLIC_USER, true));
        accountScreen(a, R.id.google_sign_in, "besa@gmail.example", "Besa", "Dema");
        TestBackend.idleUntil(a::isFinishing);
        assertEquals("besa@gmail.example", Helper.getInstance().getUser(a).getEmail());

        SignInActivity b = start();
        accountScreen(b, R.id.google_sign_in, "nobody@gmail.example", "No", "Body");
        // From the staff sign-in, a Google account the backend does not know is refused.
        assertEquals("User not found", snackbar(b));

        // A clinic owner's e-mail is no public sign-up: the answer is no staff session past the expiry check.
        SignInActivity c = Screens.start(SignInActivity.class, new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class)
                .putExtra(Constants.PUBLIC_USER, true));
        // A clinic owner's e-mail, used in the public Google flow, is refused as already signed
        // up.
        accountScreen(c, R.id.google_sign_in, TestBackend.signUpClinic(), "Ana", "Doctor");
        assertEquals("You have already signed up", snackbar(c));
    }

    @Test
    public void aNewcomerFindsADentistFromTheLauncherAndASlotLeadsToThePhoneSignUp() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // as BookingTest: selections reported once, on layout
        Application app = RuntimeEnvironment.getApplication();
        // Logs in a new clinic to get a token. Its location and hours are then set so that it
        // shows on the map near these coordinates and offers slots.
        String token = TestBackend.call("POST", "auth/login", null, "email", TestBackend.signUpClinic(),
                "password", TestBackend.md5(TestBackend.PASSWORD)).get("token").getAsString();
        TestBackend.call("PUT", "clinic/update", token, "latitude", "40.4711", "longitude", "19.4911");
        // Seven copies of one open day (09:00 to 17:00) are joined with commas inside brackets,
        // giving a JSON array with one entry per weekday.
        TestBackend.call("POST", "clinic/hours", token, "clinic_hours", "[" + String.join(",", Collections.nCopies(7,
                "{\"openinghour\":\"09:00\",\"closinghour\":\"17:00\",\"closed\":0}")) + "]");

        // With no stored session the launcher starts the sign-in screen, and that queued intent is
        // used to open it.
        Robolectric.buildActivity(SplashActivity.class).setup();
        Screens.start(SignInActivity.class, shadowOf(app).getNextStartedActivity()).findViewById(R.id.find_dentist).performClick();
        Intent map = shadowOf(app).getNextStartedActivity();
        assertEquals(FindDentistActivity.class.getName(), map.getComponent().getClassName());
        // The map is moved to the clinic's coordinates at zoom 14 so its search covers the clinic.
        FindDentistActivity find = Screens.start(FindDentistActivity.class, map);
        Fragment screen = find.getSupportFragmentManager().findFragmentById(R.id.find_dentist_map);
        ((SupportMapFragment) screen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m ->
                m.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.4711, 19.4911), 14f)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); // the map searches where it looks
        ViewPager cards = find.findViewById(R.id.clinics_pager);
        // Waits until the card pager has its adapter and one card on screen.
        TestBackend.idleUntil(() -> cards.getAdapter() != null && cards.getChildCount() == 1);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The queue was emptied just before, so the next start read is the one this card tap
        // causes.
        cards.getChildAt(0).performClick();

        ClinicPublicProfile page = Screens.start(ClinicPublicProfile.class, shadowOf(app).getNextStartedActivity());
        // The staff spinner gets its adapter once the clinic's staff have loaded.
        TestBackend.idleUntil(() -> ((Spinner) page.findViewById(R.id.staff_spinner)).getAdapter() != null);
        page.findViewById(R.id.clinic_book_container).performClick();
        RecyclerView slots = page.findViewById(R.id.timeslots);
        TestBackend.idleUntil(() -> slots.getVisibility() == View.VISIBLE); // today's slots, none late in the day
        page.findViewById(R.id.next_day_button).performClick(); // a whole day of free slots
        TestBackend.idleUntil(() -> slots.getVisibility() == View.VISIBLE && slots.getChildCount() > 0);
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // Without a session, tapping the first free time leads to the phone sign-up screen.
        slots.getChildAt(0).findViewById(R.id.time).performClick();
        assertEquals(RegisterClientActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Taps the button, fills the stand-in account screen (its fields in order) and hands its answer back. */
    private static void accountScreen(SignInActivity a, int button, String... fields) {
        // Taps the sign-in button and takes the intent it started for a result.
        a.findViewById(button).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        // Facebook's button must open FacebookActivity and any other button Google's
        // SignInHubActivity, and the assertion checks the screen asked for is that one.
        Class<? extends Activity> type = button == R.id.facebook_sign_in ? com.facebook.FacebookActivity.class
                : com.google.android.gms.auth.api.signin.internal.SignInHubActivity.class;
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        // Builds that screen with the same intent so it can answer it.
        Activity screen = Robolectric.buildActivity(type, asked.intent).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The form's first children are the text fields, filled in order, and the child right
        // after them is tapped. With three values, children 0 to 2 are filled and child 3 is
        // tapped.
        for (int i = 0; i < fields.length; i++) ((EditText) form.getChildAt(i)).setText(fields[i]);
        form.getChildAt(fields.length).performClick();
        // Returns the account screen's result code and data to the sign-in screen as its activity
        // result.
        shadowOf(a).receiveResult(asked.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
