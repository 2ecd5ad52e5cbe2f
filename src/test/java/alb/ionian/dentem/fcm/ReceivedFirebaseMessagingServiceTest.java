/*
 * Drives ReceivedFirebaseMessagingService under Robolectric by delivering the intents used for a
 * new registration token and for an incoming message. It then checks what Helper stores, which
 * requests reached TestBackend's server, which activity was started and which notifications were
 * posted. deliver builds, creates and starts a new service instance for every intent, so each call
 * is one independent delivery. Requests are compared only from an index recorded at the start of a
 * test, because the server's log holds earlier requests too.
 */
package alb.ionian.dentem.fcm;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.activity.SignInActivity;
import alb.ionian.dentem.clinic.ClinicAgenda;
import alb.ionian.dentem.utils.Helper;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: the device token goes to the server (or waits for a session); a message becomes a notification. */
@RunWith(RobolectricTestRunner.class)
public class ReceivedFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void deliver(Intent intent) {
        // Start flags 0 and start id 1; the intent given to buildService is the one the command
        // receives.
        Robolectric.buildService(ReceivedFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static void newToken(String token) {
        // Mirrors the intent Firebase sends for a new token, with the token under the "token"
        // extra.
        deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
    }

    private List<String> requestsSince(int before) {
        // The log is read again on each call, so a predicate passed to idleUntil sees requests
        // that arrive later.
        List<String> all = TestBackend.server().requests();
        return all.subList(before, all.size());
    }

    @Test
    public void theDeviceTokenIsKeptUntilSignInAndSentWithASession() {
        int before = TestBackend.server().requests().size();
        newToken("fcm-1");
        // Without a session the token is only kept locally and nothing is sent.
        assertEquals("fcm-1", Helper.getInstance().getFcmToken(app));
        assertFalse(requestsSince(before).contains("POST clinic/fcm"));

        TestBackend.signInStored(app);
        newToken("fcm-2");
        // Once signed in, a new token is posted to clinic/fcm asynchronously.
        idleUntil(() -> requestsSince(before).contains("POST clinic/fcm"));
        // After a successful send the locally kept token is cleared to the empty string.
        assertEquals("", Helper.getInstance().getFcmToken(app));
    }

    @Test
    public void aRevokedSessionAnswered400LogsOutToSignIn() {
        TestBackend.signInStored(app);
        // Replaces the session token with one the server does not accept, so the token upload is
        // answered with 400.
        Helper.getInstance().setToken(app, "revoked");

        newToken("fcm-3");
        // peek leaves the started activity queued, so getNextStartedActivity below still returns
        // it.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SignInActivity.class.getName(), next.getComponent().getClassName());
        // Logging out clears both the stored user and the session token.
        assertNull(Helper.getInstance().getUser(app));
        assertEquals("", Helper.getInstance().getToken(app));
    }

    @Test
    public void anAppointmentMessageBecomesANotificationThatOpensTheAgenda() {
        // The fullName and date extras are combined into the notification's content text.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("fullName", "Ana Doctor").putExtra("date", "2027-01-05 10:30"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("You have an appointment with Ana Doctor at 2027-01-05 10:30", shadowOf(n).getContentText().toString());
        // The notification's pending intent opens ClinicAgenda.
        assertEquals(ClinicAgenda.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A message without those extras posts no notification, so the count stays at one.
        deliver(new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("other", "x"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }
}
