/*
 * Walks the sign-up flow of SignInActivity through its two fragments in the sign_up_frame
 * container, filling each step's fields and pressing its button. After each click the main looper
 * is idled so the fragment transaction commits before findFragmentById checks which step is
 * showing. The last step waits for the confirmation dialog, then logs in directly through
 * TestBackend.call to confirm that the server holds the new clinic and user. Finally it checks
 * that the app itself stored no session.
 */
package alb.ionian.dentem.fragment;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.utils.Helper;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up from the sign-in screen: the account step, then the clinic step, which signs up. */
@RunWith(RobolectricTestRunner.class)
public class ClinicFragmentTest {

    /**
     * Sets the text of the EditText with that id in the activity's current layout.
     */
    private static void type(SignInActivity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    @Test
    public void theTwoStepsSignTheClinicUp() {
        SignInActivity a = Screens.start(SignInActivity.class, null);
        a.findViewById(R.id.sign_up).performClick();
        // Lets the fragment replacement commit before checking which step is shown.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.sign_up_frame) instanceof NameSurnameFragment);

        type(a, R.id.new_patient_name, "Ana");
        type(a, R.id.new_patient_surname, "Doctor");
        type(a, R.id.new_patient_email, "steps@test.example");
        type(a, R.id.password, "Secret-123");
        // Both steps use the same sign_up_button id; on the account step it advances to
        // ClinicFragment.
        a.findViewById(R.id.sign_up_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.sign_up_frame) instanceof ClinicFragment);

        type(a, R.id.clinic_name, "Steps Clinic");
        type(a, R.id.clinic_city, "Durres");
        type(a, R.id.clinic_address, "Rruga 3");
        type(a, R.id.clinic_phone, "693334445");
        a.findViewById(R.id.sign_up_button).performClick();

        // A ProgressDialog is itself an AlertDialog, so wait until the latest dialog is the result
        // dialog and not the progress indicator.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.email_sent_for_confirm), shadowOf(dialog).getMessage().toString());
        // Logs in straight against the server, outside the app, with the MD5 of the password, to
        // read back what sign-up created.
        JsonObject answer = TestBackend.call("POST", "auth/login", null, "email", "steps@test.example",
                "password", TestBackend.md5("Secret-123"));
        assertEquals("Steps Clinic", answer.getAsJsonObject("clinic").get("clinic_name").getAsString());
        assertEquals("Ana", answer.getAsJsonObject("user").get("name").getAsString());
        // the sign-up's answer is no sign-in: nothing is stored
        assertEquals("", Helper.getInstance().getToken(a));
    }
}
