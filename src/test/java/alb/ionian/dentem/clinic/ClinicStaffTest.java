/*
 * Robolectric tests work the staff list, the new-staff form and the staff profile, checking each
 * change against the test backend. openList() opens the list and waits for the single owner row.
 * The form and profiles are started for a result and run with start(). The test hands their
 * results back to the list with receiveResult, and keeps the profile's request intent in
 * profileRequest for that purpose. Deletion is tried three ways: from the profile, by a touch drag
 * that ItemTouchHelper turns into a swipe, and by calling the list's swipe callback through
 * reflection. member() and a login call confirm what the server holds.
 */
package alb.ionian.dentem.clinic;

import static alb.ionian.dentem.Screens.menu;
import static alb.ionian.dentem.Screens.settle;
import static alb.ionian.dentem.TestBackend.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import alb.ionian.dentem.R;
import alb.ionian.dentem.Screens;
import alb.ionian.dentem.TestBackend;
import alb.ionian.dentem.utils.Helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The clinic's staff: list, add, open and edit, delete by swipe and from the profile. */
@RunWith(RobolectricTestRunner.class)
public class ClinicStaffTest {

    /**
     * Application context, used for resource strings and for Helper's stored staff list.
     */
    private Context ctx;
    /**
     * Signed-in session whose token is used for direct staff calls.
     */
    private TestBackend.Session session;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        session = TestBackend.signInStored(ctx);
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        Screens.closeAll();
    }

    @Test
    public void staffIsListedAddedEditedAndDeleted() throws Exception {
        ClinicStaff staff = openList();
        // Row 0 is the clinic owner, shown with the admin role.
        assertEquals("Ana Doctor", text(row(staff, 0), R.id.staff_name));
        assertEquals(ctx.getString(R.string.admin), text(row(staff, 0), R.id.staff_job));

        // Add: the new member can sign in with the password given here.
        staff.findViewById(R.id.fab).performClick();
        // The add button starts the form for a result, which is handed back after the form
        // finishes.
        ShadowActivity.IntentForResult add = shadowOf(staff).getNextStartedActivityForResult();
        NewStaff form = start(NewStaff.class, add.intent);
        type(form, R.id.new_staff_name, "Rita");
        type(form, R.id.new_staff_surname, "Desk");
        type(form, R.id.new_staff_email, "rita@test.example");
        type(form, R.id.new_staff_password, "Frontdesk1");
        type(form, R.id.new_staff_confirm_password, "Frontdesk1");
        ((Spinner) form.findViewById(R.id.new_staff_role_spinner)).setSelection(1);
        // settle lets role index 1 take effect; it shows below as receptionist.
        settle();
        form.findViewById(R.id.save_new_staff).performClick();
        idleUntil(form::isFinishing);
        assertEquals(ctx.getString(R.string.staff_added), ShadowToast.getTextOfLatestToast());
        // Handing the form's result back is what adds the new row to the list.
        shadowOf(staff).receiveResult(add.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        settle();
        assertEquals("Rita Desk", text(row(staff, 1), R.id.staff_name));
        assertEquals(ctx.getString(R.string.receptionist), text(row(staff, 1), R.id.staff_job));
        // Signing in as the new member, with the password sent as TestBackend.md5 of it, shows
        // that the form's password was stored.
        assertEquals("Success", TestBackend.call("POST", "auth/login", null,
                "email", "rita@test.example", "password", TestBackend.md5("Frontdesk1")).get("response").getAsString());

        // Opening a profile leaves the list as it is.
        openProfile(staff, 0);
        // No result is handed back here, and both rows stay as they were.
        assertEquals("Ana Doctor", text(row(staff, 0), R.id.staff_name));
        assertEquals("Rita Desk", text(row(staff, 1), R.id.staff_name));

        // Open and edit.
        StaffProfile profile = openProfile(staff, 1);
        // The edit item comes first; saving is a separate menu item.
        menu(profile, R.id.edit);
        type(profile, R.id.staffSurname, "Chair");
        ((Spinner) profile.findViewById(R.id.staffRoleSpinner)).setSelection(2);
        // Role index 2 shows as assistant and is stored as staff type "a".
        settle();
        menu(profile, R.id.save);
        idleUntil(() -> ctx.getString(R.string.staff_updated).equals(ShadowToast.getTextOfLatestToast()));
        // Back finishes the profile with its result, which is then handed to the list with the
        // kept request intent.
        profile.onBackPressed();
        shadowOf(staff).receiveResult(profileRequest, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        settle();
        assertEquals("Rita Chair", text(row(staff, 1), R.id.staff_name));
        assertEquals(ctx.getString(R.string.assistant), text(row(staff, 1), R.id.staff_job));
        // The pivot object holds the member's role in this clinic.
        assertEquals("a", member("Rita").getAsJsonObject("pivot").get("staff_type").getAsString());

        // Delete from the profile.
        StaffProfile again = openProfile(staff, 1);
        menu(again, R.id.edit);
        again.findViewById(R.id.delete_staff).performClick();
        settle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the delete finishes the profile screen.
        idleUntil(again::isFinishing);
        shadowOf(staff).receiveResult(profileRequest, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        settle();
        // staffArrayList is read directly; only the owner remains.
        assertEquals(1, staff.staffArrayList.size());
        assertNull(member("Rita"));

        // Delete by swipe.
        TestBackend.call("POST", "clinic/staff/add", session.login.getToken(), "email", "dan@test.example",
                "name", "Dan", "surname", "Drill", "type", "d", "password", "Dentist12");
        // onRefresh reloads the staff from the server so that Dan appears.
        staff.onRefresh();
        idleUntil(() -> staff.staffArrayList.size() == 2);
        settle();
        // Dismissed with back, the dialog brings the swiped row back.
        drag(staff, 1);
        // Back on the confirmation dialog cancels the delete.
        ShadowDialog.getLatestDialog().onBackPressed();
        settle();
        // The row returns to rest with translationX 0 instead of staying swiped off.
        assertEquals(0, row(staff, 1).getTranslationX(), 0);
        // This time the callback is called directly, and the delete is confirmed.
        swipe(staff, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, staff.staffArrayList.size());
        // Helper's stored staff list shrinks along with the screen's list.
        assertEquals(1, Helper.getInstance().getStaffList(ctx).size());
        // The server delete is awaited on its own, since it may finish after the dialog closes.
        idleUntil(() -> member("Dan") == null);
    }

    @Test
    public void theClinicOwnerCannotBeRemoved() throws Exception {
        ClinicStaff staff = openList();
        // Swiping the owner shows a snackbar rather than a confirmation dialog.
        swipe(staff, 0);
        assertEquals(ctx.getString(R.string.admin_cant_be_removed), snackbar(staff));
        assertEquals(1, staff.staffArrayList.size());
        // No staff DELETE request appears anywhere in the request log.
        assertTrue(TestBackend.server().requests().stream().noneMatch(r -> r.startsWith("DELETE clinic/staff")));

        StaffProfile owner = openProfile(staff, 0);
        menu(owner, R.id.edit);
        // In edit mode the owner's profile hides delete and the role choice, and shows the admin
        // role instead.
        assertEquals(View.GONE, owner.findViewById(R.id.delete_staff).getVisibility());
        assertEquals(View.VISIBLE, owner.findViewById(R.id.admin_role).getVisibility());
        assertEquals(View.GONE, owner.findViewById(R.id.staffRoleSpinner).getVisibility());
    }

    /**
     * Request intent of the last profile opened, needed to hand its result back to the list.
     */
    private Intent profileRequest;

    private ClinicStaff openList() {
        ClinicStaff staff = start(ClinicStaff.class, new Intent(ctx, ClinicStaff.class));
        // Both the data list and the RecyclerView must hold the one owner row before tests touch
        // any rows.
        idleUntil(() -> staff.staffArrayList.size() == 1 && staff.<RecyclerView>findViewById(R.id.staff_recyclerview).getChildCount() == 1);
        return staff;
    }

    private StaffProfile openProfile(ClinicStaff staff, int position) {
        row(staff, position).performClick();
        ShadowActivity.IntentForResult request = shadowOf(staff).getNextStartedActivityForResult();
        // The list starts profiles with request code 1905.
        assertEquals(1905, request.requestCode);
        profileRequest = request.intent;
        return start(StaffProfile.class, request.intent);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        T screen = Screens.start(type, intent);
        settle();
        return screen;
    }

    /** A right swipe on the row, handed to the list's own swipe callback as ItemTouchHelper does. */
    private static void swipe(ClinicStaff staff, int position) throws Exception {
        RecyclerView list = staff.findViewById(R.id.staff_recyclerview);
        // If several ItemTouchHelper decorations are present, the last one found is used.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) helper = (ItemTouchHelper) list.getItemDecorationAt(i);
        }
        // mCallback is private in ItemTouchHelper, so reflection is used to reach the callback the
        // list supplied.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.RIGHT);
        settle();
    }

    /** A finger dragging the row right across the list, which ItemTouchHelper turns into a swipe. */
    private static void drag(ClinicStaff staff, int position) {
        RecyclerView list = staff.findViewById(R.id.staff_recyclerview);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The touches run along the row's vertical centre, in list coordinates.
        float y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Eleven events 20 ms apart: down at x = 1, then moves, then up at 1 + 10 × width / 11.
        // The finger travels about 91% of the list's width to the right.
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 1 + i * list.getWidth() / 11f, y, 0));
        }
        // Waits for the confirmation dialog that the swipe opens.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        list.draw(new Canvas()); // where ItemTouchHelper moves the swiped row off the list
    }

    private JsonObject member(String name) {
        // Scans the clinic's staff array for an exact first-name match. The first match wins, and
        // null means there is none.
        JsonArray list = TestBackend.call("POST", "clinic/staff", session.login.getToken()).getAsJsonArray("staff");
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i).getAsJsonObject().get("name").getAsString())) return list.get(i).getAsJsonObject();
        }
        return null;
    }

    private static View row(ClinicStaff staff, int position) {
        settle();
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, hence the
        // settle first.
        return staff.<RecyclerView>findViewById(R.id.staff_recyclerview).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        // setText fires the field's text watchers, as typing would.
        field.setText(text);
    }

    /** The text of the snackbar the screen shows, or null. */
    private static String snackbar(Activity activity) {
        settle();
        // Searches from the decor view so that a snackbar anywhere in the window is found.
        TextView text = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static TextView find(View view, int id) {
        // The first view with the id, found depth first, is cast to TextView.
        if (view.getId() == id) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
