package alb.ionian.dentem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.activity.SplashActivity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the launcher does, against the backend stand-in (TestBackend), and prints the
 * screen it lands on: the activity and the texts it shows. With no stored session that is sign-in.
 * Run: mvn -B test -Dtest=StartAppTest
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherLandsOnSignIn() throws Exception {
        System.out.println("Backend stand-in: " + TestBackend.server().baseUrl());
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Screens.start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
        System.out.println("Screen: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        assertEquals(SignInActivity.class, screen.getClass());
        Screens.closeAll();
    }

    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String text = t.getText().length() > 0 ? t.getText().toString() : t.getHint() != null ? "(" + t.getHint() + ")" : "";
            if (!text.isEmpty()) System.out.println("  " + v.getClass().getSimpleName() + ": " + text);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
