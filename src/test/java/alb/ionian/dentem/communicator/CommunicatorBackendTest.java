/*
 * Runs the app's Communicator against TestBackend's server and checks the events it posts on the
 * Otto bus for sign-in errors and for expired-token refresh. Each test registers an anonymous
 * subscriber that collects ErrorEvent, LoginEvent and UsersEvent in arrival order. It then waits
 * with idleUntil until the list holds something and inspects the first event. The refresh tests
 * also compare the requests the server logged after a recorded index. tearDown unregisters the
 * subscriber and puts the server's token lifetime and injected failure codes back, so settings
 * made by one test do not carry into the next.
 */
package alb.ionian.dentem.communicator;

import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.bus.BusProvider;
import alb.ionian.dentem.event.v2.ErrorEvent;
import alb.ionian.dentem.event.v2.LoginEvent;
import alb.ionian.dentem.event.v2.UsersEvent;
import alb.ionian.dentem.utils.Helper;

import android.content.Context;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's own Communicator against the backend stand-in: sign-in rules and token refresh. */
@RunWith(RobolectricTestRunner.class)
public class CommunicatorBackendTest {

    /**
     * Filled from the bus in delivery order; tests read index 0 as the first outcome of the call
     * under test.
     */
    private final List<Object> events = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void onError(ErrorEvent e) {
            events.add(e);
        }

        @Subscribe
        public void onLogin(LoginEvent e) {
            events.add(e);
        }

        @Subscribe
        public void onUsers(UsersEvent e) {
            events.add(e);
        }
    };
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        TestBackend.server();
        // Registered before any Communicator call so no event posted by the call can be missed.
        BusProvider.getInstance().register(subscriber);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(subscriber);
        // 60 * 60 * 1000 = 3,600,000 ms, one hour; this undoes the -1 set by
        // aSecond401AfterRefreshIsNotRetriedAgain.
        TestBackend.server().setTokenLifetimeMillis(60 * 60 * 1000L);
        // 0 replaces the 500 that some tests inject for this route.
        TestBackend.server().setFailure("POST auth/login", 0);
        TestBackend.server().setFailure("POST auth/refresh/token", 0);
    }

    @Test
    public void signInWithWrongPasswordPostsServerMessage() {
        String email = TestBackend.signUpClinic();
        new Communicator().login(email, "wrong-password");
        // The login runs asynchronously; wait until at least one event has arrived before
        // asserting.
        idleUntil(() -> !events.isEmpty());
        // The server's own message for bad credentials is carried in the ErrorEvent's response.
        assertEquals("Wrong email or password", ((ErrorEvent) events.get(0)).getResponse().getMessage());
    }

    @Test
    public void signInAnsweredWithServerErrorPostsAnError() {
        String email = TestBackend.signUpClinic();
        TestBackend.server().setFailure("POST auth/login", 500);
        new Communicator().login(email, TestBackend.PASSWORD);
        idleUntil(() -> !events.isEmpty());
        // A 500 answer carries no server message, so the posted error has an empty message.
        assertEquals("", ((ErrorEvent) events.get(0)).getResponse().getMessage());
    }

    @Test
    public void signInWithRightPasswordEndsInClinicHasExpired() {
        String email = TestBackend.signUpClinic();
        new Communicator().login(email, TestBackend.PASSWORD);
        idleUntil(() -> !events.isEmpty());
        // Exactly one event: a correct password for this clinic still ends in a single error, with
        // no LoginEvent posted alongside it.
        assertEquals(1, events.size());
        assertEquals("Clinic has expired", ((ErrorEvent) events.get(0)).getResponse().getMessage());
    }

    @Test
    public void expiredTokenIsRefreshedAndTheCallRetried() {
        TestBackend.signInStored(ctx);
        String oldToken = Helper.getInstance().getToken(ctx);
        // Makes the server reject the stored token, so the first staff request fails and triggers
        // a refresh.
        TestBackend.server().expireToken(oldToken);
        // Request count before the call, so the subList below holds only this test's requests.
        int before = TestBackend.server().requests().size();

        new Communicator().getStaff(ctx);
        idleUntil(() -> !events.isEmpty());

        assertTrue(events.get(0) instanceof UsersEvent);
        assertEquals(1, ((UsersEvent) events.get(0)).getUsers().getStaff().size());
        // The refresh stored a new token in Helper.
        assertNotEquals(oldToken, Helper.getInstance().getToken(ctx));
        // Expected order: the original request, one refresh, then a single retry of the original.
        assertEquals(List.of("POST clinic/staff", "POST auth/refresh/token", "POST clinic/staff"),
                TestBackend.server().requests().subList(before, TestBackend.server().requests().size()));
    }

    @Test
    public void aSecond401AfterRefreshIsNotRetriedAgain() {
        TestBackend.signInStored(ctx);
        TestBackend.server().expireToken(Helper.getInstance().getToken(ctx));
        // A lifetime of -1 ms makes every refreshed token already expired, so the retry is
        // rejected again.
        TestBackend.server().setTokenLifetimeMillis(-1);
        int before = TestBackend.server().requests().size();

        new Communicator().getStaff(ctx);
        idleUntil(() -> !events.isEmpty());

        assertEquals("", ((ErrorEvent) events.get(0)).getResponse().getMessage());
        // Same three requests as the successful case: after the second rejection there is no
        // further refresh or retry.
        assertEquals(List.of("POST clinic/staff", "POST auth/refresh/token", "POST clinic/staff"),
                TestBackend.server().requests().subList(before, TestBackend.server().requests().size()));
    }

    @Test
    public void aFailedRefreshPostsAnError() {
        TestBackend.signInStored(ctx);
        TestBackend.server().expireToken(Helper.getInstance().getToken(ctx));
        // Refresh answered with 500, so the retry never happens and only an error can be posted.
        TestBackend.server().setFailure("POST auth/refresh/token", 500);

        new Communicator().getClinic(ctx);
        idleUntil(() -> !events.isEmpty());

        assertTrue(events.get(0) instanceof ErrorEvent);
    }
}
