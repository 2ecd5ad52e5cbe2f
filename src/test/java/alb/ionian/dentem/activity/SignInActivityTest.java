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
import alb.ionian.dentem.event.response.LoginResponse;
import alb.ionian.dentem.event.v2.LoginEvent;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private static SignInActivity start() {
        return Screens.start(SignInActivity.class, null);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    private static void signIn(Activity a, String email, String password) {
        ((EditText) a.findViewById(R.id.sign_in_email)).setText(email);
        ((EditText) a.findViewById(R.id.sign_in_password)).setText(password);
        a.findViewById(R.id.sign_in_button).performClick();
    }

    @Test
    public void signInIsRefusedAsExpiredAndWithAWrongPassword() {
        String email = TestBackend.signUpClinic();

        SignInActivity a = start();
        signIn(a, email, TestBackend.PASSWORD);
        assertEquals("Clinic has expired", snackbar(a));

        SignInActivity b = start();
        signIn(b, email, "Wrong-pass1");
        assertEquals("Wrong email or password", snackbar(b));

        assertNull(Helper.getInstance().getUser(a));
        assertEquals("", Helper.getInstance().getToken(a));
        assertNull(shadowOf(a.getApplication()).getNextStartedActivity());
    }

    @Test
    public void anEmptyOrMalformedFieldIsRefusedOnScreen() {
        int before = TestBackend.server().requests().size();
        SignInActivity a = start();

        signIn(a, "", "Secret-123");
        assertEquals(a.getString(R.string.please_complete_all_fields), snackbar(a));

        signIn(a, "not-an-email", "Secret-123");
        assertEquals(a.getString(R.string.email_not_valid), ((EditText) a.findViewById(R.id.sign_in_email)).getError().toString());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, TestBackend.server().requests().size());
    }

    @Test
    public void aLoginEventStoresTheSessionAndOpensTheAgenda() {
        String email = TestBackend.signUpClinic();
        LoginResponse login = new Gson().fromJson(TestBackend.call("POST", "auth/login", null,
                "email", email, "password", TestBackend.md5(TestBackend.PASSWORD)), LoginResponse.class);
        SignInActivity a = start();

        BusProvider.getInstance().post(new LoginEvent(login));
        shadowOf(Looper.getMainLooper()).idle();

        Helper h = Helper.getInstance();
        assertEquals(login.getToken(), h.getToken(a));
        assertEquals(login.getUser().getUserId(), h.getUser(a).getUserId());
        assertEquals(login.getClinic().getClinicId(), h.getClinicId(a));
        assertEquals(login.getClinic().getClinicName(), h.getClinic(a).getClinicName());
        assertEquals("s", h.getStaffType(a));
        assertTrue(h.getStaffList(a).containsKey(login.getUser().getUserId()));
        assertEquals("pro_year", h.getClinicPlan(a));
        Intent next = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals("alb.ionian.dentem.clinic.ClinicAgenda", next.getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void forgotPasswordShowsTheServerAnswer() {
        String email = TestBackend.signUpClinic();

        SignInActivity a = start();
        ((EditText) a.findViewById(R.id.sign_in_email)).setText(email);
        a.findViewById(R.id.forgot_password).performClick();
        assertEquals("An email has been sent with instructions to reset your password", snackbar(a));

        SignInActivity b = start();
        ((EditText) b.findViewById(R.id.sign_in_email)).setText("nobody@test.example");
        b.findViewById(R.id.forgot_password).performClick();
        assertEquals("Email not found", snackbar(b));
    }
}
