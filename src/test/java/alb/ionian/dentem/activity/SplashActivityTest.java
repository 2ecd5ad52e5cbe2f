/*
 * Checks where the launcher routes for each stored session. With none it goes to SignInActivity,
 * with a stored clinic session to ClinicAgenda, and with a stored public session to
 * FindDentistActivity.
 */
package alb.ionian.dentem.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.clinic.ClinicAgenda;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher routes by the stored session. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static String launch() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class).setup();
        // getNextStartedActivity removes the start it returns, so each launch reads only the
        // activity its own SplashActivity started.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theLauncherRoutesByTheStoredSession() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SignInActivity.class.getName(), launch());

        TestBackend.signInStored(app);
        assertEquals(ClinicAgenda.class.getName(), launch());

        TestBackend.signInPublicStored(app);
        assertEquals(FindDentistActivity.class.getName(), launch());
    }
}
