/*
 * Drives the public sign-up screen from start to finish. The first tap on sign-up is refused until
 * the phone is verified. The verification screen is then built from the intent the activity asked
 * for, and its answer is fed back before sign-up is tapped again. The test then checks the stored
 * public session and the account the backend now holds. Tear-down closes the screens the test
 * opened.
 */
package alb.ionian.dentem.activity;

import static alb.ionian.dentem.Screens.snackbar;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.utils.Helper;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;

import com.facebook.accountkit.ui.AccountKitActivity;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Public sign-up with a phone number verified through the Account Kit stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegisterClientActivityTest {

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    @Test
    public void aVerifiedPhoneSignsUpAPublicUser() {
        Application app = RuntimeEnvironment.getApplication();
        RegisterClientActivity a = Screens.start(RegisterClientActivity.class, null);
        ((EditText) a.findViewById(R.id.new_patient_name)).setText("Pat");
        ((EditText) a.findViewById(R.id.new_patient_surname)).setText("Public");
        ((EditText) a.findViewById(R.id.new_patient_email)).setText("phone@test.example");
        ((EditText) a.findViewById(R.id.password)).setText("Secret-123");
        ((EditText) a.findViewById(R.id.new_patient_phone)).setText("692223344");

        a.findViewById(R.id.sign_up_button).performClick();
        // Before verification, the sign-up tap only shows the verify_phone prompt.
        assertEquals(a.getString(R.string.verify_phone), snackbar(a));

        a.findViewById(R.id.verify_number).performClick();
        // The activity starts verification for a result, so its intent is taken from that queue
        // and is reused both to build the screen and to return its answer.
        Intent kit = shadowOf(a).getNextStartedActivityForResult().intent;
        // Tapping the view at index 2 of the screen's root layout ends it with a result code and
        // data.
        AccountKitActivity k = Robolectric.buildActivity(AccountKitActivity.class, kit).setup().get();
        ((ViewGroup) ((ViewGroup) k.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(2).performClick();
        // Hands that result back as if the verification screen had returned.
        shadowOf(a).receiveResult(kit, shadowOf(k).getResultCode(), shadowOf(k).getResultIntent());
        // Empties the application's queue of started activities, so the next start read there
        // comes from the second sign-up tap.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the Account Kit screen's start, already handled
        }

        a.findViewById(R.id.sign_up_button).performClick();
        // Sign-up answers asynchronously, so the test waits until some activity start is queued.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        assertEquals(ClientPublicProfile.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("c", Helper.getInstance().getUser(app).getUserType());
        // Logs in directly with the same e-mail and the MD5 of the typed password, which proves
        // the account exists with those credentials.
        JsonObject answer = TestBackend.call("POST", "auth/login", null, "email", "phone@test.example",
                "password", TestBackend.md5("Secret-123"));
        assertEquals(Helper.getInstance().getUser(app).getUserId(), answer.getAsJsonObject("user").get("user_id").getAsString());
        // The typed phone number was saved as the user's cel.
        assertEquals("692223344", answer.getAsJsonObject("user").get("cel").getAsString());
    }
}
