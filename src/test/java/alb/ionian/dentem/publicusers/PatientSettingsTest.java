/*
 * Signs in a stored public user, opens the home screen and checks which screens its bookings and
 * settings buttons start, then drives the settings screen. Notifications are expected on by
 * default and stored as soon as the switch is clicked, which a second settings screen confirms.
 * The language dialog's radio group is reached through its layout, the second choice is confirmed,
 * and both the stored language and the JVM default locale must become "sq"; tearDown restores the
 * locale the test began with.
 */
package alb.ionian.dentem.publicusers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.ClientPublicProfile;
import alb.ionian.dentem.activity.FindDentistActivity;
import alb.ionian.dentem.patient.PatientSettings;
import alb.ionian.dentem.utils.Helper;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: from the public home to the bookings and the settings: notifications, language. */
@RunWith(RobolectricTestRunner.class)
public class PatientSettingsTest {

    /**
     * Captured before the test runs, because choosing a language changes the JVM default locale.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void tearDown() throws ReflectiveOperationException {
        Locale.setDefault(locale);
        Screens.closeAll();
    }

    @Test
    public void homeLeadsToBookingsAndSettingsWhereNotificationsAndLanguageAreSet() {
        Application app = RuntimeEnvironment.getApplication();
        TestBackend.signInPublicStored(app);
        FindDentistActivity home = Screens.start(FindDentistActivity.class, null);
        // Lets the home screen finish its posted start-up work before its buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ClientPublicProfile.class.getName(), opened(app, home, R.id.my_bookings).getComponent().getClassName());
        Intent toSettings = opened(app, home, R.id.public_settings);
        assertEquals(PatientSettings.class.getName(), toSettings.getComponent().getClassName());

        // The settings intent the home button started is reused to start the screen.
        PatientSettings settings = Screens.start(PatientSettings.class, toSettings);
        Switch notifications = settings.findViewById(R.id.patientNotifications);
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(Helper.getInstance().likesNotifications(app));
        // A fresh settings screen reads the stored value, so its switch starts off.
        assertFalse(((Switch) Screens.start(PatientSettings.class, null).findViewById(R.id.patientNotifications)).isChecked());

        settings.findViewById(R.id.patientLanguage).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        LinearLayout list = dialog.findViewById(R.id.settingsLinear);
        // The dialog's settingsLinear holds a ScrollView whose first child is the radio group; the
        // first option starts checked.
        RadioGroup languages = (RadioGroup) ((ScrollView) list.getChildAt(0)).getChildAt(0);
        assertTrue(((android.widget.RadioButton) languages.getChildAt(0)).isChecked());
        languages.getChildAt(1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sq", Helper.getInstance().getLanguage(app));
        assertEquals("sq", Locale.getDefault().getLanguage());
    }

    /**
     * Drains earlier started activities so the intent returned is the one the button click
     * started.
     */
    private static Intent opened(Application app, FindDentistActivity home, int button) {
        while (shadowOf(app).getNextStartedActivity() != null) ;
        home.findViewById(button).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
