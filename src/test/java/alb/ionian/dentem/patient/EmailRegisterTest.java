/*
 * Robolectric tests drive the EmailRegister screen page by page and check both the alert it shows
 * and the account the server stored. The helpers chain together: start opens the screen with a
 * register_as extra, fillUser fills the shared user page, and next clicks register and drains the
 * main looper. After that, answer waits for the result dialog and login reads the stored account
 * back. tearDown closes every screen so each test starts from nothing.
 */
package alb.ionian.dentem.patient;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.SignInActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** E-mail registration of a clinic (three pages) and of a patient, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EmailRegisterTest {

    /**
     * The register_as extra picks the flow, and these tests pass either "clinic" or "patient".
     */
    private static EmailRegister start(String registerAs) {
        return Screens.start(EmailRegister.class, new Intent(RuntimeEnvironment.getApplication(), EmailRegister.class)
                .putExtra("register_as", registerAs));
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    private static void type(EmailRegister a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Both password fields hold the same text that login later hashes, so the login after
     * registration sends a matching password.
     */
    private static void fillUser(EmailRegister a, String email) {
        type(a, R.id.registerName, "Ana");
        type(a, R.id.registerSurname, "Doctor");
        type(a, R.id.registerEmail, email);
        type(a, R.id.registerPassword, "Secret-123");
        type(a, R.id.registerPassword2, "Secret-123");
        ((RadioButton) a.findViewById(R.id.registerFemale)).setChecked(true);
    }

    /** The register button (ButterKnife debounces clicks until the main looper runs). */
    private static void next(EmailRegister a) {
        a.findViewById(R.id.registerButtonReg).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog answer() {
        // ProgressDialog is an AlertDialog subclass, so it is skipped; otherwise the wait could
        // end on the busy indicator shown while the request runs.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static JsonObject login(String email) {
        // Sends the md5 of the shared password, and the tests read the clinic or user object from
        // the reply.
        return TestBackend.call("POST", "auth/login", null, "email", email, "password", TestBackend.md5("Secret-123"));
    }

    @Test
    public void theClinicWizardSignsTheClinicUpWhereTheMarkerIsDraggedFromTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and a simulated fix are set before the screen starts, so the map page can
        // place its marker at 41.33, 19.82, as the assertion below checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(41.33);
        here.setLongitude(19.82);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        String email = "wizard@test.example";

        EmailRegister a = start("clinic");
        fillUser(a, email);
        next(a);
        type(a, R.id.clinicNameEm, "Smile");
        type(a, R.id.clinicCityEm, "Tirana");
        type(a, R.id.clinicAddressEm, "Rruga 2");
        type(a, R.id.clinicPhoneEm, "+355 691112223");
        next(a);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.clinicApplyMapEmail)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        Marker marker = map[0].getMarkers().get(0);
        assertEquals(new LatLng(41.33, 19.82), marker.getPosition());
        // The drag moves the marker away from the device fix, and the stored latitude and
        // longitude are expected to follow the drag.
        map[0].performMarkerDrag(marker, new LatLng(41.3275, 19.8187));
        next(a);

        AlertDialog dialog = answer();
        assertEquals(a.getString(R.string.email_sent_for_confirm), shadowOf(dialog).getMessage().toString());
        JsonObject clinic = login(email).getAsJsonObject("clinic");
        assertEquals("Smile", clinic.get("clinic_name").getAsString());
        // No field was typed with "Albania", so this checks a value the screen supplies on its
        // own.
        assertEquals("Albania", clinic.get("state").getAsString());
        assertEquals("Rruga 2", clinic.get("adress").getAsString());
        // The phone was typed with a space, and it is expected to be stored without it.
        assertEquals("+355691112223", clinic.get("cel").getAsString());
        assertEquals(41.3275, clinic.get("latitude").getAsDouble(), 1e-9);
        assertEquals(19.8187, clinic.get("longitude").getAsDouble(), 1e-9);

        // The negative button of the confirmation dialog should open SignInActivity with the
        // registered email prefilled.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent signIn = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals(email, signIn.getStringExtra("email"));
    }

    @Test
    public void thePatientPageSignsUpAPublicUserOnceOnly() {
        String email = "patient@test.example";
        EmailRegister a = start("patient");
        fillUser(a, email);
        type(a, R.id.registerPhoneET, "+355 692223334");
        next(a);
        assertEquals(a.getString(R.string.email_sent_for_confirm), shadowOf(answer()).getMessage().toString());
        JsonObject user = login(email).getAsJsonObject("user");
        // A patient registration is expected to be stored with user_type "c".
        assertEquals("c", user.get("user_type").getAsString());
        assertEquals("Ana", user.get("name").getAsString());

        // Clearing the latest alert makes answer wait for the second screen's dialog instead of
        // returning the first one.
        ShadowAlertDialog.reset();
        EmailRegister b = start("patient");
        fillUser(b, email);
        // The same email is registered again, this time without a phone, and it must be refused
        // with user_exists.
        next(b);
        assertEquals(b.getString(R.string.user_exists), shadowOf(answer()).getMessage().toString());
    }
}
