/*
 * Tests the clinic user's Settings list under Robolectric against TestBackend. setUp stores a
 * signed-in session, open() builds and tracks the activity, and the helpers drive its ListView
 * entries by position and the dialogs they raise; the tests use 0 for language, 1 for sort order,
 * 2 for password, 3 for feedback, 4 for invite and 5 for sign out. Results are checked both on
 * screen and through direct backend calls or Helper's stored values. The default Locale is
 * captured when the test object is built and put back in tearDown, since the language test
 * switches the app to German.
 */
package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.Screens.settle;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.PatientsActivity;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.utils.Helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The clinic user's settings: language, patient sort order, password, feedback, invite, sign out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Captured once per test instance, before any test changes the language.
     */
    private final Locale locale = Locale.getDefault();
    private Context ctx;
    private TestBackend.Session session;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The session supplies the login token for backend calls and the email that login() signs
        // in with.
        session = TestBackend.signInStored(ctx);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
        Locale.setDefault(locale);
    }

    @Test
    public void languageComesBackAndPatientListFollowsTheSortOrder() {
        ActivityController<Settings> controller = open();
        Settings settings = controller.get();
        assertEquals(6, ((ListView) settings.findViewById(R.id.settingsListView)).getAdapter().getCount());

        choose(settings, 0, 1);
        // Saving a language recreates the activity, so controller.get() returns a new instance;
        // the wait compares against the old one.
        idleUntil(() -> controller.get() != settings);
        Settings german = controller.get();
        assertEquals("de", Helper.getInstance().getLanguage(ctx));
        assertEquals("Einstellungen", ((TextView) german.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals("Sprache", item(german, 0));
        assertEquals("Abmelden", item(german, 5));

        // Names and surnames sort in different orders, so the result can only match a surname
        // sort. Ascending by name gives Ana, Ben, Cid, while descending by surname gives Zeka,
        // Mema, Alla, which is what the asserts expect.
        for (String[] p : new String[][]{{"Cid", "Alla"}, {"Ana", "Mema"}, {"Ben", "Zeka"}}) {
            TestBackend.call("POST", "clinic/patient/add", session.login.getToken(), "name", p[0], "surname", p[1]);
        }
        // Option 3 of the sort dialog is stored as "surname DESC".
        choose(german, 1, 3);
        assertEquals("surname DESC", Helper.getInstance().getPatientsSort(ctx));
        ActivityController<PatientsActivity> list = Robolectric.buildActivity(PatientsActivity.class).setup();
        Screens.track(list);
        RecyclerView patients = list.get().findViewById(R.id.patients_recyclerview);
        // The wait on three child views makes sure all rows are bound before positions 0 and 2 are
        // read.
        idleUntil(() -> patients.getChildCount() == 3);
        String first = ((TextView) patients.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_patient_name)).getText().toString();
        String last = ((TextView) patients.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.tv_patient_name)).getText().toString();
        assertTrue(first, first.contains("Zeka"));
        assertTrue(last, last.contains("Alla"));
    }

    @Test
    public void passwordChangeRefusesAWrongCurrentPassword() {
        Settings settings = open().get();
        click(settings, 2);
        // The password form is a plain Dialog; the server's answer later arrives in an
        // AlertDialog, which is what the wait below looks for.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(R.id.old_pass)).setText("not-my-password");
        ((EditText) form.findViewById(R.id.new_pass)).setText("Better123");
        ((EditText) form.findViewById(R.id.confirm_pass)).setText("Better123");
        form.findViewById(R.id.change_pass).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(ctx.getString(R.string.current_password_not_valid), message());
        // The refusal is also set as the error on the current-password field.
        assertEquals(ctx.getString(R.string.current_password_not_valid), ((EditText) form.findViewById(R.id.old_pass)).getError().toString());
        // The server must still refuse the new password after the failed change.
        assertNotEquals("Success", login("Better123"));

        ((EditText) form.findViewById(R.id.old_pass)).setText(TestBackend.PASSWORD);
        form.findViewById(R.id.change_pass).performClick();
        idleUntil(() -> ctx.getString(R.string.password_changed).equals(message()));
        assertEquals("Success", login("Better123"));
        // After the change, only the new password logs in.
        assertNotEquals("Success", login(TestBackend.PASSWORD));
    }

    @Test
    public void feedbackInviteAndSignOut() {
        Settings settings = open().get();
        click(settings, 3);
        // Feedback is sent through a chooser, so the actual mail intent is the one wrapped in
        // EXTRA_INTENT.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        // For a mailto URI the scheme-specific part is the recipient.
        assertEquals("support@clinic.example", mail.getData().getSchemeSpecificPart());

        click(settings, 4);
        Intent invite = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        // The invite text starts with the invite_text string; more text may follow.
        assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).startsWith(ctx.getString(R.string.invite_text)));

        click(settings, 5);
        assertEquals(SignInActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Signing out starts SignInActivity, finishes Settings and clears the stored token.
        assertTrue(settings.isFinishing());
        assertEquals("", Helper.getInstance().getToken(ctx));
    }

    private ActivityController<Settings> open() {
        ActivityController<Settings> c = Robolectric.buildActivity(Settings.class).setup();
        Screens.track(c);
        settle();
        return c;
    }

    private static String item(Settings settings, int position) {
        // The list adapter's items are the entry titles as Strings, in the language in force.
        return (String) ((ListView) settings.findViewById(R.id.settingsListView)).getAdapter().getItem(position);
    }

    private static void click(Settings settings, int position) {
        ListView list = settings.findViewById(R.id.settingsListView);
        // The view is built from the adapter so the click listener gets a real row, with the
        // position also used as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
    }

    /** Opens the entry's dialog, checks its option at this index and saves. */
    private static void choose(Settings settings, int position, int option) {
        click(settings, position);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup linear = dialog.findViewById(R.id.settingsLinear);
        // The options RadioGroup is the first child of the first child of settingsLinear; a layout
        // change there breaks this lookup.
        RadioGroup group = (RadioGroup) ((ViewGroup) linear.getChildAt(0)).getChildAt(0);
        ((RadioButton) group.getChildAt(option)).performClick();
        // The positive button saves the option that was checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only an AlertDialog has the message view; for any other dialog this returns null, so
        // waits comparing with a string keep polling.
        TextView text = d instanceof AlertDialog ? d.findViewById(android.R.id.message) : null;
        return text == null ? null : text.getText().toString();
    }

    private String login(String password) {
        // TestBackend.md5 hashes the password before it is sent, and the server's "response" field
        // reads "Success" when the login works.
        return TestBackend.call("POST", "auth/login", null, "email", session.email, "password", TestBackend.md5(password))
                .get("response").getAsString();
    }
}
