package alb.ionian.dentem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Screens a test starts, closed again (off the bus) when it ends, since the bus and the snackbar
 * queue are process-wide and outlive a test.
 */
public final class Screens {

    private static final List<ActivityController<?>> started = new ArrayList<>();

    private Screens() {
    }

    /** Starts a screen, with the backend stand-in up and the app pointed at it first. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        TestBackend.server();
        return track(Robolectric.buildActivity(type, intent == null
                ? new Intent(RuntimeEnvironment.getApplication(), type) : intent)).setup().get();
    }

    /** Keeps a screen the test builds itself, to be closed with the others. */
    public static <T extends Activity> ActivityController<T> track(ActivityController<T> controller) {
        started.add(controller);
        return controller;
    }

    /** Closes what was started (off the bus) and empties the snackbar queue a finished test may have left. */
    public static void closeAll() throws ReflectiveOperationException {
        for (ActivityController<?> c : started) {
            if (c.get().isDestroyed()) continue;
            if (((LifecycleOwner) c.get()).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) c.pause();
            c.stop().destroy();
        }
        started.clear();
        Field manager = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
        manager.setAccessible(true);
        manager.set(null, null);
    }

    /** Waits for the snackbar the screen shows and gives its text. */
    public static String snackbar(Activity a) {
        TestBackend.idleUntil(() -> a.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        return ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    /** Runs what the main looper has due within the next 200 ms. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Taps an item of the toolbar's menu as a user would. */
    public static void menu(Activity activity, int itemId) {
        settle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(itemId).isVisible());
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** Taps a button of the alert dialog showing last. */
    public static void dialogButton(int which) {
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** The view of a list's row. */
    public static View row(RecyclerView list, int position) {
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
